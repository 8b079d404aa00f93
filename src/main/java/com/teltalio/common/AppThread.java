package com.teltalio.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共享线程池。AdbExec.runCmd 的任务会再提交到同一个池并等待，所以要多于一个线程
 */
public enum AppThread {

    Instance;

    private final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(8);

    public ExecutorService getFixedThreadPool() {
        return fixedThreadPool;
    }
}
