/*
 * Exposes a single enum instance to Python through a py4j GatewayServer, so a Python process can
 * run adb commands on the current device and receive pushed messages. Python registers an
 * INotification callback, and sendDataToPy routes every outgoing message through it. Setting the
 * "log" attribute to true starts a LogCatReceiverTask whose listener forwards each formatted
 * logcat line to Python while logSwitch is on.
 */
package com.teltalio.py4j;

import com.teltalio.adbtool.AdbExec;
import com.teltalio.adbtool.AdbInit;
import com.teltalio.common.Log;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.logcat.LogCatListener;
import com.android.ddmlib.logcat.LogCatMessage;
import com.android.ddmlib.logcat.LogCatReceiverTask;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import py4j.GatewayServer;

public enum PyServerEntryPoint {

    Instance;

    private static String TAG = "PyServerEntryPoint";

    /**
     * Static, so initPyServer creates and starts at most one gateway per class loader.
     */
    private static GatewayServer server;

    private INotification notification;

    /**
     * Later calls only log the address of the running gateway.
     */
    public static void initPyServer() {
        if (server == null) {
            server = new GatewayServer(Instance);
            server.start();
        }
        Log.w(TAG, "py4j服务 Started..." + server.getAddress().toString());
    }

    // py4j 服务入口方法，供外部py服务调用
    public String exeAdbCmd(String inputCmd) {
        // Runs against the device current at call time; whatever AdbExec returns goes back to
        // Python as the result.
        String outPut = AdbExec.Instance.runCmdInThead(AdbInit.Instance.getCurrentDevice(), inputCmd, "", null);
        Log.d(TAG, "exeAdbCmd() called with: inputCmd = [" + inputCmd + "]，outPut=" + outPut);
        return outPut;
    }

    // 注册py端的消息回调
    public synchronized void registerMsgCallback(INotification notification) {

        // Synchronized with sendDataToPy on this instance, so swapping the callback never overlaps
        // a delivery.
        Log.d(TAG, "registerMsgCallback() called with: notification = [" + notification + "]");
        this.notification = notification;
    }

    public void setAttribute(String key, String value) {
        Log.d(TAG, "setAttribute() called with: key = [" + key + "], value = [" + value + "]");

        // Keys match case-insensitively; only "log" is handled, and any other key is just logged.
        switch (key.toLowerCase()) {
        case "log":

            IDevice iDevice = AdbInit.Instance.getCurrentDevice();
            // Without a usable device the reply goes back through the Python callback instead of
            // an exception.
            if (iDevice == null || iDevice.isOffline()) {
                sendDataToPy("log", "设备未连接");
                return;
            }
            // Value is compared lowercased, so "TRUE" also works; each true restarts the receiver
            // task.
            if ("true".equals(value.toLowerCase())) {
                initOutPutLog();
                this.logSwitch = true;
                break;
            }
            if ("false".equals(value.toLowerCase())) {
                // false only stops forwarding; the receiver task keeps running and reading logcat.
                this.logSwitch = false;
                break;
            }
            break;
        }
    }

    // 通过接口调用，传递数据到后端，也需要用同步方法同步
    private synchronized void sendDataToPy(String cmd, String data) {
        // A null callback drops the message, and exceptions from the Python side are printed, not
        // propagated.
        try {
            if (notification != null) {
                notification.onMessage(cmd, data);
            } else {
                Log.d(TAG, "notification = null ");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private boolean logSwitch = false;
    private LogCatReceiverTask logCatReceiverTask = null;
    private ExecutorService logThreadPool = Executors.newCachedThreadPool();

    private void initOutPutLog() {
        // Stops the previous receiver so only one task feeds the listener.
        if (logCatReceiverTask != null) {
            logCatReceiverTask.removeLogCatListener(logCatListener);
            logCatReceiverTask.stop();
        }
        IDevice iDevice = AdbInit.Instance.getCurrentDevice();
        logCatReceiverTask = new LogCatReceiverTask(iDevice);
        logCatReceiverTask.addLogCatListener(logCatListener);
        logThreadPool.execute(logCatReceiverTask);
    }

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

                // Checked for each line, so turning logging off takes effect in the middle of a
                // batch.
                if (logSwitch) {
                    sendDataToPy("log", line);
                }
            }
        }
    };
}
