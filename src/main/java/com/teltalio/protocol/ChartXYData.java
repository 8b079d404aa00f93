package com.teltalio.protocol;

/**
 * 发送给客户端的折线图数据（JSON），字段名即 JSON 的键
 */
public class ChartXYData {

    // x 轴：时间，JSON 数组
    private String xDataStr;
    // y 轴：TOTAL PSS (KB)，JSON 数组
    private String yDataStr;
    // 最新一次的 TOTAL PSS (KB)
    private long totalMem;

    public ChartXYData(String xDataStr, String yDataStr, long totalMem) {
        this.xDataStr = xDataStr;
        this.yDataStr = yDataStr;
        this.totalMem = totalMem;
    }
}
