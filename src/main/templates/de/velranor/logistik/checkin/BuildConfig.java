package de.velranor.logistik.checkin;

/**
 * Automatisch erzeugt - nicht bearbeiten.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.velranor.logistik.checkin";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.3";
    /** Server-Adresse - endet mit / und zeigt auf /checkin/. */
    public static final String BASE_URL = "${base.url}";
}
