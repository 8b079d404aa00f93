/*
 * Prints each line to standard output as level/tag: message, and can send uncaught exceptions
 * there too.
 */
package com.teltalio.common;

/**
 * 控制台日志：级别、标签和消息
 */
public class Log {

    public static void d(String tag, String msg) {
        print("D", tag, msg);
    }

    public static void w(String tag, String msg) {
        print("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        print("E", tag, msg);
    }

    private static void print(String level, String tag, String msg) {
        System.out.println(level + "/" + tag + ": " + msg);
    }

    /**
     * 未捕获的异常记录到日志
     */
    public static void setGlobalExceptionsHandler(final String tag) {
        // Replaces the process-wide default handler, which only runs for threads without their
        // own; tasks given to an ExecutorService through submit() keep their exceptions in the
        // Future instead.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                e(tag, "UncaughtException in " + t.getName() + ": " + ex);
            }
        });
    }
}
