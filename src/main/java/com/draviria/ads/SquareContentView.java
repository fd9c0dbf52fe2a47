/*
 * Builds a vertical ad layout in one of two arrangements, chosen per ad. When the message is null
 * or empty it shows a large title over a large image; otherwise it shows an image beside the title
 * with the message beneath. initContentLayout creates and sizes every child once.
 * populateContentView then clears and refills those same views on each call, sizing text by string
 * length, and always ends with the install button and an empty spacer.
 */
package com.draviria.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * @see BannerContentView
 */
public class SquareContentView extends BannerContentView{
	
	private final String TAG = SquareContentView.class.getSimpleName().toUpperCase();
	
	private LinearLayout mainContainer;
	private LinearLayout mainContainerBottomPadding;
	private LinearLayout messageContainer;
	private LinearLayout imageTitleContainer;
	private LinearLayout emptyPaddedContainer;
	private LinearLayout emptyMessagePadding;
	
	private TextView solitaryTitleView;
	private ImageView solitaryImageView;
	/**
	 * Returned unchanged by getAssetsList as one comma-separated string naming the background and
	 * button images.
	 */
	private final String ASSET_LIST = "background_square.png,green_button_square.png";
	
	/**
	 * Instantiates a new square content view.
	 *
	 * @param context the context
	 * @param parent the parent
	 * @param viewHandler the view handler
	 */
	public SquareContentView(final Context context, final BannerView parent, final Handler viewHandler) {
		super(context, parent, viewHandler);
	}
	
	/**
	 * Creates the children and their weighted layout parameters, but only fills the image-title
	 * and message rows; nothing is attached to this view or mainContainer until
	 * populateContentView runs.
	 */
	@Override
	protected void initContentLayout() {
		if(AdConfig.DEBUG)
			System.out.println("JORDAN::Raldalor::banner::initContentLayout");
		
		titleView = new TextView(context);
		imageView = new ImageView(context);
		messageView = new TextView(context);
		installButton = new Button(context);
		solitaryTitleView = new TextView(context);
		solitaryImageView = new ImageView(context);
		imageTitleContainer = new LinearLayout(context);
		
		if(AdConfig.DEBUG)
			System.out.println("JORDAN::Raldalor::banner::after load bit maps");
		
		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		Drawable backgroundDrawable = null;
		Drawable greenButtonDrawable = null;

		// Both bitmaps must be present for either drawable to be built; if only one is loaded,
		// neither the background nor the button image is applied.
		if(background != null && greenButton != null) {
			backgroundDrawable = new BitmapDrawable(background);
			greenButtonDrawable = new BitmapDrawable(greenButton);
		}
		if(backgroundDrawable != null)
			this.setBackgroundDrawable(backgroundDrawable);

		mainContainer = new LinearLayout(context);
		mainContainer.setOrientation(LinearLayout.VERTICAL);
		
		//Content Container
		LinearLayout.LayoutParams lpMainContainer = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,0,10);
		// Height 0 with weight 10 shares this view's height with the install button (2.5) and the
		// bottom spacer (2) added after it, about 10 of 14.5 units when split by their total.
		mainContainer.setLayoutParams(lpMainContainer);
		// Both arrangements fill exactly these 10 units: solitary title 3 + image 5.5 + bottom
		// padding 1.5, or image-title row 7 + message row 3.
		mainContainer.setWeightSum(10f);

