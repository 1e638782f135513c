package tv.milevex.youiengine;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CYIFileUtilities {
    private static final String LOG_TAG = "CYIFileUtilities";

    private CYIFileUtilities() { }

    /**
     * Recursively copies a directory of assets to the specified directory
     *
     * @param assetManager The Asset Manager.
     * @param fromAssetPath The path of the asset to copy.
     * @param destination The new directory to copy contents to.
     */
    public static boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String destination) {
        try {
            // The mkdirs result is ignored; if the directory cannot be made, the failure shows up
            // later when the files inside it are written.
            new File(destination).mkdirs();
            String[] files = assetManager.list(fromAssetPath);
            boolean res = true;
            for (String file : files) {
                String sourceFile = fromAssetPath + File.separator + file;
                String destinationFile = destination + File.separator + file;

                // An entry that cannot be opened as a file is retried as a folder, so a folder
                // entry costs one failed open first. The whole copy stops at the first entry that
                // fails both ways.
                if (!copyAsset(assetManager, sourceFile, destinationFile) && !copyAssetFolder(assetManager, sourceFile, destinationFile)) {
                    res = false;
                    Log.e(LOG_TAG, "Failed to copy asset or folder from <" + fromAssetPath +  "> to<" + destination + ">.");
                    break;
                }
            }
            return res;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to copy asset folder from <" + fromAssetPath + "> to<" + destination + ">. Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies a single asset into the specified file
     *
     * @param assetManager The Asset Manager.
     * @param fromAssetPath The path of the asset to copy.
     * @param destination The new location to store the file.
     */
    public static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String destination) {
        try (InputStream input = assetManager.open(fromAssetPath)) {
            new File(destination).createNewFile();
            // FileOutputStream truncates any existing file at the destination, so earlier contents
            // are replaced rather than appended to.
            try (OutputStream output = new FileOutputStream(destination)) {
                copyFile(input, output);
            }
            return true;
        } catch (Exception ex) {
            // Every failure, a missing asset included, becomes false; copyAssetFolder relies on
            // this to fall back to treating the path as a folder.
            return false;
        }
    }

    /**
     * Copies the contents of the input stream to the output stream
     *
     * @param input The input to copy.
     * @param output The output to copy to.
     */
    public static void copyFile(final InputStream input, final OutputStream output) throws IOException {
        // Copies in 1024-byte chunks and writes only the bytes actually read, so a 2500-byte
        // stream goes out as 1024, 1024 and 452.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Recursively deletes a folder and its contents
     *
     * @param fileOrDirectory The file or folder to delete.
     */
    public static void deleteFileRecursive(final File fileOrDirectory) {
        // listFiles() returns null for plain files
        final File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (final File child : children) {
                if (child.isDirectory()) {
                    deleteFileRecursive(child);
                } else {
                    child.delete();
                }
            }
        }
        // The directory itself is deleted last, since a directory that still has children cannot
        // be deleted. Delete results are not checked.
        fileOrDirectory.delete();
    }
}
