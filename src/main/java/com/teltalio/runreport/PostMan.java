/*
 * Records the program's lifecycle and host details in a java.util.prefs user node named after this
 * class, so the values survive between runs. init hands the start-up work to a pooled thread:
 * count this start, log the last run's length, then collect host and hardware details.
 * setEndRunTime, called from the shutdown hook in RMIServer, stores this run's length for the next
 * start to log.
 */
package com.teltalio.runreport;

import com.teltalio.common.AppThread;
import com.teltalio.common.CmdHelp;
import com.teltalio.common.Log;
import com.teltalio.common.TimeHelp;

import java.net.InetAddress;
import java.util.Properties;
import java.util.prefs.Preferences;

/**
 java生命周期及本机信息的记录
 */
public enum PostMan {
    Instance;

    private final String TAG = this.getClass().getSimpleName();


    private Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
    /**
     *  启动次数，每次 java 启动 +1
     */
    final public static String prefStartCount = "StartCount";
    /**
     *  上次运行时长
     */
    public final static String prefLastRunTime = "LastRunTime";
    public final static String preflocalIP = "LocalIP";
    public final static String prefPCName = "PCName";
    public final static String prefOSInfo = "OSInfo";

    public final static String prefUserName = "UserName";
    public final static String prefVendor = "Vendor";
    public final static String prefCpu = "Cpu";
    public final static String prefMemory = "Memory";

    /**
     * Each command is run through CmdHelp and its raw output stored as is; wmic is a Windows
     * command.
     */
    private static final String wmicVendor = "wmic csproduct get vendor";
    private static final String wmicCpu = "wmic cpu get name";
    private static final String wmicMemory = "wmic memorychip get capacity";


    public Preferences getPrefs() {
        return prefs;
    }

    public void init() {

        // Runs off the caller's thread so init returns at once; until the task sets thisStartTime
        // it stays 0, and a run length measured before then counts from 0.
        AppThread.Instance.getFixedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                getStartTime();
                getLastRunTime();
                getComputerInfo();
            }
        });


    }


    // 记录启动时间并累加启动次数
    private static String startFormatTime = "";
    private static long thisStartTime = 0;

    private void getStartTime() {
        thisStartTime = System.currentTimeMillis();
        startFormatTime = TimeHelp.getFormatTime(thisStartTime);
        // getCountTime yields 0 before any start was stored, so the first run saves 1.
        long startCount = getCountTime() + 1;
        prefs.putLong(prefStartCount, startCount);
        Log.d(TAG, "\n\n---------------------\nStartCount:" + startCount + "，setStartRunTime:" + startFormatTime + ",prefs path:" + prefs.absolutePath() + "\n------------\n");
    }


    // 获得启动次数
    public long getCountTime() {
        return prefs.getLong(prefStartCount, 0);
    }



    // 记录本次运行时长
    public void setEndRunTime() {
        long thisTime = System.currentTimeMillis();
        String endFormatTime = TimeHelp.getFormatTime(thisTime);
        // Integer division truncates: a start at 1000 ms and an end at 66500 ms give 65 seconds.
        long diffTimeSecond = (thisTime - thisStartTime) / 1000L;
        String runTime = TimeHelp.getDiffFormatTime(diffTimeSecond);
        Log.d(TAG, "setEndRunTime:" + endFormatTime + ",runTime:" + runTime);
        prefs.put(prefLastRunTime, runTime);
    }

    // 上次运行时间
    public void getLastRunTime() {
        // Empty on the first run, before any setEndRunTime has stored a value.
        String lastRuntime = prefs.get(prefLastRunTime, "");
        Log.d(TAG, "lastRuntime:" + lastRuntime);
    }

    private void getComputerInfo() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            String ip = addr.getHostAddress(); //获取本机ip
            prefs.put(preflocalIP, ip);

            String hostName = addr.getHostName(); //获取本机hostName
            prefs.put(prefPCName, hostName);

            Properties props = System.getProperties();
            // Joined with '|', for example Windows 10|10.0|amd64.
            String OSInfo = props.getProperty("os.name") + "|" + props.getProperty("os.version") + "|" + props.getProperty("os.arch");  // 获取操作系统信息
            prefs.put(prefOSInfo, OSInfo);

            String userName = props.getProperty("user.name");
            prefs.put(prefUserName, userName);
            Log.d(TAG, "IP：" + ip + ",hostName:" + hostName + ",os：" + OSInfo + ",userName:" + userName);


            String vendorStr = CmdHelp.getCmdRunResult(wmicVendor);

            String cpuStr = CmdHelp.getCmdRunResult(wmicCpu);
            String memStr = CmdHelp.getCmdRunResult(wmicMemory);

            // Preferences.put throws NullPointerException for a null value, which would skip the
            // remaining puts through the catch below.
            prefs.put(prefVendor, vendorStr);
            prefs.put(prefCpu, cpuStr);
            prefs.put(prefMemory, memStr);
            Log.d(TAG, "vendorStr：" + vendorStr + ",cpuStr:" + cpuStr + ",memStr：" + memStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String endpoint = "";
    public String accKey = "";
    public String secret = "";
}
