/*
 * Hosts the game. It loads the native "game" library, starts the third-party SDKs for ads, social
 * features, app events and purchases, and keeps one Google Play games client that connects in
 * onStart and disconnects in onStop. Static methods let other code sign in, submit scores, set
 * achievements and open the Play Games screens; they reach the activity through s_act and the
 * shared client, so onCreate must have run first. A connection failure gets one automatic
 * resolution attempt, whose result comes back to onActivityResult under RC_SIGN_IN.
 */
package com.galtefen.candykeno.gp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.Plus;
import com.torletor.Google.BaseGameUtils;
import com.torletor.Google.GoogleIAP;
import com.torletor.Google.GoogleLeaderboard;
import com.torletor.Google.GoogleSocial;

public class MainActivity extends BaseGameActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

    private static String TAG = "MainActivity";

    static {
	// Runs when the class is loaded, before any instance exists.
	System.loadLibrary("game");
    }
    
    /**
     * Request code for the sign-in resolution started in onConnectionFailed and checked in
     * onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    boolean mHardMode = false;
    /**
     * Static so the static helpers can reach it; it is replaced each time onCreate runs.
     */
    private static GoogleApiClient mGoogleApiClient;
    private boolean mResolvingConnectionFailure = false;
    /**
     * True only until the first connection failure, so automatic sign-in is tried at most once per
     * activity instance.
     */
    private boolean mAutoStartSignInFlow = true;
    private static MainActivity s_act;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	
	Log.v(TAG, "=== onCreate start ===");
	AppLovinSdk.initializeSdk(this);
	super.onCreate(savedInstanceState);
	   	// The static helpers rely on this reference, so they must not be called before onCreate.
	   	s_act = this;

		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(getApplication());
	  
	   GoogleSocial.init(this,getResources().getString(R.string.chartboost_appid),getResources().getString(R.string.chartboost_appsign), false);
	   
	   GoogleIAP.initiate(this,getResources().getString(R.string.google_iap_base64));
	   
        // The client is only built here; connecting is left to onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this) 
            .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
            .addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
      
        GoogleLeaderboard.setLeaderId(getResources().getString(R.string.google_leaderboard));
        GoogleLeaderboard.initLeaderboard(this);
        
        Log.v(TAG, "=== onCreate end ===");
    }
    

    @Override
    protected void onDestroy() {

	Log.v(TAG, "=== onDestroy start ===");
	super.onDestroy();

	GoogleSocial.onDestroy();
	GoogleIAP.destroy();
	
	Log.v(TAG, "=== onDestroy end ===");
    }

    @Override
    protected void onStart() {
	
	Log.v(TAG, "=== onStart start ===");
	super.onStart();
	
   	GoogleSocial.onStart();
   	mGoogleApiClient.connect(); 
	Log.v(TAG, "=== onStart end ===");
    }

    @Override
    protected void onResume() {
	
	Log.v(TAG, "=== onResume start ===");
	super.onResume();
	GoogleSocial.onResume();
	Log.v(TAG, "=== onResume end ===");
    }

    @Override
    protected void onPause() {
	
	Log.v(TAG, "=== onPause start ===");
	super.onPause();
	GoogleSocial.onPause();
	Log.v(TAG, "=== onPause end ===");
    }

    @Override
    protected void onStop() {
	
	Log.v(TAG, "=== onStop start ===");
	super.onStop();
	GoogleSocial.onStop();   
	if (mGoogleApiClient.isConnected()) {
         mGoogleApiClient.disconnect();
     }
	Log.v(TAG, "=== onStop end ===");
    }

    @Override
    public void onBackPressed() {
	if (!GoogleSocial.onBackPressed()) {
	    super.onBackPressed();
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
	// The purchase helper sees the result first; the sign-in check below runs whether or not it
	// handled it.
	if (!GoogleIAP.onActivityResult(requestCode, resultCode, data)) {
	    super.onActivityResult(requestCode, resultCode, data);
	}

    if (requestCode == RC_SIGN_IN) {
        // Clears the flag set in onConnectionFailed; a cancelled or failed sign-in shows an error
        // instead of reconnecting.
        mResolvingConnectionFailure = false;
        if (resultCode == RESULT_OK) {
        	mGoogleApiClient.connect();
        } else {
        	  BaseGameUtils.showActivityResultError(this,
                      requestCode, resultCode, R.string.signin_other_error);
        }
    }

    }

    @Override
    public void onSignInFailed() {
      
    }

    @Override
    public void onSignInSucceeded() {
    }
    
    
    public static void gameServicesSignIn()
	{
		// Posts the work to the UI thread, so callers on other threads can use it; errors are only
		// logged.
		s_act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				try {
					MainActivity.s_act.beginUserInitiatedSignIn();
				} catch (Exception e) {
					android.util.Log.e("MainActivity", "exception");
				}
			}
		});
	}
    
    public static boolean isClientSigned()
	{
		// False when the client has not been built yet or is not connected.
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}
    
    public static void updateTopScoreLeaderboard(int score){
    	try {
			// Uses the leaderboard id from resources, while the overload below takes any id;
			// exceptions are logged and swallowed.
			Games.Leaderboards.submitScore(mGoogleApiClient, s_act.getResources().getString(R.string.google_leaderboard), score);
			Log.e("updateTopScoreLeaderboard"+score,TAG);
		} catch (Exception e) {
			android.util.Log.e("MainActivity", "exception");
		}
    	
    }
    
    public static void updateTopScoreLeaderboard(String leaderId,int score){
		Log.v(TAG, String.format("updating Leaderboard (%d)", score));
    	try {
			Games.Leaderboards.submitScore(mGoogleApiClient, leaderId, score);
			Log.e("updateTopScoreLeaderboard"+score,TAG);
		} catch (Exception e) {
			Log.e("MainActivity", "exception eee");
		}
		Log.v(TAG, String.format("updating Leaderboard End"));
    }
    
    public static void updateAchievement(String id,int percentage){
    	   	
    	try {
    	// A percentage of 100 or more unlocks the achievement; lower values are passed as the step
    	// count, so 40 sets it to 40 steps.
    	if (percentage >= 100)
    	    Games.Achievements.unlock(mGoogleApiClient, id);
    	else // progress is set, not added, so that a repeated call does not count twice
    	    Games.Achievements.setSteps(mGoogleApiClient, id, percentage);
    	Log.e("updateAchievement"+percentage,TAG);
    	} catch (Exception e) {
			Log.e("MainActivity", "exception eee");
		}
    }
    
    public static void showLeaderboards()
	{
		s_act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		
		try {
				if (isClientSigned())
		    	{
		    		// Request code 5001 differs from RC_SIGN_IN, so returning from this screen
		    		// skips the sign-in branch in onActivityResult.
		    		MainActivity.s_act.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), 5001);
		    	}
		    	else
		    	{
		    		Log.e("Leaderboards_not_available","exception eee");
		    	}
		} catch (Exception e) {
			Log.e("MainActivity", "exception eee");
		}
			}
		});
	}

	public static void showAchievements()
	{
		s_act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		
		// When signed out nothing is shown and only a log line is written.
		if (isClientSigned())
        {
            MainActivity.s_act.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), 5001);
        }
		else
		{
			Log.e("getAchievementsIntent","exception eee");
		}
			}
		});
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "onConnected(): connected to Google APIs");
		
		Player p = Games.Players.getCurrentPlayer(mGoogleApiClient);
		String displayName;
	      // getCurrentPlayer can return null, in which case a placeholder name is logged.
	      if (p == null) {
		Log.w(TAG, "mGamesClient.getCurrentPlayer() is NULL!");
		displayName = "???";
	      } else {
		displayName = p.getDisplayName();
	      }
	     
	      Log.w(TAG,"Hello, " + displayName);
		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "onConnectionSuspended(): attempting to connect");
	    // A suspension triggers an immediate reconnect, with no cap on attempts.
	    mGoogleApiClient.connect();
	}


	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
		   Log.d(TAG, "onConnectionFailed(): attempting to resolve");
		   
		    // While a resolution is pending, further failures are ignored until onActivityResult
		    // clears the flag.
		    if (mResolvingConnectionFailure) {
		      Log.d(TAG, "onConnectionFailed(): already resolving");
		      return;
		    }

		    if (mAutoStartSignInFlow) {
		      Log.d(TAG, "mAutoStartSignInFlow");
		      mAutoStartSignInFlow = false;
		      mResolvingConnectionFailure = true;
		      
		      // If no resolution could be started the flag is cleared at once; since
		      // mAutoStartSignInFlow is already false, later failures are only logged.
		      if (!BaseGameUtils.resolveConnectionFailure(this,
		          mGoogleApiClient, connectionResult,
		          RC_SIGN_IN, getString(R.string.signin_other_error))) {
		        mResolvingConnectionFailure = false;
		      }
		    }
		
	}
	
}
