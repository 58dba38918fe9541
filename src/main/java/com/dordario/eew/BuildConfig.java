package com.dordario.eew;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dordario.eew.cat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cata";
  public static final int VERSION_CODE = 712;
  public static final String VERSION_NAME = "7.0.2";
  public static final int lastAppVersion = 62;
  public static final String IAB_UPDATE_ACTION = "com.android.vending.billing.PURCHASES_UPDATED";
  public static final int column = 7;
}
