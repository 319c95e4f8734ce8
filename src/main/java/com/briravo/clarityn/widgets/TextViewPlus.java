/*
 * Text view that applies a custom font asset named in the customFont attribute and carries an
 * expanded flag shown as the state_expanded drawable state, so its colours or background can
 * follow expansion through Expandable.
 */
package com.briravo.clarityn.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.briravo.clarityn.R;
import com.briravo.clarityn.common.FontUtils;

public class TextViewPlus extends TextView implements Expandable {

    private static final String TAG = "TextViewPlus";
    private static final int[] EXPANDED_STATE_SET = {android.R.attr.state_expanded};

    private boolean mExpanded = false;

    @Override
    public boolean isExpanded() {
        return mExpanded;
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Font loading is skipped in the layout editor preview.
        if (!isInEditMode()) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus, defStyle, 0);

            // The customFont attribute holds the font asset path
            String customFont = null;
            if (ta.hasValue(R.styleable.TextViewPlus_customFont)) {
                customFont = ta.getString(R.styleable.TextViewPlus_customFont);
            }
            // Recycled once the string is read; only the path is needed afterwards.
            ta.recycle();

            setCustomFont(context, customFont);
        }
    }

    @Override
    public void setExpanded(boolean expanded) {
        // No-op for an unchanged flag, avoiding a drawable-state refresh.
        if (expanded != mExpanded) {
            mExpanded = expanded;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setExpanded(!mExpanded);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one spare slot so state_expanded can be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isExpanded()) {
            mergeDrawableStates(drawableState, EXPANDED_STATE_SET);
        }
        return drawableState;
    }

    public TextViewPlus(Context context) {
        this(context, null);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        // Defaults to the TextViewPlus_Default theme attribute, the same default style
        // EditTextPlus uses, so a theme can set customFont for both.
        this(context,attrs,R.attr.TextViewPlus_Default);
    }

    /**
     * True only when FontUtils.get returned without throwing and the typeface was set; a null
     * asset or a failed load keeps the current typeface and logs the failure.
     */
    public boolean setCustomFont(Context ctx, String asset) {
        boolean result = false;

        if (asset == null) {
            return false;
        } else {
            Typeface tf;
            try {
                tf = FontUtils.get(asset, ctx);
            } catch (Exception e) {
                Log.e(TAG, "Could not get typeface: " + asset + " " + e.getMessage());
                return result;
            }

            setTypeface(tf);
            result = true;
        }

        return result;
    }
}
