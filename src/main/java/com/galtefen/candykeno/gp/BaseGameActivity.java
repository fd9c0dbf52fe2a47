/*
 * Signs the player in to Google Play Games when asked and reports the outcome to the subclass
 * through onSignInSucceeded or onSignInFailed. A failed connection goes to BaseGameUtils, whose
 * resolution screen answers through onActivityResult under RC_RESOLVE. Success there connects
 * again, and anything else counts as a failure.
 */
package com.galtefen.candykeno.gp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.torletor.Google.BaseGameUtils;

public abstract class BaseGameActivity extends Activity {

    private static final String TAG = "BaseGameActivity";
    // request code of the sign-in's resolution, such as the user's consent
    private static final int RC_RESOLVE = 9002;

    private GoogleApiClient mGamesClient;

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    protected void beginUserInitiatedSignIn() {
	// The client is built only on the first call, so later calls reuse it and its listeners and
	// just connect again.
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
			// True means a resolution screen was started and its answer will come to
			// onActivityResult, so failure is reported here only when none could start.
			if (!BaseGameUtils.resolveConnectionFailure(BaseGameActivity.this, mGamesClient, result,
				RC_RESOLVE, getString(R.string.signin_other_error)))
			    onSignInFailed();
		    }
		})
		.addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
	}
	mGamesClient.connect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	if (requestCode != RC_RESOLVE)
	    return;
	if (resultCode == RESULT_OK)
	    mGamesClient.connect();
	else
	    onSignInFailed();
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Null unless a sign-in has been begun.
	if (mGamesClient != null)
	    mGamesClient.disconnect();
    }
}
