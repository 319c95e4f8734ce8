/*
 * Lets one listener watch layout. After each onLayout pass, the listener, if one is set, is called
 * with this view. Setting a listener replaces the previous one, and null turns the callback off.
 */
package com.briravo.clarityn.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells its listener after every layout pass.
 */
public class RelativeLayoutExt extends RelativeLayout {

    private RelativeLayoutExtListener mListener;

    public RelativeLayoutExt(Context context) {
        super(context);
    }

    public RelativeLayoutExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLayoutListener(RelativeLayoutExtListener listener) {
        mListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Called after super, so the children already have their final positions when the listener
        // reads them.
        if (mListener != null) mListener.onLayoutChanged(this);
    }
}
