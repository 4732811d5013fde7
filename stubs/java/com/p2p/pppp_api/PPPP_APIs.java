// Stand-in for the native P2P relay library (PPPP), which can't be had. A small working
// replacement: each session is one TCP socket to the relay at the System property "pppp.relay"
// (host:port, default 127.0.0.1:32100). The client sends the DID and '\n', the relay answers one
// byte (0 ok, else refused); after that the socket carries the bytes both ways. Channels are ignored.
package com.p2p.pppp_api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PPPP_APIs {
    private static final int ERROR_PPPP_TIME_OUT = -3;
    private static final int ERROR_PPPP_DEVICE_NOT_ONLINE = -6;
    private static final int ERROR_PPPP_NO_RELAY_SERVER_AVAILABLE = -10;
    private static final int ERROR_PPPP_INVALID_SESSION_HANDLE = -11;
    private static final int ERROR_PPPP_SESSION_CLOSED_REMOTE = -12;

    private static final class Session {
        final Socket socket;
        final String did;
        final long connectedAt = System.currentTimeMillis();

        Session(Socket socket, String did) {
            this.socket = socket;
            this.did = did;
        }
    }

    private static final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    private static int nextHandle;

    private static synchronized Session get(int handle) {
        return sessions.get(handle);
    }

    /** The parameter is not looked at. */
    public static int PPPP_Initialize(byte[] param) {
        return 0;
    }

    public static synchronized int PPPP_DeInitialize() {
        for (Session s : sessions.values()) {
            close(s.socket);
        }
        sessions.clear();
        return 0;
    }

    /**
     * The real library uses enableLanSearch and udpPort to look for the device on the LAN and pick
     * a UDP port; this stub ignores both and always goes through the TCP relay.
     */
    public static int PPPP_Connect(String did, byte enableLanSearch, int udpPort) {
        String relay = System.getProperty("pppp.relay", "127.0.0.1:32100");
        int colon = relay.lastIndexOf(':');
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(relay.substring(0, colon),
                    Integer.parseInt(relay.substring(colon + 1))), 5000);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(5000);
            socket.getOutputStream().write((did + "\n").getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            int status = socket.getInputStream().read();
            if (status != 0) {
                close(socket);
                return ERROR_PPPP_DEVICE_NOT_ONLINE;
            }
        } catch (IOException | RuntimeException e) {
            close(socket);
            return ERROR_PPPP_NO_RELAY_SERVER_AVAILABLE;
        }
        synchronized (PPPP_APIs.class) {
            int handle = nextHandle++;
            sessions.put(handle, new Session(socket, did));
            return handle;
        }
    }

    public static int PPPP_Check(int session, st_PPPP_Session info) {
        Session s = get(session);
        if (s == null) {
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        Socket k = s.socket;
        info.skt = session;
        info.mode = 1;
        info.remoteIP = k.getInetAddress().getHostAddress();
        info.remotePort = k.getPort();
        info.myLocalIP = k.getLocalAddress().getHostAddress();
        info.myLocalPort = k.getLocalPort();
        info.myWanIP = info.myLocalIP;
        info.myWanPort = info.myLocalPort;
        info.connectTime = (int) ((System.currentTimeMillis() - s.connectedAt) / 1000);
        info.did = s.did;
        info.cord = 0;
        return 0;
    }

    /** Reads exactly size[0] bytes into buf from offset 0; size[0] becomes the count read. */
    public static int PPPP_Read(int session, byte channel, byte[] buf, int[] size, int timeoutMs) {
        Session s = get(session);
        if (s == null) {
            size[0] = 0;
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        int want = size[0];
        int got = 0;
        try {
            s.socket.setSoTimeout(timeoutMs < 0 ? 0 : Math.max(timeoutMs, 1));
            InputStream in = s.socket.getInputStream();
            while (got < want) {
                int r = in.read(buf, got, want - got);
                if (r < 0) {
                    size[0] = got;
                    return ERROR_PPPP_SESSION_CLOSED_REMOTE;
                }
                got += r;
            }
        } catch (IOException e) {
            size[0] = got;
            return e instanceof SocketTimeoutException ? ERROR_PPPP_TIME_OUT : ERROR_PPPP_SESSION_CLOSED_REMOTE;
        }
        size[0] = got;
        return 0;
    }

    public static int PPPP_Write(int session, byte channel, byte[] buf, int len) {
        Session s = get(session);
        if (s == null) {
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        try {
            OutputStream out = s.socket.getOutputStream();
            synchronized (s) {
                out.write(buf, 0, len);
                out.flush();
            }
            return len;
        } catch (IOException e) {
            return ERROR_PPPP_SESSION_CLOSED_REMOTE;
        }
    }

    public static int PPPP_Close(int session) {
        Session s;
        synchronized (PPPP_APIs.class) {
            s = sessions.remove(session);
        }
        if (s == null) {
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        close(s.socket);
        return 0;
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
