/*
 * Builds a rate-this-app popup and attaches it to the window manager as soon as it is constructed,
 * kept GONE until it is shown. The constructor creates the child widgets, sets up an
 * AssetsAsyncDownloader for three images and calls initLayout, which positions everything with
 * orientation-dependent sizes and adds the view to the window. Callers poll arePopupAssetsReady,
 * which loads the downloaded bitmaps into the buttons and container once the files exist. Only
 * after that does displayPopup post a task that fills the texts from the aggregator and makes the
 * view visible. Picking stars reveals the OK button. When ratingEnabled is set (a rating above
 * 4.5), OK opens the store; otherwise it shows a toast, and both paths report the close to the
 * aggregator. The flags isActive, areAssetsReady and ratingEnabled are static, so every instance
 * shares them and each constructor resets them.
 */
package com.draviria.extras;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draviria.ads.AdConfig;
import com.draviria.ads.Aggregator;
import com.draviria.ads.AssetsAsyncDownloader;
import com.draviria.ads.IAssetsView;
import com.draviria.ads.IPopup;
import com.draviria.ads.Utility;
import com.draviria.ads.events.EventManager;

@SuppressLint("SetJavaScriptEnabled")
public class FiveStarView extends RelativeLayout implements IPopup,IAssetsView {
	
	/**
	 * Used for system services, the package manager and startActivity. It is also cast to Activity
	 * for the thank-you toast, so it must be an Activity whenever OK is pressed with ratingEnabled
	 * false.
	 */
	private Context context;
	public Aggregator aggregator;
	private ImageView logoView;
	private TextView titleView;
	private TextView messageView;
	private Button okButton;
	private Button closeButton;
	private RatingBar ratingBar;
	private RelativeLayout rl;
	private TextView dummyView1;
	/**
	 * The last value reported by the rating bar, passed to aggregator.onRateAppClicked when OK is
	 * pressed.
	 */
	private float ratingValue;
	/**
	 * Static and public, and reset to false by the constructor, by initFiveStars and each time
	 * addContentToLayout shows the popup.
	 */
	public static boolean ratingEnabled;
	private Handler viewHandler;
	private static boolean isActive=false;
	private AssetsAsyncDownloader assetsDownloadHelper;
	/**
	 * Static, and reset by every constructor, so a new instance reports not ready until
	 * assignBitmapsAfterDownload succeeds again, even if the files are already on disk.
	 */
	private static boolean areAssetsReady;
	/**
	 * Order matters: assignBitmapsAfterDownload reads index 0 as the background, 1 as the close
	 * button and 2 as the OK button.
	 */
	private final String ASSET_LIST = "popup_background.png,popup_close_button.png,popup_ok_button.png";
	/**
	 * True selects the non-landscape sizes; false is set only when the aggregator reports
	 * "landscape".
	 */
	private static boolean appOrientation;
	
	private BitmapDrawable backGroundDrawable;
	private BitmapDrawable closeButtonDrawable;
	private BitmapDrawable okDrawable;
	
	private final String TAG = FiveStarView.class.getSimpleName().toUpperCase();
	
	public FiveStarView(Context context, Aggregator aggregator) {
		super(context);
		this.context=context;
		// Inner container holding every widget; its background becomes the downloaded background
		// bitmap.
		rl = new RelativeLayout(this.context);
		logoView = new ImageView(context);
		titleView = new TextView(this.context);
		messageView = new TextView(this.context);
		okButton = new Button(context);
		closeButton=new Button(context);
		ratingBar=new RatingBar(context);
		dummyView1 = new TextView(context);
		ratingEnabled=false;
		viewHandler = new Handler();
		this.aggregator=aggregator;
		isActive = false;
		areAssetsReady = false;
		// Created before initLayout, so the downloader exists even if building the layout fails.
		this.assetsDownloadHelper = new AssetsAsyncDownloader(viewHandler, ASSET_LIST, this);
		// Runs last because it configures the widgets created above.
		initLayout();
	}
	
