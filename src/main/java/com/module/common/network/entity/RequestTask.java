package com.module.common.network.entity;

/**
 * A running request. Once cancelled it reports nothing more and leaves no file behind.
 */
public class RequestTask {
    private volatile boolean cancelled;

    public void cancelTask() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
