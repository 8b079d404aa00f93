package com.teltalio.parse;

/**
 * 解析 dumpsys meminfo <package> 的 TOTAL 行
 */
public enum Cmd_Dumpsys_Meminfo_xxx {

    Instance;

    public static class Cmd_Dumpsys_Meminfo_xxx_DataBean {
        // TOTAL 行的第一列：TOTAL PSS (KB)
        private final long totalPss;

        public Cmd_Dumpsys_Meminfo_xxx_DataBean(long totalPss) {
            this.totalPss = totalPss;
        }

        public long getTotalPss() {
            return totalPss;
        }
    }

    /**
     * @throws IllegalArgumentException 输出中没有 TOTAL 行时（如 No process found for: x）
     */
    public Cmd_Dumpsys_Meminfo_xxx_DataBean parseAll(String output) {
        for (String line : output.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length > 1 && "TOTAL".equals(words[0]) && words[1].matches("\\d+")) {
                return new Cmd_Dumpsys_Meminfo_xxx_DataBean(Long.parseLong(words[1]));
            }
        }
        throw new IllegalArgumentException("no TOTAL row in: " + output);
    }
}
