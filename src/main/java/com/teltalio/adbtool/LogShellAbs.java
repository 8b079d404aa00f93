/*
 * Base for capturing device logs into files on the host. It picks the log implementation, builds
 * the log file name and holds state its subclasses share. getInstance returns one lazily made
 * instance chosen by the version field, which is v2 here. LogShellV1.startCatchLog, for example,
 * refreshes the save folder and sets the name before it writes. The name combines device model,
 * time of day, the given label and logCount.
 */
package com.teltalio.adbtool;

import com.teltalio.common.Constants;
import com.teltalio.common.Log;
import com.android.ddmlib.IDevice;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class LogShellAbs {

    static String TAG = LogShellAbs.class.getSimpleName();


    protected String LogFolder0 = Constants.LogFolder0;
    protected String LogFolder1 = Constants.LogFolder1;
    protected String LogFolder2 = Constants.LogFolder2;
    protected String LogFolder3 = Constants.LogFolder3;


    /**
     * Static, so every instance and the screenshot code share the folder last returned by
     * Constants.initSaveFolder.
     */
    protected static File LogSaveFolder = null;


    /**
     * Volatile because start and stop run on the callers' threads while the writer loop polls it
     * on a pool thread.
     */
    protected volatile boolean isCatchingLog = false;

    //日志文件名相关
    protected SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH时mm分ss秒");
    //抓取日志次数
    protected int logCount = 0;


    protected String logFullName = "";
    protected String logSimpleName = "";

    private static LogShellV1 v1 = null;
    private static LogShellV2 v2 = null;
    //控制使用 v1 v2 版本
    private static String version = "v2";

    /**
     * Synchronized so that concurrent first calls build only one instance of the chosen version.
     */
    public static synchronized LogShellAbs getInstance() {
        if ("v1".equals(version)) {
            if (v1 == null) {
                Log.d(TAG, "LogShellAbs getInstance  version：" + version);
                v1 = new LogShellV1();
            }
            return v1;
        } else {
            if (v2 == null) {
                Log.d(TAG, "LogShellAbs getInstance  version：" + version);
                v2 = new LogShellV2();
            }
            return v2;
        }

    }



    // ===========================

    /**
     * 包含路径
     */
    public String getLogFullName() {
        return logFullName;
    }

    /**
     * 不包含路径
     */
    public String getLogSimpleName() {
        return logSimpleName;
    }

    protected void setLogname(String logName) {

        String deviceModel = AdbExec.Instance.getSomeInfo(IDevice.PROP_DEVICE_MODEL);
        // Models longer than 10 characters are cut to their first 9; for example, a 12-character
        // model keeps 9, while one of exactly 10 stays whole.
        if (deviceModel.length() > 10) {
            deviceModel = deviceModel.substring(0, 9);
        }

        Date date = new Date(System.currentTimeMillis());
        // For example, model ABC, label main and count 0 at 14时05分09秒 give
        // ABC_14时05分09秒_main_#0.log.
        logSimpleName = deviceModel + "_" + simpleDateFormat.format(date) + "_" + logName + "_#" + logCount + ".log";
        // LogSaveFolder must be set first, or the full name starts with the text null.
        logFullName = LogSaveFolder + File.separator + logSimpleName;

        Log.d(TAG, "catchLog,logName:" + logName + ",     LogSaveFolder:" + LogSaveFolder + ",logFullName:" + logFullName);

    }


    public File getLogSaveFolder() {
        // Reads the folder again from Constants on every call and stores it in the shared static.
        LogSaveFolder = Constants.initSaveFolder();
        return LogSaveFolder;
    }

    public boolean isCatchingLog() {
        return isCatchingLog;
    }


    public void openLogFolderInExplorer() {
        Log.w(TAG, "打开保存位置 ");
        // Two host commands: the cmd start form comes first and the explorer form is passed as the
        // second string to WinBatShell.
        String cmd1 = "cmd /c  start " + getLogSaveFolder();
        String cmd2 = "explorer " + getLogSaveFolder();

        AdbExec.Instance.runShellCmd(cmd1, cmd2, null);// 不需回调 null
    }


    public abstract boolean startCatchLog(String logName);

    public abstract void stopCatchLog();



}
