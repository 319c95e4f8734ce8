package uk.co.fenlafen.android.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import uk.co.fenlafen.android.common.utils.R;

/**
 * FrameLayout that sizes itself to a fixed width:height ratio, 1:1 unless set in XML.
 */
public class ASFixedAspectRatioFrameLayout extends FrameLayout {

    private int mAspectRatioWidth = 1;
    private int mAspectRatioHeight = 1;

    public ASFixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public ASFixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context, attrs);
    }

    public ASFixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(context, attrs);
    }

    /**
     * Both ratio values must be non-zero, because onMeasure divides by each of them. The
     * TypedArray is recycled once both values are read.
     */
    private void Init(Context context, AttributeSet attrs) {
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

        // 1 << 30 equals MeasureSpec.EXACTLY, and mode 0 is UNSPECIFIED. Both results default to
        // EXACTLY.
        int widthResultMode = 1 << 30;
        int heightResultMode = 1 << 30;

        int computedWidth = originalWidth;
        int computedHeight = originalHeight;

        int tempComputedWidth = originalWidth;
        // Integer division truncates. At 16:9 a width of 320 gives height 320*9/16 = 180, and a
        // height of 200 gives width 200*16/9 = 355.
        int tempComputedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;

        int tempNewComputedWidth = originalHeight * mAspectRatioWidth / mAspectRatioHeight;
        int tempNewComputedHeight = originalHeight;

        // When only height is constrained, width is derived from height and takes height's mode.
        if (widthMode == 0 && heightMode !=  0) {
            computedWidth = tempNewComputedWidth;
            computedHeight = tempNewComputedHeight;
            widthResultMode = heightMode;
            heightResultMode = 1 << 30;
        } else if (widthMode != 0 && heightMode == 0) {
            computedWidth = tempComputedWidth;
            computedHeight = tempComputedHeight;
            widthResultMode = 1 << 30;
            heightResultMode = widthMode;
        } else if ((widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) ||
                (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY)) {
            // Fits inside the box. At 16:9 in a 400x200 box, the width-based height of 225
            // overflows, so the result is 355x200.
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

        } else if (widthMode == 0 && heightMode == 0) {
            // When neither side is constrained, the larger of the two candidate sizes is kept.
            if (tempComputedHeight > originalHeight) {
                computedWidth = tempComputedWidth;
                computedHeight = tempComputedHeight;
            }
            else {
                computedWidth = tempNewComputedWidth;
                computedHeight = tempNewComputedHeight;
            }
            widthResultMode = 0;
            heightResultMode = 0;
        } else if (widthMode == MeasureSpec.EXACTLY) {

            computedWidth  = originalWidth;
            computedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;

            widthResultMode = 1 << 30;
            heightResultMode = 1 << 30;

            // When width is exact and height is AT_MOST, height is derived from width and then
            // capped to the limit. This can break the ratio.
            if (computedHeight > originalHeight) {
                computedHeight = originalHeight;
            }
        } else if (heightMode == MeasureSpec.EXACTLY) {

            computedWidth  = originalHeight * mAspectRatioWidth / mAspectRatioHeight;
            computedHeight = originalHeight;

            widthResultMode = 1 << 30;
            heightResultMode = 1 << 30;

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

        super.onMeasure(MeasureSpec.makeMeasureSpec(computedWidth, widthResultMode), MeasureSpec.makeMeasureSpec(computedHeight, heightResultMode));
    }

}
