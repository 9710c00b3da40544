package com.minelin.minelin;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.minelin.minelin";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 229;
  public static final String VERSION_NAME = "8.98";
}
