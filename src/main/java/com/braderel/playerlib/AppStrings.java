/*
 * Exposes six string resource ids from the generated R class under short field names, so callers
 * read these fields instead of R directly.
 */
package com.braderel.playerlib;

/**
 * Holds the string ids DebugMenu shows in its information and help entries.
 */
public final class AppStrings {
    public static final int appVersion = R.string.app_version;
    public static final int androidCommit = R.string.android_commit;
    public static final int genericCommit = R.string.generic_commit;
    public static final int ndkVersion = R.string.ndk_version;
    public static final int sdkVersion = R.string.sdk_version;
    public static final int debugHelp = R.string.debug_help;
}
