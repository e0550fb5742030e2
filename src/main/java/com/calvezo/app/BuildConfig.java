package com.calvezo.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.calvezo.android.aff2009aRm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "affiliatedApp";
  public static final int VERSION_CODE = 2300;
  public static final String VERSION_NAME = "2.3";
}
