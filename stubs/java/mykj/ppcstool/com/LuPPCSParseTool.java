/*
 * Stand-in for the vendor's framing tool, with a framing of this project's own. Every packet is
 * a 6-byte header (type, aux, payload length as a big-endian int) and the payload:
 *   CMD    JSON text; aux = the sender's UTC offset in hours
 *   TALK   G.711 A-law talk audio (empty at the end of talk); aux = the encodeAudioData flag
 *   VIDEO  frame number (4), key flag (1), timestamp ms (8), duration ms (8), width (2),
 *          height (2), then one H.264 access unit
 *   AUDIO  codec (1), then the audio bytes
 *   DATA   user id (4), status (4; -1000 = end of file), then file bytes
 * decode* reassemble the chunks of each device and channel and call the registered callbacks.
 * The camera stand-in frames what it sends with the same class.
 */
package mykj.ppcstool.com;

import com.p2p.pppp_api.PPCS_APIs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuPPCSParseTool {
    public static final int TYPE_CMD = 1, TYPE_TALK = 2, TYPE_VIDEO = 3, TYPE_AUDIO = 4, TYPE_DATA = 5;
    public static final int HEADER = 6;
    public static final int STATUS_END = -1000;

    public interface LuPPCSParseToolCallback {
        void handleCmdData(String devid, byte[] data);

        void handleVideoData(String devid, int channel, byte[] data, int length, int width, int height,
                             long frameNo, int frameType, long timestamp, long duration, int[] unused);

        void handleAudioData(String devid, byte[] data, int length, int codec);

        void handleDownloadData(String devid, byte[] data, int length, int status, int userid);
    }

    public interface LuLanSearchCallback {
        void didFindLanDevice(String devID);
    }

    /** One decoded packet. */
    public static class Packet {
        public final int type;
        public final int aux;
        public final byte[] payload;

        Packet(int type, int aux, byte[] payload) {
            this.type = type;
            this.aux = aux;
            this.payload = payload;
        }
    }

    /** Reassembles packets from chunks of a byte stream. */
    public static class Reader {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        public synchronized List<Packet> push(byte[] data, int length) {
            pending.write(data, 0, length);
            List<Packet> out = new ArrayList<>();
            byte[] all = pending.toByteArray();
            int pos = 0;
            while (all.length - pos >= HEADER) {
                ByteBuffer h = ByteBuffer.wrap(all, pos, HEADER);
                int type = h.get(), aux = h.get(), len = h.getInt();
                if (all.length - pos - HEADER < len) break;
                byte[] payload = new byte[len];
                System.arraycopy(all, pos + HEADER, payload, 0, len);
                out.add(new Packet(type, aux, payload));
                pos += HEADER + len;
            }
            pending.reset();
            pending.write(all, pos, all.length - pos);
            return out;
        }

        public synchronized void clear() {
            pending.reset();
        }
    }

    private static final Map<String, LuPPCSParseToolCallback> callbacks = new HashMap<>();
    private static final Map<String, Reader> readers = new HashMap<>();
    private static LuLanSearchCallback lanCallback;

    public static String getVersion() {
        return "stand-in 1.0";
    }

    public static synchronized void registCallback(String devid, LuPPCSParseToolCallback cb) {
        callbacks.put(devid, cb);
    }

    public static synchronized void unregistCallback(String devid) {
        callbacks.remove(devid);
    }

    private static synchronized LuPPCSParseToolCallback callback(String devid) {
        return callbacks.get(devid);
    }

    private static synchronized Reader reader(String devid, String channel) {
        Reader r = readers.get(devid + "/" + channel);
        if (r == null) {
            r = new Reader();
            readers.put(devid + "/" + channel, r);
        }
        return r;
    }

    public static byte[] packet(int type, int aux, byte[] payload) {
        return ByteBuffer.allocate(HEADER + payload.length).put((byte) type).put((byte) aux)
                .putInt(payload.length).put(payload).array();
    }

    public static byte[] encodeJson(String json, int length, int timezoneHours) {
        return packet(TYPE_CMD, timezoneHours, json.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] encodeAudioData(byte[] data, int channels, int bits, int sampleRate, int flag) {
        return packet(TYPE_TALK, flag, data == null ? new byte[0] : data);
    }

    public static byte[] encodeVideoFrame(byte[] frame, int frameNo, boolean key, long timestamp, long duration,
                                          int width, int height) {
        return packet(TYPE_VIDEO, 0, ByteBuffer.allocate(25 + frame.length).putInt(frameNo).put((byte) (key ? 1 : 0))
                .putLong(timestamp).putLong(duration).putShort((short) width).putShort((short) height)
                .put(frame).array());
    }

    public static byte[] encodeAudioFrame(int codec, byte[] audio) {
        return packet(TYPE_AUDIO, 0, ByteBuffer.allocate(1 + audio.length).put((byte) codec).put(audio).array());
    }

    public static byte[] encodeDownloadData(int userid, int status, byte[] data, int length) {
        return packet(TYPE_DATA, 0, ByteBuffer.allocate(8 + length).putInt(userid).putInt(status)
                .put(data, 0, length).array());
    }

    public static void decodeCmdData(String devid, byte[] data, int length) {
        for (Packet p : reader(devid, "cmd").push(data, length)) {
            LuPPCSParseToolCallback cb = callback(devid);
            if (cb != null && p.type == TYPE_CMD) cb.handleCmdData(devid, p.payload);
        }
    }

    public static void decodeMediaData(String devid, byte[] data, int length) {
        for (Packet p : reader(devid, "media").push(data, length)) {
            LuPPCSParseToolCallback cb = callback(devid);
            if (cb == null) continue;
            ByteBuffer b = ByteBuffer.wrap(p.payload);
            if (p.type == TYPE_VIDEO) {
                int frameNo = b.getInt();
                int key = b.get();
                long ts = b.getLong(), duration = b.getLong();
                int w = b.getShort(), h = b.getShort();
                byte[] frame = new byte[b.remaining()];
                b.get(frame);
                cb.handleVideoData(devid, 0, frame, frame.length, w, h, frameNo, key, ts, duration, null);
            } else if (p.type == TYPE_AUDIO) {
                int codec = b.get();
                byte[] audio = new byte[b.remaining()];
                b.get(audio);
                cb.handleAudioData(devid, audio, audio.length, codec);
            }
        }
    }

    public static void decodeDownloadData(String devid, byte[] data, int length) {
        for (Packet p : reader(devid, "download").push(data, length)) {
            LuPPCSParseToolCallback cb = callback(devid);
            if (cb == null || p.type != TYPE_DATA) continue;
            ByteBuffer b = ByteBuffer.wrap(p.payload);
            int userid = b.getInt(), status = b.getInt();
            byte[] chunk = new byte[b.remaining()];
            b.get(chunk);
            cb.handleDownloadData(devid, chunk, chunk.length, status, userid);
        }
    }

    public static void clearMediaCache(String devid) {
        reader(devid, "media").clear();
    }

    public static synchronized void registLanSearch(LuLanSearchCallback cb) {
        lanCallback = cb;
    }

    /** Reports each stand-in camera that is on the LAN. */
    public static void doLanSearch(String localIp) {
        LuLanSearchCallback cb;
        synchronized (LuPPCSParseTool.class) {
            cb = lanCallback;
        }
        if (cb == null) return;
        for (String did : PPCS_APIs.lanDevices()) cb.didFindLanDevice(did);
    }
}
