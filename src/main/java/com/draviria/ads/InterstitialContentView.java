/*
 * Builds the full-screen vertical interstitial of title, image, message and a row holding a blank
 * spacer and the install button, all sized by weights. Text sizes are in pixels, scaled from the
 * 360 by 520 reference so that text fits the tighter device axis. All children are added once in
 * initContentLayout, so the inherited populateContentView only swaps the text and image. Install
 * clicks run on the parent's handler, which either saves the click and plays the parent's waiting
 * animation or, when the supplier does not save clicks, runs after-click handling.
 */
package com.draviria.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.draviria.ads.events.EventManager;

/**
 * 
 * This class decides how the ad has to appear once it expands
 */
public class InterstitialContentView extends ContentView {

    private final String TAG = InterstitialContentView.class.getSimpleName().toUpperCase();
    private final String ASSET_LIST = "background_interstitial.png,green_button_interstitial.png";
    private LinearLayout installButtonContainer;
    private LinearLayout blankLayout;

    /**
     * Still null while initContentLayout runs from the base constructor; it is set right after.
     */
    InterstitialView parentView;

    public InterstitialContentView(Context context, InterstitialView parentView,
                                   Handler viewHandler) {
        super(context, viewHandler);
        this.parentView = parentView;
    }

    @Override
    protected void initContentLayout() {
        super.initContentLayout();
        this.setOrientation(VERTICAL);

        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // Reuses the banner's reference dimensions, 360 wide by 520 high.
        float standardHeight = BannerContentView.STANDARD_HEIGHT;
        float standardWidth = BannerContentView.STANDARD_WIDTH;
        float scaleFactorX = Utility.deviceWidth(context) / standardWidth;
        float scaleFactorY = Utility.deviceHeight(context) / standardHeight;

        // The smaller factor keeps text within both axes. Example: if Utility reports 1080 by
        // 1920, X is 3.0 and Y about 3.69, so 3.0 applies and the title gets 114 pixels, the
        // message 63 and the button 84.
        float scaleFactor = Math.min(scaleFactorX, scaleFactorY);


        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFactor * 38);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);

        // Vertical weights are title 3, image 6, message 3.2 and button row 1.8; with no weight
        // sum set they total 14, so the title gets 3/14 of the height.
        LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, 0, 3);
        lpTitle.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(lpTitle);

        LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 6);
        lpImage.gravity = Gravity.CENTER;

        imageView.setLayoutParams(lpImage);

        LinearLayout.LayoutParams lpMessage = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, 0, 3.2f);
        lpMessage.gravity = Gravity.CENTER;

        messageView.setLayoutParams(lpMessage);

        messageView.setGravity(Gravity.CENTER);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFactor * 21);
        messageView.setTextColor(Color.WHITE);

        installButtonContainer = new LinearLayout(context);
        LinearLayout.LayoutParams lpInstallButtonHolder = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1.8f);
        lpInstallButtonHolder.gravity = Gravity.CENTER;
        installButtonContainer.setLayoutParams(lpInstallButtonHolder);
        installButtonContainer.setOrientation(HORIZONTAL);
        // Spacer 1 plus button 3 use 4 of the 5, leaving one fifth empty on the right so the
        // button sits centred.
        installButtonContainer.setWeightSum(5);

        blankLayout = new LinearLayout(context);
        LinearLayout.LayoutParams lpBlank = new LinearLayout.LayoutParams(0,
                LayoutParams.MATCH_PARENT, 1);
        blankLayout.setLayoutParams(lpBlank);

        LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(0,
                LayoutParams.MATCH_PARENT, 3);
        lpButton.gravity = Gravity.CENTER;

        installButton.setGravity(Gravity.CENTER);


        installButton.setLayoutParams(lpButton);
        installButton.setText("INSTALL");
        installButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFactor * 28);
        installButton.setTextColor(Color.WHITE);

        installButtonContainer.addView(blankLayout);
        installButtonContainer.addView(installButton);

        // The add order sets the top-to-bottom order.
        this.addView(titleView);
        this.addView(imageView);
        this.addView(messageView);
        this.addView(installButtonContainer);
    }

    @Override
    public void setInstallButtonClickListener() {
        installButton.setOnClickListener(new View.OnClickListener() {
            AdWrapper adWrap;

            @Override
            public void onClick(View v) {

                // With a null parentView, the click does nothing.
                if (parentView != null) {
                    parentView.getViewHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                adWrap = parentView.getActiveAdWrapper();

                                if (adWrap != null) {
                                    // With click saving on, the save request is followed at once
                                    // by the parent's animation; unlike the banner, there is no
                                    // dummy-title check.
                                    if (adWrap.getAdSupplier().isSaveClickEnabled()) {
                                        adWrap.getAdSupplier().saveClickOnServer(adWrap);
                                        parentView.playAnimationTillResponse();
                                    } else {
                                        parentView.afterClickHandling();
                                    }
                                } else {
                                    if (AdConfig.DEBUG)
                                        Log.d(TAG, "Active Ad Wrapper is null therefore doing nothing on Onclick of ContentView");
                                }
                            } catch (Exception e) {
                                if (AdConfig.DEBUG)
                                    e.printStackTrace();
                                // Exceptions, such as from a null supplier, are reported to
                                // EventManager and not rethrown.
                                EventManager.logExceptionEvent(e, false, 0);
                            }
                        }
                    });

                }

            }
        });
    }

    @Override
    protected String getAssetsList() {
        return ASSET_LIST;
    }
}
