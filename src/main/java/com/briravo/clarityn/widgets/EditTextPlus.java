/*
 * Edit text that reads a customFont asset path from the TextViewPlus styleable and applies that
 * typeface, keeping the default font when no path is set or loading fails.
 */
package com.briravo.clarityn.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.briravo.clarityn.R;
import com.briravo.clarityn.common.FontUtils;

public class EditTextPlus extends EditText {

    private static final String TAG = "EditTextPlus";

    public EditTextPlus(Context context) {
        this(context, null);
    }

    public EditTextPlus(Context context, AttributeSet attrs) {
        // The default style attribute lets a theme supply customFont for every instance.
        this(context,attrs,R.attr.TextViewPlus_Default);
    }


    public EditTextPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Skipped in the layout editor, where no font lookup is run.
        if (!isInEditMode()) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus, defStyle, 0);

            // The customFont attribute holds the font asset path
            String customFont = null;
            if (ta.hasValue(R.styleable.TextViewPlus_customFont)) {
                customFont = ta.getString(R.styleable.TextViewPlus_customFont);
            }
            // Recycled once the path is read, before the font is loaded.
            ta.recycle();

            setCustomFont(context, customFont);
        }
    }

    /**
     * Returns true only when a typeface was found and set; a null asset or any exception from
     * FontUtils.get leaves the current typeface, logs the failure and returns false.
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
