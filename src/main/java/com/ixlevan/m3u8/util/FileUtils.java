package com.ixlevan.m3u8.util;

import java.io.File;

public class FileUtils {

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void delAllFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delAllFile(child);
            }
        }
        file.delete();
    }
}
