package sk.weltadex.quiettube;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sk.weltadex.quiettube";
  public static final String BUILD_TYPE = "release";
  public static final String UPDATE_MANIFEST_URL = "https://updates.example/android/latest.json";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "0.3.2";
}
