/*
 * Runs captured device output through CmdDecoder and checks what a client would get: chart JSON
 * for dumpsys meminfo, a CPU sum for top, and the raw text whenever nothing parses. The meminfo
 * test leans on the shared series in Cmd_Dumpsys_Meminfo_xxx_Help, so its calls build on one
 * another and must stay in order. The last test checks that AdbExec.runShellCmd falls back to its
 * second command.
 */
package com.teltalio.adbtool;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Device output as AdbExec hands it on: preProcess, then parser.
 */
public class CmdDecoderTest {

    private static String decode(String cmd, String paras, String output) {
        // preProcess sees only the command; paras and output join at parser.
        return CmdDecoder.Instance.parser(CmdDecoder.Instance.preProcess(cmd), paras, output);
    }

    private static String meminfo(String pkg, int totalPss) {
        // Only the row starting with TOTAL counts; the summary's "TOTAL:" differs in its first
        // word and is skipped.
        return "** MEMINFO in pid 1234 [" + pkg + "] **\n"
                + "                   Pss  Private  Private  SwapPss     Heap\n"
                + "                 Total    Dirty    Clean    Dirty     Size\n"
                + "                ------   ------   ------   ------   ------\n"
                + "  Native Heap     5000     4900        0        0     8000\n"
                + "        TOTAL    " + totalPss + "    15000     3000        0    20000\n"
                + " App Summary\n"
                + "           TOTAL:    " + totalPss + "       TOTAL SWAP PSS:        0\n";
    }

    @Test
    public void meminfoBuildsOneSeriesPerPackage() {
        decode("dumpsys meminfo com.chart.a", "", meminfo("com.chart.a", 21000));
        // Two calls for the same package give [21000,22000], with one time label per point.
        JsonObject chart = new Gson().fromJson(decode("dumpsys meminfo com.chart.a", "", meminfo("com.chart.a", 22000)), JsonObject.class);
        assertEquals("[21000,22000]", chart.get("yDataStr").getAsString());
        assertEquals(2, new Gson().fromJson(chart.get("xDataStr").getAsString(), String[].class).length);
        assertEquals(22000, chart.get("totalMem").getAsLong());

        // A new package clears the series and leaves only [9000].
        chart = new Gson().fromJson(decode("dumpsys meminfo com.chart.b", "", meminfo("com.chart.b", 9000)), JsonObject.class);
        assertEquals("[9000]", chart.get("yDataStr").getAsString());

        // Output without a TOTAL row comes back unchanged instead of as chart JSON.
        assertEquals("No process found for: com.chart.c", decode("dumpsys meminfo com.chart.c", "", "No process found for: com.chart.c"));
    }

    @Test
    public void topGivesTheCpuOfThePackage() {
        String toybox = "Tasks: 500 total,   1 running, 499 sleeping\n"
                + "800%cpu  10%user   0%nice  10%sys 780%idle\n"
                + "  PID USER         PR  NI VIRT  RES  SHR S[%CPU] %MEM     TIME+ ARGS\n"
                + " 1234 u0_a100      10 -10 1.5G 150M 100M S 12.5   3.9   1:23.45 com.demo.app\n"
                + " 1250 u0_a100      10 -10 1.2G  50M  30M S  2.5   1.3   0:01.00 com.demo.app:push\n"
                + " 4321 root         20   0  10M 3.0M 2.0M R  1.0   0.1   0:00.10 top -n 1\n";
        // [%CPU] values 12.5 and 2.5 from the rows ending in com.demo.app add up to 15.0; the top
        // row ends in 1 and is left out.
        assertEquals("15.0", decode("top -n 1", "com.demo.app", toybox));
        // No row names com.other, so the table comes back as given.
        assertEquals(toybox, decode("top -n 1", "com.other", toybox));

        String old = "User 5%, System 2%\n"
                + "  PID PR CPU% S  #THR     VSS     RSS PCY UID      Name\n"
                + " 1234  0   7% S    20 123456K  12345K  fg u0_a12   com.demo.app\n";
        // In the older layout CPU% sits in the third column and 7% loses its percent sign.
        assertEquals("7.0", decode("busybox top -n 1", "com.demo.app", old));

        // Help text has no header row, so it passes through untouched.
        assertEquals("usage: top [-Hbq]", decode("top --help", "com.demo.app", "usage: top [-Hbq]"));
    }

    @Test
    public void runShellCmdFallsBackToTheExceptCommand() throws Exception {
        final BlockingQueue<String> told = new LinkedBlockingQueue<>();
        AdbExec.Instance.runShellCmd("echo hello", "echo fallback", (msg, content) -> told.add(msg + "|" + content));
        // A working command replies under its own name with its output.
        assertEquals("echo hello|hello\n", told.poll(10, TimeUnit.SECONDS));

        AdbExec.Instance.runShellCmd("no-such-program-here", "echo fallback", (msg, content) -> told.add(msg + "|" + content));
        // A program that cannot start makes the reply come from the fallback, filed under "echo
        // fallback".
        assertEquals("echo fallback|fallback\n", told.poll(10, TimeUnit.SECONDS));
    }
}
