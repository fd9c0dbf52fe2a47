/*
 * Builds the horizontal banner ad row of image, text, install button and spacer, sized by layout
 * weights. The base constructor calls initContentLayout once to style the shared views. For each
 * ad, populateContentView then detaches and re-adds the children, choosing a title-plus-message
 * layout or a title-only layout, and setTextSizes picks sizes from the text lengths. Install
 * clicks are posted to the parent banner's handler, which either saves the click through the ad's
 * supplier or runs the parent's after-click handling.
 */
package com.draviria.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.draviria.ads.events.EventManager;

public class BannerContentView extends ContentView {

	private final String TAG = BannerContentView.class.getSimpleName().toUpperCase(); 
	/**
	 * Static, so every banner shares it; each constructor resets it to 1.0f, and it scales the
	 * padding, margins and text sizes.
	 */
	protected static float scale = 1.0f;
	protected static final int STANDARD_WIDTH = 360;
	protected static final int STANDARD_HEIGHT = 520;
	private LinearLayout textContainer, emptyPaddingContainer;
	/**
	 * Background first, button second, which is the order ContentView.assignBitmapsAfterDownload
	 * expects. As a compile-time constant it already holds its value when the base constructor
	 * calls getAssetsList.
	 */
	private final String ASSET_LIST = "background_banner.png,green_button_banner.png";
	private BannerView parentView;
	
	public BannerContentView(Context context, BannerView parent, Handler viewHandler) {
		super(context, viewHandler);
		parentView = parent;
		scale = 1.0f;
	}

	/**
	 * Runs from the ContentView constructor before this constructor's body, so parentView is still
	 * null here; only styling happens, and children are added later.
	 */
	@Override
	protected void initContentLayout() {
		
		if (AdConfig.DEBUG) {
			System.out
					.println("SRIHARSHA::Raldalor::banner::initContentLayout");
		}
		
		super.initContentLayout();
		if (AdConfig.DEBUG) {
			System.out
					.println("SRIHARSHA::Raldalor::banner::after load bit maps");
		}
		this.setOrientation(HORIZONTAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));

		// Row weights are image 4, text 9, button 5 and spacer 1, out of a total of 19.
		LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(
				0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 4);
		lpImage.gravity = Gravity.CENTER_VERTICAL;
		
		// Adding 0.5f before the int cast rounds to the nearest pixel; with scale 1.0f this gives
		// 2.
		int paddingSide = (int) (2 * scale + 0.5f);
		imageView.setPadding(paddingSide, paddingSide, paddingSide, paddingSide);
		imageView.setLayoutParams(lpImage);
		
		textContainer = new LinearLayout(context);
		LinearLayout.LayoutParams lpTextContainer = new LinearLayout.LayoutParams(
				0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 9);
		textContainer.setLayoutParams(lpTextContainer);
		textContainer.setOrientation(VERTICAL);
		textContainer.setWeightSum(15);

