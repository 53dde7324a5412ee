/*
 * Static helpers that copy bundled asset files or whole asset folders onto device storage and
 * parse delimited number lists from strings. copyDirectoryFromAssets walks the asset tree
 * recursively and hands each leaf to copyFileFromAssets. copyFileFromAssets first calls
 * RecursiveCreateDirectories for the target's parent folder. The two copy methods report failures
 * only by printing stack traces, while copyFromAssetsToCache throws instead and returns the cached
 * file's path on success. No state is shared between calls.
 */
package com.dorsafen.timetable.ocr;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OCRHelper {

    private static final String TAG = "OCRHelper";

    /**
     * Builds the path one segment at a time and calls mkdir on each level that does not exist yet,
     * so each parent is created before its child; mkdir results are not checked.
     */
    public static void RecursiveCreateDirectories(String path) {
        String[] folders = path.split("\\/");
        String current = "";
        for (int i = 0; i < folders.length; i++) {
            current += "/" + folders[i];
            File newfile = new File(current);
            if (!newfile.exists()) {
                newfile.mkdir();
            }
        }
    }

    /**
     * Streams one asset to saveFilePath in 1 KB chunks after making sure the target's parent
     * folder exists. Empty paths make it return without doing anything. Errors are printed rather
     * than thrown, so callers cannot tell whether the copy succeeded.
     */
    public static void copyFileFromAssets(Context context, String assetsFilePath, String saveFilePath) {
        if (assetsFilePath.isEmpty() || saveFilePath.isEmpty()) {
            return;
        }
        // Parent folder of the target, e.g. "/data/models/det.nb" gives "/data/models".
        String temp = saveFilePath.substring(0, saveFilePath.lastIndexOf('/'));
        if (temp.length() > 0) {
            RecursiveCreateDirectories(temp);
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new BufferedInputStream(context.getAssets().open(assetsFilePath));
            os = new BufferedOutputStream(new FileOutputStream(new File(saveFilePath)));
            byte[] buffer = new byte[1024];
            int length = 0;
            // read returns -1 at the end of the asset; each pass writes only the bytes actually
            // read, so a short last chunk is not padded.
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A copy that broke off midway is removed, so no truncated file is left behind.
            if (os != null) {
                new File(saveFilePath).delete();
            }
        } finally {
            try {
                // Either stream may be unopened if opening failed
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors an asset folder into saveDirPath, creating the target folder first and recursing
     * into subfolders, so nested assets keep their relative layout. Any exception stops the walk
     * and is only printed.
     */
    public static void copyDirectoryFromAssets(Context context, String assetsDirPath, String saveDirPath) {
        if (assetsDirPath.isEmpty() || saveDirPath.isEmpty()) {
            return;
        }
        try {
            if (!new File(saveDirPath).exists()) {
                new File(saveDirPath).mkdirs();
            }
            String[] fileNames = context.getAssets().list(assetsDirPath);
            if (fileNames.length > 0) {
                for (String fileName : fileNames) {
                    String assetsSubPath = assetsDirPath + File.separator + fileName;
                    String saveSubPath = saveDirPath + File.separator + fileName;
                    // Asset paths are not on the file system: a name that lists entries is a folder.
                    if (context.getAssets().list(assetsSubPath).length > 0) {
                        copyDirectoryFromAssets(context, assetsSubPath, saveSubPath);
                    } else {
                        copyFileFromAssets(context, assetsSubPath, saveSubPath);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Trims and lower-cases the input, splits it with token used as a regular expression, and
     * parses each trimmed piece; e.g. " 0.5, 1 ,2" with "," gives [0.5, 1.0, 2.0]. A piece that is
     * not a number, including the empty piece produced by empty input, makes Float.parseFloat
     * throw NumberFormatException.
     */
    public static float[] parseFloatsFromString(String inputStr, String token) {
        String floatsStr = inputStr.trim().toLowerCase();
        String[] floatStrings = floatsStr.split(token);
        float[] floats = new float[floatStrings.length];
        for (int i = 0; i < floatStrings.length; ++i) {
            floats[i] = Float.parseFloat(floatStrings[i].trim());
        }
        return floats;
    }

    /**
     * Same steps as parseFloatsFromString but with Long.parseLong, so "3;4" with ";" gives [3, 4],
     * while a decimal piece throws NumberFormatException.
     */
    public static long[] parseLongsFromString(String inputStr, String token) {
        String longsStr = inputStr.trim().toLowerCase();
        String[] longStrings = longsStr.split(token);
        long[] longs = new long[longStrings.length];
        for (int i = 0; i < longStrings.length; ++i) {
            longs[i] = Long.parseLong(longStrings[i].trim());
        }
        return longs;
    }

    /**
     * Absolute path of the primary external storage root, as reported by Environment.
     */
    public static String getSDCardDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Copies one asset into the app cache directory, named after the asset path's second segment,
     * and returns that file's path; e.g. "images/test.jpg" becomes cacheDir/test.jpg. Any earlier
     * copy is overwritten, and any failure is rethrown as a RuntimeException.
     */
    public static String copyFromAssetsToCache(Context context, String assetsImagePath) {
        String splitImagePath[] = assetsImagePath.split("/");
        String imageName = splitImagePath[1];
        File outFile = new File(context.getCacheDir() + "/" + imageName);
        try {
            InputStream is = context.getAssets().open(assetsImagePath);
            OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile, false));
            byte[] buffer = new byte[1024];
            int length = is.read(buffer);
            while (length != -1) {
                os.write(buffer, 0, length);
                length = is.read(buffer);
            }
            os.flush();
            os.close();
            is.close();
            return outFile.getPath();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
