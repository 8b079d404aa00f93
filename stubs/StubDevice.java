// A stand-in for an Android device, for running the service where no phone is attached. It is the
// device end of adb's transport protocol on 127.0.0.1:5555, where the adb server lists it as
// emulator-5554. Shell commands run on this machine with /bin/sh in its working folder
// stubs/device-data, with the device programs of stubs/device-bin first on PATH.
// Run from the project root: java stubs/StubDevice.java (or stubs/start-device).

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;

/**
 * Each accepted connection gets a Conn whose read loop dispatches packets. Each OPEN gets a Stream
 * served on its own thread, which reads what the host writes and sends back one packet per OKAY.
 */
public class StubDevice {

    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;
    static final byte[] EOF = new byte[0];
    static Path stubs, data;

    public static void main(String[] args) throws Exception {
        stubs = Path.of(args.length > 0 ? args[0] : "stubs").toAbsolutePath();
        data = stubs.resolve("device-data");
        Files.createDirectories(data.resolve("data/local/tmp"));
        Files.createDirectories(data.resolve("sdcard"));
        ServerSocket server = new ServerSocket(5555, 50, InetAddress.getLoopbackAddress());
        // A running adb server learns of a new emulator this way; one that starts later scans port 5555.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 5037)) {
            s.getOutputStream().write("0012host:emulator:5555".getBytes());
        } catch (IOException e) {
            System.out.println("no adb server yet");
        }
        System.out.println("stand-in device listening on 127.0.0.1:5555, folder " + data);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> new Conn(socket).run()).start();
        }
    }

    static Path map(String devicePath) {
        return data.resolve(devicePath.startsWith("/") ? devicePath.substring(1) : devicePath);
    }

    /** One connection from the adb server, carrying many streams. */
    static class Conn {
        final Socket socket;
        final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        int nextId = 1, maxData = 4096;

        Conn(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(int cmd, int arg0, int arg1, byte[] payload, int off, int len) throws IOException {
            int sum = 0;
            for (int i = off; i < off + len; i++) sum += payload[i] & 0xff;
            ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(len).putInt(sum).putInt(~cmd);
            socket.getOutputStream().write(b.array());
            socket.getOutputStream().write(payload, off, len);
            socket.getOutputStream().flush();
        }

        void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (true) {
                    byte[] header = new byte[24];
                    in.readFully(header);
                    ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    int cmd = b.getInt(), arg0 = b.getInt(), arg1 = b.getInt();
                    byte[] payload = new byte[b.getInt()];
                    in.readFully(payload);
                    Stream stream = streams.get(arg1);
                    if (cmd == CNXN) {
                        // The reply follows CNXN with no AUTH exchange, unlike a device with adb
                        // authentication on, which challenges the host first.
                        maxData = Math.min(arg1, 256 * 1024);
                        byte[] banner = banner().getBytes();
                        send(CNXN, arg0, maxData, banner, 0, banner.length);
                    } else if (cmd == OPEN) {
                        String service = new String(payload).replace("\0", "");
                        Stream opened = new Stream(this, nextId++, arg0);
                        streams.put(opened.id, opened);
                        new Thread(() -> opened.serve(service)).start();
                    } else if (cmd == OKAY && stream != null) {
                        stream.acked.release();
                    } else if (cmd == WRTE) {
                        send(OKAY, arg1, arg0, EOF, 0, 0);
                        if (stream != null) stream.inbox.add(payload);
                    } else if (cmd == CLSE && stream != null) {
                        stream.closedByHost();
                    }
                }
            } catch (IOException e) {
                // the adb server went away
            }
            streams.values().forEach(Stream::closedByHost);
        }
    }

    static String banner() throws IOException {
        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(stubs.resolve("device.properties"))) {
            props.load(r);
        }
        StringBuilder banner = new StringBuilder("device::");
        for (String key : new String[]{"ro.product.name", "ro.product.model", "ro.product.device"}) {
            banner.append(key).append('=').append(props.getProperty(key, "")).append(';');
        }
        return banner.toString();
    }

    /** One stream: what the host writes is read from it, and write() sends back with adb's flow control. */
    static class Stream extends InputStream {
        final Conn conn;
        final int id, remote;
        final Semaphore acked = new Semaphore(0);
        final BlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
        volatile boolean closed;
        volatile Process process;
        byte[] current = new byte[0];
        int pos;

        Stream(Conn conn, int id, int remote) {
            this.conn = conn;
            this.id = id;
            this.remote = remote;
        }

        /**
         * Only shell:, sync: and framebuffer: are served here; real adbd also accepts services
         * such as exec: and reboot:, while this closes any other stream.
         */
        void serve(String service) {
            try {
                if (service.startsWith("shell:")) {
                    conn.send(OKAY, id, remote, EOF, 0, 0);
                    acked.release();
                    shell(service.substring(6));
                } else if (service.equals("sync:")) {
                    conn.send(OKAY, id, remote, EOF, 0, 0);
                    acked.release();
                    sync();
                } else if (service.equals("framebuffer:")) {
                    conn.send(OKAY, id, remote, EOF, 0, 0);
                    acked.release();
                    framebuffer();
                }
            } catch (Exception e) {
                System.out.println(service + ": " + e);
            }
            close();
        }

        void shell(String cmd) throws Exception {
            // A blank command ends the stream here, where a real device starts an interactive
            // shell.
            if (cmd.isBlank()) {
                return;
            }
            ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", cmd).directory(data.toFile()).redirectErrorStream(true);
            builder.environment().put("PATH", stubs.resolve("device-bin") + ":" + System.getenv("PATH"));
            builder.environment().put("DEVICE_DATA", data.toString());
            builder.environment().put("DEVICE_PROPS", stubs.resolve("device.properties").toString());
            process = builder.start();
            // Nothing the host writes on a shell stream reaches the command, unlike adbd, which
            // feeds it to the shell.
            process.getOutputStream().close();
            if (closed) {
                closedByHost();
            }
            InputStream out = process.getInputStream();
            byte[] buf = new byte[conn.maxData];
            int n;
            while ((n = out.read(buf)) > 0) {
                write(buf, 0, n);
            }
        }

        void sync() throws Exception {
            DataInputStream in = new DataInputStream(this);
            while (true) {
                String request = new String(in.readNBytes(4));
                if (request.length() < 4 || request.equals("QUIT")) {
                    return;
                }
                String path = new String(in.readNBytes(Integer.reverseBytes(in.readInt())));
                if (request.equals("STAT")) {
                    File file = map(path).toFile();
                    int mode = !file.exists() ? 0 : file.isDirectory() ? 040755 : 0100644;
                    reply("STAT", mode, (int) file.length(), (int) (file.lastModified() / 1000));
                } else if (request.equals("SEND")) {
                    Path target = map(path.substring(0, path.lastIndexOf(',')));
                    Files.createDirectories(target.getParent());
                    try (OutputStream file = Files.newOutputStream(target)) {
                        while (new String(in.readNBytes(4)).equals("DATA")) {
                            file.write(in.readNBytes(Integer.reverseBytes(in.readInt())));
                        }
                    }
                    // The DONE modification time is dropped and the mode after the comma ignored,
                    // whereas a device applies them.
                    in.readInt();
                    reply("OKAY", 0);
                } else {
                    byte[] message = ("unsupported " + request).getBytes();
                    reply("FAIL", message.length);
                    write(message, 0, message.length);
                    return;
                }
            }
        }

        void reply(String id, int... values) throws Exception {
            ByteBuffer b = ByteBuffer.allocate(4 + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
            b.put(id.getBytes());
            for (int v : values) b.putInt(v);
            write(b.array(), 0, b.capacity());
        }

        void framebuffer() throws Exception {
            File png = data.resolve("screen.png").toFile();
            // Pixels come from screen.png or are black, not from a display.
            BufferedImage image = png.exists() ? ImageIO.read(png) : new BufferedImage(480, 800, BufferedImage.TYPE_INT_ARGB);
            int width = image.getWidth(), height = image.getHeight();
            // version 1 header: bpp, size, width, height, then offset and length of red, blue, green, alpha
            ByteBuffer header = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
            for (int v : new int[]{1, 32, width * height * 4, width, height, 0, 8, 16, 8, 8, 8, 24, 8}) header.putInt(v);
            write(header.array(), 0, header.capacity());
            read(); // the host's nudge before the pixels
            ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = png.exists() ? image.getRGB(x, y) : 0xff000000;
                    pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
                }
            }
            write(pixels.array(), 0, pixels.capacity());
        }

        void write(byte[] buf, int off, int len) throws Exception {
            for (int done = 0; done < len; done += conn.maxData) {
                acked.acquire();
                if (closed) {
                    throw new IOException("closed by host");
                }
                conn.send(WRTE, id, remote, buf, off + done, Math.min(conn.maxData, len - done));
            }
        }

        @Override
        public int read() throws IOException {
            try {
                while (pos == current.length) {
                    if (current == EOF) return -1;
                    current = inbox.take();
                    pos = 0;
                }
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            return current[pos++] & 0xff;
        }

        public void close() {
            if (conn.streams.remove(id) != null && !closed) {
                closed = true;
                try {
                    conn.send(CLSE, id, remote, EOF, 0, 0);
                } catch (IOException e) {
                    // the connection is gone
                }
            }
        }

        void closedByHost() {
            closed = true;
            conn.streams.remove(id);
            inbox.add(EOF);
            acked.release();
            Process p = process;
            if (p != null) {
                p.descendants().forEach(ProcessHandle::destroy);
                p.destroy();
            }
        }
    }
}
