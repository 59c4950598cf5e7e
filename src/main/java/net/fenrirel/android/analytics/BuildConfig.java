package net.fenrirel.android.analytics;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.fenrirel.android.analytics";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "16.0.11";
  public static final int VERSION_CODE = 1600011;
}
