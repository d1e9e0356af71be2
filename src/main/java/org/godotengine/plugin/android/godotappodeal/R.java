package org.godotengine.plugin.android.godotappodeal;

public final class R {
  private R() {}

  public static final class bool {
    public static int is_tablet = 2131034121;

    private bool() {}
  }

  public static final class dimen {
    public static int banner_height_phone = 2131165299;

    public static int banner_height_tablet = 2131165300;

    private dimen() {}
  }

  public static final class xml {
    public static int network_security_config = 2132082695;

    private xml() {}
  }
}
