package uk.co.fenlafen.android.graphview;

public final class R {
    public static final class attr {
        public static final int linethickness = 0x7f010009;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02009e;
    }
    public static final class string {
        public static final int app_name=0x7f07003e;
    }
    public static final class styleable {
        /** Attributes that can be used with a ASGraphView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ASGraphView_linethickness uk.co.fenlafen.android.graphview:linethickness}</code></td><td></td></tr>
           </table>
           @see #ASGraphView_linethickness
         */
        public static final int[] ASGraphView = {
            0x7f010009
        };
        /**
          <p>This symbol is the offset where the {@link uk.co.fenlafen.android.graphview.R.attr#linethickness}
          attribute's value can be found in the {@link #ASGraphView} array.


          @attr name uk.co.fenlafen.android.graphview:linethickness
        */
        public static final int ASGraphView_linethickness = 0;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0b0070;
        public static final int AppTheme=0x7f0b0071;
    }
}
