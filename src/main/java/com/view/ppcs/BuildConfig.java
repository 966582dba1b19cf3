package com.view.ppcs;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.view.ppcs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "LookCam";
  public static final int VERSION_CODE = 2021022501;
  public static final String VERSION_NAME = "V2021022501";
  public static final int g_current_oem = 1;
}
