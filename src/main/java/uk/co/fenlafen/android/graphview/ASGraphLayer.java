/*
 * Draws one layer of the graph: its y axis, then every series added to it, each as a smoothed
 * stroked curve. plot walks the series and hands each one to drawPath, which maps indexes and
 * values to pixels and splits the curve wherever a value is null. startSegment, addPointToSegment
 * and endSegment share currentPath, paths and pointCount as instance state, so for each segment
 * they must run in the order start, add, end. One Paint is restyled and reused for every series.
 */
package uk.co.fenlafen.android.graphview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class ASGraphLayer {
	ASGraphAxis _xAxis;
	ASGraphAxis _yAxis;
	ASGraphStyle _style;
	int _layerId;
    Paint paint = new Paint();
    ArrayList<ArrayList<Float>> _plots = new ArrayList<ArrayList<Float>>();
    static final int MAX_POINTS_IN_PATH = 50;


    public ASGraphLayer(ASGraphAxis xAxis, ASGraphAxis yAxis, int layerId, ASGraphStyle style) {
		_xAxis = xAxis;
		_yAxis = yAxis;
		_style = style;
		_layerId = layerId;
	}
	

    public void addPlot(ArrayList<Float> plot){
    	_plots.add(plot);
    }
    
    public void clearPlots(){
    	_plots.clear();
    }

    public void plot(Canvas canvas, RectF drawingRect, float drawingWidth){
    	_yAxis.draw(canvas,drawingRect);
    	
    	for (ArrayList<Float> points : _plots){
    		if (points == null) continue;
    		drawPath(canvas, points, drawingRect, _yAxis.maximum(), drawingWidth);
    	}
    }
    
    /**
     * The x position scales the index across drawingWidth, and the y position inverts the value so
     * larger values sit higher, offset by the rect's top. For example, with width 300, x maximum
     * 30 and i 4, x is 40; with height 200, top 10, yMax 100 and value 25, y is floor(200 - 50 +
     * 10) = 160.
     */
    private void drawPath(Canvas canvas, ArrayList<Float> points, RectF drawingRect, float yMax, float drawingWidth){
		if ((points == null) || (points.size() == 0)){
			return;
		}
		
		// The style is applied again for each series, so any shader or colour set since the last
		// draw is picked up.
		_style.setLineStyle(paint,_layerId);
		
	    boolean in_segment = false;
	    PointF previousPoint = new PointF();
	    float segmentStart = 0;
	    for (int i=0; i<points.size(); i++){
	    	
	    	// A null value breaks the line into separate segments
	    	if (points.get(i) == null){
		        if (in_segment){
		            endSegment(canvas,segmentStart,previousPoint.x,drawingRect);
		            in_segment = false;
		        }
	    	} else {
	    		float pointX = (float)Math.floor(i*drawingWidth / _xAxis.maximum());
	            float pointY = (float)Math.floor(drawingRect.height() - (points.get(i).floatValue() * drawingRect.height() / yMax) + drawingRect.top);
	            PointF addPoint = new PointF();
	            addPoint.set(pointX, pointY);
	
	            if (!in_segment){
	                segmentStart = pointX;
	                in_segment = true;
	                startSegment(canvas,addPoint,drawingRect);
	            } else{
	                addPointToSegment(canvas,addPoint, previousPoint);
	            }
	            previousPoint = addPoint;
	    	}
	    }
	
	    
	    // A series that does not end in null still has an open segment here, and this call draws
	    // it.
	    if (in_segment) endSegment(canvas,segmentStart,previousPoint.x,drawingRect);
	    
	    return;
	}
    
    ArrayList<Path> paths = new ArrayList<Path>();
    int pointCount = 0;
    Path currentPath;
    
    private void startSegment(Canvas canvas, PointF point, RectF drawingRect){
    	currentPath = new Path();
    	currentPath.moveTo(point.x, point.y);
    	pointCount = 0;
    }

    /**
     * Both control points sit at the midpoint x, at the previous and at the new y, so each step is
     * an S-curve that is flat at both ends. For example, from (10,50) to (20,80) the control
     * points are (15,50) and (15,80).
     */
    private void addPointToSegment(Canvas canvas, PointF point, PointF previousPoint){
    	PointF controlPoint1 = new PointF();
    	controlPoint1.set((point.x + previousPoint.x) / 2, previousPoint.y);
    	PointF controlPoint2 = new PointF();
    	controlPoint2.set((point.x + previousPoint.x) / 2, point.y);
    	currentPath.cubicTo(controlPoint1.x, controlPoint1.y, controlPoint2.x, controlPoint2.y, point.x, point.y);
    	pointCount++;
    	// Start a fresh path once the current one holds too many points
    	if (pointCount > MAX_POINTS_IN_PATH){
    		paths.add(currentPath);
    		currentPath = new Path();
    		currentPath.moveTo(point.x, point.y);
    		pointCount = 0;
    	}
    }
    
    private void endSegment(Canvas canvas, float segmentStart, float endPoint, RectF drawingRect){
    	paths.add(currentPath);
    	for (Path p : paths)
    		canvas.drawPath(p, paint);
    	// Drawn once: the next segment, redraw or plot starts from an empty list.
    	paths.clear();
    }
    

}
