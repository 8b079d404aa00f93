/*
 * Scans top output for the header row to find the CPU column. It then adds up that column over
 * every later row whose last word contains the given package. The sum is returned as text, or the
 * untouched output when no row matched.
 */
package com.teltalio.parse;

/**
 * 从 top 的表格中取出某个应用的 %CPU
 */
public enum Cmd_Top {

    Instance;

    public final String CMDTAG = "top";
    // 帮助信息，不解析
    public final String CMDHELP = "top --help";
    public final String CMD2 = "busybox top";

    /**
     * @param paras  包名（进程名）
     * @return 最后一列包含 paras 的各行 %CPU 之和；没有表头或没有这样的行时原样返回 output
     */
    public String parseAll(String paras, String output) {
        int cpuColumn = -1;
        boolean found = false;
        double sum = 0;
        for (String line : output.split("\n")) {
            // toybox 的表头 "S[%CPU]" 在数据行中是两列
            String[] words = line.trim().replace("[", " [").split("\\s+");
            if (cpuColumn < 0) {
                if (line.contains("PID")) {
                    for (int i = 0; i < words.length; i++) {
                        // All three header spellings count, and after splitting, the toybox header
                        // column [%CPU] lines up with the values beneath it.
                        if (words[i].equals("%CPU") || words[i].equals("[%CPU]") || words[i].equals("CPU%")) {
                            cpuColumn = i;
                        }
                    }
                }
            } else if (words.length > cpuColumn + 1 && words[words.length - 1].contains(paras)) {
                try {
                    sum += Double.parseDouble(words[cpuColumn].replace("%", ""));
                    found = true;
                } catch (NumberFormatException e) {
                    // 不是数据行
                }
            }
        }
        // String.valueOf of a double always shows a decimal: 12.5 + 2.5 gives "15.0".
        return found ? String.valueOf(sum) : output;
    }
}
