/*
 * Keeps one series of TOTAL PSS values for the package most recently named in a dumpsys meminfo
 * command. checkIsSamePackage clears the series when the package changes, and buildDataList
 * appends a point and returns the y values as JSON, leaving the x labels in xDataStr. Call
 * checkIsSamePackage before each buildDataList, or points from a new package join the old series.
 */
package com.teltalio.parse;

import com.teltalio.common.JsonTool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 同一个包的 dumpsys meminfo 结果累积为折线图数据，包名变化时重新开始
 */
public enum Cmd_Dumpsys_Meminfo_xxx_Help {

    Instance;

    // x 轴时间序列，JSON 数组
    public String xDataStr = "[]";

    private final List<String> xDataList = new ArrayList<>();
    private final List<Long> yDataList = new ArrayList<>();
    private String lastPackage = "";
    private long totalMem = 0;

    public synchronized void checkIsSamePackage(String inputCmd) {
        String[] words = inputCmd.trim().split("\\s+");
        // The package is the last word of the command, so "dumpsys meminfo com.a" gives com.a.
        String packageName = words[words.length - 1];
        if (!packageName.equals(lastPackage)) {
            lastPackage = packageName;
            xDataList.clear();
            yDataList.clear();
        }
    }

    /**
     * @return y 轴 TOTAL PSS 序列，JSON 数组
     */
    public synchronized String buildDataList(Cmd_Dumpsys_Meminfo_xxx.Cmd_Dumpsys_Meminfo_xxx_DataBean dataBean) {
        totalMem = dataBean.getTotalPss();
        yDataList.add(totalMem);
        // Labels hold only HH:mm:ss, so two points taken in the same second get the same label.
        xDataList.add(new SimpleDateFormat("HH:mm:ss").format(new Date()));
        xDataStr = JsonTool.Instance.toJsonStr(xDataList);
        return JsonTool.Instance.toJsonStr(yDataList);
    }

    public synchronized long getTotalMem() {
        return totalMem;
    }
}
