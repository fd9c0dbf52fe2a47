/*
 * Shows a full-size image ad with a thin horizontal progress bar that fills over a display
 * interval, after which the bar is swapped for a close button. Callers run initContentView to
 * reset and lay out the children, populateContentView to attach the image and bar, then
 * startProgressLoader. startProgressLoader ticks progress on a worker thread every 50 ms and posts
 * bar updates through viewHandler. The worker shares isAlive, isPaused and progress with the
 * calling thread. The close listener is read only at the swap, so it must be set through
 * setupCloseButtonTouchListener before the bar fills.
 */
package com.draviria.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Locale;

public class XpromoContentView extends LinearLayout {

	private static final String TAG = BannerView.class.getSimpleName()
			.toUpperCase(Locale.US);
	protected ImageButton closeButton;
	protected RelativeLayout mainContainer;
	protected RelativeLayout closeButtonLayout;
	private boolean isAlive = false;
	/**
	 * Holds a count of 50 ms ticks once startProgressLoader has run; initContentView divides the
	 * current value by 50 for the bar's initial maximum, e.g. the default 10000 gives 200.
	 */
	protected int xpromoAdUnitDisplayInterval = 10000;  // Default value
	private boolean isPaused = false;

	private Thread progressbarThread = null;
	
	protected ImageView imgView;
	protected android.widget.LinearLayout.LayoutParams layoutParams;
	protected Context context;
	protected Handler viewHandler;
	protected View.OnTouchListener closeBtnTouchListener;
	protected ProgressBar progressBar;
	protected int progress = 0;
	protected AdWrapper adWrapper;

	public XpromoContentView(Context context, Aggregator aggregator) {

		super(context);
		this.context = context;
		// Bound to the looper of the thread that constructs the view, normally the UI thread; the
		// worker posts its bar updates through it.
		viewHandler = new Handler();

		imgView = new ImageView(context);
		closeButton = new ImageButton(context);
		closeButtonLayout = new RelativeLayout(context);

		mainContainer = new RelativeLayout(context);
		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);

