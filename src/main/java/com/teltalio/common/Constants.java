/*
 * Holds the device status message name and picks the folder where logs are saved, trying
 * candidates in order.
 */
package com.teltalio.common;

import java.io.File;

public class Constants {

    /**
     * 设备状态消息名，内容为 deviceConnected / deviceDisconnected
     */
    public static final String MsgAdbInitStatus = "MsgAdbInitStatus";

    // 保存位置候选，依次尝试：先 Windows 盘符，最后用户目录
    public static final String LogFolder0 = "D:\\AdbLog";
    public static final String LogFolder1 = "E:\\AdbLog";
    public static final String LogFolder2 = "C:\\AdbLog";
    public static final String LogFolder3 = System.getProperty("user.home") + File.separator + "AdbLog";

    /**
     * @return 第一个已存在或能创建的保存位置，都不行时为 null
     */
    public static File initSaveFolder() {
        // On non-Windows systems the three drive-letter paths are not absolute and are skipped, so
        // the user-home folder is chosen.
        for (String path : new String[]{LogFolder0, LogFolder1, LogFolder2, LogFolder3}) {
            File folder = new File(path);
            // 盘符不存在时 (如 D:\ 在本机上) 不算
            if (!folder.isAbsolute() || !folder.toPath().getRoot().toFile().exists()) {
                continue;
            }
            // A plain file at the path makes both checks false, and the loop moves on to the next
            // candidate.
            if (folder.isDirectory() || folder.mkdirs()) {
                return folder;
            }
        }
        return null;
    }
}
