package com.android.jijimohe;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.android.jijimohe";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "44454438344244";
  public static final int VERSION_CODE = 1020260306;
  public static final String VERSION_NAME = "1.0.20260306";
}
