package com.app.wrs.project.media.download.util;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtil {

    /**
     * Resolves a path found in a playlist against the playlist's url. An absolute url, a blank
     * path, or a null base url gives the path as it is.
     */
    public static String getAbsoluteUrl(String path, String baseUrl) {
        if (baseUrl == null || !StringUtil.isNotBlank(path)) {
            return path;
        }
        try {
            return new URL(new URL(baseUrl), path).toString();
        } catch (MalformedURLException e) {
            return path;
        }
    }
}
