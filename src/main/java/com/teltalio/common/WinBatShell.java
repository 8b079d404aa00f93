/*
 * Runs a command line on the shared pool instead of the caller's thread, and runs the second
 * command when the first cannot start or exits non-zero. The callback gets the command that
 * produced the output together with that output; without a callback both go to the debug log.
 * Arguments are split on whitespace with no shell, so quotes and pipes reach the program
 * unchanged.
 */
package com.teltalio.common;

import com.teltalio.rmi.IRemoteCallBackForClientProtocal;

/**
 * 执行本机命令：normalCmd 无法执行或失败时改用 exceptCmd
 */
public enum WinBatShell {

    Instance;

    private String TAG = "WinBatShell";

    public void runShellCmd(final String normalCmd, final String exceptCmd, final IRemoteCallBackForClientProtocal callback) {
        AppThread.Instance.getFixedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String cmd = normalCmd;
                String output;
                try {
                    output = exec(normalCmd);
                } catch (Exception e) {
                    Log.w(TAG, normalCmd + " : " + e.getLocalizedMessage());
                    output = e.getLocalizedMessage();
                    // Without exceptCmd, the reply is the failure message, still filed under
                    // normalCmd.
                    if (exceptCmd != null && !exceptCmd.isEmpty()) {
                        cmd = exceptCmd;
                        try {
                            output = exec(exceptCmd);
                        } catch (Exception e2) {
                            output = e2.getLocalizedMessage();
                        }
                    }
                }
                try {
                    if (callback != null) {
                        callback.notifyMe(cmd, output);
                    } else {
                        Log.d(TAG, cmd + " :\n" + output);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * @return 命令的输出；退出码非 0 时抛出异常
     */
    private String exec(String cmd) throws Exception {
        // stderr is merged into the output, and stdin is closed right away so a program waiting
        // for input gets end of file.
        Process process = new ProcessBuilder(cmd.trim().split("\\s+")).redirectErrorStream(true).start();
        process.getOutputStream().close();
        // All output is read before waitFor, so the child cannot stall on a full pipe.
        String output = CmdHelp.readAll(process.getInputStream());
        int code = process.waitFor();
        if (code != 0) {
            throw new Exception("exit " + code + " : " + output);
        }
        return output;
    }
}
