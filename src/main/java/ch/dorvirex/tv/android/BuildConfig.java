package ch.dorvirex.tv.android;

/** Android-Buildkonstanten. */
public final class BuildConfig {
    /** Wahr bei debuggable-Buildvarianten. */
    public static final boolean DEBUG = false;

    /** Gradle-Applikations-ID; kann sich von der Package-Identität unterscheiden. */
    public static final String APPLICATION_ID = "ch.dorvirex.iptelevision";

    /** Name des Buildtyps. */
    public static final String BUILD_TYPE = "release";

    /** Versionscode der installierten Applikation. */
    public static final int VERSION_CODE = 3;

    /** Versionsname der installierten Applikation. */
    public static final String VERSION_NAME = "1.1.0";

    /** Standard-Playlist-Adresse. */
    public static final String DEFAULT_PLAYLIST_URL = "https://playlist.example/default.m3u";
}
