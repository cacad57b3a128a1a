package com.ixlevan.m3u8;

public final class R {
    private R() {
    }
}
