package ted.android.fartrustapplication;

/**
 * What an Android build generates as BuildConfig: the application id.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "ted.android.fartrustapplication";
}
