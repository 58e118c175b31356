package com.ralvalix.toapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.ralvalix.toapp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.250";
  public static final int VERSION_CODE = 250;
  public static final boolean DEVELOPMENT = Boolean.parseBoolean("false");
}
