package com.evremex.systems.rentcafe.resident.adcp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evremex.systems.rentcafe.resident.adcp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "14.6.0";
  public static final int VERSION_CODE = 3;
}
