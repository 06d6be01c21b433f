package com.cydatra.cxm.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.cydatra.cxm.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vegetable_channel_portal";
  public static final int VERSION_CODE = 1535;
  public static final String VERSION_NAME = "1.6.0";
  public static final String UM_APP_KEY = "YOUR_UMENG_APP_KEY";
}
