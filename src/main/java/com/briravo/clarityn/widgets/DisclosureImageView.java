/*
 * Image view that carries an expanded flag and exposes it as the state_expanded drawable state, so
 * a state-list drawable can switch images when the view is expanded or collapsed through
 * Expandable.
 */
package com.briravo.clarityn.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DisclosureImageView extends ImageView implements Expandable {

    private static final int[] EXPANDED_STATE_SET = {android.R.attr.state_expanded};

    private boolean mExpanded = false;

    @Override
    public boolean isExpanded() {
        return mExpanded;
    }

    public DisclosureImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    public void setExpanded(boolean expanded) {
        // Equal values return early, avoiding a needless drawable-state refresh.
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
        // One extra slot is reserved so mergeDrawableStates has room for state_expanded.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isExpanded()) {
            mergeDrawableStates(drawableState, EXPANDED_STATE_SET);
        }
        return drawableState;
    }

}
