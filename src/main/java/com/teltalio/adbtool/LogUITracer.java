/*
 * Streams logcat lines from the current adb device to a remote client callback, filtered by a JSON
 * config, through a single enum instance. setLogTracer stores the config and callback, replaces
 * any running LogCatReceiverTask with a new one and runs it on a two-thread pool. For each message
 * the listener formats a line and runs checkConfigJson, which sets the shared isDelivery flag. It
 * then calls notifyMe with the config and line when the flag is set and a callback is present.
 * setLogConfig changes only the filter, taking effect from the next message, and rmvLogTracer
 * stops the task and drops the callback.
 */
package com.teltalio.adbtool;

import com.teltalio.common.JsonTool;
import com.teltalio.common.Log;
import com.teltalio.rmi.IRemoteCallBackForClientProtocal;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.logcat.LogCatListener;
import com.android.ddmlib.logcat.LogCatMessage;
import com.android.ddmlib.logcat.LogCatReceiverTask;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum LogUITracer {
    Instance;

    private String TAG = "LogTracer";
    private ExecutorService fixedThreadPool = Executors.newFixedThreadPool(2);
    private LogCatReceiverTask logCatReceiverTask = null;
    private IRemoteCallBackForClientProtocal remoteCallBackForClientProtocal = null;
    /**
     * Parsed again for every message by checkConfigJson; when null or empty no filtering runs and
     * isDelivery keeps its last value.
     */
    private String confJson;

    // 标识 是否  对logline 进行过滤投递
    private boolean isDelivery = true;

    /**
     * Only replaces the filter; the running task and callback stay as they are.
     */
    public boolean setLogConfig(String confJson) {
        this.confJson = confJson;
        Log.w(TAG, "setLogConfig,confJson:" + confJson);
        return true;

    }

    /**
     * Config and callback are stored before the device check, so they remain set even when false
     * is returned for a missing device.
     */
    public boolean setLogTracer(String confJson, IRemoteCallBackForClientProtocal callback) {
        this.confJson = confJson;
        this.remoteCallBackForClientProtocal = callback;

        Log.w(TAG, "setLogTracer,confJson:" + this.confJson);
        IDevice iDevice = AdbInit.Instance.getCurrentDevice();

        if (iDevice == null) {
            Log.w(TAG, "iDevice is null , MayBe Device is DisConnected !!!");
            return false;
        }
        Log.w(TAG, "device Name:" + iDevice.getName() + ". isOnline:" + iDevice.isOnline());
        // Stops any previous task before starting another, so repeated calls keep one receiver
        // attached to the listener.
        if (logCatReceiverTask != null) {
            logCatReceiverTask.removeLogCatListener(logCatListener);
            logCatReceiverTask.stop();
            logCatReceiverTask = null;
        }

        logCatReceiverTask = new LogCatReceiverTask(iDevice);
        logCatReceiverTask.addLogCatListener(logCatListener);
        fixedThreadPool.execute(logCatReceiverTask);

        Log.w(TAG, "execute start LogTracer ReceiverTask .....");
        return true;
    }

    public void rmvLogTracer() {
        if (logCatReceiverTask != null) {
            logCatReceiverTask.removeLogCatListener(logCatListener);
            logCatReceiverTask.stop();
            logCatReceiverTask = null;
        }
        // confJson is kept; with a null callback the listener delivers nothing.
        this.remoteCallBackForClientProtocal = null;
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

                // Combined "pid-tid" string, so the processId filter can match either part as a
                // substring.
                String pid = lcmsg.getPid() + "-" + lcmsg.getTid();
                String level = lcmsg.getLogLevel().getPriorityLetter() + "";

                // Must run before the delivery check because it sets isDelivery for this very
                // line.
                checkConfigJson(pid, level, line);

                try {
                    // Read once into a local so a concurrent rmvLogTracer nulling the field cannot
                    // land between the check and the call.
                    IRemoteCallBackForClientProtocal callback = remoteCallBackForClientProtocal;
                    if (callback != null && isDelivery) {
                        callback.notifyMe(confJson, line);
                    }
                } catch (RemoteException e) {
                    // A failed remote call is printed and the loop continues with the next
                    // message.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sets isDelivery for one line; the checks run in the order process id, keyword, hide word,
     * and the first that rejects the line returns with isDelivery false.
     */
    private void checkConfigJson(String pid, String level, String line) {
        if (confJson != null && confJson.length() > 0) {
            try {
                // showLog and autoCheck are unboxed from Boolean, so a missing key throws, is
                // caught below, and isDelivery keeps its previous value; a non-string value for
                // the string keys fails the same way.
                HashMap<String, Object> configMap = (HashMap<String, Object>) JsonTool.Instance.toJavaObj(confJson, HashMap.class);
                // 1 pid
                String processId = (String)configMap.get("processId");
                // 2 keyword
                String keyword = (String)configMap.get("keyword");
                // 3 hide
                String hideword = (String)configMap.get("hideword");
                // 4 level
                String logLevel = (String)configMap.get("logLevel");
                // 5 showLog
                boolean showLog = (Boolean)configMap.get("showLog");
                // 6 autoCheck
                boolean autoCheck = (Boolean)configMap.get("autoCheck");


                // With showLog false every line is suppressed, whatever the other filters say.
                if (showLog) {
                    isDelivery = true;
                    if (processId != null && processId.length() > 0) {
                        // Substring match, not equality: processId "12" with pid "3120-3125"
                        // passes.
                        if (pid.contains(processId)) {
                            isDelivery = true;
                        } else {
                            isDelivery = false;
                            return;
                        }
                    }

                    if (keyword != null && keyword.length() > 0) {
                        // Case-insensitive search over the whole formatted line, including tag and
                        // app name.
                        if (line.toLowerCase().contains(keyword.toLowerCase())) {
                            isDelivery = true;
                        } else {
                            isDelivery = false;
                            return;
                        }
                    }
                    if (hideword != null && hideword.length() > 0) {

                        // Hide word wins over keyword: a line containing both is dropped.
                        if (line.toLowerCase().contains(hideword.toLowerCase())) {
                            isDelivery = false;
                            return;
                        } else {
                            isDelivery = true;
                        }
                    }
                } else {
                    isDelivery = false;
                }

            } catch (Exception ex) {
                // Any parse or cast failure is only printed.
                ex.printStackTrace();
            }
        }
    }

}
