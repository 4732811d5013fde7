/*
 * Holds a datagram socket with its target address and packet. close releases the socket and clears
 * all three fields, so a repeated close does nothing.
 */
package alranix.ufo.sdk.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class UdpChannel {
    private DatagramSocket socket;
    private InetAddress address;
    private DatagramPacket packet;

    public void close() {
        if (socket != null) {
            socket.close();
            socket = null;
            packet = null;
            address = null;
        }
    }
}
