/*
 * Runs adb work against the device held by AdbInit: shell commands, package install and uninstall,
 * file listing, screenshots and a screen recording. runCmd hands a command to the shared pool.
 * There runCmdInThead checks the device and passes the command through CmdDecoder.preProcess. It
 * then runs the command on cmdExec with an 8-second limit, and CmdDecoder.parser reshapes the
 * output before the callback gets it. Install, uninstall and screenshot results reach the caller
 * only through its callback, as text under a short key. The device is read from AdbInit at each
 * call or when its task starts, so a device change between calls switches the target.
 */
package com.teltalio.adbtool;

import com.teltalio.common.AppThread;
import com.teltalio.common.Log;
import com.teltalio.common.WinBatShell;
import com.teltalio.rmi.IRemoteCallBackForClientProtocal;
import com.android.ddmlib.Client;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.FileListingService;
import com.android.ddmlib.FileListingService.FileEntry;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.IShellOutputReceiver;
import com.android.ddmlib.InstallReceiver;
import com.android.ddmlib.RawImage;
import com.android.ddmlib.ScreenRecorderOptions;

import java.awt.image.BufferedImage;
import java.io.File;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public enum AdbExec {

    /**
     * The single enum constant is the one shared object, so its pools and screenshot flag are
     * common to all callers.
     */
    Instance;

    private String TAG = getClass().getSimpleName();

    private ExecutorService exec = AppThread.Instance.getFixedThreadPool();

    // The device side of each command runs here, not in the shared pool, where every thread may be
    // a runCmd task waiting on it.
    private ExecutorService cmdExec = Executors.newCachedThreadPool();


    /**
     * True only when a current device is set and reports online, so it stays false until the first
     * device event arrives.
     */
    public boolean isAdbConnected() {
        IDevice iDevice = AdbInit.Instance.getCurrentDevice();
        return iDevice != null && iDevice.isOnline();
    }

    /**
     * 执行单个 shell命令（异步提交到线程池）
     *
     * @param inputCmd
     * @param paras
     * @param callback
     */
    public void runCmd(final String inputCmd, final String paras, final IRemoteCallBackForClientProtocal callback) {

        Log.d(TAG, "inputCmd:" + inputCmd + ",paras:" + paras);
        // Returns at once, and the device is looked up only when the task runs. The string from
        // runCmdInThead is dropped here, so the result reaches the caller only through the
        // callback.
        exec.submit(new Runnable() {
            @Override
            public void run() {
                IDevice iDevice = AdbInit.Instance.getCurrentDevice();
                runCmdInThead(iDevice, inputCmd, paras, callback);
            }
        });
    }

    /**
     * Synchronized on the enum instance, so commands run one at a time, and a second caller waits
     * up to the previous command's 8-second limit plus its parsing and callback. preProcess runs
     * before the device and empty-command checks, so its side effects happen even when no device
     * is present. The early returns skip the callback entirely.
     */
    public synchronized String runCmdInThead(final IDevice iDevice, final String originalCmd, String paras, IRemoteCallBackForClientProtocal callback) {

        final String inputCmd = CmdDecoder.Instance.preProcess(originalCmd);

        if (iDevice == null) {
            Log.d(TAG, " iDevice is null ,Maybe Device is UnConnected !!");
            return "设备未连接";
        }
        if (iDevice.isOffline()) {
            Log.d(TAG, " iDevice is isOffline ");
            return "设备已经离线";
        }
        if (inputCmd == null || inputCmd.equals("")) {
            Log.d(TAG, " Invalid  cmd : " + inputCmd);
            return "无效cmd:" + inputCmd;
        }


        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                return runInBack(iDevice, inputCmd);
            }
        };

        // Kept as the result if the future times out, is interrupted or throws, so the callback
        // then parses this text instead of device output.
        String temp = "执行超时";
        try {
            Future<String> f = cmdExec.submit(callable);
            // Waits at most 8000 ms; a timeout throws TimeoutException into the catch below, and
            // the submitted task is left running on cmdExec.
            temp = f.get(8000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(TAG, " exec.submit printStackTrace,inputCmd is" + inputCmd);
            e.printStackTrace();
        }

        if (callback != null) {
            try {

                // A null result becomes an empty string before parsing. The callback gets the
                // parsed text, while the method still returns the raw temp.
                String retStr = CmdDecoder.Instance.parser(inputCmd, paras, temp==null?"":temp);
                callback.notifyMe(inputCmd, retStr);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return temp;
    }

    /**
     * Blocks until the shell command ends and returns the collected output. On failure the
     * exception's message is returned in place of output, and that message may be null, the case
     * handled before parsing.
     */
    private String runInBack(IDevice iDevice, String inputCmd) throws InterruptedException {
        String temp = "";
        CollectingOutputReceiver receiver = new CollectingOutputReceiver();

        try {
            iDevice.executeShellCommand(inputCmd, receiver);
            temp = receiver.getOutput();
        } catch (Exception e) {
            e.printStackTrace();
            temp = e.getLocalizedMessage();
            Log.e(TAG, "executeShellCommand printStackTrace,inputCmd is " + inputCmd);
        }

        return temp;
    }


    /**
     * Requires a current device, because the property is read from it directly.
     */
    public String getSomeInfo(String prop) {
        return AdbInit.Instance.getCurrentDevice().getProperty(prop);
    }


    /**
     * Logs the device's debuggable clients with their package name and data directory; it returns
     * nothing and needs a current device.
     */
    public void getClientInfo() {
        final IDevice iDevice = AdbInit.Instance.getCurrentDevice();
        Client[] clients = iDevice.getClients();
        iDevice.getClient("");
        Log.w(TAG, "hasClients:" + iDevice.hasClients() + ";clients  size:" + clients.length + "  " + iDevice.getSerialNumber());
        for (Client client : clients) {
            Log.w(TAG, "client:" + client.getClientData().getPackageName() + "  " + client.getClientData().getDataDir());
        }
    }

    // =========================文件 安装操作

    public void installApp(final String path, final IRemoteCallBackForClientProtocal callback) {

        // The device is captured now, before the task runs, so a device change in between does not
        // redirect this install.
        final IDevice iDevice = AdbInit.Instance.getCurrentDevice();
        AppThread.Instance.getFixedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InstallReceiver receiver = new InstallReceiver();

                    // The true argument is ddmlib's reinstall flag, so an installed package of the
                    // same name is replaced.
                    iDevice.installPackage(path, true, receiver);

                    // 安装成功与否
                    if (receiver.isSuccessfullyCompleted()) {
                        callback.notifyMe(path, receiver.getSuccessMessage());
                    } else {
                        callback.notifyMe(path, receiver.getErrorMessage());
                    }
                } catch (Exception e) {
                    try {
                        // Any failure, including a missing device, reaches the callback as a
                        // message that starts with a newline.
                        callback.notifyMe(path, "\n安装失败：" + e.getLocalizedMessage());
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
        });

    }


    public void unInstallApp(final String packageName, final IRemoteCallBackForClientProtocal callback) {
        final IDevice iDevice = AdbInit.Instance.getCurrentDevice();
        // This runs on its own thread, not the pool, and a failure reaches the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The string returned by uninstallPackage is passed to the callback unchanged.
                    String str = iDevice.uninstallPackage(packageName);
                    callback.notifyMe("uninstall " + packageName, str);
                } catch (Exception e) {
                    try {
                        callback.notifyMe("uninstall " + packageName, "\n卸载失败：" + e.getLocalizedMessage());
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
        }).start();
    }


    //============================ 文件树目录

    public List getDeviceRootFile() {

        // Lists only the direct children of the device root. On any listing failure the returned
        // list is empty, not null.
        List<FileEntry> fileEntryList = new ArrayList<>();
        // The listing service is taken from the device that is current at each call.
        FileListingService fileListingService = AdbInit.Instance.getCurrentDevice().getFileListingService();
        FileEntry rootFileEntry = fileListingService.getRoot();
        String fullPath = rootFileEntry.getFullPath();
        Log.w(TAG, "fullPath:" + fullPath);

        try {
            // getChildrenSync blocks until the device answers the listing.
            FileEntry[] fileEntries = fileListingService.getChildrenSync(rootFileEntry);
            Log.w(TAG, "childFileEntryAry:" + fileEntries.length);

            for (FileEntry fileEntry : fileEntries) {
                Log.w(TAG, "entry:" + fileEntry.getName() + "  " + fileEntry.getFullPath() + "   " + fileEntry.getPermissions() + "  " + fileEntry.getDate());
            }
            fileEntryList.addAll(Arrays.asList(fileEntries));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileEntryList;
    }

    /**
     * Like the root listing, but for the children of inputEntry only, with an empty list if the
     * listing fails.
     */
    public List getDeviceFile(FileEntry inputEntry) {

        List<FileEntry> fileEntryList = new ArrayList<>();
        FileListingService fileListingService = AdbInit.Instance.getCurrentDevice().getFileListingService();
        FileEntry[] childFileEntryAry = null;
        try {
            childFileEntryAry = fileListingService.getChildrenSync(inputEntry);
            Log.w(TAG, "childFileEntryAry:" + childFileEntryAry.length);
            fileEntryList.addAll(Arrays.asList(childFileEntryAry));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileEntryList;
    }


    /**
     * Set when a screenshot is requested and cleared when the task's run reaches its end. It is
     * volatile so that pollers on other threads see the change.
     */
    private volatile boolean isScreenShot = false;

    public boolean isScreenShot() {
        return isScreenShot;
    }

    public void recordScreenImg(final IRemoteCallBackForClientProtocal shellCallback) {
        // Set before submitting, so a poll right after this call already sees true.
        isScreenShot = true;
        AppThread.Instance.getFixedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    IDevice iDevice = AdbInit.Instance.getCurrentDevice();
                    // Waits up to 5 seconds for the frame before giving up.
                    RawImage rawImage = iDevice.getScreenshot(5, TimeUnit.SECONDS);

                    if (rawImage == null) {
                        shellCallback.notifyMe("getScreenshot", "失败:\n" + "rawImage=null");
                    } else {
                        shellCallback.notifyMe("getScreenshot", "完成,宽:" + rawImage.width + ",高:" + rawImage.height);
                        shellCallback.notifyMe("getScreenshot", "宽/高比:");
                        // Sends the width-to-height ratio as a float; for example, 1080 by 2340
                        // gives about 0.4615.
                        shellCallback.notifyMe("screenType", "" + (float) rawImage.width / rawImage.height);


                        // convert raw data to an Image
                        BufferedImage image = new BufferedImage(rawImage.width, rawImage.height, BufferedImage.TYPE_INT_ARGB);
                        int index = 0;
                        // Bytes per pixel: a bpp of 32 gives a step of 4 and a bpp of 16 gives 2.
                        // index is a byte offset into the raw data, advanced once per pixel in row
                        // order.
                        int IndexInc = rawImage.bpp >> 3;
                        for (int y = 0; y < rawImage.height; y++) {
                            for (int x = 0; x < rawImage.width; x++) {
                                int value = rawImage.getARGB(index);
                                index += IndexInc;
                                image.setRGB(x, y, value);
                            }
                        }

                        // This call also refreshes the shared static log folder, so screenshots
                        // are saved next to the logs.
                        File saveFolder = LogShellAbs.getInstance().getLogSaveFolder();

                        Date date = new Date(System.currentTimeMillis());
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMdd_HH-mm-ss");
                        // The name is MMdd_HH-mm-ss followed directly by currentTimeMillis % 1000
                        // (0 to 999) with no separator, so a remainder of 7 adds just "7" before
                        // ".png".
                        String name = simpleDateFormat.format(date) + System.currentTimeMillis() % 1000 + ".png";

                        File pathFile = new File(saveFolder.getAbsolutePath() + File.separator + name);
                        // ImageIO.write returns false when no PNG writer is available, which is
                        // reported as a save failure; I/O errors go to the catch instead.
                        if (!ImageIO.write(image, "png", pathFile)) {
                            shellCallback.notifyMe("getScreenshot", "图像保存失败:\n" + pathFile.getAbsolutePath());
                        } else {
                            shellCallback.notifyMe("getScreenshot", "保存在：");
                            shellCallback.notifyMe("saveAs", "" + pathFile.getAbsolutePath());
                        }
                    }
                } catch (Exception e) {
                    try {
                        shellCallback.notifyMe("getScreenshot", "失败:\n" + e.getLocalizedMessage());
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
                isScreenShot = false;
            }
        });
    }

    /**
     * Starts a device-side recording to /sdcard/11 with fixed options. The receiver only logs and
     * never reports cancellation, and the file is not copied back to the host.
     */
    public void recordScreenVideo() {
        //--record--
        Log.w(TAG, "recordScreenVideo ");

        ScreenRecorderOptions.Builder builder = new ScreenRecorderOptions.Builder();
        // The recording is limited to 10 seconds at 200x400 and 6 Mbps (6,000,000 bits per second).
        ScreenRecorderOptions options = builder.setTimeLimit(10, TimeUnit.SECONDS).setSize(200, 400).setBitRate(6).build();

        try {
            AdbInit.Instance.getCurrentDevice().startScreenRecorder("/sdcard/11", options, new IShellOutputReceiver() {
                @Override
                public void addOutput(byte[] bytes, int i, int i1) {
                    Log.d(TAG, "addOutput:" + bytes.length + "  " + i + "  " + i1);
                }

                @Override
                public void flush() {
                    Log.d(TAG, "flush");
                }

                @Override
                public boolean isCancelled() {
                    Log.d(TAG, "isCancelled?");
                    return false;
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "Exception:" + e.getLocalizedMessage());
            e.printStackTrace();
        }


    }


    /**
     * Runs a command on the host through WinBatShell, not on the device, passing both command
     * strings and the callback along unchanged.
     */
    public void runShellCmd(String normalCmd, String exceptCmd, IRemoteCallBackForClientProtocal shellCallback) {
        WinBatShell.Instance.runShellCmd(normalCmd, exceptCmd, shellCallback);
    }


}
