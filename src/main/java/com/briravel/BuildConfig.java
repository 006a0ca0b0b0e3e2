package com.briravel;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.briravel";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 119;
  public static final String VERSION_NAME = "1.1";
  public static final Boolean APPLE_ENABLED = true;
  public static final Boolean COMPRESS_GLB_ON_UPLOAD = true;
  public static final String DEV_MAIL_LIST = "dev.one@mail.example,dev.two@mail.example,dev.three@mail.example";
  public static final Boolean HUAWEI_ENABLED = true;
  public static final Integer MODEL_ENGINE = 2;
  public static final Boolean SHARP_ENABLED = true;
  public static final Boolean SHOW_ALL_FILES = false;
  public static final String AD_UNIT_ID_MODEL_VIEWER = "YOUR_AD_UNIT_ID";
}
