/*
 * Declares a final class with no declared members, so it cannot be subclassed.
 */
package com.ixlevan.uniplugin.httpserver.andserver.plugin.generator;

public final class EmptyGenerator {
}
