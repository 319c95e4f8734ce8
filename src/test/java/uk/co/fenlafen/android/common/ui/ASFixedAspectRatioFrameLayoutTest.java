/*
 * Checks that ASFixedAspectRatioFrameLayout sizes itself to the 16:9 ratio given as attributes. It
 * covers a free height and a case where both sides are bounded.
 */
package uk.co.fenlafen.android.common.ui;

import android.app.Activity;
import android.view.View;

import com.briravo.clarityn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ASFixedAspectRatioFrameLayoutTest {

    @Test
    public void measuresToTheRatioSetInXml() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ASFixedAspectRatioFrameLayout layout = new ASFixedAspectRatioFrameLayout(activity,
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.as_aspect_ratio_width, "16")
                        .addAttribute(R.attr.as_aspect_ratio_height, "9")
                        .build());

        // Width is fixed at 320 and height is unspecified, so the height follows the ratio: 320 ×
        // 9 / 16 = 180.
        layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(320, layout.getMeasuredWidth());
        assertEquals(180, layout.getMeasuredHeight());

        // Both bounded: the side that would overflow is cut and the other follows the ratio.
        layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY));
        // A 320 width would need a height of 180, more than the 90 allowed, so the height stays 90
        // and the width becomes 90 × 16 / 9 = 160.
        assertEquals(160, layout.getMeasuredWidth());
        assertEquals(90, layout.getMeasuredHeight());
    }
}
