/*
 * Adds text labels to an axis: each label covers a span that starts at its location and ends at
 * the next label's location, or at the axis maximum for the last one. The constructor measures
 * each label's text width once. draw maps locations to pixels and paints each label as a filled,
 * outlined box with centred text. setVisibleX, called as the view scrolls, computes per-label
 * shifts that keep a label on a MinYEdge or MaxYEdge axis inside the visible part of its span when
 * the style enables offsets.
 */
package uk.co.fenlafen.android.graphview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

public class ASGraphLabeledAxis extends ASGraphAxis
{
    /**
     * Fixed pixel width of the label column for the MinXEdge and MaxXEdge types, also used as
     * their margin.
     */
    static float kAxisLabelWidth = 100f;
    private ArrayList<String> _axisLabels = new ArrayList<String>();
    private ArrayList<Float> _labelLocations = new ArrayList<Float>();
    private ArrayList<Float> _textWidths = new ArrayList<Float>();
    private float _axisLabelHeight = 0f;
    private float _textHeight = 0f;
    private float _textPadding = 0f;
    /**
     * Per-label horizontal shifts, zero at first and rewritten by setVisibleX.
     */
    private ArrayList<Float> _labelXOffsets;
    private float _drawWidth = 0f;

    public ASGraphLabeledAxis(ArrayList<String> labels, ArrayList<Float> locations, ASGraphAxis.ASGraphAxisType axisType, float maximum, float width,
            ASGraphStyle style, float labelHeight)
    {
        // Tick spacing 0 means the inherited drawTicks draws nothing for this axis.
        super(axisType, 0f, maximum, style, 0f);
        _axisLabels = labels;
        _labelLocations = locations;
        _drawWidth = width;
        _labelXOffsets = new ArrayList<Float>();
        for (int i = 0; i < _axisLabels.size(); i++)
        {
            _labelXOffsets.add(new Float(0f));
        }
        _axisLabelHeight = labelHeight;
        // Text size is 64% of the label height rounded up; a height of 30 gives ceil(19.2) = 20,
        // which is also the side padding.
        _textHeight = (float) Math.ceil(0.64f * labelHeight);
        _textPadding = _textHeight;
        // The margin is the room the labels take beside the graph: the column width for the X
        // types, the label height for the Y types.
        switch (axisType)
        {
            case MaxXEdge:
            case MinXEdge:
                _margin = kAxisLabelWidth;
                break;

            case MinYEdge:
            case MaxYEdge:
                _margin = _axisLabelHeight;
                break;
        }
        Paint tmpPaint = new Paint();
        tmpPaint.setTypeface(_style.labelFont());
        tmpPaint.setTextSize(_textHeight);
        // Widths are measured with the same font and size draw uses, so centring and offsets match
        // the drawn text.
        for (int i = 0; i < _axisLabels.size(); i++)
        {
            _textWidths.add(Float.valueOf(tmpPaint.measureText(_axisLabels.get(i))));
        }
    }

