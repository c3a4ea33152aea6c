/*
 * Builds and makes folders under the root of the shared external storage, named by the app's name,
 * and reads text files. Every failure becomes a plain string answer instead of an exception.
 * getStoragePath gives the base folder that getSubdirectory can extend, so callers should check
 * for "error" before passing that path on.
 */
package com.belmeno.tinycast.functions;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Paths of the app's folder on the shared storage. The folder calls answer "error" when the
 * storage is missing or the folder cannot be made.
 */
public class StorageUtils {
    public static String getStoragePath(Context context) {
        // Only read-write mounted storage passes; read-only or absent storage gives "error".
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return "error";
        File dir = new File(Environment.getExternalStorageDirectory(), context.getString(com.belmeno.tinycast.R.string.app_name));
        // An existing folder is reused; mkdirs also makes missing parents, and a plain file of
        // that name gives "error".
        return (dir.isDirectory() || dir.mkdirs()) ? dir.getAbsolutePath() : "error";
    }

    public static String getSubdirectory(String path, String name) {
        File dir = new File(path, name);
        // Same rule as getStoragePath: an existing folder is reused and a failed mkdirs gives
        // "error".
        return (dir.isDirectory() || dir.mkdirs()) ? dir.getAbsolutePath() : "error";
    }

    // The file's text, or "" when it cannot be read.
    public static String readTextFile(String path) {
        try {
            // Reads the whole file into memory as UTF-8; a missing file or read failure gives "",
            // the same answer as an empty file.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
