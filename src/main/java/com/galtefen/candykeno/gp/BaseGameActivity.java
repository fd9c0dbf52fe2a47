package com.galtefen.candykeno.gp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public abstract class BaseGameActivity extends Activity {

    private static final String TAG = "BaseGameActivity";

    private GoogleApiClient mGamesClient;

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    protected void beginUserInitiatedSignIn() {
	if (mGamesClient == null) {
	    mGamesClient = new GoogleApiClient.Builder(this)
		.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
		    @Override
		    public void onConnected(Bundle connectionHint) {
			Log.d(TAG, "sign-in succeeded");
			onSignInSucceeded();
		    }

		    @Override
		    public void onConnectionSuspended(int cause) {
			mGamesClient.connect();
		    }
		})
		.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
		    @Override
		    public void onConnectionFailed(ConnectionResult result) {
			Log.d(TAG, "sign-in failed");
			onSignInFailed();
		    }
		})
		.addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
	}
	mGamesClient.connect();
    }
}