		titleView.setTextColor(Color.WHITE);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setMaxLines(2);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0, 7);
		titleView.setLayoutParams(lpTitle);
		
		onlyTitleView.setTextColor(Color.WHITE);
		onlyTitleView.setTypeface(Typeface.DEFAULT_BOLD);
		onlyTitleView.setGravity(Gravity.CENTER_VERTICAL);
		// Weight 9 matches textContainer, so both layouts keep the same column widths.
		LinearLayout.LayoutParams lpOnlyTitle = new LinearLayout.LayoutParams(
				0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 9);
		onlyTitleView.setLayoutParams(lpOnlyTitle);

		LinearLayout.LayoutParams lpMessage = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8);
		messageView.setLayoutParams(lpMessage);
		messageView.setTextColor(Color.WHITE);
		messageView.setMaxLines(2);
		messageView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(0,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 5);

		int buttonMargin = (int) (3 * scale + 0.5f);
		lpButton.setMargins(buttonMargin, buttonMargin,
				buttonMargin, buttonMargin);

		lpButton.gravity = Gravity.CENTER_VERTICAL;
		installButton.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);

		installButton.setLayoutParams(lpButton);
		installButton.setText("INSTALL");
		installButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		installButton.setTextColor(Color.WHITE);

		emptyPaddingContainer = new LinearLayout(context);
		LinearLayout.LayoutParams lpEmptyPadding = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		emptyPaddingContainer.setLayoutParams(lpEmptyPadding);

	}
	
	/**
	 * Clearing textContainer first detaches titleView and messageView; a view that still has a
	 * parent cannot be added again.
	 */
	protected void emptyContentView() {
		textContainer.removeAllViews();
		removeAllViews();
	}
	@Override
	public void populateContentView(String title, String message, Bitmap bitmap) {
		setTitle(title);
		setMessage(message);
		setimageBitmap(bitmap);

		// Must come before the addView calls, or re-adding the previous ad's views would fail.
		emptyContentView();
		imageView.setImageBitmap(bitmap);
		setTextSizes(message, title);
		if(TextUtils.isEmpty(message)) {
			onlyTitleView.setText(title);
			this.addView(imageView);
			this.addView(onlyTitleView);
			this.addView(installButton);
			this.addView(emptyPaddingContainer);
		}
		else {
			titleView.setText(title);
			messageView.setText(message);
			textContainer.addView(titleView);
			textContainer.addView(messageView);
			this.addView(imageView);
			this.addView(textContainer);
			this.addView(installButton);
			this.addView(emptyPaddingContainer);
		}
	}

	@Override
	public void setInstallButtonClickListener() {
		installButton.setOnClickListener(new View.OnClickListener() {
			AdWrapper adWrap;

			@Override
			public void onClick(View v) {

				if (parentView != null) {
					parentView.getViewHandler().post(new Runnable() {

						@Override
						public void run() {
							try {
								adWrap = parentView.getActiveAdWrapper();

								if (adWrap != null) {
									if (adWrap.getAdSupplier()
											.isSaveClickEnabled()) {
										// Ads whose title contains the dummy title skip the server
										// save and go straight to after-click handling.
										if(adWrap.getAdTitle().contains(AdConfig.DUMMY_NATIVEX_AD_TITLE))
											parentView.afterClickHandling();
										else
											adWrap.getAdSupplier()
												.saveClickOnServer(adWrap);
									} else {
										parentView.afterClickHandling();
									}
								} else {
									if (AdConfig.DEBUG)
										Log.d(TAG,
												"Active Ad Wrapper is null therefore doing nothing on Onclick of ContentView");
								}
							} catch (Exception e) {
								if (AdConfig.DEBUG)
									e.printStackTrace();
								// Any exception, such as from a null supplier, is reported here
								// and not rethrown.
								EventManager.logExceptionEvent(e, false, 0);
							}
						}
					});

				}

			}
		});

	}

	

	/**
	 * Title must be non-null, since its length is read first; message may be null. With the title
	 * alone, under 15 chars gives 22sp, under 30 gives 15sp and anything longer gives 11sp.
	 */
	protected void setTextSizes(String message, String title) {
		int len = title.length();
		if(TextUtils.isEmpty(message)) {
			if(len<15)
				onlyTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22*scale);
			else if(len<30)
				onlyTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15*scale);
			else
				onlyTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11*scale);
		}
		else {
			int len2 = message.length();
			// With a message, the title length is weighted (1.2 at 24 or more chars, else 1.4) and
			// added to the message length, then mapped the same way. Example: a 10-char title and
			// 40-char message give 10*1.4+40=54, so size 11, title 13.2sp and message 11sp.
			boolean isContentBig = (len>=24)?true:false;
			float factor = (isContentBig)?1.2f:1.4f;
			float effectiveLength = len*factor + len2;
			int size = 22;
			if(effectiveLength<15)
				size = 22;
			else if(effectiveLength<30)
				size = 15;
			else
				size = 11;
	
			// A short title grows by 1.2 while the message keeps the base size; a long title keeps
			// the base size while its message shrinks to 0.8.
			factor = (isContentBig)?1:1.2f;
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size*factor*scale);
			factor = (isContentBig)?0.8f:1f;
			messageView.setTextSize(size*factor*scale);
		}
	}

	@Override
	protected String getAssetsList() {
		return ASSET_LIST;
	}
}
