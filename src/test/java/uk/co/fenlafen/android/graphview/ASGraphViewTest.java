/*
 * Renders ASGraphView pieces into real bitmaps using native graphics and checks pixels. One test
 * checks the line thickness from the results layout. Another checks ticks along all four edges of
 * an inset rectangle. A third checks that a layer cleared of plots does not redraw the old line.
 * style() inflates the results layout so every test uses that screen's ASGraphStyle.
 */
package uk.co.fenlafen.android.graphview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;

import com.briravo.clarityn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ASGraphViewTest {

    @Test
    public void drawsPlotWithThicknessFromXml() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View results = LayoutInflater.from(activity).inflate(R.layout.results, null);
        ASGraphView graph = (ASGraphView) results.findViewById(R.id.conditionsGraph);
        // Density 1 makes 3dp equal 3 px, which the stroke width and pixel rows below assume.
        assertEquals(1, activity.getResources().getDisplayMetrics().density, 0);
        Paint paint = new Paint();
        graph.get_style().setLineStyle(paint, 0);
        assertEquals(3, paint.getStrokeWidth(), 0.01f); // app:linethickness="3dp"

        // As ResultsFragment adds them: an x axis, a layer on a 0..5 y axis, then a plot.
        graph.setXAxis(new ASGraphAxis(ASGraphAxis.ASGraphAxisType.MinYEdge, 0, 10, graph.get_style(), 0));
        // addLayerWithAxis returns the layer's index, which addPlot needs to put the plot on that
        // layer.
        int layer = graph.addLayerWithAxis(new ASGraphAxis(ASGraphAxis.ASGraphAxisType.MinXEdge, 0, 5, graph.get_style(), 0), 200);
        // Eleven equal values of 2.5 make a flat line, so any column can be sampled.
        graph.addPlot(new ArrayList<Float>(Collections.nCopies(11, 2.5f)), layer);

        // The height of 103 is the 100 px plot area plus the 3 px kept clear at the top.
        Bitmap bitmap = Bitmap.createBitmap(200, 103, Bitmap.Config.ARGB_8888);
        graph.layout(0, 0, 200, 103);
        graph.draw(new Canvas(bitmap));

        // The plot area is 3..103 (3 px kept clear at the top), so 2.5 of 5 lands on y = 53.0.
        // A 3 px stroke covers 51.5..54.5: rows 52 and 53 whole, rows 51 and 54 half.
        int line = graph.get_style().lineColor(0), background = graph.get_style().backgroundColor();
        assertEquals(line, bitmap.getPixel(100, 52));
        assertEquals(line, bitmap.getPixel(100, 53));
        // Row 54 is only half-covered, so it is blended: it matches neither the line colour nor
        // the background.
        assertNotEquals(line, bitmap.getPixel(100, 54));
        assertNotEquals(background, bitmap.getPixel(100, 54));
        assertEquals(background, bitmap.getPixel(100, 50));
        assertEquals(background, bitmap.getPixel(100, 55));
    }

    @Test
    public void ticksRunAlongTheWholeEdgeOfAnOffsetGraph() {
        ASGraphStyle style = style();
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        RectF graph = new RectF(50, 50, 150, 150); // ticks every 25 px, at 50, 75, 100 and 125
        for (ASGraphAxis.ASGraphAxisType edge : ASGraphAxis.ASGraphAxisType.values()) {
            // A 0..4 range across a 100 px edge puts ticks every 25 px, and each edge type is
            // drawn onto the same canvas.
            ASGraphAxis axis = new ASGraphAxis(edge, 0, 4, style, 1);
            axis.draw(canvas, graph);
            axis.drawTicks(canvas);
        }
        // These sample points lie 5 px inside each edge, within the band where the ticks are
        // drawn.
        assertNotEquals(0, bitmap.getPixel(55, 125)); // left edge, lowest tick
        assertNotEquals(0, bitmap.getPixel(145, 125)); // right edge
        assertNotEquals(0, bitmap.getPixel(125, 145)); // bottom edge, rightmost tick
        assertNotEquals(0, bitmap.getPixel(125, 55)); // top edge
        assertEquals(0, bitmap.getPixel(125, 30)); // nothing above the top edge's band
        assertEquals(0, bitmap.getPixel(125, 80)); // nothing inside the graph
    }

    @Test
    public void aClearedPlotIsNotDrawnAgain() {
        ASGraphStyle style = style();
        ASGraphLayer layer = new ASGraphLayer(new ASGraphAxis(ASGraphAxis.ASGraphAxisType.MinYEdge, 0, 10, style, 0),
                new ASGraphAxis(ASGraphAxis.ASGraphAxisType.MinXEdge, 0, 10, style, 0), 0, style);
        RectF graph = new RectF(0, 0, 100, 100);
        // On a 0..10 axis over 100 px, the value 8 lands 80 px up from the bottom, at y 20.
        layer.addPlot(new ArrayList<Float>(Collections.nCopies(11, 8f))); // a line at y 20
        layer.plot(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)), graph, 100);
        layer.clearPlots();
        // The value 2 lands at y 80.
        layer.addPlot(new ArrayList<Float>(Collections.nCopies(11, 2f))); // a line at y 80

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // A fresh bitmap is used, so a pixel at y 20 could only come from the cleared plot being
        // drawn again.
        layer.plot(new Canvas(bitmap), graph, 100);
        assertNotEquals(0, bitmap.getPixel(50, 80));
        assertEquals(0, bitmap.getPixel(50, 20));
    }

    /** The style of the results screen's graphs. */
    private static ASGraphStyle style() {
        // The graph's style comes from the results layout's XML attributes, so tests using it draw
        // with the app's real colours and line thickness.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View results = LayoutInflater.from(activity).inflate(R.layout.results, null);
        return ((ASGraphView) results.findViewById(R.id.conditionsGraph)).get_style();
    }
}
