/*
 * Scans one folder for subtitle files and writes them in the same JSON shape that MediaCaster.cast
 * reads from the "SubtitleList" preference: SubtitleName, SubtitleUrl, Headers and UserAgent. Each
 * URL is the file's address on LocalMediaService, built with MediaCaster.localUrl, and Headers and
 * UserAgent are always empty.
 */
package com.belmeno.tinycast.functions;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubtitleUtils {
    /**
     * The .srt and .vtt files in the folder, sorted, as the "SubtitleList" JSON array, with URLs
     * that LocalMediaService serves.
     */
    public static String getSubtitleList(String folder) {
        JSONArray list = new JSONArray();
        // A null folder, a missing folder or one that cannot be listed gives null here, and the
        // answer is "[]".
        File[] files = folder == null ? null : new File(folder).listFiles();
        if (files != null) {
            // Files in one folder sort by name; the order matters because MediaCaster falls back
            // to the first entry when no name matches.
            Arrays.sort(files);
            for (File file : files) {
                // Lowercased only for the extension test, so "Film.SRT" counts; the stored name
                // keeps its case.
                String name = file.getName().toLowerCase(Locale.ENGLISH);
                if (file.isFile() && (name.endsWith(".srt") || name.endsWith(".vtt"))) {
                    try {
                        JSONObject subtitle = new JSONObject();
                        subtitle.put("SubtitleName", file.getName());
                        subtitle.put("SubtitleUrl", MediaCaster.localUrl(file.getAbsolutePath()));
                        subtitle.put("Headers", "");
                        subtitle.put("UserAgent", "");
                        list.put(subtitle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return list.toString();
    }
}
