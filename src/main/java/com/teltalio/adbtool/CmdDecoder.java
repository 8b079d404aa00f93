/*
 * Hooks run before and after each device command from AdbExec. preProcess returns the command
 * unchanged. Two control words also make it stop the RMI server after a delay, and the command
 * date turns logging off until the next call. parser turns output of dumpsys meminfo and Cmd_Top
 * commands into chart JSON or parsed text. Other output passes through unchanged, as it does when
 * the meminfo parsing throws.
 */
package com.teltalio.adbtool;

import com.teltalio.common.JsonTool;
import com.teltalio.common.Log;
import com.teltalio.parse.Cmd_Dumpsys_Meminfo_xxx;
import com.teltalio.parse.Cmd_Dumpsys_Meminfo_xxx_Help;
import com.teltalio.parse.Cmd_Top;
import com.teltalio.protocol.ChartXYData;
import com.teltalio.rmi.RMIServer;

public enum CmdDecoder {

    Instance;

    /**
     * Set by each preProcess call and read by the parser call that follows, so the two are meant
     * to run in that order for the same command.
     */
    private boolean needPrintLog = true;
    private String TAG = CmdDecoder.class.getSimpleName();

    public String preProcess(String inputCmd) {

        if ("date".equals(inputCmd)) {
            needPrintLog = false;
        } else {
            needPrintLog = true;
        }

        if ("KillRmiServer".equals(inputCmd)) {
            // The word still returns unchanged and is sent on to the device like any other
            // command; the two arguments are 3000 here and 100 for the Now form.
            RMIServer.killSelf(3000);

        } else if ("KillRmiServerNow".equals(inputCmd)) {
            RMIServer.killSelf(100);
        }

        if (needPrintLog)
            Log.d(TAG, "preProcess:" + inputCmd);
        return inputCmd;

    }

    public String parser(String inputCmd, String paras, String output) {

        if (needPrintLog)
            Log.d(TAG, "before parser inputCmd:" + inputCmd);

        // Prefix match, so dumpsys meminfo followed by any arguments lands here. output is
        // replaced only if the whole chain succeeds.
        if (inputCmd.startsWith("dumpsys meminfo")) {

            try {
                Cmd_Dumpsys_Meminfo_xxx.Cmd_Dumpsys_Meminfo_xxx_DataBean dumpmemData = Cmd_Dumpsys_Meminfo_xxx.Instance.parseAll(output);

                Cmd_Dumpsys_Meminfo_xxx_Help.Instance.checkIsSamePackage(inputCmd);
                String yDataStr = Cmd_Dumpsys_Meminfo_xxx_Help.Instance.buildDataList(dumpmemData);
                String xDataStr = Cmd_Dumpsys_Meminfo_xxx_Help.Instance.xDataStr;
                ChartXYData chartXYData = new ChartXYData(xDataStr, yDataStr, Cmd_Dumpsys_Meminfo_xxx_Help.Instance.getTotalMem());
                output = JsonTool.Instance.toJsonStr(chartXYData);

            } catch (Exception ex) {
                Log.d(TAG, "Throw Exception   " + inputCmd + " ...." + ex.getLocalizedMessage());
                ex.printStackTrace();
            }

        } else if (inputCmd.startsWith(Cmd_Top.Instance.CMDTAG)
                && (!Cmd_Top.Instance.CMDHELP.equals(inputCmd))
                ) {

            // Top commands other than CMDHELP are parsed together with the caller's paras.
            output = Cmd_Top.Instance.parseAll(paras, output);

        } else if (inputCmd.startsWith(Cmd_Top.Instance.CMD2)) {

            // CMD2 is tested only after the first branch fails, so a command matching both is
            // handled by the first branch.
            output = Cmd_Top.Instance.parseAll(paras, output);

        }

        if (needPrintLog)
            Log.d(TAG, "after parser inputCmd:" + inputCmd);

        return output;
    }
}
