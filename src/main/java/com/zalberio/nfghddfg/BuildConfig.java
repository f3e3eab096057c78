package com.zalberio.nfghddfg;

public final class BuildConfig {
  public static final String APK_CODE = "1010";

  public static final String APP_CODE = "1039";

  public static final String APP_ICON = "weibao_logo";

  public static final String APPLICATION_ID = "com.tortefen.xjhz";

  public static final String BUILD_TYPE = "release";

  // the system properties "app.api.host" and "app.h5.host" point the app at a server on this machine
  public static final String API_HOST = System.getProperty("app.api.host", "https://api.app.example/");

  public static final String H5_HOST = System.getProperty("app.h5.host", "https://web.app.example");

  public static final boolean DEBUG = false;

  public static final String FLAVOR = "xiaomi";

  public static final String H5_SECRET = "YOUR_H5_SECRET";

  public static final String VEST_ID = "weibao";

  public static final String VEST_NAME = "微曝光相机";

  public static final String CHANNEL_CODE = "xiaomi";

  public static final String CHANNEL_NAME = "小米";

  public static final int VERSION_CODE = 103;

  public static final String VERSION_NAME = "1.0.3";
}
