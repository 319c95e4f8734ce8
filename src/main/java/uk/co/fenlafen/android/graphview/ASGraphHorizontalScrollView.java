/*
 * A horizontal scroll view for a graph that keeps labelled axes in step with the visible window.
 * setAxesToUpdate supplies the axes and the total content width; each scroll then passes the
 * visible x range to every axis and redraws the two graph views inside the scroll content.
 * onLayout re-applies the position set through setScrollTo.
 */
package uk.co.fenlafen.android.graphview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ASGraphHorizontalScrollView extends HorizontalScrollView
{
    private ArrayList<ASGraphLabeledAxis> _axes = new ArrayList<ASGraphLabeledAxis>();
    private int _lastPos = 0;
    private float _contentWidth = 0f;
    private int _scrollToX = 0;

    public ASGraphHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setAxesToUpdate(ArrayList<ASGraphLabeledAxis> axes, float contentWidth)
    {
        _axes = axes;
        _contentWidth = contentWidth;
        // The visible window starts at x 0 until the content scrolls.
        updateAxes(0);
    }

    public void setScrollTo(int x)
    {
        _scrollToX = x;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // Runs on every layout, so the view returns to the stored position whenever it is laid out
        // again, not only the first time.
        this.scrollTo(_scrollToX, 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // The labels follow the visible window.
        updateAxes(l);
    }

    public void updateAxes(int x)
    {
        for (ASGraphLabeledAxis axis : _axes)
        {
            if (axis != null)
            {
                // The visible range runs from the scroll offset to offset plus view width; offset
                // 150 on a 400-pixel view gives 150 to 550.
                axis.setVisibleX(x, x + this.getWidth(), _contentWidth);
                // The casts expect one LinearLayout child whose first two children are ASGraphView
                // instances; any other layout throws ClassCastException.
                LinearLayout graphHolderLayout = (LinearLayout) this.getChildAt(0);
                ASGraphView graphHolderGraph = (ASGraphView) graphHolderLayout.getChildAt(0);
                graphHolderGraph.invalidate();
                ASGraphView axisHolderGraph = (ASGraphView) graphHolderLayout.getChildAt(1);
                axisHolderGraph.invalidate();
            }
        }
    }
}
