package ai.bellalin.core;

/**
 * Build-time constants of the library.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ai.bellalin.common";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final boolean BUILD_FLAG = false;
  public static final boolean EXTRA_BUILD_FLAG = false;
  public static final String VERSION_NAME = "1.0.1-beta30";
}
