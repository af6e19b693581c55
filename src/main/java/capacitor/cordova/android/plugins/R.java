package capacitor.cordova.android.plugins;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_action_next_item = 2131230958;
    public static int ic_action_previous_item = 2131230959;
    public static int ic_action_remove = 2131230960;

    private drawable() {}
  }

  public static final class xml {
    public static int file_paths = 2132017153;

    private xml() {}
  }
}
