package com.app.wrs.project.media.download.util;

public class StringUtil {

    /**
     * True when the text holds anything but white space.
     */
    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
