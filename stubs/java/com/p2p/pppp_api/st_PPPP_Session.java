// Stand-in for the session info class of the native P2P relay library (PPPP), which can't be had.
// PPPP_APIs.PPPP_Check fills it from the session's TCP socket to the relay.
package com.p2p.pppp_api;

public class st_PPPP_Session {
    int skt = -1, mode = 1, remotePort, myLocalPort, myWanPort, connectTime, cord;
    String remoteIP = "", myLocalIP = "", myWanIP = "", did = "";

    public int getSkt() { return skt; }
    /** 1 = relay. */
    public int getMode() { return mode; }
    public String getRemoteIP() { return remoteIP; }
    public int getRemotePort() { return remotePort; }
    public String getMyLocalIP() { return myLocalIP; }
    public int getMyLocalPort() { return myLocalPort; }
    public String getMyWanIP() { return myWanIP; }
    public int getMyWanPort() { return myWanPort; }
    /** Seconds since the session connected. */
    public int getConnectTime() { return connectTime; }
    public String getDID() { return did; }
    /** 0 = client. */
    public int getCorD() { return cord; }
}
