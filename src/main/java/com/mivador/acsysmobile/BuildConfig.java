package com.mivador.acsysmobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivador.acsysmobile15.custom";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "custom";
  public static final int VERSION_CODE = 10000;
  public static final String VERSION_NAME = "1.0.0";
}
