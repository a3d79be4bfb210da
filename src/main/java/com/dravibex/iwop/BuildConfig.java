package com.dravibex.iwop;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String CHANNEL = null;
  public static final String APPLICATION_ID = "com.dravibex.iwopcrtg";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "iwopcrtgMarket";
  public static final String PRODUCT = "iwopcrtg";
  public static final String DOMAIN = "service.example";
  public static final String PREFIX = "https://";
  public static final int VERSION_NUMBER = 1;
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "1.4.1";
  public static final String FLAVOR_channel = "Market";
  public static final String FLAVOR_dravibex = "iwopcrtg";
  public static final boolean IS_DEBUG = false;
  public static final boolean IS_URL_DEBUG = false;
}
