package tv.milevex.youiengine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class CYIAppUtilities {
    private static final String LOG_TAG = "CYIAppUtilities";
    /** Written into the copy, naming the app version that made it. */
    private static final String ASSETS_VERSION_FILE = ".assets_version";

    private CYIAppUtilities() { }

    /**
     * Copies the app's assets into the internal storage path handed to the engine, unless a copy
     * made by this app version is already there.
     *
     * @return whether the assets are in place.
     */
    public static synchronized boolean copyAssetsIfRequired(Context context) {
        String versionName = getVersionName(context);
        File destination = context.getFilesDir();
        File versionFile = new File(destination, ASSETS_VERSION_FILE);
        try {
            if (versionFile.exists()) {
                ByteArrayOutputStream saved = new ByteArrayOutputStream();
                try (InputStream input = new FileInputStream(versionFile)) {
                    CYIFileUtilities.copyFile(input, saved);
                }
                if (saved.toString("UTF-8").equals(versionName)) {
                    return true;
                }
            }
            AssetManager assetManager = context.getAssets();
            for (String entry : assetManager.list("")) {
                String entryDestination = destination + File.separator + entry;
                if (!CYIFileUtilities.copyAsset(assetManager, entry, entryDestination)
                        && !CYIFileUtilities.copyAssetFolder(assetManager, entry, entryDestination)) {
                    Log.e(LOG_TAG, "Failed to copy asset <" + entry + ">.");
                    return false;
                }
            }
            try (OutputStream output = new FileOutputStream(versionFile)) {
                output.write(versionName.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to copy assets. Exception: " + e.getMessage());
            return false;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Error getting package information for " + context.getPackageName(), e);
        }
    }
}
