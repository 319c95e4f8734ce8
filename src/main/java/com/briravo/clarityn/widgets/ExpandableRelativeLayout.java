/*
 * Relative layout that, when its expanded flag changes, passes the new value to each direct child
 * implementing Expandable and exposes it as the state_expanded drawable state. Only direct
 * children are reached here; a nested view gets the flag only if its own Expandable parent
 * forwards it.
 */
package com.briravo.clarityn.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.briravo.clarityn.R;

public class ExpandableRelativeLayout extends RelativeLayout implements Expandable {

    private static final String TAG = "ExpandableRelativeLayout";
    private static final int[] EXPANDED_STATE_SET = {android.R.attr.state_expanded};

    private boolean mExpanded = false;

    ViewTreeObserver.OnGlobalLayoutListener mAutohideListener;


    @Override
    public boolean isExpanded() {
        return mExpanded;
    }

    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        // Uses the Expandable_Default theme attribute as the default style, so a theme can style
        // every instance.
        this(context,attrs,R.attr.Expandable_Default);
    }

    public ExpandableRelativeLayout( Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setExpanded(boolean expanded) {
        // Equal values return early, so children are not notified again and the drawable state is
        // not refreshed.
        if (expanded != mExpanded) {
            mExpanded = expanded;
            int numChildren = getChildCount();
            for( int i = 0; i < numChildren; i++) {
                View child = getChildAt(i);
                if( child instanceof  Expandable){
                    Expandable exChild = (Expandable) child;
                    exChild.setExpanded(expanded);
                }
            }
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
        // One extra slot keeps room for the merged state_expanded entry.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isExpanded()) {
            mergeDrawableStates(drawableState, EXPANDED_STATE_SET);
        }
        return drawableState;
    }

}
