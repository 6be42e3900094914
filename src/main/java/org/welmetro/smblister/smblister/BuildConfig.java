package org.welmetro.smblister.smblister;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "org.welmetro.smblister.smblister";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.3.10";
  public static final int VERSION_CODE = Integer.parseInt("37");
}
