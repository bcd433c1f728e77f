package uni.UNI28348A0;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNI28348A0";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "46414637354137";
  public static final int VERSION_CODE = 128;
  public static final String VERSION_NAME = "1.0.28";
}
