package cn.drasato.ai.eval.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cn.drasato.ai.eval.sdk";
  public static final String BUILD_TYPE = "release";
  public static final boolean IS_DEBUG = DEBUG;
}
