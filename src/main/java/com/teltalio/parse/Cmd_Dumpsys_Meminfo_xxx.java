package com.teltalio.parse;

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
                long[] figures = new long[words.length - 1];
                int count = 0;
                while (count < figures.length && words[count + 1].matches("\\d+")) {
                    figures[count] = Long.parseLong(words[count + 1]);
                    count++;
                }
                return new Cmd_Dumpsys_Meminfo_xxx_DataBean(java.util.Arrays.copyOf(figures, count));
            }
        }
        throw new IllegalArgumentException("no TOTAL row in: " + output);
    }
}
