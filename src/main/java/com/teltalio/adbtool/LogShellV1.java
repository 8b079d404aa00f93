/*
 * Captures device logs by running adb logcat as a host process and copying its lines into a file.
 * Two pool tasks work together: runShell reads the process output into a queue of at most 500
 * lines, and startAutoWriteLog drains that queue into the file named by setLogname, flushing after
 * every poll. isCatchingLog links them. startCatchLog sets it and launches both tasks, and
 * stopCatchLog clears it, destroys the process and closes the writer. The writer loop ends once it
 * sees the flag false.
 */
package com.teltalio.adbtool;

import com.teltalio.common.AppThread;
import com.teltalio.common.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class LogShellV1 extends  LogShellAbs{


    private String TAG = "AdbShell";
    private String logCmd= "adb shell logcat -v threadtime";

    //使用 process.getInputStream()以一行为单位放入容量为 500 的队列，再写入日志
    private volatile BlockingQueue<String> blockingQueue= new ArrayBlockingQueue<>(500);

    //逐行写入本地日志文件
    private volatile FileWriter fileWriter = null;

    /**
     * A start while already capturing still refreshes the folder and calls setLogname, then
     * returns true without launching new tasks.
     */
    public synchronized boolean startCatchLog(String logName) {


        getLogSaveFolder();
        setLogname(logName);

        if (LogSaveFolder == null) {
            Log.d(TAG,"没有合适的存储路径，LogSaveFolder==null ");
            return false;
        }

        // 正在抓 日志
        if (isCatchingLog) {
            Log.d(TAG,"正在抓日志 ing ..... logFullName:" + logFullName);
            return true;
        }

        isCatchingLog = true;
        //开始写日志
        AppThread.Instance.getFixedThreadPool().submit(new Runnable() {
            @Override
            public void run() {

                // Reading and writing are separate tasks, with the queue between them, so file
                // writes do not block reading from logcat directly.
                runShell(logCmd);
            }
        });
        AppThread.Instance.getFixedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    startAutoWriteLog();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        return true;
    }





    /**
     * Started once per capture and cleared by stopCatchLog; while it is non-null, runShell reuses
     * it instead of starting a second logcat.
     */
    private Process process;

    private void runShell(String shStr) {
        try {

            if (process == null) {
                process = Runtime.getRuntime().exec(shStr);
            }

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;


            while ((line = bufferedReader.readLine()) != null) {
                // Waits up to 500 ms for room. For example, if the writer stalls with 500 lines
                // queued, each further line is logged and dropped.
                boolean isSuccess = blockingQueue.offer(line,500, TimeUnit.MILLISECONDS);
                if (!isSuccess)
                // 队列已满且 500ms 内无法放入，丢弃该行
                {
                    Log.w(TAG, "Too Much log ,abandon ->" +line);
                }
            }

        } catch (Exception e) {
            // A read failure ends the capture, and the writer loop stops at its next flag check.
            isCatchingLog = false;
            e.printStackTrace();
        }


    }

    private void startAutoWriteLog() throws IOException {
        Log.w(TAG, "start AutoWriteLog  ");

        File logFile =  new File(logFullName);


        if (fileWriter==null) {
            // Opened in append mode, so a capture that reuses a file name adds to that file. The
            // writer stays open across polls until stopCatchLog closes it.
            fileWriter = new FileWriter(logFile, true);//true 追加
        }

        // The flag is checked between lines and after each half second without one, so the loop
        // ends soon after a stop.
        while (isCatchingLog ) {

            try {
                //阻塞读取
                String lineLog = blockingQueue.poll(500, TimeUnit.MILLISECONDS);

                // A timed-out poll returns null and writes nothing.
                if (fileWriter!=null && lineLog != null) {
                    fileWriter.write(lineLog + "\n");
                }

            } catch (Exception e) {
                Log.w(TAG, "fileWriter.write Exception  " + e.getLocalizedMessage());
                e.printStackTrace();
            } finally {
                if (fileWriter!=null) {
                    fileWriter.flush();
                }
            }

        }

        Log.w(TAG, "end AutoWriteLog  ");
    }







    public synchronized void stopCatchLog() {

        Log.w(TAG,"stopCatchLog,logName:" + logFullName);
        // The flag is cleared before the process is destroyed, so the writer loop stops as the
        // logcat output ends.
        isCatchingLog = false;


        if (process != null) {
            process.destroy();
        }
        process = null;

        try {
            // Setting fileWriter to null lets the next start open a new writer for its own file
            // name.
            if (fileWriter != null) {
                fileWriter.flush();
                fileWriter.close();
                fileWriter = null;
            }
            Log.w(TAG, "fileWriter， flush & close  ！！！");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
