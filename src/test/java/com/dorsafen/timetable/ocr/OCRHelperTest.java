/*
 * Robolectric tests of OCRHelper's asset-copying and number-parsing helpers. Each copy is checked
 * byte for byte against the asset read directly, and all copies go under files/ocr or the cache
 * directory.
 */
package com.dorsafen.timetable.ocr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.dorsafen.timetable.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OCRHelperTest {
    private final Context context = Host.app();
    private final File base = new File(context.getFilesDir(), "ocr");

    /**
     * Reads an asset whole; this is the reference each copy is compared to.
     */
    private byte[] asset(String path) throws Exception {
        try (InputStream in = context.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void copiesAnAssetFileIntoFoldersItCreates() throws Exception {
        File target = new File(base, "a/b/contract.html");
        // The folders a and b do not exist beforehand, so the copy must create them.
        OCRHelper.copyFileFromAssets(context, "service-contract.html", target.getPath());
        assertArrayEquals(asset("service-contract.html"), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void copiesAnAssetFolder() throws Exception {
        OCRHelper.copyDirectoryFromAssets(context, "images", new File(base, "images").getPath());
        // Each entry listed under the images asset folder must arrive with identical bytes.
        for (String name : context.getAssets().list("images")) {
            assertArrayEquals(asset("images/" + name), Files.readAllBytes(new File(base, "images/" + name).toPath()));
        }
    }

    @Test
    public void copiesAnAssetToTheCache() throws Exception {
        String path = OCRHelper.copyFromAssetsToCache(context, "images/clock_font.png");
        // The cache copy keeps only the file name and drops the images/ folder.
        assertEquals(new File(context.getCacheDir(), "clock_font.png").getPath(), path);
        assertArrayEquals(asset("images/clock_font.png"), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void parsesNumberListsOnThePattern() {
        // Spaces around items are trimmed and signs are kept; the separator is passed with each
        // call.
        assertArrayEquals(new float[] {1.5f, 2f, -3f}, OCRHelper.parseFloatsFromString(" 1.5, 2 ,-3 ", ","), 0f);
        assertArrayEquals(new long[] {1, 22, 333}, OCRHelper.parseLongsFromString("1; 22 ;333", ";"));
    }

    @Test
    public void emptyPathsAndMissingAssetsCopyNothing() {
        File target = new File(base, "x/copy.bin");
        // An empty asset path or an empty target copies nothing and creates no folder, so base
        // must still be absent.
        OCRHelper.copyFileFromAssets(context, "", target.getPath());
        OCRHelper.copyDirectoryFromAssets(context, "images", "");
        assertFalse(base.exists());

        // A missing asset is silently skipped by the file copy, leaving no target, whereas the
        // cache copy throws a RuntimeException.
        OCRHelper.copyFileFromAssets(context, "missing.bin", target.getPath());
        assertFalse(target.exists());
        assertThrows(RuntimeException.class, () -> OCRHelper.copyFromAssetsToCache(context, "images/missing.png"));
    }
}
