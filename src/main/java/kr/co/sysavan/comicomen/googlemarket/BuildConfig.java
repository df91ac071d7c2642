package kr.co.sysavan.comicomen.googlemarket;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "kr.co.sysavan.comicomen.googlemarket";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "googlemarket";
  public final static int VERSION_CODE = 19;
  public final static String VERSION_NAME = "19";
}
