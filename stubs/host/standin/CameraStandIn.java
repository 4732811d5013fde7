// Stand-in for the Wi-Fi camera itself (a device, not rebuilt here): a small program that lets the
// app's code run. It speaks the wire layout of the SDK's PacketCodec and SocketClient over TCP (one listener per
// camera), through the P2P relay (a TCP listener at the "pppp.relay" port; FE..FD frames both ways)
// and over UDP (search on 8899, Wi-Fi setup on 8897). It serves only what it is given (the SD-card
// folder, the Wi-Fi scan file, the cameras), keeps what clients set, and prints each command it gets.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class CameraStandIn {
    /** The loopback address it listens on (the app's address settings point there) */
    public static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");

    public static final class Camera {
        public final String uid, name;
        public volatile String user, password;
        /** 0 = not on the LAN: no TCP listener, no search reply, relay only. */
        public final int port;
        public volatile String wifiSsid, wifiPassword;
        /** Six 9-byte records (ids 1..6 at 0, 9, .., 45) as 3907 sets and 3908 reports them. */
        public volatile byte[] sdConfig;
        public volatile boolean nightLight, indicator;
        public final AtomicLong talkBytes = new AtomicLong();

        public Camera(String uid, String name, String user, String password, int port) {
            this.uid = uid;
            this.name = name;
            this.user = user;
            this.password = password;
            this.port = port;
            // record 1: mode 0 (all day) 00:00-23:59; 2: file length 3; 3; 4: voice 0; 5: loop 1; 6: sizes
            sdConfig = new byte[]{1, 0, 0, 0, 23, 59, 0, 0, 0, 2, 3, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0,
                    0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 5, 1, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0};
        }
    }

    private static final int[] STEPS = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31,
            34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230,
            253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282,
            1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350,
            22385, 24623, 27086, 29794, 32767};
    private static final int[] INDEX = {-1, -1, -1, -1, 2, 4, 6, 8};
    private static final int CHUNK = 4096;

    private final File sdFolder, scanFile;
    private final Camera[] cameras;
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final List<AutoCloseable> listeners = new CopyOnWriteArrayList<>();
    /** The threads serving the listeners: a closed port is free again only once they have left accept/receive. */
    private final List<Thread> serving = new CopyOnWriteArrayList<>();
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> answered = new HashMap<>();
    private volatile boolean running;

    public CameraStandIn(File sdFolder, File scanFile, Camera... cameras) {
        this.sdFolder = sdFolder;
        this.scanFile = scanFile;
        this.cameras = cameras;
    }

    public Camera camera(String uid) {
        return Arrays.stream(cameras).filter(c -> c.uid.equals(uid)).findFirst().orElse(null);
    }

    /** Thread-safe log, one line per command received. */
    public List<String> commands() {
        return commands;
    }

    public void start() throws IOException {
        running = true;
        try {
            for (Camera c : cameras) {
                if (c.port > 0) {
                    ServerSocket ss = server(c.port);
                    serving.add(daemon(() -> accept(ss, c)));
                }
            }
            String relay = System.getProperty("pppp.relay", "127.0.0.1:32100");
            ServerSocket rs = server(Integer.parseInt(relay.substring(relay.lastIndexOf(':') + 1)));
            serving.add(daemon(() -> accept(rs, null)));
            DatagramSocket search = udp(8899), setup = udp(8897);
            serving.add(daemon(() -> serveUdp(search, this::search)));
            serving.add(daemon(() -> serveUdp(setup, this::setup)));
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public void stop() {
        running = false;
        for (AutoCloseable c : listeners) {
            quiet(c);
        }
        listeners.clear();
        for (Thread t : serving) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        serving.clear();
        for (Conn c : conns) {
            c.close();
        }
    }

    private ServerSocket server(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        listeners.add(ss);
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(ADDRESS, port));
        return ss;
    }

    private DatagramSocket udp(int port) throws IOException {
        DatagramSocket ds = new DatagramSocket(null);
        listeners.add(ds);
        ds.setReuseAddress(true);
        ds.bind(new InetSocketAddress(ADDRESS, port));
        return ds;
    }

    private static void quiet(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "camera-stand-in");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void log(String line) {
        System.out.println(line);
        commands.add(line);
    }

    /** cam == null: the relay, which reads the uid line first. */
    private void accept(ServerSocket ss, Camera cam) {
        while (running) {
            Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                return;
            }
            daemon(() -> open(s, cam));
        }
    }

    private void open(Socket s, Camera cam) {
        try {
            if (cam == null) {
                InputStream in = s.getInputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                for (int b = in.read(); b != '\n'; b = in.read()) {
                    if (b < 0 || line.size() > 256) {
                        throw new IOException("no uid line");
                    }
                    line.write(b);
                }
                Camera c = camera(new String(line.toByteArray(), StandardCharsets.UTF_8).trim());
                s.getOutputStream().write(c == null ? 1 : 0);
                if (c == null) {
                    throw new IOException("unknown uid");
                }
                new Conn(c, s, true).run();
            } else {
                new Conn(cam, s, false).run();
            }
        } catch (IOException e) {
            quiet(s);
        }
    }

    // ---------------------------------------------------------------- UDP

    private interface UdpHandler {
        void on(DatagramSocket ds, DatagramPacket p, byte[] buf) throws IOException;
    }

    private void serveUdp(DatagramSocket ds, UdpHandler handler) {
        byte[] buf = new byte[512];
        while (running && !ds.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                ds.receive(p);
                if (p.getLength() >= 4 && buf[0] == 0x7E && buf[1] == 0x0F) {
                    handler.on(ds, p, buf);
                }
            } catch (IOException ignored) {
            }
        }
    }

    /** 7E 0F 16 00: one reply per LAN camera, once per sender address:port within 1 s. */
    private void search(DatagramSocket ds, DatagramPacket p, byte[] buf) throws IOException {
        String from = p.getSocketAddress().toString();
        long now = System.currentTimeMillis();
        Long last = answered.get(from);
        if (buf[2] != 0x16 || last != null && now - last < 1000) {
            return;
        }
        answered.put(from, now);
        log("search 3862 from " + from);
        for (Camera c : cameras) {
            if (c.port > 0) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(new byte[]{0x7E, (byte) 0x8F, 0x16, 0, 1});
                for (String f : new String[]{c.uid, c.name, c.user, c.password}) {
                    byte[] v = f.getBytes(StandardCharsets.UTF_8);
                    b.write(v.length);
                    b.write(v);
                }
                b.write(ds.getLocalAddress().getAddress());
                b.write(new byte[25]);
                b.write(new byte[]{(byte) (c.port >> 8), (byte) c.port, 0}); // port; 0 = no second uid
                byte[] r = b.toByteArray();
                r[3] = (byte) (r.length - 4);
                ds.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            }
        }
    }

    /** 7E 0F 19 N arg packCredentials(ssid, pwd): kept for the first camera, 7E 8F 19 03 00 00 result back. */
    private void setup(DatagramSocket ds, DatagramPacket p, byte[] buf) throws IOException {
        if (buf[2] != 0x19) {
            return;
        }
        byte[] payload = Arrays.copyOfRange(buf, 4, Math.min(p.getLength(), 4 + (buf[3] & 0xFF)));
        byte[] d = payload.length > 1 ? Arrays.copyOfRange(payload, 1, payload.length) : new byte[0];
        Camera cam = cameras.length > 0 ? cameras[0] : null;
        log((cam != null ? cam.uid : "udp") + " 3865 arg=" + (payload.length > 0 ? payload[0] & 0xFF : 0)
                + " data=" + show(d));
        String[] cr = credentials(d);
        if (cr != null && cam != null) {
            cam.wifiSsid = cr[0];
            cam.wifiPassword = cr[1];
        }
        byte[] r = {0x7E, (byte) 0x8F, 0x19, 3, 0, 0, (byte) (cr != null && cam != null ? 0 : 1)};
        ds.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
    }

    // ---------------------------------------------------------------- helpers

    /** [len a][a][len b][b] -> {a, b}, or null when malformed. */
    private static String[] credentials(byte[] d) {
        int a = d.length > 0 ? d[0] & 0xFF : d.length, b = d.length > 1 + a ? d[1 + a] & 0xFF : d.length;
        if (d.length < 2 + a + b) {
            return null;
        }
        return new String[]{new String(d, 1, a, StandardCharsets.UTF_8),
                new String(d, 2 + a, b, StandardCharsets.UTF_8)};
    }

    private static String show(byte[] d) {
        boolean text = d.length > 0;
        for (byte b : d) {
            text &= b >= 0x20 && b < 0x7F;
        }
        if (text) {
            return new String(d, StandardCharsets.US_ASCII);
        }
        StringBuilder s = new StringBuilder();
        for (byte b : d) {
            s.append(s.length() > 0 ? "," : "").append(b & 0xFF);
        }
        return s.toString();
    }

    private static byte[] media(int stream, int codec, int profile, byte[] data, int off, int len) {
        return ByteBuffer.allocate(6 + len).put((byte) 0x24).put((byte) stream).put((byte) codec).put((byte) profile)
                .putShort((short) len).put(data, off, len).array();
    }

    private static byte[] packet(int cmd, byte[] payload) {
        return ByteBuffer.allocate(4 + payload.length).put((byte) 0x7E).putShort((short) cmd)
                .put((byte) payload.length).put(payload).array();
    }

    private static byte[] adpcm(short[] pcm) {
        byte[] out = new byte[pcm.length / 2];
        int pred = 0, index = 0;
        for (int i = 0; i < pcm.length; i++) {
            int step = STEPS[index];
            int diff = pcm[i] - pred;
            int code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            int delta = step >> 3;
            for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
                if (diff >= step) {
                    code |= bit;
                    diff -= step;
                    delta += step;
                }
            }
            pred = Math.max(-32768, Math.min(32767, (code & 8) != 0 ? pred - delta : pred + delta));
            index = Math.max(0, Math.min(88, index + INDEX[code & 7]));
            out[i / 2] |= (byte) ((i & 1) == 0 ? code : code << 4);
        }
        return out;
    }

    /** Units of an Annex B file: cut before each 00 00 00 01. */
    private static List<byte[]> units(byte[] f) {
        List<byte[]> u = new ArrayList<>();
        int start = 0;
        for (int i = 1; i + 3 < f.length; i++) {
            if (f[i] == 0 && f[i + 1] == 0 && f[i + 2] == 0 && f[i + 3] == 1) {
                u.add(Arrays.copyOfRange(f, start, i));
                start = i;
            }
        }
        if (start < f.length) {
            u.add(Arrays.copyOfRange(f, start, f.length));
        }
        return u;
    }

    private File[] sdFiles() {
        File[] files = sdFolder.listFiles(File::isFile);
        files = files != null ? files : new File[0];
        Arrays.sort(files);
        return files;
    }

    private File sdFile(byte[] name) {
        return new File(sdFolder, new File(new String(name, StandardCharsets.UTF_8)).getName());
    }

    // ---------------------------------------------------------------- one client connection

    private final class Conn {
        final Camera cam;
        final Socket socket;
        final boolean framed;
        final Object writeLock = new Object();
        volatile boolean closed;
        DataInputStream in;
        int left; // bytes left in the client's current frame (relay)
        // streaming state, guarded by this
        boolean live, audio;
        int profile, frameNo, sample, playPos, dlPos;
        long nextVideo, nextAudio, nextPlay, nextDl;
        List<byte[]> play;
        byte[] dl;

        Conn(Camera cam, Socket socket, boolean framed) {
            this.cam = cam;
            this.socket = socket;
            this.framed = framed;
        }

        void run() {
            conns.add(this);
            try {
                socket.setTcpNoDelay(true);
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                daemon(this::stream);
                while (!closed) {
                    byte[] h = take(1);
                    if (h[0] == 0x7E) {
                        h = take(3);
                        handle(((h[0] & 0xFF) << 8) | (h[1] & 0xFF), take(h[2] & 0xFF));
                    } else if (h[0] == 0x0F && take(1)[0] == 0x13) {
                        h = take(2);
                        cam.talkBytes.addAndGet(take(((h[0] & 0xFF) << 8) | (h[1] & 0xFF)).length);
                    }
                }
            } catch (IOException ignored) {
            } finally {
                close();
            }
        }

        /** The next n bytes the client sent; through the relay, taken from the payloads of its FE..FD frames. */
        byte[] take(int n) throws IOException {
            byte[] b = new byte[n];
            for (int o = 0; o < n; ) {
                if (framed && left == 0) {
                    byte[] h = new byte[8];
                    in.readFully(h);
                    if (h[0] != (byte) 0xFE || h[7] != (byte) 0xFD) {
                        throw new IOException("bad frame");
                    }
                    left = ((h[1] & 0xFF) << 8) | (h[2] & 0xFF);
                }
                int r = framed ? Math.min(left, n - o) : n - o;
                in.readFully(b, o, r);
                o += r;
                left -= framed ? r : 0;
            }
            return b;
        }

        void close() {
            closed = true;
            conns.remove(this);
            quiet(socket);
            change(() -> { });
        }

        /** Changes the streaming state and wakes the streaming thread. */
        synchronized void change(Runnable r) {
            r.run();
            notifyAll();
        }

        /** The single writer: a payload as is (TCP) or in an FE..FD frame (relay). */
        void send(byte[] p) throws IOException {
            synchronized (writeLock) {
                if (framed) {
                    byte[] f = ByteBuffer.allocate(8 + p.length).put((byte) 0xFE).putShort((short) p.length)
                            .put(new byte[]{0x10, 0x20, 0x30, 0, (byte) 0xFD}).put(p).array();
                    f[6] = (byte) (85 - (f[1] + f[2] + f[3] + f[4] + f[5]));
                    p = f;
                }
                socket.getOutputStream().write(p);
            }
        }

        /** Ordinary 10-byte reply: 7E cmd 06 0 state arg flags 0 0. */
        void reply(int cmd, int state, int arg) throws IOException {
            int flags = (cam.indicator ? 1 : 0) | (cam.nightLight ? 2 : 0);
            send(packet(cmd, new byte[]{0, (byte) state, (byte) arg, (byte) flags, 0, 0}));
        }

        void handle(int cmd, byte[] p) throws IOException {
            int arg = p.length > 0 ? p[0] & 0xFF : 0;
            byte[] d = p.length > 1 ? Arrays.copyOfRange(p, 1, p.length) : new byte[0];
            log(cam.uid + " " + cmd + " arg=" + arg + " data=" + show(d));
            String[] cr = credentials(d);
            switch (cmd) {
                case 3856 -> {
                    if (arg == 1) {
                        close();
                        return;
                    }
                    boolean ok = cr != null && cr[0].equals(cam.user) && cr[1].equals(cam.password);
                    reply(0x8F10, ok ? 4 : 1, 0);
                    if (!ok) {
                        close();
                    }
                }
                case 3857 -> {
                    change(() -> {
                        live = arg == 0;
                        profile = d.length > 0 && d[0] == 1 ? 3 : 2;
                        frameNo = 0;
                        nextVideo = 0;
                    });
                    reply(0x8F11, arg == 0 ? 2 : 0, arg);
                }
                case 3858 -> {
                    change(() -> {
                        audio = arg == 0;
                        nextAudio = 0;
                    });
                    reply(0x8F12, arg == 0 ? 2 : 0, arg);
                }
                case 3859 -> reply(0x8F13, arg == 0 ? 2 : 0, arg);
                case 3863 -> { }
                case 3864 -> {
                    if (cr != null) {
                        cam.password = cr[1];
                    }
                    reply(cmd | 0x8000, cr != null ? 0 : 1, arg);
                }
                case 3865 -> {
                    if (cr != null) {
                        cam.wifiSsid = cr[0];
                        cam.wifiPassword = cr[1];
                    }
                    reply(cmd | 0x8000, cr != null ? 0 : 1, arg);
                }
                case 3876 -> {
                    cam.nightLight = !cam.nightLight;
                    reply(cmd | 0x8000, 0, arg);
                }
                case 3877 -> {
                    cam.indicator = !cam.indicator;
                    reply(cmd | 0x8000, 0, arg);
                }
                case 3904 -> {
                    StringBuilder names = new StringBuilder();
                    for (File f : sdFiles()) {
                        names.append(f.getName());
                    }
                    byte[] b = names.toString().getBytes(StandardCharsets.UTF_8);
                    send(media(120, 0, 0, b, 0, b.length));
                }
                case 3905 -> reply(cmd | 0x8000, sdFile(d).delete() ? 0 : 1, arg);
                case 3906 -> {
                    File f = sdFile(d);
                    if (arg == 1) {
                        change(() -> dl = null);
                    } else if (!f.isFile()) {
                        reply(0x8F42, 1, 0);
                    } else {
                        byte[] content = Files.readAllBytes(f.toPath());
                        send(packet(0x8F42, ByteBuffer.allocate(10).put(1, (byte) 2).putInt(4, content.length).array()));
                        change(() -> {
                            dl = content;
                            dlPos = 0;
                            nextDl = 0;
                        });
                    }
                }
                case 3907 -> {
                    cam.sdConfig = Arrays.copyOf(d, 54);
                    reply(cmd | 0x8000, 0, arg);
                }
                case 3908 -> {
                    byte[] c = cam.sdConfig.clone();
                    c[45] = 6;
                    // The two sizes reported here are the total and usable space of the host
                    // volume holding the SD folder, shifted right by 20 into MiB, rather than the
                    // figures of a memory card in a camera.
                    ByteBuffer.wrap(c).putInt(46, (int) (sdFolder.getTotalSpace() >> 20))
                            .putInt(50, (int) (sdFolder.getUsableSpace() >> 20));
                    send(packet(0x8F44, c));
                }
                case 3909 -> {
                    for (File f : sdFiles()) {
                        f.delete();
                    }
                    reply(cmd | 0x8000, 0, arg);
                }
                case 3910 -> {
                    File v = sdFile(d);
                    List<byte[]> u = arg == 0 && v.isFile() ? units(Files.readAllBytes(v.toPath())) : List.of();
                    change(() -> {
                        play = u.isEmpty() ? null : u;
                        playPos = 0;
                        nextPlay = 0;
                    });
                    reply(0x8F46, u.isEmpty() ? 0 : 2, arg);
                }
                case 3936 -> {
                    byte[] text = scanFile != null && scanFile.isFile() ? Files.readAllBytes(scanFile.toPath()) : new byte[0];
                    for (int o = 0; o < text.length; o += CHUNK) {
                        send(media(121, 0, 0, text, o, Math.min(CHUNK, text.length - o)));
                    }
                    reply(0x8F60, 0, arg);
                }
                default -> reply(cmd | 0x8000, 0, arg);
            }
        }

        /** The connection's streaming thread: live video, speaker audio, SD playback, download. */
        void stream() {
            try {
                while (!closed) {
                    List<byte[]> out = new ArrayList<>();
                    synchronized (this) {
                        long now = System.currentTimeMillis();
                        if (live && now >= nextVideo) {
                            liveUnits(out);
                            nextVideo = now + 100;
                        }
                        if (audio && now >= nextAudio) {
                            // The speaker stream is a generated 400 Hz tone, not microphone sound.
                            // Each pass builds 512 samples of an 8000 Hz signal every 64 ms, so
                            // 512 / 0.064 s gives 8000 samples per second, and the sample counter
                            // wraps at 8000 so the tone runs on without a break.
                            short[] pcm = new short[512];
                            for (int i = 0; i < pcm.length; i++, sample = (sample + 1) % 8000) {
                                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * sample / 8000.0));
                            }
                            byte[] a = adpcm(pcm);
                            out.add(media(0, 0, 0, a, 0, a.length));
                            nextAudio = now + 64;
                        }
                        if (play != null && now >= nextPlay) {
                            byte[] unit = play.get(playPos);
                            playPos = (playPos + 1) % play.size();
                            for (int o = 0; o < unit.length; o += CHUNK) {
                                out.add(media(96, 1, 3, unit, o, Math.min(CHUNK, unit.length - o)));
                            }
                            nextPlay = now + 100;
                        }
                        if (dl != null && now >= nextDl) {
                            int n = Math.min(CHUNK, dl.length - dlPos);
                            if (n > 0) {
                                out.add(media(121, 0, 0, dl, dlPos, n));
                            }
                            dlPos += n;
                            if (dlPos >= dl.length) {
                                dl = null;
                                int flags = (cam.indicator ? 1 : 0) | (cam.nightLight ? 2 : 0);
                                out.add(packet(0x8F42, new byte[]{0, 0, 0, (byte) flags, 0, 0}));
                            }
                            nextDl = now + 20;
                        }
                        if (out.isEmpty()) {
                            wait(live || audio || play != null || dl != null ? 5 : 1000);
                        }
                        // sent under the lock, so nothing of a stream follows the reply that stops it
                        for (byte[] p : out) {
                            send(p);
                        }
                    }
                }
            } catch (IOException | InterruptedException ignored) {
            } finally {
                close();
            }
        }

        /** One live frame: SPS and PPS first, a key unit (split over two chunks) every 20th, else a P unit. */
        void liveUnits(List<byte[]> out) {
            int n = frameNo++;
            List<byte[]> units = new ArrayList<>();
            if (n == 0) {
                units.add(unit(0x67, n, 4));
                units.add(unit(0x68, n, 3));
            }
            // The bytes after each type byte follow a pattern set by the frame counter and carry
            // no encoded picture, so a decoder sees units of the right types but no real image;
            // the camera itself streams what its sensor captures.
            byte[] u = unit(n % 20 == 0 ? 0x65 : 0x41, n, n % 20 == 0 ? 1500 : 300 + n % 50);
            if (n % 20 == 0) {
                units.add(Arrays.copyOf(u, u.length / 2));
                units.add(Arrays.copyOfRange(u, u.length / 2, u.length));
            } else {
                units.add(u);
            }
            for (byte[] c : units) {
                out.add(media(101, 1, profile, c, 0, c.length));
            }
        }

        /** 00 00 00 01 type, then bytes 1..254 that vary with the frame counter (no start code inside). */
        byte[] unit(int type, int n, int len) {
            byte[] u = new byte[5 + len];
            u[3] = 1;
            u[4] = (byte) type;
            for (int i = 0; i < len; i++) {
                u[5 + i] = (byte) (1 + (i * 31 + n * 17) % 254);
            }
            return u;
        }
    }

    /** --sd DIR --scan FILE uid,name,user,password,port [more cameras] */
    public static void main(String[] args) throws Exception {
        File sd = null, scan = null;
        List<Camera> cams = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--sd".equals(args[i])) {
                sd = new File(args[++i]);
            } else if ("--scan".equals(args[i])) {
                scan = new File(args[++i]);
            } else {
                String[] f = args[i].split(",", -1);
                cams.add(new Camera(f[0], f[1], f[2], f[3], Integer.parseInt(f[4])));
            }
        }
        if (sd == null || scan == null || cams.isEmpty()) {
            System.err.println("usage: CameraStandIn --sd DIR --scan FILE uid,name,user,password,port [more cameras]");
            System.exit(2);
        }
        new CameraStandIn(sd, scan, cams.toArray(new Camera[0])).start();
        System.out.println("camera stand-in running");
        Thread.sleep(Long.MAX_VALUE);
    }
}
