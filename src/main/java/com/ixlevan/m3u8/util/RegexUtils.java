package com.ixlevan.m3u8.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {

    /**
     * Returns capture group 1 of the first match, or "" if none; regex must contain a capture
     * group.
     */
    public static String getSubUtilSimple(String text, String regex) {
        Pattern pattern = Pattern.compile(regex);// 匹配的模式
        Matcher m = pattern.matcher(text);
        if (m.find()) {
            return m.group(1);
        }
        return "";
    }

}
