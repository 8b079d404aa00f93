/*
 * Runs a command and returns its trimmed standard output, or an empty string after logging any
 * failure; readAll is shared with WinBatShell for draining process output.
 */
package com.teltalio.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class CmdHelp {

    /**
     * @return 本机命令的输出（去掉首尾空白），无法执行时为 ""
     */
    public static String getCmdRunResult(String cmd) {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            // Closing stdin first means a command that reads input sees end of file at once.
            process.getOutputStream().close();
            String out = readAll(process.getInputStream());
            process.waitFor();
            return out.trim();
        } catch (Exception e) {
            Log.e("CmdHelp", "getCmdRunResult " + cmd + " : " + e.getLocalizedMessage());
            return "";
        }
    }

    static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString();
    }
}
