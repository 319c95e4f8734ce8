/*
 * Replacement for the slide-expandable list adapter library, which no registry serves. It wraps a
 * ListAdapter; in each row one view (getExpandableView) starts collapsed, and a tap on the row
 * shows or hides it, with one row open at a time. The listener gets that view and its position.
 */
package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.WeakHashMap;

public abstract class AbstractSlideExpandableListAdapter extends BaseAdapter {

    public interface OnItemExpandCollapseListener {
        void onExpand(View itemView, int position);
        void onCollapse(View itemView, int position);
    }

    private final ListAdapter wrapped;
    private final WeakHashMap<View, Integer> boundPositions = new WeakHashMap<View, Integer>();
    private int openPosition = -1;
    private View openView;
    private OnItemExpandCollapseListener listener;

    public AbstractSlideExpandableListAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
    }

    /** The view in row that expands and collapses. */
    protected abstract View getExpandableView(View row);

    public void setItemExpandCollapseListener(OnItemExpandCollapseListener listener) {
        this.listener = listener;
    }

    public boolean isOpen(int position) {
        return position == openPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = wrapped.getView(position, convertView, parent);
        final View target = getExpandableView(row);
        boundPositions.put(target, position);
        target.setVisibility(isOpen(position) ? View.VISIBLE : View.GONE);
        if (isOpen(position)) openView = target;
        // The whole row takes the tap here, while the library's adapter puts the click on a
        // separate toggle button in the row.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(target);
            }
        });
        return row;
    }

    private void toggle(View target) {
        int position = boundPositions.get(target);
        if (position == openPosition) {
            collapse(target, position);
            openPosition = -1;
            openView = null;
            return;
        }
        Integer openViewPosition = openView == null ? null : boundPositions.get(openView);
        if (openViewPosition != null && openViewPosition == openPosition) collapse(openView, openPosition);
        openPosition = position;
        openView = target;
        // The view is shown at once, and collapse hides it at once, without the library's slide
        // animation.
        target.setVisibility(View.VISIBLE);
        if (listener != null) listener.onExpand(target, position);
    }

    private void collapse(View target, int position) {
        target.setVisibility(View.GONE);
        if (listener != null) listener.onCollapse(target, position);
    }

    @Override public int getCount() { return wrapped.getCount(); }
    @Override public Object getItem(int position) { return wrapped.getItem(position); }
    @Override public long getItemId(int position) { return wrapped.getItemId(position); }
    @Override public boolean hasStableIds() { return wrapped.hasStableIds(); }
    @Override public int getItemViewType(int position) { return wrapped.getItemViewType(position); }
    @Override public int getViewTypeCount() { return wrapped.getViewTypeCount(); }
    @Override public boolean isEnabled(int position) { return wrapped.isEnabled(position); }
    @Override public boolean areAllItemsEnabled() { return wrapped.areAllItemsEnabled(); }
    @Override public void registerDataSetObserver(DataSetObserver observer) { wrapped.registerDataSetObserver(observer); }
    @Override public void unregisterDataSetObserver(DataSetObserver observer) { wrapped.unregisterDataSetObserver(observer); }
}
