package com.view.ppcs.util;

import com.view.ppcs.DataCenter.LuPPCSDataCenter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The phone's network address.
 */
public class NetUtil {
    /** The first IPv4 address that is not loopback, or "". */
    public static String getIpAddressString() {
        try {
            // Interfaces are taken in the order the system lists them, so with both Wi-Fi and
            // mobile data up the first match may be either. IPv6 addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) return addr.getHostAddress();
                }
            }
        } catch (SocketException e) {
            return "";
        }
        return "";
    }

    /** Whether the phone is on a camera's own hotspot. */
    public static boolean isAP() {
        return LuPPCSDataCenter.isAPModeWifi();
    }
}