    @Override
    public void draw(Canvas canvas, RectF graphRect)
    {
        super.draw(canvas, graphRect);
        // Labels are drawn only when every label has a location; otherwise only the axis line
        // appears.
        if (_axisLabels.size() == _labelLocations.size())
        {
            int count = _axisLabels.size();
            // Pixels per data unit; a draw width of 1000 over a maximum of 50 gives 20, so a label
            // at 10 starts at x 200 and, with the next at 15, spans 100 pixels.
            float stepX = _drawWidth / _maximum;
            float stepY = canvas.getHeight() / _maximum;
            for (int i = 0; i < count; i++)
            {
                String label = _axisLabels.get(i);
                float labelWidth = 0f;
                if (i == count - 1)
                {
                    labelWidth = stepX * (_maximum - _labelLocations.get(i));
                }
                else
                {
                    labelWidth = stepX * (_labelLocations.get(i + 1) - _labelLocations.get(i));
                }
                float labelLoc = _labelLocations.get(i);
                float labelLocX = (float) Math.floor(labelLoc * stepX);
                // Subtracting half the label height centres a vertical axis's label box on its
                // location.
                float labelLocY = (float) Math.floor(labelLoc * stepY - (_axisLabelHeight / 2));
                float posX = labelLocX;
                float posY = labelLocY;

                RectF frame = new RectF();
                Paint.Align alignment = Paint.Align.CENTER;

                // Y-type labels form a row below the graph rectangle or at the clip top; X-type
                // labels form a column at the clip's left edge.
                switch (_axisType)
                {
                    case MinYEdge:
                        posY = _graphRect.bottom;
                        frame.set(posX, posY, posX + labelWidth, posY + _axisLabelHeight);
                        break;
                    case MaxYEdge:
                        posY = canvas.getClipBounds().top;
                        frame.set(posX, posY, posX + labelWidth, posY + _axisLabelHeight);
                        break;
                    case MinXEdge:
                        posX = canvas.getClipBounds().left;
                        frame.set(posX, posY, posX + kAxisLabelWidth, posY + _axisLabelHeight);
                        alignment = Paint.Align.RIGHT;
                        break;
                    case MaxXEdge:
                        posX = canvas.getClipBounds().left;
                        frame.set(posX, posY, posX + kAxisLabelWidth, posY + _axisLabelHeight);
                        alignment = Paint.Align.LEFT;
                        break;
                }
                RectF textRect = new RectF();
                float textLabelWidth = _textWidths.get(i).floatValue();
                // textRect starts centred in the frame; the alignment below only moves its left
                // edge.
                float textRectLeft = frame.left + (frame.width() - textLabelWidth) / 2;
                float textRectTop = frame.top + (frame.height() - _textHeight) / 2;
                textRect.set(textRectLeft, textRectTop, textRectLeft + textLabelWidth, textRectTop + _textHeight);
                // Text is drawn at the rectangle's centre, so moving only the left edge shifts the
                // text by half the change.
                switch (alignment)
                {
                    case CENTER:
                        if (_style.shouldOffsetLabels() && i < _labelXOffsets.size())
                        {
                            textRect.left += _labelXOffsets.get(i).floatValue();
                        }

                        break;
                    case LEFT:
                        textRect.left = frame.left + _textPadding;
                        break;
                    case RIGHT:
                        textRect.left = frame.left + frame.width() - textRect.width() - _textPadding;
                        break;
                }

                Paint backgroundPaint = new Paint();
                backgroundPaint.setColor(_style.backgroundColor());
                backgroundPaint.setStyle(Paint.Style.FILL);

                canvas.drawRect(frame, backgroundPaint);

                backgroundPaint.setColor(_style.labelBorderColor());
                backgroundPaint.setStrokeWidth(1.0f);
                backgroundPaint.setStyle(Paint.Style.STROKE);

                // Four separate segments, top, right, bottom and left, each as two x,y points,
                // since drawLines takes four floats per line.
                float[] points = new float[] { frame.left, frame.top, frame.right, frame.top, frame.right, frame.top, frame.right, frame.bottom, frame.right,
                        frame.bottom, frame.left, frame.bottom, frame.left, frame.bottom, frame.left, frame.top };
                canvas.drawLines(points, backgroundPaint);

                backgroundPaint.setColor(_style.labelColor());
                backgroundPaint.setStyle(Paint.Style.FILL);
                backgroundPaint.setTypeface(_style.labelFont());
                backgroundPaint.setTextSize(_textHeight);
                // Centre alignment makes the x passed to drawText the middle of the text.
                backgroundPaint.setTextAlign(Paint.Align.CENTER);

                Rect bounds = new Rect();
                backgroundPaint.getTextBounds(label, 0, label.length(), bounds);
                // Half the glyph height is added to the centre y so the glyphs, drawn above their
                // baseline, sit vertically centred.
                float heightDiff = (bounds.bottom - bounds.top) / 2;

                canvas.drawText(label, textRect.centerX(), textRect.centerY() + heightDiff, backgroundPaint);
            }
        }
    }

    public void setVisibleX(float visibleMinX, float visibleMaxX, float totalLength)
    {
        // Only Y-type axes with offsets enabled are adjusted; X-type axes keep zero offsets.
        if (_axisType != ASGraphAxisType.MinXEdge && _axisType != ASGraphAxisType.MaxXEdge && _style.shouldOffsetLabels())
        {
            // Converts data units to content pixels; a total length of 2000 over a maximum of 50
            // gives 40 per unit.
            float sizeFactor = totalLength / _maximum;
            for (int i = 0; i < _labelLocations.size(); i++)
            {
                float startLocation = sizeFactor * _labelLocations.get(i);
                float endLocation;
                if (i < _labelLocations.size() - 1)
                {
                    endLocation = sizeFactor * _labelLocations.get(i + 1);
                }
                else
                {
                    // The last span runs to the end of the content.
                    endLocation = totalLength;
                }
                float midLocation = (startLocation + endLocation) / 2f;
                float labelWidth = _textWidths.get(i).floatValue();
                float offset = 0f;
                // Spans fully inside the window, or fully outside it, keep offset 0.
                if (startLocation < visibleMinX)
                {
                    if (endLocation > visibleMaxX)
                    {
                        // The span covers the whole window, so centre the label in the window;
                        // span 0 to 1000 with window 200 to 600 gives (200 - 0 - 400)/2 = -100,
                        // moving the midpoint from 500 to 400.
                        offset = (visibleMinX - startLocation - (endLocation - visibleMaxX)) / 2f;
                    }
                    else if (endLocation > visibleMinX)
                    {
                        // The span starts off the left edge and ends inside: if too little is
                        // visible for the label and padding on both sides, pin the label to the
                        // span's right end, otherwise centre it in the visible part.
                        if (endLocation - visibleMinX < (labelWidth + _textPadding * 2f))
                        {
                            offset = midLocation - startLocation - labelWidth / 2f - _textPadding;
                        }
                        else
                        {
                            offset = (visibleMinX - startLocation) / 2f;
                        }
                    }
                }
                else if (endLocation > visibleMaxX && startLocation < visibleMaxX)
                {
                    // Mirror case: the span runs off the right edge, so pin the label to the
                    // span's left end or centre it in the visible part.
                    if (visibleMaxX - startLocation < (labelWidth + _textPadding * 2f))
                    {
                        offset = labelWidth / 2f - midLocation + startLocation + _textPadding;
                    }
                    else
                    {
                        offset = (visibleMaxX - endLocation) / 2;
                    }
                }
                // Doubled because draw adds the offset to textRect.left alone, which moves the
                // text centre by half of it.
                offset = offset * 2f;
                _labelXOffsets.set(i, offset);
            }
        }
    }
}
