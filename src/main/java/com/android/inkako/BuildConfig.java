package com.android.inkako;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.android.inkako";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "inkako";

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "3.2.0";

  public static final String API_BASE_URL = "https://api.service.example";

  public static final String PRIVACY_POLICY_SLUG = "privacy-policy";

  public static final boolean DEFAULT_CANVAS_FREE_DRAG_ENABLED = false;
}
