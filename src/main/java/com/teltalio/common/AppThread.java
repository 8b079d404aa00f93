/*
 * Holds one pool of eight threads for the whole process, and tasks beyond eight wait in its queue.
 */
package com.teltalio.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共享线程池
 */
public enum AppThread {

    Instance;

    private final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(8);

    public ExecutorService getFixedThreadPool() {
        return fixedThreadPool;
    }
}
