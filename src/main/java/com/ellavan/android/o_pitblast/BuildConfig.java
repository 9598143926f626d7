package com.ellavan.android.o_pitblast;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ellavan.android.o_pitblast";
    public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 98;
  public static final String VERSION_NAME = "1.12.6";
}
