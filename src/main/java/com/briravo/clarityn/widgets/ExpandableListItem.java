/*
 * Linear layout row whose expanded flag is pushed to three children looked up by id (expandable,
 * title, disclosure_view) and also shown as its own state_expanded drawable state. toggle and
 * setExpanded drive the change; a child that is absent or doesn't implement Expandable is skipped.
 */
package com.briravo.clarityn.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briravo.clarityn.R;

public class ExpandableListItem extends LinearLayout implements Expandable {

    private static final String TAG = "ExpandableListItem";
    private static final int[] EXPANDED_STATE_SET = {android.R.attr.state_expanded};

    private boolean mExpanded = false;

    @Override
    public boolean isExpanded() {
        return mExpanded;
    }

    public ExpandableListItem(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    public void setExpanded(boolean expanded) {

        // Looked up on every call; a missing child gives null, which fails the instanceof test
        // below.
        View expandable = findViewById(R.id.expandable);

        if (expanded != mExpanded) {
            mExpanded = expanded;

            if( expandable instanceof Expandable)
                ((Expandable)expandable).setExpanded(expanded);

            View title = this.findViewById(R.id.title);
            if(title instanceof Expandable) {
                ((Expandable) title).setExpanded(expanded);
            }

            View disclosure = this.findViewById(R.id.disclosure_view);
            if( disclosure instanceof Expandable) {
                ((Expandable) disclosure).setExpanded(expanded);
            }

            // Refreshed after the children so this row's state_expanded drawable matches the new
            // flag.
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
        // Reserves one slot so state_expanded can be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isExpanded()) {
            mergeDrawableStates(drawableState, EXPANDED_STATE_SET);
        }
        return drawableState;
    }

}
