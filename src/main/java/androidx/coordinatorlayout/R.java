package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 2130968822;
    public static int keylines = 2130969042;
    public static int layout_anchor = 2130969051;
    public static int layout_anchorGravity = 2130969052;
    public static int layout_behavior = 2130969053;
    public static int layout_dodgeInsetEdges = 2130969102;
    public static int layout_insetEdge = 2130969112;
    public static int layout_keyline = 2130969113;
    public static int statusBarBackground = 2130969337;

    private attr() {}
  }

  public static final class id {
    public static int bottom = 2131296354;
    public static int end = 2131296433;
    public static int left = 2131296491;
    public static int none = 2131296541;
    public static int right = 2131296573;
    public static int start = 2131296628;
    public static int top = 2131296670;

    private id() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 2131886769;

    private style() {}
  }

  public static final class styleable {
    public static int[] CoordinatorLayout = { 2130969042, 2130969337 };
    public static int[] CoordinatorLayout_Layout = { 16842931, 2130969051, 2130969052, 2130969053, 2130969102, 2130969112, 2130969113 };
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
    public static int CoordinatorLayout_Layout_layout_anchor = 1;
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
    public static int CoordinatorLayout_Layout_layout_keyline = 6;
    public static int CoordinatorLayout_keylines = 0;
    public static int CoordinatorLayout_statusBarBackground = 1;

    private styleable() {}
  }
}
