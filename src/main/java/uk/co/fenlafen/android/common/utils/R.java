package uk.co.fenlafen.android.common.utils;

public final class R {
    public static final class attr {
        public static final int as_aspect_ratio_height = 0x7f010008;
        public static final int as_aspect_ratio_width = 0x7f010007;
    }

    public static final class string {
        public static final int app_name = 0x7f07003e;
    }

    public static final class styleable {
        public static final int[] ASFixedAspectRatioFrameLayout = {0x7f010007, 0x7f010008};
        public static final int ASFixedAspectRatioFrameLayout_as_aspect_ratio_height = 1;
        public static final int ASFixedAspectRatioFrameLayout_as_aspect_ratio_width = 0;
    }
}