	@Override
	public void initLayout() {
		try {
		// Any value other than "landscape" picks the taller sizes. A null orientation throws here,
		// and the catch below then leaves the popup unbuilt and unattached.
		if(aggregator.getAppOrientationAtRuntime().equals("landscape")){
			appOrientation = false;
		}else{
			appOrientation = true;
		}
		LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		rlp.addRule(CENTER_IN_PARENT);
		rl.setLayoutParams(rlp);
		// Order matters for the BELOW and RIGHT_OF rules. initDummyView replaces dummyView1 and
		// gives it id 11 before the title and close button anchor to it. The title gets id 1
		// before the logo and message use it, the logo gets id 2 before the message sits right of
		// it, and the rating bar gets id 10 before the OK button anchors below it.
		initDummyView();
		initTitle();
		initCloseButton();
		initLogoView();
		initMessage();
		initFiveStars();
		initOkButton();
		// RelativeLayout draws children in insertion order, so later views are painted over
		// earlier ones where they overlap.
		rl.addView(dummyView1);
		rl.addView(titleView);
		rl.addView(closeButton);
		rl.addView(logoView);
		rl.addView(messageView);
		rl.addView(ratingBar);
		rl.addView(okButton);
		
		//added dummy text view for adding margin at the bottom below okButton
		LayoutParams dummylp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// okButton already has id 4 from initOkButton, which is why this spacer can anchor below
		// it.
		dummylp.addRule(RelativeLayout.BELOW, okButton.getId());
		if (appOrientation) {
			dummylp.topMargin = (int) Utility.dpToPxNew(context, 64);
		} else {
			dummylp.topMargin = (int) Utility.dpToPxNew(context, 10);
		}
		TextView dummyView = new TextView(context);
		dummyView.setText(" ");
		dummyView.setBackgroundColor(Color.TRANSPARENT);
		dummyView.setLayoutParams(dummylp);
		rl.addView(dummyView);
		this.addView(rl);
		this.setBackgroundColor(Color.TRANSPARENT);
		// getBackground is non-null here because the color was set on the line before.
		this.getBackground().setAlpha(220);
		// Stays GONE while attached until addContentToLayout makes it visible.
		this.setVisibility(View.GONE);
		//add the entire view created to the window manager finally.
		addToWindow();
		}catch(Exception e){
			if (AdConfig.DEBUG) {
				Log.d(TAG, "Exception occurred while creating layout for five star popup");
				e.printStackTrace();
			}
		}
	}
	
	private void addToWindow(){
		WindowManager wm = (WindowManager)context.getSystemService(Service.WINDOW_SERVICE);
		// FLAG_NOT_TOUCH_MODAL lets touches outside the popup reach the windows behind it.
		// FLAG_NOT_FOCUSABLE means this window receives no key events, so the onBackPressed
		// methods here must be called by outside code.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.WRAP_CONTENT,
			WindowManager.LayoutParams.WRAP_CONTENT, 
			WindowManager.LayoutParams.TYPE_APPLICATION, 
			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
			WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
			PixelFormat.TRANSLUCENT);
		
