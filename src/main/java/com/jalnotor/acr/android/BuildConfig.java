package com.jalnotor.acr.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalnotor.acr.android.zoran";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "epub";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.101";
}
