package my.belbetor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "my.belbetor.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "qhub";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0";
  public static final String HOSTS = "app.example,www.app.example";
  public static final String SERVER_URL = "https://app.example/";
  public static final String VARIAN = "qhub";
}