		params.gravity = Gravity.CENTER;
		wm.addView(this, params);
	}
	
	private void initTitle(){
		titleView.setTextColor(Color.BLACK);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		if (appOrientation) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		} else {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
		}
		LayoutParams lpTitle = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (appOrientation) {
			lpTitle.setMargins(0, (int) Utility.dpToPxNew(context, 30), 0,(int) Utility.dpToPxNew(context, 40));
		} else {
			lpTitle.setMargins(0, (int) Utility.dpToPxNew(context, 5), 0,(int) Utility.dpToPxNew(context, 5));
		}
		lpTitle.addRule(CENTER_HORIZONTAL);
		lpTitle.addRule(RelativeLayout.BELOW,dummyView1.getId());
		titleView.setLayoutParams(lpTitle);
		// Ids act only as anchors within rl and must stay distinct: 11, 1, 2, 10 and 4 are used.
		titleView.setId(1);
	}
	
	private void initDummyView() {
		LayoutParams dummylp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dummyView1 = new TextView(context);
		dummyView1.setText(" ");
		dummyView1.setBackgroundColor(Color.TRANSPARENT);
		dummyView1.setLayoutParams(dummylp1);
		dummyView1.setId(11);
		
	}
	
	private void initCloseButton(){
		LayoutParams lpCloseBtn = new LayoutParams((int)Utility.dpToPxNew(context, 42), (int)Utility.dpToPxNew(context, 42));
		lpCloseBtn.addRule(ALIGN_PARENT_RIGHT);
		lpCloseBtn.addRule(RelativeLayout.BELOW,dummyView1.getId());
		if (appOrientation) {
			lpCloseBtn.rightMargin = (int) Utility.dpToPxNew(context, 20);
			lpCloseBtn.topMargin = (int) Utility.dpToPxNew(context, 22);
		} else {
			lpCloseBtn.rightMargin = (int) Utility.dpToPxNew(context, 28);
			lpCloseBtn.topMargin = (int) Utility.dpToPxNew(context, 3);
		}
		closeButton.setLayoutParams(lpCloseBtn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					if (AdConfig.DEBUG) {
						Log.d(TAG, "Close Button Clicked, rate App popup");
					}
					// The close button only reports "user_closed" to the aggregator; hiding the
					// view happens when exit is called.
					aggregator.onRateAppClosed("user_closed");
				}catch(Exception e){
					if (AdConfig.DEBUG) {
						e.printStackTrace();
					}
					// Exceptions are logged as events in every build, not only in debug builds.
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
	}
	
	private void initLogoView() {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		try {
			// Shows the icon of the aggregator's package. If that package is not found, the logo
			// stays empty and layout continues.
			ai = pm.getApplicationInfo(aggregator.PACKAGE_NAME, 0);
			logoView.setImageResource(ai.icon);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		LayoutParams lpLogo = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpLogo.addRule(RelativeLayout.BELOW,titleView.getId());
		if (appOrientation) {
			lpLogo.setMargins((int) Utility.dpToPxNew(context, 48), (int) Utility.dpToPxNew(context, 10), (int) Utility.dpToPxNew(context, 24),(int) Utility.dpToPxNew(context, 10));
		} else {
			lpLogo.setMargins((int) Utility.dpToPxNew(context, 48), (int) Utility.dpToPxNew(context, 5), (int) Utility.dpToPxNew(context, 24),(int) Utility.dpToPxNew(context, 5));
		}
		logoView.setLayoutParams(lpLogo);
		logoView.setId(2);
		LayoutParams lpLogoView = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
		// Both values are WRAP_CONTENT (-2), so each quotient is negative and Math.min picks the
		// one for the larger screen side. For example, a 1080x1920 screen gives min(-90, -160) =
		// -160, and -2 * -160 yields a 320x320 px logo, which is the larger side divided by six.
		float width = lpLogoView.width;
		float height = lpLogoView.height;

		//Fit image to the window
		float ratio = Math.min((Utility.deviceWidth(context) / (width * 6)),(Utility.deviceHeight(context) / (height *6)));
		lpLogoView.width = (int) (width * ratio);
		lpLogoView.height = (int) (height * ratio);
		logoView.setLayoutParams(lpLogoView);
		logoView.setScaleType(ScaleType.FIT_CENTER);
	}

	private void initMessage() {
		if (appOrientation) {
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		} else {
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		}
		messageView.setTextColor(Color.BLACK);
		LayoutParams lpmsg = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpmsg.addRule(RelativeLayout.BELOW,titleView.getId());
		// The message sits below the title and to the right of the logo, so it relies on both ids
		// being set earlier.
		lpmsg.addRule(RelativeLayout.RIGHT_OF, logoView.getId());
		lpmsg.rightMargin = (int) Utility.dpToPxNew(context, 30);
		if (appOrientation) {
			lpmsg.topMargin = (int) Utility.dpToPxNew(context, 10);
		} else {
			lpmsg.topMargin = (int) Utility.dpToPxNew(context, 5);
		}
		messageView.setLayoutParams(lpmsg);
	}
	
	private void initFiveStars(){
		LayoutParams lpratingBar = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpratingBar.addRule(RelativeLayout.BELOW, logoView.getId());
		lpratingBar.addRule(CENTER_HORIZONTAL);
		if (appOrientation) {
			lpratingBar.bottomMargin = (int) Utility.dpToPxNew(context, 20);
		} else {
			lpratingBar.bottomMargin = (int) Utility.dpToPxNew(context, 3);
		}
		ratingBar.setId(10);
		ratingBar.setRating(0);
		// With whole-star steps, the 4.5 threshold in the listener means only exactly five stars
		// enables the store link.
		ratingBar.setStepSize(1);
		ratingValue=0;
		ratingEnabled=false;
		ratingBar.setLayoutParams(lpratingBar);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
	        public void onRatingChanged(RatingBar ratingBar, float rating,boolean fromUser) {
				// fromUser is not checked, so programmatic setRating calls also fire this listener
				// and reveal the OK button.
				ratingValue=rating;
				okButton.setVisibility(View.VISIBLE);
				if(rating>4.5){
					ratingEnabled=true;
				}
				else{
					ratingEnabled=false;
				}
	        }
	    });
	}
	
	/**
	 * This method can be used to change the value of the 'ratingEnabled'.
	 * @param value : set to true if you want the star rating to be enabled.
	 */
	public static void setRatingEnabled(boolean value){
		// Affects only the next OK click, because showing the popup again resets the flag to
		// false.
		ratingEnabled = value;
	}

	public static boolean isRatingEnabled(){
		return ratingEnabled;
	}

	private void initOkButton(){
		if (appOrientation) {
			okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		} else {
			okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		okButton.setTypeface(Typeface.DEFAULT_BOLD);
		okButton.setTextColor(Color.WHITE);
		LayoutParams lpOkBtn = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpOkBtn.addRule(RelativeLayout.BELOW, ratingBar.getId());
		lpOkBtn.addRule(CENTER_HORIZONTAL);
		if (appOrientation) {
			lpOkBtn.setMargins((int) Utility.dpToPxNew(context, 35), 0,(int) Utility.dpToPxNew(context, 25), (int) Utility.dpToPxNew(context, 35));
		} else {
			lpOkBtn.setMargins((int) Utility.dpToPxNew(context, 45), 0,(int) Utility.dpToPxNew(context, 45), (int) Utility.dpToPxNew(context, 18));
		}
		okButton.setLayoutParams(lpOkBtn);
		okButton.setId(4);
		// Hidden until the rating listener first fires.
		okButton.setVisibility(View.INVISIBLE);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// The rating is reported before any navigation, so it is sent even if no
						// store can be opened.
						aggregator.onRateAppClicked(ratingValue);
						// The market: scheme is tried first, and the http store page is the
						// fallback.
						Uri uri = Uri.parse("market://details?id=" + aggregator.PACKAGE_NAME);
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);                                                       
						goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						try {
							if(isRatingEnabled()){
								if (goToMarket.resolveActivity(context.getPackageManager()) != null) {
								    context.startActivity(goToMarket);
								} else {
									// Thrown on purpose so the catch below handles the
									// missing-store case with the web URL.
									throw new ActivityNotFoundException(); // no store app: open the web store
								}
							}
							else{
								// This cast requires context to be an Activity; a
								// ClassCastException would not be caught by the handler below.
								Utility.toastMsg((Activity)context, "Thank You!!");
							}
						} catch (ActivityNotFoundException gonfe) {
							try{
							Uri uri1 = Uri.parse("http://play.google.com/store/apps/details?id=" + aggregator.PACKAGE_NAME);
							Intent intentWAP = new Intent(Intent.ACTION_VIEW, uri1);
							intentWAP.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							// If no app handles the web URL either, nothing opens and the flow
							// continues to the close report.
							if(intentWAP.resolveActivity(context.getPackageManager()) != null) {
								context.startActivity(intentWAP);
							}
							}catch(Exception e){
								if (AdConfig.DEBUG) {
									e.printStackTrace();
								}
								EventManager.logExceptionEvent(e, false, 0);
							}
						}
						// Reached after the store, the web fallback or the toast, unless the
						// Activity cast above throws.
						aggregator.onRateAppClosed("user_clicked");
					}
				});
			}
		});
	}

	public Context getAppContext() {
		return context;
	}
	
	public Handler getViewHandler(){
		return this.viewHandler;
	}
	
	@Override
	public void displayPopup() {	
		// This method does not poll the downloader itself, so arePopupAssetsReady must have
		// succeeded first or the popup is never shown.
		if(areAssetsReady){
			// hasCustomView always returns false, so this branch is always taken.
			if (!hasCustomView()) {
				viewHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							addContentToLayout();
							aggregator.onRateAppDisplayed();
							// Set only after the content is shown, so a failed show leaves
							// isActive unchanged.
							isActive = true;
						} catch (Exception e) {
							if (AdConfig.DEBUG) {
								e.printStackTrace();
							}
							EventManager.logExceptionEvent(e, false, 0);
						}
					}
				});
			}
		}else {
			if (AdConfig.DEBUG) {
				Log.d(TAG, "Assets are not loaded from byte strings, most probably because of Out of Memory error, hence not displaying the popup");
			}
		}
	}
	
	@Override
	public boolean arePopupAssetsReady(){
		// Once the assets are ready, later calls return true without touching the downloader
		// again.
		if(!areAssetsReady){
			if(assetsDownloadHelper.areAllAssetsPresent()){
				assignBitmapsAfterDownload();
			}else{
				// Missing files make the downloader continue, and this call returns false.
				assetsDownloadHelper.update();
			}
		}
		return areAssetsReady;
	}
	
	private boolean hasCustomView() {
		return false;
	}

	private void addContentToLayout(){
		messageView.setText(aggregator.getFiveStarMessage());
		titleView.setText(aggregator.getFiveStarTitle());
		okButton.setText(aggregator.getFiveStarButtonText());
		// Resetting the rating can fire the listener, which shows the OK button, so the button's
		// visibility is reset after it.
		ratingBar.setRating(0);
		ratingValue=0;
		ratingEnabled=false;
		okButton.setVisibility(View.INVISIBLE);
		this.setVisibility(VISIBLE);
		invalidate();
	}
	
	@Override
	public void exit(String reason) {
		// Only hides the view on the handler; it stays attached to the window until
		// removeFromWindowManager or removeFrom is called.
		viewHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try{
					hideView();
					isActive = false;
				}catch(Exception e){
					if (AdConfig.DEBUG) {
						e.printStackTrace();
					}
					EventManager.logExceptionEvent(e, false, 0);
				}
			}
		});
		if (AdConfig.DEBUG) {
			Log.d(TAG, "Rate App exited");
		}
	}

	private void hideView(){
		this.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		aggregator.onRateAppClosed("user_closed");
	}
	
	public void onBackPressed(String status){
		aggregator.onRateAppClosed(status);
	}
	
	/**
	 * Unlike removeFromWindowManager this does not check for a parent, so the caller must make
	 * sure the view is still attached.
	 */
	public void removeFrom(WindowManager wm){
		wm.removeView(this);
		isActive=false;
	}

	@Override
	public void removeFromWindowManager(){
		if(this.context != null){
			WindowManager wm = (WindowManager)context.getSystemService(Service.WINDOW_SERVICE);
			// A null parent means the view is already detached, so removal is skipped and isActive
			// is left as it is.
			if(FiveStarView.this.getParent() != null){
				wm.removeView(this);
				isActive=false;
			}
		}
	}
	
	@Override
	public boolean isPopupActive(){
		return isActive;
	}
	
	@Override
	public void assignBitmapsAfterDownload() {
		String[] assets = ASSET_LIST.split(",");
		Bitmap backgroudBitmap = Utility.getBitMapFromFile(AssetsAsyncDownloader.getLocalFileName(assets[0]));
		Bitmap closeButtonBitmap = Utility.getBitMapFromFile(AssetsAsyncDownloader.getLocalFileName(assets[1]));
		Bitmap okButtonBitmap = Utility.getBitMapFromFile(AssetsAsyncDownloader.getLocalFileName(assets[2]));
		
		// If any of the three bitmaps fails to load, the popup stays not ready and displayPopup
		// will refuse to show it.
		if (backgroudBitmap == null || closeButtonBitmap == null || okButtonBitmap == null) {
			areAssetsReady = false;
		} else {
			okButton.setBackgroundDrawable(new BitmapDrawable(okButtonBitmap));
			closeButton.setBackgroundDrawable(new BitmapDrawable(closeButtonBitmap));
			rl.setBackgroundDrawable(new BitmapDrawable(backgroudBitmap));
			areAssetsReady = true;
		}
	}
	
}
