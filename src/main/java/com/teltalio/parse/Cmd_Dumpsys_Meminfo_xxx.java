package com.teltalio.parse;

import java.util.Arrays;

/**
 * 解析 dumpsys meminfo <package> 的 TOTAL 行
 */
public enum Cmd_Dumpsys_Meminfo_xxx {

    Instance;

    public static class Cmd_Dumpsys_Meminfo_xxx_DataBean {
        // TOTAL 行的各列数值 (KB)，第一列为 TOTAL PSS
        public final long[] figures;

        public Cmd_Dumpsys_Meminfo_xxx_DataBean(long[] figures) {
            this.figures = figures;
        }

        public long getTotalPss() {
            return figures[0];
        }
    }

    /**
     * @throws IllegalArgumentException 输出中没有 TOTAL 行时（如 No process found for: x）
     */
    public Cmd_Dumpsys_Meminfo_xxx_DataBean parseAll(String output) {
        for (String line : output.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length > 1 && "TOTAL".equals(words[0]) && words[1].matches("\\d+")) {
                long[] figures = Arrays.stream(words, 1, words.length).takeWhile(w -> w.matches("\\d+")).mapToLong(Long::parseLong).toArray();
                return new Cmd_Dumpsys_Meminfo_xxx_DataBean(figures);
            }
        }
        throw new IllegalArgumentException("no TOTAL row in: " + output);
    }
}
