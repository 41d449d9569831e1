package ru.zendevia.android.Transport;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.zendevia.android.Transport";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.3.12";
  public static final int VERSION_CODE = 312;
}
