// Stand-in for Google Play services' GoogleApiClient: connect() reports connected to the
// registered callbacks on the main looper; no sign-in service is contacted. A test can make the
// next connect() fail, as the service does for a user who must first consent.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult connectionResult);
	}

	private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
	private final List<OnConnectionFailedListener> failureListeners = new ArrayList<OnConnectionFailedListener>();
	private boolean connected = false;
	private static ConnectionResult nextFailure;

	public static void failNextConnect(ConnectionResult result) {
		nextFailure = result;
	}

	private GoogleApiClient() {
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ConnectionResult failure = nextFailure;
				nextFailure = null;
				if (failure != null) {
					for (OnConnectionFailedListener l : failureListeners) {
						l.onConnectionFailed(failure);
					}
					return;
				}
				connected = true;
				for (ConnectionCallbacks c : callbacks) {
					c.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public static final class Builder {
		private final GoogleApiClient client = new GoogleApiClient();

		public Builder(Context ctx) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			client.callbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			client.failureListeners.add(listener);
			return this;
		}

		/**
		 * addApi ignores its argument and build never checks that an API was added, unlike Google
		 * Play services, whose build throws when none was.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public Builder addScope(Object scope) {
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}
}
