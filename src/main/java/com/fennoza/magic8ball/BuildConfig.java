package com.fennoza.magic8ball;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fennoza.magic8ball";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10207;
  public static final String VERSION_NAME = "1.2.7";
}
