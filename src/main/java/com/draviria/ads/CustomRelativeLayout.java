/*
 * A RelativeLayout whose touch handling can be switched off at construction or later. While
 * disabled, dispatchTouchEvent and onTouchEvent return false without calling the parent
 * implementations, so neither this layout nor its children receive the touch.
 */
package com.draviria.ads;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {
	private boolean isTouchDisabled = false;
	public CustomRelativeLayout(Context context, boolean disableTouch) {
		super(context);
		isTouchDisabled = disableTouch;
	}
	public void setTouchDisableStatus(boolean disableTouch) {
		isTouchDisabled = disableTouch;
	}
	public boolean isTouchDisabled() {
		return isTouchDisabled;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        return isTouchDisabled? false: super.onTouchEvent(ev);
    }
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return isTouchDisabled? false: super.dispatchTouchEvent(ev);
    }
}