		// declare the corner radius for the progress bar
		// create a new shape drawable
		ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(
				new float[] { 5, 5, 5, 5, 5, 5, 5, 5 }, null, null));
		String pbFGColor = "#E00F0F";
		pgDrawable.getPaint().setColor(Color.parseColor(pbFGColor));
		// Makes gauge rise from left to right
		ClipDrawable progressDrawable = new ClipDrawable(pgDrawable, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		// The rounded shape uses a 5 px radius on all four corners; ProgressBar sets the clip
		// level from progress over max, so the share of the bar revealed matches the share of
		// ticks done.
		progressBar.setProgressDrawable(progressDrawable);
		progressBar.setBackgroundColor(Color.argb(255, 192, 192, 192));

	}

	/*
	 * Resets the view and prepares the layout parameters of its child views.
	 */
	public void initContentView(android.widget.LinearLayout.LayoutParams layoutParams) {
		// isAlive is set before any old worker is interrupted; the interrupt makes that worker's
		// sleep throw and return, so the old worker never reaches switchViews.
		isAlive = true;
		if (progressbarThread != null && progressbarThread.isAlive()) {
			Log.d(TAG ,"trying to kill thread");
			try { 
				progressbarThread.interrupt();
				Log.d(TAG ,"killed thread");
			} catch (Exception ex) { 
				progressbarThread = null; 
				Log.d(TAG ,"interrupt exception: " + ex.getMessage());
			}
		}
		emptyContentView();
		
		// width must be a pixel size; the bar takes 52/60 of it, e.g. 600 gives 520 px.
		int width = layoutParams.width; 
				
				RelativeLayout.LayoutParams mainContianerlp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				mainContianerlp.setMargins(0, 0, 0 , 0);
				mainContainer.setPadding(0, 0, 0, 0);
				mainContainer.setLayoutParams(mainContianerlp);
		// setting layout properties for closeButtonLayout
				RelativeLayout.LayoutParams closeButtonLayoutlp = new RelativeLayout.LayoutParams(
						dpToPx(60), dpToPx(54));
				// The 60 × 54 dp close area sits at the top right, 13 dp from the right edge; it
				// stays detached until switchViews adds it.
				closeButtonLayoutlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				closeButtonLayoutlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeButtonLayoutlp.setMargins(0, dpToPx(0), dpToPx(13), 0);
		closeButtonLayout.setLayoutParams(closeButtonLayoutlp);
		
		// setting layout properties for imgView
		RelativeLayout.LayoutParams imgViewlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		imgView.setPadding(0, 0, 0, 0);
		imgViewlp.setMargins(0, 0, 0, 0);
		imgView.setLayoutParams(imgViewlp);
		// setting layout properties for close button
		closeButton
				.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
		RelativeLayout.LayoutParams closeButtonlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeButtonlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		closeButtonlp.addRule(RelativeLayout.CENTER_VERTICAL);
		closeButton.setLayoutParams(closeButtonlp);

		// setting layout properties to progress bar
		progress = 0;
		progressBar.setProgress(progress);
		progressBar.setVisibility(View.VISIBLE);
		// Resets the bar to empty; startProgressLoader replaces this maximum when it runs.
		progressBar.setMax(xpromoAdUnitDisplayInterval / 50);

		RelativeLayout.LayoutParams lpProgressBar = new RelativeLayout.LayoutParams(
				width * 52 / 60,
				dpToPy(3));
		lpProgressBar.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpProgressBar.addRule(RelativeLayout.CENTER_VERTICAL);
		lpProgressBar.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpProgressBar.setMargins(0, dpToPx(4), 0, 0);
		progressBar.setPadding(0, 0, 0, 0);
		progressBar.setLayoutParams(lpProgressBar);
		Log.d(TAG, "exit initContentview in xpromocontentview");
	}

	public void setimageBitmap(Bitmap originalBitmap) {
		imgView.setImageBitmap(originalBitmap);
		imgView.setAdjustViewBounds(true);
		imgView.setScaleType(ImageView.ScaleType.FIT_START);

	}

	protected void emptyContentView() {
		Log.d(TAG, "emptying content view");
		closeButtonLayout.setOnTouchListener(null);
		closeButton.setOnTouchListener(null);
		closeButtonLayout.removeAllViews();
		mainContainer.removeAllViews();
		this.removeAllViews();
		Log.d(TAG, "done emptying content view");
	}

	/**
	 * Counts down loadingTime milliseconds as loadingTime / 50 ticks, one bar step each, so 5000
	 * ms gives 100 ticks. Each call replaces progressbarThread without stopping a worker that is
	 * already running. progress is not reset here, so a fresh count relies on initContentView
	 * having set it to 0.
	 */
	public void startProgressLoader(long loadingTime) {

		// for invalidating the progress bar for fresh start.
		progressBar.invalidate();

		// the total is divided by 50 as the progress bar is incremented for every 50ms
		xpromoAdUnitDisplayInterval = (int)(loadingTime / 50);
		progressBar.setMax(xpromoAdUnitDisplayInterval);

		Log.d(TAG ,"loading interval: " + xpromoAdUnitDisplayInterval);
		Log.d(TAG, "startProgressloader, " + progressBar.toString());
		try {
			progressbarThread = new Thread(new Runnable() {
				public void run() {

					Log.d(TAG, "alive:- " + isAlive);

					// Exits when the tick count is reached or isAlive turns false; while paused
					// the loop still wakes every 50 ms without advancing, so the countdown
					// stretches by the paused time.
					while (progress < xpromoAdUnitDisplayInterval && isAlive ) {

						if (!isPaused) {
							progress += 1; 
							Log.d("morgan4: ", ": " + progressBar.getProgress());
							// The posted runnable reads progress when it runs, so the bar may show
							// a later value than the one at posting time.
							viewHandler.post(new Runnable() {
								public void run() {
									Log.d(TAG, "progress status runnable: " + progress + ": " + progressBar);
									progressBar.setProgress(progress);
								}
							});
						}

						try {
							// thread check for every 50 ms whether to update the progress one by one
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return; // killed: the view was closed or shows another ad
						}

					}

					// The close button appears only if the view is still alive. A context that is
					// not an Activity makes the cast in switchViews throw ClassCastException,
					// which the catch below logs.
					if (isAlive) {
						try {
							Log.d(TAG, "trying to remove the progress bar now");

							// calling the method for switching views
							switchViews();

						} catch (Exception e) { 

							Log.d(TAG, "exception while removing view from square content view: " + e.getMessage());

						}

					}

				}
			});
			Log.d(TAG, "progress bar THREAD ID: " + progressbarThread);

			progressbarThread.start();
		} catch (Exception e) {

			Log.d(TAG, "progress loader interrupted: " + e.getMessage());

		}

	}

	public boolean isAlive() {
		return isAlive;
	}

	public void setAlive(boolean isAlive) {
		this.isAlive = isAlive;
	}

	/**
	 * Interrupts the worker and drops the reference; the worker then ends at its next sleep
	 * without switching views.
	 */
	public void killProgressThread () {
		Log.d(TAG, "in kill progress bar method");
		if (progressbarThread != null && progressbarThread.isAlive()) {

			Log.d(TAG, "is alive so trying to kill");
			progressbarThread.interrupt();
			progressbarThread = null;
		}

		Log.d(TAG, "in kill progress bar method");
	}

	private void switchViews() { 

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, "switching views");
					// Runs on the UI thread: removes the bar, attaches the close button, and sets
					// closeBtnTouchListener on both the button and its container; a null listener
					// leaves both without one.
					mainContainer.removeView(progressBar);
					closeButtonLayout.addView(closeButton);
					closeButtonLayout
							.setOnTouchListener(closeBtnTouchListener);
					closeButton.setOnTouchListener(closeBtnTouchListener);
					mainContainer.addView(closeButtonLayout);
					Log.d(TAG, "done switching views");

				} catch (Exception e) {
					Log.d(TAG,
							"morgan: exception while trying to switch views: "
									+ e.getMessage());
				}
			}
		});
	}

	public void setupCloseButtonTouchListener(
			View.OnTouchListener closeBtnTouchListener) {

		this.closeBtnTouchListener = closeBtnTouchListener;

	}

	public void setupImgTouchListener(View.OnTouchListener imgTouchListener) {

		imgView.setOnTouchListener(imgTouchListener);

	}

	public void onPause() {
		isPaused = true;
	}

	public void onResume() {
		isPaused = false;
	}

	/**
	 * Uses the physical horizontal dpi rather than the density bucket: px = round(dp × xdpi /
	 * 160), e.g. 13 dp at xdpi 240 is 19.5, which rounds to 20.
	 */
	public int dpToPx(float dp) {
		DisplayMetrics displayMetrics = getContext().getResources()
				.getDisplayMetrics();
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Same as dpToPx but with the vertical dpi; used for the bar's 3 dp height.
	 */
	public int dpToPy(float dp) {
		DisplayMetrics displayMetrics = getContext().getResources()
				.getDisplayMetrics();
		return Math.round(dp * (displayMetrics.ydpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	public void populateContentView(AdWrapper adWrapper) {

		Log.d(TAG, "enter populatecontentview in xpromocontentview");
		this.adWrapper = adWrapper;
		this.setimageBitmap(this.adWrapper.getBitmap());
		// The image is added before the bar, and later RelativeLayout children draw on top, so the
		// bar is drawn over the image. Calling this twice without initContentView throws, because
		// the views already have a parent.
		mainContainer.addView(imgView);
		mainContainer.addView(progressBar);
		this.addView(mainContainer);
		Log.d(TAG, "exit populate content view in xpromocontentview");

	}
}
