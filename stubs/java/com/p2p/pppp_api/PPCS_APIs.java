/*
 * Stand-in for the vendor's P2P library: an in-process link. A device (the camera stand-in)
 * registers its P2P id with a Device; PPCS_Connect to an id whose device is on opens a Link with
 * byte channels 0-3 in both directions and hands the device its side. Error codes are the
 * library's: -3 read timeout, -4 malformed id, -6 device not online, -11 bad handle.
 */
package com.p2p.pppp_api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PPCS_APIs {
    public static final int ERROR_PPCS_SUCCESSFUL = 0;
    public static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    public static final int ERROR_PPCS_ALREADY_INITIALIZED = -2;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    public static final int ERROR_PPCS_INVALID_ID = -4;
    public static final int ERROR_PPCS_INVALID_PARAMETER = -5;
    public static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
    public static final int ERROR_PPCS_SESSION_CLOSED_CALLED = -14;

    /** The device end of the link. */
    public interface Device {
        boolean isOnline();

        boolean isOnLan();

        /** A client opened a session; the device serves it on its own threads. */
        void accept(Link link);
    }

    private static boolean initialized;
    private static final Map<String, Device> devices = new HashMap<>();
    private static final Map<Integer, Link> links = new HashMap<>();
    private static final AtomicInteger nextHandle = new AtomicInteger(0);

    public static synchronized void registerDevice(String did, Device device) {
        devices.put(did, device);
    }

    public static synchronized void unregisterDevice(String did) {
        devices.remove(did);
    }

    /** P2P ids of the registered devices that are on and on the LAN. */
    public static synchronized List<String> lanDevices() {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Device> e : devices.entrySet()) {
            if (e.getValue().isOnline() && e.getValue().isOnLan()) ids.add(e.getKey());
        }
        return ids;
    }

    public static int PPCS_GetAPIVersion() {
        return 0x01000000;
    }

    public static synchronized int PPCS_Initialize(byte[] initString) {
        if (initialized) return ERROR_PPCS_ALREADY_INITIALIZED;
        initialized = true;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static synchronized int PPCS_DeInitialize() {
        initialized = false;
        for (Link link : links.values()) link.close();
        links.clear();
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_NetworkDetect(st_PPCS_NetInfo info, int udpPort) {
        info.bFlagInternet = 1;
        info.bFlagHostResolved = 1;
        info.bFlagServerHello = 1;
        info.MyLanIP = "127.0.0.1";
        info.MyWanIP = "127.0.0.1";
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_ConnectByServer(String did, byte bEnableLanSearch, int udpPort, String serverString) {
        return PPCS_Connect(did, bEnableLanSearch, udpPort);
    }

    /** 0x7F only asks whether the device is online: it opens no session. */
    public static int PPCS_Connect(String did, byte bEnableLanSearch, int udpPort) {
        Device device;
        synchronized (PPCS_APIs.class) {
            if (!initialized) return ERROR_PPCS_NOT_INITIALIZED;
            if (did == null || !did.matches("[A-Z]{4}-[0-9]{6}-[A-Z]{5}")) return ERROR_PPCS_INVALID_ID;
            device = devices.get(did);
        }
        if (device == null || !device.isOnline()) return ERROR_PPCS_DEVICE_NOT_ONLINE;
        int handle = nextHandle.getAndIncrement();
        if (bEnableLanSearch == 0x7F) return handle;
        Link link = new Link();
        synchronized (PPCS_APIs.class) {
            links.put(handle, link);
        }
        device.accept(link);
        return handle;
    }

    public static int PPCS_Connect_Break() {
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Check(int session, st_PPCS_Session info) {
        Link link = link(session);
        if (link == null) return ERROR_PPCS_INVALID_SESSION_HANDLE;
        if (link.isClosed()) return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        info.bMode = 0;
        info.RemoteIP = "127.0.0.1";
        info.RemotePort = 32100;
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Close(int session) {
        Link link;
        synchronized (PPCS_APIs.class) {
            link = links.remove(session);
        }
        if (link == null) return ERROR_PPCS_INVALID_SESSION_HANDLE;
        link.close();
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Write(int session, byte channel, byte[] buf, int len) {
        Link link = link(session);
        if (link == null) return ERROR_PPCS_INVALID_SESSION_HANDLE;
        if (channel < 0 || channel > 3) return ERROR_PPCS_INVALID_PARAMETER;
        if (link.isClosed()) return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        link.toDevice[channel].write(buf, 0, len);
        return len;
    }

    public static int PPCS_Read(int session, byte channel, byte[] buf, int[] size, int timeoutMs) {
        Link link = link(session);
        int max = size[0];
        size[0] = 0;
        if (link == null) return ERROR_PPCS_INVALID_SESSION_HANDLE;
        if (channel < 0 || channel > 3) return ERROR_PPCS_INVALID_PARAMETER;
        int n = link.toApp[channel].read(buf, max, timeoutMs);
        if (n < 0) return ERROR_PPCS_SESSION_CLOSED_REMOTE;
        size[0] = n;
        return n == 0 ? ERROR_PPCS_TIME_OUT : ERROR_PPCS_SUCCESSFUL;
    }

    private static synchronized Link link(int session) {
        return links.get(session);
    }

    /** One session: four byte channels each way. */
    public static class Link {
        final Pipe[] toDevice = {new Pipe(), new Pipe(), new Pipe(), new Pipe()};
        final Pipe[] toApp = {new Pipe(), new Pipe(), new Pipe(), new Pipe()};
        private volatile boolean closed;

        public boolean isClosed() {
            return closed;
        }

        public void close() {
            closed = true;
            for (int i = 0; i < 4; i++) {
                toDevice[i].close();
                toApp[i].close();
            }
        }

        /** Device side: what the app wrote on a channel; 0 on timeout, -1 once closed. */
        public int deviceRead(int channel, byte[] buf, int timeoutMs) {
            return toDevice[channel].read(buf, buf.length, timeoutMs);
        }

        /** Device side: send bytes to the app; false once closed. */
        public boolean deviceWrite(int channel, byte[] data) {
            if (closed) return false;
            toApp[channel].write(data, 0, data.length);
            return true;
        }
    }

    /** A byte stream with a timed read. */
    static class Pipe {
        private byte[] data = new byte[4096];
        private int start, end;
        private boolean closed;

        synchronized void write(byte[] b, int off, int len) {
            if (closed) return;
            if (end + len > data.length) {
                int used = end - start;
                byte[] grown = used + len > data.length ? new byte[Math.max(data.length * 2, used + len)] : data;
                System.arraycopy(data, start, grown, 0, used);
                data = grown;
                start = 0;
                end = used;
            }
            System.arraycopy(b, off, data, end, len);
            end += len;
            notifyAll();
        }

        synchronized int read(byte[] b, int max, int timeoutMs) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (start == end && !closed) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return 0;
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            if (start == end) return -1;
            int n = Math.min(max, end - start);
            System.arraycopy(data, start, b, 0, n);
            start += n;
            return n;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
