/*
 * A FrameLayout that sizes itself to a width-to-height ratio read from XML attributes, 1:1 by
 * default. init reads the two ratio parts from the styled attributes. onMeasure derives a width
 * and height from the incoming measure specs and then hands rebuilt specs to FrameLayout's own
 * measuring, so the children are measured against the adjusted size.
 */
package uk.co.fenlafen.android.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import uk.co.fenlafen.android.common.utils.R;

public class ASFixedAspectRatioFrameLayout extends FrameLayout {

    /**
     * Width and height parts of the ratio; the one-argument constructor skips init, so views built
     * in code keep 1:1.
     */
    private int mAspectRatioWidth = 1;
    private int mAspectRatioHeight = 1;

    public ASFixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public ASFixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ASFixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The attribute array is recycled once both values are read, as the TypedArray contract
        // requires.
        TypedArray a  = context.obtainStyledAttributes(attrs, R.styleable.ASFixedAspectRatioFrameLayout);

        mAspectRatioWidth = a.getInt(R.styleable.ASFixedAspectRatioFrameLayout_as_aspect_ratio_width, 1);
        mAspectRatioHeight = a.getInt(R.styleable.ASFixedAspectRatioFrameLayout_as_aspect_ratio_height, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Both results default to EXACTLY.
        int widthResultMode = MeasureSpec.EXACTLY;
        int heightResultMode = MeasureSpec.EXACTLY;

        int computedWidth = originalWidth;
        int computedHeight = originalHeight;

        int tempComputedWidth = originalWidth;
        // Candidate A keeps the given width and derives the height; at 16:9 a width of 320 gives
        // 320*9/16 = 180, with integer division rounding down.
        int tempComputedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;

        // Candidate B keeps the given height and derives the width; at 16:9 a height of 180 gives
        // 180*16/9 = 320.
        int tempNewComputedWidth = originalHeight * mAspectRatioWidth / mAspectRatioHeight;
        int tempNewComputedHeight = originalHeight;

        // Only the height is bounded: size from the height, and pass the height's mode on to the
        // width.
        if (widthMode == MeasureSpec.UNSPECIFIED && heightMode != MeasureSpec.UNSPECIFIED) {
            computedWidth = tempNewComputedWidth;
            computedHeight = tempNewComputedHeight;
            widthResultMode = heightMode;
            heightResultMode = MeasureSpec.EXACTLY;
        } else if (widthMode != MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
            // Only the width is bounded: size from the width, and pass the width's mode on to the
            // height.
            computedWidth = tempComputedWidth;
            computedHeight = tempComputedHeight;
            widthResultMode = MeasureSpec.EXACTLY;
            heightResultMode = widthMode;
        } else if ((widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) ||
                (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY)) {
            // Both limits apply, so pick the candidate that fits; at 16:9 in 320 by 100, A needs
            // height 180 > 100, so B gives 1600/9 = 177 by 100.
            if (tempComputedHeight > originalHeight) {
                computedWidth = tempNewComputedWidth;
                computedHeight = tempNewComputedHeight;
            }
            else {
                computedWidth = tempComputedWidth;
                computedHeight = tempComputedHeight;
            }
            widthResultMode = widthMode;
            heightResultMode = heightMode;

        } else if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
            // Neither size is a limit here, so the larger candidate is taken, A when its height
            // exceeds the given height, and both results stay UNSPECIFIED.
            if (tempComputedHeight > originalHeight) {
                computedWidth = tempComputedWidth;
                computedHeight = tempComputedHeight;
            }
            else {
                computedWidth = tempNewComputedWidth;
                computedHeight = tempNewComputedHeight;
            }
            widthResultMode = MeasureSpec.UNSPECIFIED;
            heightResultMode = MeasureSpec.UNSPECIFIED;
        } else if (widthMode == MeasureSpec.EXACTLY) {

            // Exact width with an at-most height: keep the width and clip the derived height to
            // the limit, so 320 at 16:9 with limit 100 gives 320 by 100 and the ratio is not kept
            // when clipped.
            computedWidth  = originalWidth;
            computedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;

            widthResultMode = MeasureSpec.EXACTLY;
            heightResultMode = MeasureSpec.EXACTLY;

            if (computedHeight > originalHeight) {
                computedHeight = originalHeight;
            }
        } else if (heightMode == MeasureSpec.EXACTLY) {

            // Exact height with an at-most width: keep the height and clip the derived width to
            // the limit.
            computedWidth  = originalHeight * mAspectRatioWidth / mAspectRatioHeight;
            computedHeight = originalHeight;

            widthResultMode = MeasureSpec.EXACTLY;
            heightResultMode = MeasureSpec.EXACTLY;

            if (computedWidth > originalWidth) {
                computedWidth = originalWidth;
            }
        } else {
            if (tempComputedHeight > originalHeight) {
                computedWidth = originalHeight * mAspectRatioWidth / mAspectRatioHeight;
                computedHeight = originalHeight;
            }
            else {
                computedWidth = originalWidth;
                computedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;
            }
        }

        // FrameLayout measures its children and sets its own size from these specs; with an
        // AT_MOST mode it may end up smaller than the computed size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(computedWidth, widthResultMode), MeasureSpec.makeMeasureSpec(computedHeight, heightResultMode));
    }

}
