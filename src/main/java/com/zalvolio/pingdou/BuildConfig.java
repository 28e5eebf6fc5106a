package com.zalvolio.pingdou;

/**
 * 应用编译构建时的常量信息。
 *
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvolio.pingdou";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 112;
  public static final String VERSION_NAME = "1.1.0";
  public static final String UTSVersion = "38304639303944";
  public static final String OAK = "YOUR_APP_KEY";
}
