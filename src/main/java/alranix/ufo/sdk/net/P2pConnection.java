/*
 * Runs a connection over the PPPP peer-to-peer library. start connects by device id, logs session
 * details when the check succeeds, reports onConnected and then blocks the calling thread in a
 * read loop until a read fails or stop clears running. Incoming packets are an 8-byte header
 * carrying the payload length followed by the payload, and send builds the same framing. stop
 * closes the session and sets the handle to -1, so a second stop does nothing.
 */
package alranix.ufo.sdk.net;

import android.util.Log;

import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_PPPP_Session;

import alranix.ufo.sdk.util.PacketCodec;

public class P2pConnection extends Connection {

    /**
     * Handle returned by PPPP_Connect; a negative value means no open session.
     */
    private int session;

    public P2pConnection(Listener listener, String deviceId, String host, int port, int heartbeatSeconds) {
        super(listener, deviceId, host, port, heartbeatSeconds);
    }

    // reads the 8-byte header first, then the payload whose length the header carries
    private int readPacket(byte[] data) {
        int readLen;
        // Single-element array used as an in-out length: it passes the wanted size, and the code
        // reads it back as the number of bytes read.
        int[] h = new int[1];
        h[0] = 8;
        readLen = PPPP_APIs.PPPP_Read(session, (byte) 1, data, h, -1);
        if (readLen >= 0) {
            if (h[0] > 0) {
                // The payload length is decoded from the header bytes starting at index 1. A
                // length below zero or larger than the buffer ends the read with -1, which stops
                // the loop.
                h[0] = PacketCodec.decodeLength(data,1);
                if (h[0] < 0 || h[0] > data.length) {
                    return -1;
                }
                PPPP_APIs.PPPP_Read(session, (byte) 1, data, h, -1);
                readLen = h[0];
            } else {
                // A header read that yields no bytes is reported as length 0, which readLoop
                // treats as a non-fatal error.
                readLen = 0;
            }
        }
        return readLen;
    }

    /**
     * A positive length is delivered as data. Zero is reported through onError(0) and the loop
     * keeps reading. A negative length is reported and ends the loop, after which stop and
     * onDisconnected run.
     */
    private void readLoop() {
        int readLen = 0;
        byte[] data = new byte[8 * 1024];

        running = true;
        while (running) {
            readLen = readPacket(data);
            if (readLen > 0) { //正常接收数据
                if (listener != null) {
                    listener.onData(data, readLen);
                }
            } else { //出错或对方关闭连接
                if (listener != null) {
                    listener.onError(readLen);
                }
                if (readLen < 0) {
                    break;
                }
            }
        }
        stop();
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    @Override
    public void start() {
        session = PPPP_APIs.PPPP_Connect(deviceId, (byte) 1, 0);

        Log.e("SDK_LOG_TAG: ", "p2p connect session : " + session);

        st_PPPP_Session st = new st_PPPP_Session();

        // Diagnostics only: whether onConnected fires depends only on the handle being
        // non-negative, not on this check.
        if (PPPP_APIs.PPPP_Check(session, st) == 0) {
            String outprint;

            outprint = String.format("  ----Session Ready: -%s----", st.getMode() == 0 ? "P2P" : "RLY");
            System.out.println(outprint);

            outprint = String.format("  Socket: %d, mode:%d", st.getSkt(), st
                    .getMode());
            System.out.println(outprint);

            outprint = String.format("  Remote Addr: %s:%d", st.getRemoteIP(), st
                    .getRemotePort());
            System.out.println(outprint);

            outprint = String.format("  My Lan Addr: %s:%d", st.getMyLocalIP(),
                    st.getMyLocalPort());
            System.out.println(outprint);

            outprint = String.format("  My Wan Addr: %s:%d", st.getMyWanIP(), st
                    .getMyWanPort());
            System.out.println(outprint);

            outprint = String.format("  Connection time: %d", st.getConnectTime());
            System.out.println(outprint);

            outprint = String.format("  DID: %s", st.getDID());
            System.out.println(outprint);

            outprint = String.format("  I am : %s", st.getCorD() == 0 ? "Client"
                    : "Device");

            Log.e("SDK_LOG_TAG: ", outprint);
        }

        if (session >= 0) {
            if (listener != null) {
                listener.onConnected();
            }
            readLoop();
        } else {
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }

    /**
     * Builds the 8-byte header: the 0xFE start byte, the 2-byte encoded length in bytes 1 and 2,
     * the fixed bytes 0x10 0x20 0x30, a checksum and the 0xFD end byte, followed by the payload.
     * Null or empty data sends nothing.
     */
    @Override
    public void send(byte[] data) {
        int len = data != null ? data.length : 0;
        if (len > 0) {
            int dataLen = 8 + data.length;
            byte[] buff = new byte[dataLen];
            byte[] lenBuf = PacketCodec.encodeLength(len);
            System.arraycopy(lenBuf, 0, buff, 1, 2);
            buff[0] = (byte) 0xFE;
            buff[3] = 0x10;
            buff[4] = 0x20;
            buff[5] = 0x30;
            // header checksum over bytes 1..5
            buff[6] = (byte) (85 - (buff[1] + buff[2] + buff[3] + buff[4] + buff[5]));
            buff[7] = (byte) 0xFD;

            System.arraycopy(data, 0, buff, 8, len);

            // Writes on a different channel number than readPacket reads from.
            PPPP_APIs.PPPP_Write(session, (byte) 2, buff, dataLen);
        }
    }

    @Override
    public void sendImmediate(byte[] data, boolean immediate) {
        //just send
        send(data);
    }

    /**
     * Clearing running makes readLoop exit at its next check. readLoop also calls stop after its
     * loop, and the session guard makes the second close a no-op.
     */
    @Override
    public void stop() {
        if (session >= 0) {
            PPPP_APIs.PPPP_Close(session);
            session = -1;
        }
        running = false;
    }

}
