/*
 * Keeps the one device the rest of the tool works on and tells the remote client whether it is
 * online. creat starts the bridge on a pool thread. After that, each connect, disconnect or change
 * event makes the event's device current and calls syncDeviceInfo. syncDeviceInfo sends
 * deviceConnected or deviceDisconnected under MsgAdbInitStatus. With several devices attached, the
 * current one is whichever raised the latest event.
 */
package com.teltalio.adbtool;

import com.teltalio.common.AppThread;
import com.teltalio.common.Constants;
import com.teltalio.common.Log;
import com.teltalio.rmi.RemoteServerImpl;
import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;

import java.util.concurrent.ConcurrentHashMap;

/**
 * description: adb 初始 & 设备状态
 */
public enum AdbInit {

    Instance;


    private String TAG = getClass().getSimpleName();

    public ConcurrentHashMap<String, IDevice> devicesMap = new ConcurrentHashMap<>();

    /**
     * Null until the first device event; AdbExec and the log classes read it at each call.
     */
    private IDevice currentDevice = null;

    public IDevice getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(IDevice currentDevice) {
        this.currentDevice = currentDevice;
    }

    /**
     * 添加设备 变化监听
     */
    public void creatInThread() {

        // The listener is registered before the bridge is created, so the first device events
        // after start-up reach it.
        AndroidDebugBridge.addDeviceChangeListener(new AndroidDebugBridge.IDeviceChangeListener() {
            public void deviceConnected(IDevice iDevice) {
                Log.w(TAG, "已连接: " + iDevice.getName());
                setCurrentDevice(iDevice);
                syncDeviceInfo();
            }

            public void deviceDisconnected(IDevice iDevice) {
                setCurrentDevice(iDevice);
                syncDeviceInfo();
                Log.e(TAG, "连接断开: " + iDevice.getName());
            }

            public void deviceChanged(IDevice iDevice, int changeMask) {
                Log.w(TAG, "状态改变: " + iDevice.getName());
                setCurrentDevice(iDevice);
                syncDeviceInfo();
            }
        });

        // initIfNeeded(false) sets up ddmlib without client support; createBridge then connects to
        // the adb server.
        AndroidDebugBridge.initIfNeeded(false);
        AndroidDebugBridge.createBridge();
    }

    public void creat() {

        // Runs on a pool thread so bridge start-up does not block the caller.
        AppThread.Instance.getFixedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                creatInThread();
            }
        });
    }


    /**
     * @return 设备是否上线
     */
    public boolean syncDeviceInfo() {

        if (currentDevice == null) {
            Log.w(TAG, "currentDevice is null ,because not device connected !!");
            return false;
        }

        Log.w(TAG, "currentDevice.isOnline: " + currentDevice.isOnline());
        // Returns true only when a device is set and online. A status message is sent in both the
        // online and the offline case, but not when no device is set.
        if (currentDevice.isOnline()) {

            RemoteServerImpl.getInstance().sendMsgToClient(Constants.MsgAdbInitStatus, "deviceConnected");

        } else {

            RemoteServerImpl.getInstance().sendMsgToClient(Constants.MsgAdbInitStatus, "deviceDisconnected");
            return false;
        }

        return true;
    }



}
