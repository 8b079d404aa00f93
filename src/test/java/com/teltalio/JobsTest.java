/*
 * Starts the whole service inside this JVM through RMIServer.main, then checks each job through
 * RMI, through the py4j gateway on port 25333, or directly through AdbExec, against the device
 * reached as emulator-5554. Static state is shared across tests: the server proxy, one Client that
 * collects every callback, a copy of standard output and a running process named PKG whose memory
 * and CPU are measured. Tests run in name order; job99 cuts the device off, so it must sort last.
 */
package com.teltalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.ddmlib.FileListingService.FileEntry;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.teltalio.adbtool.AdbExec;
import com.teltalio.adbtool.LogShellAbs;
import com.teltalio.common.Constants;
import com.teltalio.rmi.IRemoteCallBackForClientProtocal;
import com.teltalio.rmi.IRemoteCallForServerProtocol;
import com.teltalio.rmi.RMIServer;
import com.teltalio.runreport.PostMan;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * One test a job of the service, started as RMIServer starts it, against the stand-in device.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * Directory holding the device's files: job09 drops screen.png in it, and job10 reads
     * sdcard/11 from it.
     */
    static final File DEVICE = new File("stubs/device-data");
    /**
     * Process name given to the cat process in start(), so meminfo and top find it under this
     * package name.
     */
    static final String PKG = "com.teltalio.jobdemo";
    // log buffers outlive a run, so each run's lines are its own
    static final String RUN = "" + System.currentTimeMillis();
    /**
     * Copy of everything written to System.out after start() swaps the stream; its own monitor
     * guards writes coming from service threads.
     */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    static IRemoteCallForServerProtocol server;
    static Client client;
    static Process app;
    /**
     * PostMan's count before the service starts; job01 waits for it to grow.
     */
    static long startCount;

    /** A desktop client's callback: keeps what it is told. */
    static class Client extends UnicastRemoteObject implements IRemoteCallBackForClientProtocal {
        /**
         * Every (msg, content) pair in arrival order, touched only inside synchronized methods
         * because RMI delivers calls on its own threads.
         */
        final List<String[]> told = new ArrayList<>();

        /**
         * Exports on an anonymous port, so the service can call back into this JVM.
         */
        Client() throws RemoteException {
            super(0);
        }

        public synchronized void notifyMe(String msg, String content) {
            told.add(new String[]{msg, content});
        }

        /**
         * A null msg returns every content; the returned list is a copy, so callers can read it
         * while callbacks keep arriving.
         */
        synchronized List<String> contents(String msg) {
            List<String> contents = new ArrayList<>();
            for (String[] m : told) if (msg == null || m[0].equals(msg)) contents.add(m[1]);
            return contents;
        }

        /** The content of the n-th message named msg, waiting for it. */
        String told(String msg, int n) throws Exception {
            // n counts from 1, so told(msg, 2) is the second reply to the same command.
            waitFor(msg + " #" + n, () -> contents(msg).size() >= n);
            return contents(msg).get(n - 1);
        }

        /**
         * Null contents, such as a successful uninstall's, are skipped.
         */
        boolean has(String part) {
            return contents(null).stream().anyMatch(c -> c != null && c.contains(part));
        }
    }

    /**
     * Polls every 50 ms for up to 30 seconds; an exception thrown by check is passed on at once
     * instead of being retried.
     */
    static void waitFor(String what, Callable<Boolean> check) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!check.call()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Input for the device, through the adb server. */
    static String device(String cmd) throws Exception {
        // stderr is merged and the exit code ignored, so a failure shows only in the returned
        // text.
        Process p = new ProcessBuilder("adb", "-s", "emulator-5554", "shell", cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    /** A second service, started as a user would, in dir. */
    static Process service(File dir) throws Exception {
        // Output goes to target/<dir name>-service.log, e.g. target/.-service.log for the current
        // directory; the caller owns the process.
        return new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), RMIServer.class.getName())
                .directory(dir).redirectErrorStream(true).redirectOutput(new File("target", dir.getName() + "-service.log")).start();
    }

    /** One call of py4j's text protocol, as a Python script makes it; returns the answer line. */
    static String py4j(String... command) throws Exception {
        // Each call opens a new connection, sends the lines plus the closing e line, and reads a
        // single answer line.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 25333)) {
            s.getOutputStream().write((String.join("\n", command) + "\ne\n").getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    /**
     * Order matters: the device must be up before the service starts, System.out is wrapped before
     * RMIServer.main so the service's log lines reach console, and PKG must be running before
     * job04 measures it.
     */
    @BeforeClass
    public static void start() throws Exception {
        // Setup fails unless the device script exits with 0.
        assertEquals(0, new ProcessBuilder("stubs/start-device").inheritIO().start().waitFor());
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            // Single bytes go through the array method, so both streams see every byte in the same
            // order.
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                synchronized (console) {
                    console.write(b, off, len);
                }
            }
        }, true));
        // exec -a renames cat to PKG, and cat keeps waiting on its open stdin until stopApp
        // destroys it.
        app = new ProcessBuilder("bash", "-c", "exec -a " + PKG + " cat").start();
        startCount = PostMan.Instance.getCountTime();
        // Running the service in-process makes its singletons, such as PostMan and LogShellAbs,
        // the same ones the tests read.
        RMIServer.main(new String[0]);
        server = (IRemoteCallForServerProtocol) Naming.lookup("rmi://127.0.0.1:1099/adbRemote");
        client = new Client();
        waitFor("the device", () -> server.isAdbConnected());
    }

    @AfterClass
    public static void stopApp() {
        app.destroy();
    }

    /**
     * Checks that the start gets reported, that a second service in the same working directory
     * exits with 255 within a minute, and that port 1099 answers on loopback only.
     */
    @Test
    public void job01_startLocksAndReports() throws Exception {
        waitFor("the start count", () -> PostMan.Instance.getCountTime() > startCount);
        Process second = service(new File("."));
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        assertEquals(255, second.exitValue());
        // Any connection to 1099 on a non-loopback address fails the test; a refused one is the
        // expected case.
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(n.getInetAddresses())) {
                if (a.isLoopbackAddress()) continue;
                try (Socket s = new Socket(a, 1099)) {
                    fail("the registry answers on " + a);
                } catch (IOException refused) {
                    // calls come from this machine only
                }
            }
        }
    }

    @Test
    public void job02_deviceStatus() throws Exception {
        server.registerForCallback(client);
        // The first status message after registering must be deviceConnected.
        assertEquals("deviceConnected", client.told(Constants.MsgAdbInitStatus, 1));
        assertTrue(server.isAdbConnected());
    }

    @Test
    public void job03_shellCommand() throws Exception {
        // The reply is raw shell output with its trailing newline, filed under the command.
        server.runCmd("echo job-3", "", client);
        assertEquals("job-3\n", client.told("echo job-3", 1));
        // more commands at once than the shared pool has threads
        for (int i = 0; i < 10; i++) server.runCmd("sleep 0.3; echo at-once-" + i, "", client);
        // Each reply is looked up by its own command, so the check holds in any completion order.
        for (int i = 0; i < 10; i++) assertEquals("at-once-" + i + "\n", client.told("sleep 0.3; echo at-once-" + i, 1));
        // Calls exeAdbCmd with the string "echo py-3" (py4j's s prefix marks a string); the answer
        // !y plus a string carries the output, its newline escaped as backslash-n.
        assertEquals("!yspy-3\\n", py4j("c", "t", "exeAdbCmd", "secho py-3"));
    }

    @Test
    public void job04_memoryChart() throws Exception {
        // The first reply is only awaited; the second holds two points because both commands name
        // the same package.
        server.runCmd("dumpsys meminfo " + PKG, "", client);
        client.told("dumpsys meminfo " + PKG, 1);
        server.runCmd("dumpsys meminfo " + PKG, "", client);
        JsonObject chart = new Gson().fromJson(client.told("dumpsys meminfo " + PKG, 2), JsonObject.class);
        // yDataStr is a JSON array stored as a string inside the object, so it is parsed a second
        // time.
        long[] pss = new Gson().fromJson(chart.get("yDataStr").getAsString(), long[].class);
        assertEquals(2, pss.length);
        assertEquals(pss[1], chart.get("totalMem").getAsLong());
        // The regex keeps the number on the exact Pss: line of smaps_rollup, e.g. "Pss: 1234 kB"
        // gives 1234.
        String rollup = new String(Files.readAllBytes(new File("/proc/" + app.pid() + "/smaps_rollup").toPath()));
        long own = Long.parseLong(rollup.replaceAll("(?s).*\nPss:\\s+(\\d+) kB.*", "$1"));
        // The first point must lie within a factor of two of the kernel's figure: for own = 1000,
        // above 500 and below 2000.
        assertTrue(pss[0] + " KB against " + own, pss[0] > own / 2 && pss[0] < own * 2);
    }

    @Test
    public void job05_cpuOfApp() throws Exception {
        server.runCmd("top", PKG, client);
        // The reply must parse as a number; raw top output instead of a sum throws here.
        Double.parseDouble(client.told("top", 1));
    }

    @Test
    public void job06_property() throws Exception {
        // This model name also starts log file names, as job12 checks.
        assertEquals("StubPhone", server.getSomeInfo("ro.product.model"));
    }

    @Test
    public void job07_installAndUninstall() throws Exception {
        File apk = new File("target", PKG + ".apk");
        // The file holds only the ZIP signature bytes.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        server.installApp(apk.getAbsolutePath(), client);
        assertEquals("Success", client.told(apk.getAbsolutePath(), 1));
        server.unInstallApp(PKG, client);
        // A first uninstall replies with null content under "uninstall <package>".
        assertEquals(null, client.told("uninstall " + PKG, 1));
        server.unInstallApp(PKG, client);
        // Uninstalling the now-absent package again reports DELETE_FAILED_INTERNAL_ERROR as the
        // second reply.
        assertTrue(client.told("uninstall " + PKG, 2).contains("DELETE_FAILED_INTERNAL_ERROR"));
        server.installApp("target/missing.apk", client);
        // A missing file's reply is filed under the path as given, relative here.
        assertTrue(client.told("target/missing.apk", 1).contains("安装失败："));
    }

    @Test
    public void job09_screenshot() throws Exception {
        BufferedImage screen = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
        // Eight distinct opaque colours in row-major order: i = 5 is x 1, y 1.
        for (int i = 0; i < 8; i++) screen.setRGB(i % 4, i / 4, 0xff000000 | i * 0x201f07);
        File png = new File(DEVICE, "screen.png");
        ImageIO.write(screen, "png", png);
        try {
            server.recordScreenImg(client);
            // Three replies follow: the size read, the screen type, and under saveAs the saved
            // file's path.
            assertEquals("完成,宽:4,高:2", client.told("getScreenshot", 1));
            assertEquals("2.0", client.told("screenType", 1));
            File saved = new File(client.told("saveAs", 1));
            assertEquals(LogShellAbs.getInstance().getLogSaveFolder(), saved.getParentFile());
            BufferedImage back = ImageIO.read(saved);
            // Every pixel must come back unchanged, so the saved copy must be lossless.
            for (int i = 0; i < 8; i++) assertEquals(screen.getRGB(i % 4, i / 4), back.getRGB(i % 4, i / 4));
        } finally {
            // Removed even on failure, so a later run starts without a screen file.
            png.delete();
        }
    }

    @Test
    public void job10_screenRecording() throws Exception {
        File video = new File(DEVICE, "sdcard/11");
        // Deleting first proves the file read below was written by this call.
        video.delete();
        server.recordScreenVideo();
        // Read as soon as the call returns, so recording must have written its options, ending
        // with the output path, by then.
        assertEquals("--size 200x400 --bit-rate 6000000 --time-limit 10 /sdcard/11", new String(Files.readAllBytes(video.toPath())).trim());
    }

    @Test
    public void job12_catchLogToFile() throws Exception {
        // Catching starts under the name t, yet the file name is checked below to start with the
        // device model.
        server.startCatchLog("t");
        assertTrue(server.isCatchingLog());
        device("log -t T catch-12-" + RUN);
        File file = new File(server.getLogFullName());
        // Lines reach the file asynchronously, so the test polls for this run's marker.
        waitFor("the log file", () -> file.exists() && new String(Files.readAllBytes(file.toPath())).contains("catch-12-" + RUN));
        server.stopCatchLog();
        assertFalse(server.isCatchingLog());
        assertEquals(file.getName(), server.getLogSimpleName());
        assertTrue(file.getName().startsWith("StubPhone_"));
    }

    @Test
    public void job13_openSaveFolder() throws Exception {
        server.openLogFolderInExplorer();
        // Matches the format of WinBatShell's Log.d line with no callback: the command, " :", a
        // newline, then output starting with total.
        String expected = "explorer " + LogShellAbs.getInstance().getLogSaveFolder() + " :\ntotal";
        waitFor("the explorer stand-in", () -> console.toString().contains(expected));
    }

    @Test
    public void job14_filteredLogView() throws Exception {
        // keyword ui-14 selects lines, hideword drops matching lines, and showLog switches
        // delivery, as the steps below check.
        String conf = "{\"processId\":\"\",\"keyword\":\"ui-14\",\"hideword\":\"\",\"logLevel\":\"V\",\"showLog\":true,\"autoCheck\":false}";
        assertTrue(server.setLogListen(conf, client));
        device("log -t T plain-14-" + RUN);
        device("log -t T ui-14-shown-" + RUN);
        waitFor("the shown line", () -> client.has("ui-14-shown-" + RUN));
        // Checked only after the later line arrived, so the earlier plain line had its chance to
        // show up.
        assertFalse(client.has("plain-14-" + RUN));

        server.changeLogConf(conf.replace("\"showLog\":true", "\"showLog\":false"));
        device("log -t T ui-14-hidden-" + RUN);
        // A fixed pause, since a line that should not arrive gives nothing to wait for.
        Thread.sleep(1500);
        server.changeLogConf(conf);
        device("log -t T ui-14-again-" + RUN);
        waitFor("the line after showLog", () -> client.has("ui-14-again-" + RUN));
        // Lines logged while showLog was false are dropped, not held back until it returns.
        assertFalse(client.has("ui-14-hidden-" + RUN));

        server.changeLogConf(conf.replace("\"hideword\":\"\"", "\"hideword\":\"hw-14\""));
        device("log -t T neither-14-" + RUN);
        device("log -t T ui-14-hw-14-" + RUN);
        device("log -t T ui-14-last-" + RUN);
        waitFor("the last line", () -> client.has("ui-14-last-" + RUN));
        // hw-14 is hidden despite carrying the keyword, and neither-14 lacks the keyword.
        assertFalse(client.has("neither-14-" + RUN) || client.has("ui-14-hw-14-" + RUN));

        server.rmvLogListen();
        device("log -t T ui-14-gone-" + RUN);
        Thread.sleep(1500);
        // After rmvLogListen, no line reaches the client.
        assertFalse(client.has("ui-14-gone-" + RUN));
    }

    @Test
    public void job15_logToPython() throws Exception {
        final ByteArrayOutputStream told = new ByteArrayOutputStream();
        // Acts as the Python side: the gateway calls back on loopback port 25334, and each
        // command, ended by an e line, gets a string answer.
        try (ServerSocket callbacks = new ServerSocket(25334, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = callbacks.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    for (String line; (line = in.readLine()) != null; ) {
                        synchronized (told) {
                            told.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                        }
                        if (line.equals("e")) s.getOutputStream().write("!ysok\n".getBytes());
                    }
                } catch (Exception e) {
                    // the gateway closed the connection
                }
            }).start();
            // Registers Python object p0 implementing INotification; !yv is a successful void
            // answer.
            assertEquals("!yv", py4j("c", "t", "registerMsgCallback", "fp0;com.teltalio.py4j.INotification"));
            // Sets attribute "log" to "true", after which device log lines are expected in Python.
            assertEquals("!yv", py4j("c", "t", "setAttribute", "slog", "strue"));
            device("log -t T py-15-" + RUN);
            waitFor("the line in python", () -> {
                synchronized (told) {
                    // A callback arrives as c, target p0, method onMessage, first argument "log",
                    // then a string holding the line.
                    return told.toString().contains("c\np0\nonMessage\nslog\ns") && told.toString().contains("py-15-" + RUN);
                }
            });
            assertEquals("!yv", py4j("c", "t", "setAttribute", "slog", "sfalse"));
        }
    }

    @Test
    public void job16_stopRemotely() throws Exception {
        File dir = new File("target/job16");
        dir.mkdirs();
        Process other = service(dir);
        IRemoteCallForServerProtocol[] second = new IRemoteCallForServerProtocol[1];
        waitFor("the second service", () -> {
            try {
                second[0] = (IRemoteCallForServerProtocol) Naming.lookup("rmi://127.0.0.1:1100/adbRemote");
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // Passes no callback, and must end only the service on 1100, which has to exit with 0.
        second[0].runCmd("KillRmiServerNow", "", null);
        assertTrue(other.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, other.exitValue());
    }

    @Test
    public void job18_deviceFiles() throws Exception {
        // Goes through AdbExec directly, not RMI: the root listing must hold data, whose children
        // include local.
        List<FileEntry> root = AdbExec.Instance.getDeviceRootFile();
        FileEntry data = root.stream().filter(e -> e.getName().equals("data")).findFirst().orElseThrow(AssertionError::new);
        List<FileEntry> children = AdbExec.Instance.getDeviceFile(data);
        assertTrue(children.stream().anyMatch(e -> e.getName().equals("local")));
    }

    @Test
    public void job99_unplugTellsTheClient() throws Exception {
        // Ends the device's process, and the service must then send the registered client
        // deviceDisconnected.
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("StubDevice.java")).forEach(ProcessHandle::destroy);
        waitFor("deviceDisconnected", () -> client.contents(Constants.MsgAdbInitStatus).contains("deviceDisconnected"));
    }
}