		// Container for solitary title
		solitaryTitleView.setTextColor(Color.WHITE);
		solitaryTitleView.setTypeface(Typeface.DEFAULT_BOLD);
		solitaryTitleView.setGravity(Gravity.TOP);
		LinearLayout.LayoutParams lpSolitaryTitle = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0,3);
		lpSolitaryTitle.gravity = Gravity.CENTER_HORIZONTAL;
		solitaryTitleView.setLayoutParams(lpSolitaryTitle);

		//Container for Solitary Image
		int imagePadding = (int)(7 * scale + 0.5);
		LinearLayout.LayoutParams lpSolitaryImage = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,0,5.5f);
		lpSolitaryImage.gravity = Gravity.CENTER;
		// imagePadding rounds 7 × scale to whole pixels: the int cast truncates, so adding 0.5
		// first rounds to nearest, e.g. scale 1.5 gives 10.5 + 0.5 = 11.
		solitaryImageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
		solitaryImageView.setLayoutParams(lpSolitaryImage);

		// Bottom padding container
		mainContainerBottomPadding = new LinearLayout(context);
		LinearLayout.LayoutParams lpBottomPadding = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,0,1.5f);
		mainContainerBottomPadding.setLayoutParams(lpBottomPadding);

		// Upper content container
		imageTitleContainer.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lpImageTitleContainer = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 7);
		imageTitleContainer.setLayoutParams(lpImageTitleContainer);
		// With zero widths the 11 units split as image 4 and title 7, so the image takes 4/11 of
		// the row.
		imageTitleContainer.setWeightSum(11);

		// Image at top in content view.
		LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT,4);
		lpImage.gravity = Gravity.CENTER;
		imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
		imageView.setLayoutParams(lpImage);

		// Title Text
		titleView.setTextColor(Color.WHITE);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,7f);
		lpTitle.gravity = Gravity.CENTER;
		titleView.setLayoutParams(lpTitle);

		// Image and title arrangement
		imageTitleContainer.addView(imageView);
		imageTitleContainer.addView(titleView);
		
		// Message Container
		messageContainer = new LinearLayout(context);
		LinearLayout.LayoutParams lpMessageContainer = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,0,3);
		messageContainer.setOrientation(LinearLayout.HORIZONTAL);
		// The children use only 7 of the 8 units (spacer 1, message 6), leaving a 1/8 gap on the
		// right to match the spacer on the left.
		messageContainer.setWeightSum(8);
		messageContainer.setLayoutParams(lpMessageContainer);
		
		// Padding for Message container
		emptyMessagePadding = new LinearLayout(context);
		LinearLayout.LayoutParams lpEmptyMessage = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT,1);
		emptyMessagePadding.setLayoutParams(lpEmptyMessage);	
		
		// Message view
		LinearLayout.LayoutParams lpMessage = new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT,6);
		lpMessage.gravity = Gravity.CENTER_HORIZONTAL;
		messageView.setLayoutParams(lpMessage);
		messageView.setTextColor(Color.WHITE);

		messageContainer.addView(emptyMessagePadding);
		messageContainer.addView(messageView);

		//Install Button View
		LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,0,2.5f);
		lpButton.gravity = Gravity.CENTER_HORIZONTAL;
		installButton.setGravity(Gravity.BOTTOM);
		installButton.setLayoutParams(lpButton);
		installButton.setText("INSTALL");
		installButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20 * scale);
		installButton.setTextColor(Color.WHITE);

		//layout container below button to make the button look appear in between

		emptyPaddedContainer = new LinearLayout(context);
		// Weight 2 keeps a strip under the button, so the button sits between the content and the
		// bottom edge rather than against it.
		LinearLayout.LayoutParams lpEmptyContainer = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,0,2f);
		emptyPaddedContainer.setLayoutParams(lpEmptyContainer);
		if(greenButtonDrawable != null)
			installButton.setBackgroundDrawable(greenButtonDrawable);
	}
	
	/**
	 * Detaches the reused children; a view can have only one parent, so populateContentView must
	 * run this before re-adding them, or addView throws IllegalStateException.
	 */
	@Override
	protected void emptyContentView() {
		mainContainer.removeAllViews();
		this.removeAllViews();
	}
	
	@Override
	public void populateContentView(final String title, final String message, final Bitmap bm) {
		
		this.setTitle(title);
		this.setMessage(message);
		this.setimageBitmap(bm);
		// Emptying comes before any addView, since the children may still be attached from the
		// previous call.
		this.emptyContentView();
		
		// Calculating text sizes
		setTextSizes(message, title);
		
		// setTextSizes above reads title.length(), so a null title throws NullPointerException
		// before any view is added; a message of only spaces still counts as present and picks the
		// two-row arrangement.
		if(isNullOrEmpty(message)) {
			//no message
			solitaryTitleView.setText(title);
			solitaryImageView.setImageBitmap(bm);
			mainContainer.addView(solitaryTitleView);
			mainContainer.addView(solitaryImageView);
			mainContainer.addView(mainContainerBottomPadding);
		}
		else {
			titleView.setText(title);
			imageView.setImageBitmap(bm);
			messageView.setText(message);
			mainContainer.addView(imageTitleContainer);
			mainContainer.addView(messageContainer);
		}
		// Added top to bottom as content, install button, spacer; both branches end with these
		// same three children.
		this.addView(mainContainer);
		this.addView(installButton);
		this.addView(emptyPaddedContainer);
	}
	
	private static boolean isNullOrEmpty(String s) {
		return s == null || "".equals(s);
	}
	
	@Override
	protected void setTextSizes(String message, String title) {
		int len = title.length();
		// Title tiers by character count: under 13 gets 30, 13 to 25 gets 24, 26 or more gets 18,
		// each times scale, so a 20-character title gets 24 × scale. Both title views are sized,
		// so either arrangement is ready.
		if (len < 13) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30 * scale);
			solitaryTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30 * scale);
		} else if (len < 26) {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24 * scale);
			solitaryTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24 * scale);
		} else {
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18 * scale);
			solitaryTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18 * scale);
		}
		
		if (!isNullOrEmpty(message)) {
			len = message.length();
			if (len < 25) {
				// Unlike the title calls, these pass no unit, so TextView treats the value as
				// scaled pixels; the tiers are under 25 characters 23, 25 to 39 17, and 40 or more
				// 13, each times scale.
				messageView.setTextSize(23 * scale);
			} else if (len < 40) {
				messageView.setTextSize(17 * scale);
			} else {
				messageView.setTextSize(13 * scale);
			}
		}
	}
	
	@Override
	protected String getAssetsList() {
		return ASSET_LIST;
	}
}
