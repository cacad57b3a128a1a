package com.app.wrs.project.media.download.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {

    /**
     * Returns the file's text as UTF-8, or null when it can't be read.
     */
    public static String getFileContent(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void createDir(String path) {
        new File(path).mkdirs();
    }

    /**
     * Replaces the file's content with the text, as UTF-8.
     */
    public static void writeToFile(String content, String path) {
        try {
            Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
