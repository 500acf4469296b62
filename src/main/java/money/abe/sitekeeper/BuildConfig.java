package money.abe.sitekeeper;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "money.abe.sitekeeper";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEVICE_ROOT = false;
}
