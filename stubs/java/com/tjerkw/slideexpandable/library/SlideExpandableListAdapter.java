/*
 * Replacement for the slide-expandable list adapter library: the expandable view of each row is
 * the one with the id given to the constructor.
 */
package com.tjerkw.slideexpandable.library;

import android.view.View;
import android.widget.ListAdapter;

public class SlideExpandableListAdapter extends AbstractSlideExpandableListAdapter {
    private final int expandableViewId;

    public SlideExpandableListAdapter(ListAdapter wrapped, int expandableViewId) {
        super(wrapped);
        this.expandableViewId = expandableViewId;
    }

    @Override
    protected View getExpandableView(View row) {
        return row.findViewById(expandableViewId);
    }
}
