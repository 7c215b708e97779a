package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        public static int fastScrollEnabled = 0x7f040204;
        public static int fastScrollHorizontalThumbDrawable = 0x7f040205;
        public static int fastScrollHorizontalTrackDrawable = 0x7f040206;
        public static int fastScrollVerticalThumbDrawable = 0x7f040207;
        public static int fastScrollVerticalTrackDrawable = 0x7f040208;
        public static int layoutManager = 0x7f0402b0;
        public static int recyclerViewStyle = 0x7f0403ec;
        public static int reverseLayout = 0x7f0403f2;
        public static int spanCount = 0x7f040437;
        public static int stackFromEnd = 0x7f040442;
        private attr() {}
    }
    public static final class dimen {
        public static int fastscroll_default_thickness = 0x7f070092;
        public static int fastscroll_margin = 0x7f070093;
        public static int fastscroll_minimum_range = 0x7f070094;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f07009c;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f07009d;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f07009e;
        private dimen() {}
    }
    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f09016a;
        private id() {}
    }
    public static final class styleable {
        public static int RecyclerView_android_clipToPadding = 0x00000001;
        public static int RecyclerView_android_descendantFocusability = 0x00000002;
        public static int RecyclerView_android_orientation = 0x00000000;
        public static int RecyclerView_fastScrollEnabled = 0x00000003;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 0x00000004;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 0x00000005;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 0x00000006;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 0x00000007;
        public static int RecyclerView_layoutManager = 0x00000008;
        public static int RecyclerView_reverseLayout = 0x00000009;
        public static int RecyclerView_spanCount = 0x0000000a;
        public static int RecyclerView_stackFromEnd = 0x0000000b;
        public static int[] RecyclerView;
        static {
        RecyclerView = new int[]{android.R.attr.orientation, android.R.attr.clipToPadding, android.R.attr.descendantFocusability, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969264, 2130969586, 2130969655, 2130969666};
        }
        private styleable() {}
    }
}
