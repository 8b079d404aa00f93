/*
 * Captures logcat output from the current adb device into numbered text files, as a lazily created
 * singleton. startCatchLog builds a LogCatReceiverTask for the device, registers the listener and
 * runs the task on a two-thread pool. Each batch the task delivers is formatted line by line and
 * passed to startWrite. startWrite appends to the file named by the inherited logFullName and
 * moves to the next numbered name once that file passes the size cap. stopCatchLog clears the
 * capturing flag, detaches and stops the task, shuts the pool down and closes the writer, so a
 * later start rebuilds all three.
 */
package com.teltalio.adbtool;

import com.teltalio.common.Log;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.logcat.LogCatListener;
import com.android.ddmlib.logcat.LogCatMessage;
import com.android.ddmlib.logcat.LogCatReceiverTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogShellV2 extends LogShellAbs {
    String TAG = "LogShellV2";

    private LogCatReceiverTask logCatReceiverTask = null;

    private ExecutorService fixedThreadPool = Executors.newFixedThreadPool(2);

    private static LogShellV2 Instance;

    /**
     * Synchronized so two first callers racing here cannot each create an instance.
     */
    public static synchronized LogShellV2 getInstance() {
        if (Instance == null) {
            Instance = new LogShellV2();
        }
        return Instance;
    }

    @Override
    public boolean startCatchLog(String logName) {

        // A repeated start while capturing keeps the current file and task and still reports
        // success.
        if (isCatchingLog) {
            Log.d(TAG, "正在抓日志 ing ..... logFullName:" + logFullName);
            return true;
        }
        // Resets the rotation index before the name is set; startWrite later swaps "_#" plus this
        // count inside the simple name.
        logCount = 0;
        getLogSaveFolder();
        setLogname(logName);
        IDevice iDevice = AdbInit.Instance.getCurrentDevice();

        if (iDevice != null && !iDevice.isOffline()) {
            Log.d(TAG, "开始抓日志 ing .....LogCatReceiverTask... logFullName:" + logFullName);
            // stopCatchLog nulls the task, so after a stop a fresh task is built for whichever
            // device is current now.
            if (logCatReceiverTask == null) {

                logCatReceiverTask = new LogCatReceiverTask(iDevice);
                logCatReceiverTask.addLogCatListener(logCatListener);
            }

            // stopCatchLog shuts the pool down and nulls it, so a new pool is created here on the
            // next start.
            if (fixedThreadPool == null) {
                fixedThreadPool = Executors.newFixedThreadPool(2);
            }
            fixedThreadPool.execute(logCatReceiverTask);
            // Set only after the task is queued; startWrite writes nothing while this flag is
            // false.
            isCatchingLog = true;
            return true;
        } else {
            Log.d(TAG, "startCatchLog , but iDevice I Exception");
            // No device, or an offline one: nothing is started and isCatchingLog stays false.
            return false;

        }

    }

    /**
     * 104,857,600 bytes per file before moving to the next numbered name.
     */
    private final int MAX_LOG_FILE_SIZE = 1024 * 1024 * 100; // 设置100M的日志上限
    private boolean saveAsMultifile = true;
    private int lineCount = 0;
    private OutputStreamWriter outStreamWriter = null;

    /**
     * Synchronized on the same instance as stopCatchLog, so closing the writer there cannot
     * interleave with a write here.
     */
    private synchronized void startWrite(String line) throws IOException {

        try {
            if (saveAsMultifile) {
                File logFile = new File(logFullName);
                // Example: logCount 0 and the file at 104,857,601 bytes gives newCount 1, "_#0"
                // becomes "_#1" in the simple name, and the old writer is closed so the next step
                // opens the new path.
                if (logFile.length() > MAX_LOG_FILE_SIZE) {
                    int newCount = logCount + 1;
                    logSimpleName = logSimpleName.replace("_#" + logCount, "_#" + newCount);
                    logFullName = LogSaveFolder + File.separator + logSimpleName;

                    logCount = newCount;
                    Log.d(TAG, "reach to " + MAX_LOG_FILE_SIZE + ", newCount " + newCount + ",logFullName:" + logFullName);
                    if (outStreamWriter != null) {
                        outStreamWriter.flush();
                        outStreamWriter.close();
                        outStreamWriter = null;
                        Log.w(TAG, "Reset StreamWriter....flush,close");
                    }
                }
            }

            // FileOutputStream is opened without the append flag, so an existing file at this path
            // is truncated when the writer is reopened; after a stop nothing is opened.
            if (outStreamWriter == null && isCatchingLog)
                outStreamWriter = new OutputStreamWriter(new FileOutputStream(logFullName), "UTF-8");

            if (isCatchingLog) {
                outStreamWriter.write(line + "\n");
                lineCount++;
            }

            // Flushes every 10 lines written; the finally block below also flushes after each
            // call.
            if (lineCount >= 10) {
                outStreamWriter.flush();
                lineCount = 0;
            }
        } finally {
            // Runs even when the write throws, so buffered text still reaches the file.
            if (outStreamWriter != null) {
                outStreamWriter.flush();
            }
        }
    }

    /**
     * Called from the receiver task's thread with a batch; each message becomes timestamp,
     * pid-tid/app, priority letter, tag and message.
     */
    private LogCatListener logCatListener = new LogCatListener() {
        @Override
        public void log(List<LogCatMessage> msgList) {
            for (LogCatMessage lcmsg : msgList) {
                String line = lcmsg.getTimestamp() //
                        + " " //
                        + lcmsg.getPid() //
                        + "-" //
                        + lcmsg.getTid() //
                        + "/" //
                        + lcmsg.getAppName() //
                        + "  " //
                        + lcmsg.getLogLevel().getPriorityLetter() //
                        + "  " //
                        + lcmsg.getTag() //
                        + ": " //
                        + lcmsg.getMessage();
                try {
                    startWrite(line);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }
        }
    };

    @Override
    public synchronized void stopCatchLog() {

        Log.d(TAG, "停止抓日志 ing ..... logFullName:" + logFullName);
        // Cleared while holding the lock, so a batch that reaches startWrite afterwards neither
        // writes nor reopens a file.
        isCatchingLog = false;

        if (logCatReceiverTask != null) {
            logCatReceiverTask.removeLogCatListener(logCatListener);
            logCatReceiverTask.stop();
            logCatReceiverTask = null;
            Log.w(TAG, "logCatReceiverTask.stop ！");
        }

        if (fixedThreadPool != null) {
            // shutdownNow interrupts the pool thread still running the receiver task.
            fixedThreadPool.shutdownNow();
        }

        try {
            if (outStreamWriter != null) {
                outStreamWriter.flush();
                outStreamWriter.close();
                outStreamWriter = null;
                Log.w(TAG, "fileWriter， flush & close ,fixedThreadPool.isShutdown: " + fixedThreadPool.isShutdown());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A shut-down executor rejects new tasks, so it is nulled for startCatchLog to replace.
        fixedThreadPool = null;

    }

}
