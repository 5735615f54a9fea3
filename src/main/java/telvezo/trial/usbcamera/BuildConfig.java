package telvezo.trial.usbcamera;

public final class BuildConfig {
    public static final String APPLICATION_ID = "telvezo.trial.usbcamera";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 52;
    public static final String VERSION_NAME = "2.4.0";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
}
