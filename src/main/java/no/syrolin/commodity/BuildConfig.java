package no.syrolin.commodity;

public final class BuildConfig {
    public static final String APPLICATION_ID = "no.syrolin.commodity";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.2.2";
    public static final boolean DEBUG = false;
}
