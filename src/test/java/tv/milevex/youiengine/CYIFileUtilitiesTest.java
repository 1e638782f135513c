/*
 * Writes a small zip with an assets folder to disk, loads it into an AssetManager, and checks the
 * asset copy helpers. The folder copy must recreate a nested folder and its files byte for byte.
 * Copying a missing asset must return false and leave no file. The recursive delete must remove
 * the copied tree but keep the folder above it.
 */
package tv.milevex.youiengine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CYIFileUtilitiesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesAFolderOfAssetsWithItsSubfoldersAndDeletesItRecursively() throws Exception {
        // 900 repeats of a 3-character rule give a 2,700-character file, far longer than the
        // one-line HTML entry.
        String css = "p{}".repeat(900);
        File apk = tmp.newFile("assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Entries sit under "assets/" so the AssetManager lists them under "web". The explicit
            // "css/" directory entry has an empty body.
            for (String[] entry : new String[][] {{"assets/web/index.html", "<p>hi</p>"}, {"assets/web/css/", ""}, {"assets/web/css/site.css", css}}) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(UTF_8));
            }
        }
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        // Neither "files" nor "files/web" exists yet, so the copy must create both.
        File copy = new File(tmp.getRoot(), "files/web");

        assertTrue(CYIFileUtilities.copyAssetFolder(assets, "web", copy.getPath()));
        assertEquals("<p>hi</p>", Files.readString(new File(copy, "index.html").toPath()));
        assertEquals(css, Files.readString(new File(copy, "css/site.css").toPath()));
        // A missing source makes copyAsset return false, and the destination file must not be
        // created.
        assertFalse(CYIFileUtilities.copyAsset(assets, "web/gone.html", new File(copy, "gone.html").getPath()));
        assertFalse(new File(copy, "gone.html").exists());

        CYIFileUtilities.deleteFileRecursive(copy);
        assertFalse(copy.exists());
        // Only the copied folder is removed; the "files" folder the copy created survives.
        assertTrue(copy.getParentFile().exists());
    }
}
