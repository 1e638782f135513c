// Stand-in for ExoPlayer 1.x com.google.android.exoplayer.util.Util: not served (only 2.x is).
package com.google.android.exoplayer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** The SDK level and the user agent for requests. */
public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }

    /** "applicationName/versionName (Linux;Android release) ExoPlayerLib/1.5.11". */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/1.5.11";
    }
}
