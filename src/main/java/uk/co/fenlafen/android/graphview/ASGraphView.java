/*
 * Hosts the graph as a custom View. It holds one shared x axis, a list of layers that each own a y
 * axis, and a list of highlighted x columns. setXAxis must come before addLayerWithAxis, because
 * each layer keeps the x axis it was given at creation. Adding plots, clearing plots or setting
 * highlights triggers a redraw. onDraw sizes the graph area from the clip, then paints background,
 * grid, ticks, layers, highlights and the x axis in that order, so later items cover earlier ones.
 */
package uk.co.fenlafen.android.graphview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class ASGraphView extends View 
{
    private ASGraphStyle _style;
    ASGraphAxis _xAxis;
    ArrayList<ASGraphLayer> _layers = new ArrayList<ASGraphLayer>();
    RectF _graphRect = new RectF();
    int _numberOfGridLinesHorizontal = 0;
    int _numberOfGridLinesVertical = 0;
    float _drawWidth = 0;
    
    ArrayList<Integer> _highlightXs = new ArrayList<Integer>();

	public ASGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The attribute array is recycled inside ASGraphStyle's constructor.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ASGraphView, 0, 0);
		_style = new ASGraphStyle(a);
	}
    
    public ASGraphStyle get_style() {
		return _style;
	}
    
    public void setXAxis(ASGraphAxis xAxis){
    	_xAxis = xAxis;
    }
    
    public ASGraphAxis getXAxis(){
    	return _xAxis;
    }
    
    /**
     * Layer ids are list indexes starting at 0. The draw width is shared by all layers, so the
     * last call sets it.
     */
    public int addLayerWithAxis(ASGraphAxis yAxis, float drawWidth){
        int layerId = _layers.size();
        _drawWidth = drawWidth;
        ASGraphLayer layer = new ASGraphLayer(_xAxis, yAxis, layerId, _style);
        _layers.add(layer);
        return layerId;
    }

    
    /**
     * An id that addLayerWithAxis never returned makes get throw IndexOutOfBoundsException.
     */
    public void addPlot(ArrayList<Float> points, int layerId){
    	ASGraphLayer layer = _layers.get(layerId);
    	if (layer != null){
    		layer.addPlot(points);
    		invalidate();
    	}
    }
    
    public void clearPlots(){
    	for (ASGraphLayer layer: _layers)
    		layer.clearPlots();
    	invalidate();
    }

	@Override
	public void onDraw(Canvas canvas)
	{
		// Without an x axis nothing is drawn, not even the background.
		if (_xAxis == null) return;
		
		RectF clip = new RectF();
		clip.set(canvas.getClipBounds());
		
		// Only redraw when the clip differs and is not a smaller partial clip
		if (_graphRect.equals(clip)) return;
		// An all-zero rect means nothing has been drawn yet, so the height check only applies
		// after the first draw.
		if (!_graphRect.equals(new RectF()))
			if (_graphRect.height() > clip.height()) return;
		
		_graphRect = clip;	
		
		// Room for the axis is cut from the clip. For example, a clip from 0 to 400 with margin 40
		// on MinYEdge becomes top 3, bottom 360.
		if (_xAxis._axisType == ASGraphAxis.ASGraphAxisType.MinYEdge){
			_graphRect.bottom -= _xAxis._margin;
			_graphRect.top += 3f;
		}
		if (_xAxis._axisType == ASGraphAxis.ASGraphAxisType.MaxYEdge) _graphRect.top += _xAxis._margin;
		
		canvas.drawColor(_style.backgroundColor());
		
		drawGridlines(canvas);
		
		_xAxis.drawTicks(canvas);
		
		for (ASGraphLayer layer: _layers){
			layer.plot(canvas,_graphRect,_drawWidth);
		}
		
		      // Highlights are painted after the curves with a translucent fill, and the x axis is
		      // drawn last so it stays on top.
		      for (Integer highlightX: _highlightXs) drawHighlight(canvas,highlightX,_xAxis.maximum());
		_xAxis.draw(canvas, _graphRect);
	}
	
	public void highlightDataWithXs(ArrayList<Integer> Xs){
		_highlightXs = new ArrayList<Integer>();
		// Only xs below the axis maximum are kept. The old list is replaced even when nothing is
		// kept, and the redraw then clears the old highlights.
		for (int x: Xs) if (x < (int)_xAxis.maximum()) _highlightXs.add(x);
		invalidate();		
	}
	
	/**
	 * The column is one x step wide and centred on x. With width 300 and maximum 30, dx is 10, so
	 * x 4 covers 35 to 45, centred on the layer's point at 40. Rounding the width up with ceil
	 * keeps neighbouring columns from leaving gaps.
	 */
	private void drawHighlight(Canvas canvas, float x, float maxXValue){
		Paint paint = new Paint();
		paint.setColor(_style.highlightColor());
		paint.setStyle(Paint.Style.FILL);
		
		float dx = _drawWidth / maxXValue;
		RectF area = new RectF();
		float areaX0 = ((x - .5f) * dx);
		area.set(areaX0,_graphRect.top,(float)Math.ceil(dx) + areaX0,_graphRect.bottom);
		
		canvas.drawRect(area, paint);
	}
	
	private void drawGridlines(Canvas canvas){
		Paint paint = new Paint();
		paint.setColor(_style.gridLineColor());
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);

		// A count of zero skips that direction and avoids dividing by zero. With n lines the loop
		// steps from top to bottom inclusive, e.g. height 300 and n 3 draw at offsets 0, 100, 200
		// and 300. Float rounding can drop the last line, and floor snaps each line to whole
		// pixels.
		if (_numberOfGridLinesHorizontal != 0) {
			float deltaY = _graphRect.height() / _numberOfGridLinesHorizontal;
			for (float y = _graphRect.top; y <= _graphRect.bottom; y += deltaY){
				canvas.drawLine(_graphRect.left, (float)Math.floor(y), _graphRect.left + _graphRect.width(), (float)Math.floor(y),paint);
			}
		}

		if (_numberOfGridLinesVertical != 0) {
			float deltaX = _graphRect.width() / _numberOfGridLinesVertical;
			for (float x = _graphRect.left; x <= _graphRect.right; x += deltaX){
				canvas.drawLine((float)Math.floor(x), _graphRect.top,(float)Math.floor(x), _graphRect.top + _graphRect.height(), paint);
			}
		}
	}

}
