package com.wellador.superscan;

/**
 * Constantes de compilation SuperScan.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.wellador.superscan";
    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.3.0-drive-licence-pin";
    public static final boolean DEBUG = false;
    public static final String LICENSE_BASE_URL = "http://licence.example/licdiversapp/";
}
