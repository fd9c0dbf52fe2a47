/*
 * Base LinearLayout for ad content. It holds the shared title, message, image and install views,
 * the current ad's text and image, and two downloadable bitmaps for the background and the button.
 * The constructor calls the overridable initContentLayout, then builds an AssetsAsyncDownloader
 * from the subclass's asset list. isReady loads the bitmaps lazily: it reads the local files once
 * the downloader reports all assets present, and otherwise asks the downloader to update.
 */
package com.draviria.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class ContentView extends LinearLayout implements IAssetsView {
	private final String TAG = ContentView.class.getSimpleName().toUpperCase();

	protected Context context;

	protected Bitmap background;
	protected Bitmap greenButton;
	protected TextView titleView;
	protected TextView onlyTitleView;
	protected TextView messageView;
	protected Button installButton;
	protected ImageView imageView;
	protected Handler handler;
	protected String title;
	protected String message;
	protected Bitmap imageBitmap;
	protected AssetsAsyncDownloader assetsDownloadHelper;

	public ContentView(Context context, Handler viewHandler) {
		super(context);
		this.context = context;
		this.handler = viewHandler;
		// Subclass overrides run here, before subclass constructor bodies and non-constant field
		// initializers, and before assetsDownloadHelper is set.
		initContentLayout();

		assetsDownloadHelper = new AssetsAsyncDownloader(handler,
				getAssetsList(), this);

	}

	private void setBackGround() {
		if (background != null)
			this.setBackgroundDrawable(new BitmapDrawable(background));
	}

	private void setGreenButton() {
		if (greenButton != null)
			installButton.setBackgroundDrawable(new BitmapDrawable(greenButton));
	}

	protected void initContentLayout() {

		titleView = new TextView(context);
		onlyTitleView = new TextView(context);
		imageView = new ImageView(context);
		messageView = new TextView(context);
		installButton = new Button(context);

	}

	protected abstract String getAssetsList();
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Bitmap getimageBitmap() {
		return imageBitmap;
	}
	/**
	 * Clears only the stored values; the views keep showing the last ad.
	 */
	public void resetContentView() {
		this.title = "";
		this.message = "";
		this.imageBitmap = null;
	}

	public void setimageBitmap(Bitmap imageBitmap) {
		this.imageBitmap = imageBitmap;
	}

	public void populateContentView(String title, String message, Bitmap bitmap) {
		setTitle(title);
		setMessage(message);
		setimageBitmap(bitmap);

		titleView.setText(title);
		messageView.setText(message);
		imageView.setImageBitmap(bitmap);

	}

	public abstract void setInstallButtonClickListener();

	/**
	 * May load bitmaps or trigger a download as a side effect; returns true only when both bitmaps
	 * are non-null.
	 */
	public boolean isReady() {
		boolean ready = ((greenButton != null) && (background != null));

		if (!ready) {
			if (assetsDownloadHelper.areAllAssetsPresent())
				// Convert files to bitmap
				assignBitmapsAfterDownload();
			else
				assetsDownloadHelper.update();
		}
		return (greenButton != null) && (background != null);

	}

	/**
	 * Needs at least two comma-separated names, background then button; a shorter list throws
	 * ArrayIndexOutOfBoundsException. A null bitmap leaves the current drawable unchanged.
	 */
	@Override
	public void assignBitmapsAfterDownload() {
		// Asset list is "background,button"
		String[] assets = getAssetsList().split(",");
		background = Utility.getBitMapFromFile(AssetsAsyncDownloader.getLocalFileName(assets[0]));
		greenButton = Utility.getBitMapFromFile(AssetsAsyncDownloader.getLocalFileName(assets[1]));
		setBackGround();
		setGreenButton();
	}

}
