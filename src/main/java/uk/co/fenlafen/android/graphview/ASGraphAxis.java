/*
 * Draws one edge line of a graph rectangle and, optionally, evenly spaced tick lines along that
 * edge, with colours from an ASGraphStyle. draw must run before drawTicks, because draw stores the
 * rectangle the tick code reads. The axis type picks the edge: MinYEdge and MaxYEdge are the
 * bottom and top lines, MinXEdge and MaxXEdge the left and right lines.
 */
package uk.co.fenlafen.android.graphview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class ASGraphAxis
{
    /**
     * Axis length in data units; tick count and the subclass's pixel scaling both divide by it.
     */
    float _maximum;
    /**
     * Space the axis needs beside the graph, read through margin() and set by subclasses.
     */
    float _margin;
    ASGraphAxisType _axisType;
    ASGraphStyle _style;
    float _ticksEvery;
    /**
     * Null until draw runs.
     */
    RectF _graphRect;

    public enum ASGraphAxisType
    {
        MinYEdge, MaxYEdge, MinXEdge, MaxXEdge
    }

    public ASGraphAxis(ASGraphAxisType axisType, float minimum, float maximum, ASGraphStyle style, float ticksEvery)
    {
        super();
        _maximum = maximum;
        _axisType = axisType;
        _style = style;
        _ticksEvery = ticksEvery;
    }

    public float maximum()
    {
        return _maximum;
    }

    public float margin()
    {
        return _margin;
    }

    public void draw(Canvas canvas, RectF graphRect)
    {
        // Kept for drawTicks and subclasses, which draw relative to the last rectangle passed
        // here.
        _graphRect = graphRect;
        Paint paint = new Paint();
        paint.setColor(_style.axisColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0f);

        drawAxis(canvas, paint);
    }

    public void drawTicks(Canvas canvas)
    {
        if (_ticksEvery > 0f)
        {
            Paint paint = new Paint();
            paint.setColor(_style.axisColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.0f);
            this.drawTicksOnAxis(canvas, paint);
        }
    }

    private void drawAxis(Canvas canvas, Paint paint)
    {
        // The style gets the paint after the defaults above, so any settings it makes take
        // precedence.
        _style.setAxisLineStyle(paint);
        switch (_axisType)
        {
            case MaxXEdge:
                canvas.drawLine(_graphRect.right, _graphRect.top, _graphRect.right, _graphRect.bottom, paint);
                break;
            case MaxYEdge:
                canvas.drawLine(_graphRect.left, _graphRect.top, _graphRect.right, _graphRect.top, paint);
                break;
            case MinXEdge:
                canvas.drawLine(_graphRect.left, _graphRect.top, _graphRect.left, _graphRect.bottom, paint);
                break;
            case MinYEdge:
                canvas.drawLine(_graphRect.left, _graphRect.bottom, _graphRect.right, _graphRect.bottom, paint);
                break;
        }

    }

    private void drawTicksOnAxis(Canvas canvas, Paint paint)
    {
        // Ticks are drawn inside a band 10 pixels deep along the chosen edge.
        float tickSize = 10f;
        RectF tickRect = null;
        int numTicks = 0;
        if (_ticksEvery > 0f)
        {
            // Example: a maximum of 10 with a tick every 3 gives ceil(3.33) = 4 ticks.
            numTicks = (int) Math.ceil(_maximum / _ticksEvery);
        }
        // true means the tick lines run horizontally, stepping down one of the vertical edges.
        boolean horizontal = false;
        switch (_axisType)
        {
            case MaxXEdge:
                tickRect = new RectF(_graphRect.right - tickSize, _graphRect.top, _graphRect.right, _graphRect.bottom);
                horizontal = true;
                break;
            case MaxYEdge:
                tickRect = new RectF(_graphRect.left, _graphRect.top, _graphRect.right, _graphRect.top + tickSize);
                break;
            case MinXEdge:
                tickRect = new RectF(_graphRect.left, _graphRect.top, _graphRect.left + tickSize, _graphRect.bottom);
                horizontal = true;
                break;
            case MinYEdge:
                tickRect = new RectF(_graphRect.left, _graphRect.bottom - tickSize, _graphRect.right, _graphRect.bottom);
                break;
        }
        this.drawTicks(canvas, paint, tickRect, numTicks, horizontal);
    }

    /**
     * Spreads the lines evenly across the band from its top or left; a 200-pixel band with 4 ticks
     * steps 50 and draws at offsets 0, 50, 100 and 150, stopping before the far edge.
     */
    private void drawTicks(Canvas canvas, Paint paint, RectF rect, int number, boolean horizontal)
    {
        // Tick lines use the grid colour, replacing the axis colour the public drawTicks set.
        paint.setColor(_style.gridLineColor());
        // A zero count skips drawing and also avoids dividing the band by zero.
        if (number != 0)
        {
            if (horizontal)
            {

                float dy = rect.height() / number;
                for (float y = rect.top; y < rect.bottom; y += dy)
                {
                    canvas.drawLine(rect.left, y, rect.right, y, paint);
                }
            }
            else
            {
                float dx = rect.width() / number;
                for (float x = rect.left; x < rect.right; x += dx)
                {
                    canvas.drawLine(x, rect.top, x, rect.bottom, paint);
                }
            }
        }
    }
}
