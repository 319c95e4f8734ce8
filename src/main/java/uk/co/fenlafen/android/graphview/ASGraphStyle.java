/*
 * Supplies the colours, fonts and Paint settings that the graph view and its layers use. The line
 * thickness is read once from styled attributes in the constructor. setGradientPosition builds a
 * vertical gradient shader that setLineStyle later puts on line paints. That gradient must be set
 * before drawing for curves to get it; until then lines use the solid line colour.
 */
package uk.co.fenlafen.android.graphview;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.widget.TextView;

public class ASGraphStyle {
    private Shader _shader;
    private float mLineThickness;


    public enum ColorSets{
    	POLLEN,
    	SYMPTOMS
    }
    
    public enum PathStyle{
    	ASGraphPathStyleNormal,
        ASGraphPathStyleSmooth,
        ASGraphPathStyleClippedArea
    }
    
    /**
     * Colours pair with kLocationsPollen by index, and both arrays hold eight entries. Each colour
     * appears at two neighbouring stops, so the gradient shows solid bands with short blends
     * between them, e.g. a solid band from 0 to .29, then a blend up to .35.
     */
    static int[] kColorsPollen = {
		Color.argb(255, 242, 80, 28),
		Color.argb(255, 242, 80, 28),
		Color.argb(255, 243, 146, 28),
		Color.argb(255, 243, 146, 28),
		Color.argb(255, 241, 211, 0),
		Color.argb(255, 241, 211, 0),
		Color.argb(255, 22, 193, 0),
		Color.argb(255, 22, 193, 0)	};
    
    static float[] kLocationsPollen = {
	    0,
        .29f,
        .35f,
        .44f,
        .5f,
        .59f,
        .68f,
        1 };
    
    static int[] kColorsSymptoms = {
        Color.argb(255, 242, 80, 28),
		Color.argb(255, 242, 80, 28),
		Color.argb(255, 243, 146, 28),
		Color.argb(255, 243, 146, 28),
        Color.argb(255, 241, 211, 0),
		Color.argb(255, 241, 211, 0),
		Color.argb(255, 22, 193, 0),
		Color.argb(255, 22, 193, 0),
        Color.argb(255, 0, 180, 164),
		Color.argb(255, 0, 180, 164)	
	};
	    
	    
    /**
     * Ten stops, one per entry of kColorsSymptoms, banded in the same way as the pollen set.
     */
    static float[] kLocationsSymptoms = {
        0,
        .26667f,
        .3f,
        .4f,
        .43333f,
        .53333f,
        .56667f,
        .66667f,
        .7f,
        1 };
	    
    /**
     * x stays at 0 for both ends, so the colour depends only on the canvas y between yMin and
     * yMax. CLAMP repeats the end colours beyond that range. Any set other than POLLEN gets the
     * symptoms colours.
     */
    public void setGradientPosition(float yMin, float yMax, int layer, ColorSets colorSet){
		float[] colorLocations;
		int[] colors;
		switch (colorSet){
			case POLLEN:
				colorLocations = kLocationsPollen;
				colors = kColorsPollen;
				break;
			default:
				colorLocations = kLocationsSymptoms;				
				colors = kColorsSymptoms;
		}
	       
    	_shader= new LinearGradient(0f, yMin, 0f, yMax, colors, colorLocations, Shader.TileMode.CLAMP);
    }
    
    public int backgroundColor(){
    	return Color.argb(255, 6, 69, 107);
    }
    
    public int highlightColor(){
    	return Color.argb(180, 2, 74, 120);
    }
    
    public int lineColor(int layer){
    	return 0xffffff00;
    }
    
    public int axisColor(){
    	return Color.TRANSPARENT;
    }
    
    public int gridLineColor(){
    	return Color.WHITE;
    }
    
    /**
     * Once a shader is set, Android takes the line's colour from the gradient and uses only the
     * alpha of the solid colour. A thickness of 0 draws a one-pixel hairline.
     */
    public void setLineStyle(Paint paint, int layer){
    	paint.setColor(lineColor(0));
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setStrokeWidth(mLineThickness);
    	paint.setStrokeJoin(Paint.Join.ROUND);
    	paint.setStrokeCap(Paint.Cap.ROUND);
    	paint.setAntiAlias(true);
    	if (_shader != null){
    		if (_shader != null){
        		if (layer == 0)
        			paint.setShader(_shader);
        		else paint.setShader(_shader);
        	}
    	}
    }
    
    public void setAxisLineStyle(Paint paint){
    	paint.setColor(axisColor());
    	paint.setStrokeWidth(2);
    	paint.setStrokeJoin(Paint.Join.ROUND);
    	paint.setAntiAlias(true);
    }
    
    
    public TextView setAxisLabelStyle(TextView label){

    	return label;
    }
    
    boolean willSetAreaUnderCurveOnLayer(int layer){
    	return false;
    }
    
    public void setAreaUnderCurveOnLayer(Paint paint, int layer, RectF drawingRect){
    	// No implementation here.
    }
    
    public PathStyle pathStyle(){
    	return PathStyle.ASGraphPathStyleNormal;
    }
    
    /**
     * The constructor takes ownership of the TypedArray and recycles it, even if reading it
     * throws, so callers must not use it afterwards. A missing attribute gives a thickness of 0.
     */
    public ASGraphStyle(TypedArray a){
    	try {
    		mLineThickness = a.getDimension(R.styleable.ASGraphView_linethickness, 0);
    	} finally {
    		a.recycle();
    	}
    }
    
    public boolean shouldOffsetLabels()
    {
        return true;
    }
    
    public int labelBorderColor()
    {
    	return Color.WHITE;
    }

    public int labelColor()
    {
    	return Color.WHITE;
    }

    public Typeface labelFont(){
    	return Typeface.create("Helvetica", Typeface.NORMAL);
    }
}
