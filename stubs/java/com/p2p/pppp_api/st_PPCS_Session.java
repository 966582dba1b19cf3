/* Stand-in for the P2P library's session info (filled by the in-process link). */
package com.p2p.pppp_api;

public class st_PPCS_Session {
    byte bMode;
    String RemoteIP = "";
    int RemotePort;

    /** 0 = P2P, 1 = relay */
    public byte getMode() { return bMode; }
    public String getRemoteIP() { return RemoteIP; }
    public int getRemotePort() { return RemotePort; }
}
