/*
 * The camera stand-in (a device, not rebuilt here). A run or a test switches cameras on by P2P
 * id; each serves the sessions the in-process P2P link hands it: it reads commands on channel 1
 * and answers every "cmd" the app sends from its own state, streams H.264 video and G.711 audio
 * on channel 0 and file bytes on channel 3, framed by the parse tool.
 */
package standin;

import com.p2p.pppp_api.PPCS_APIs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mykj.ppcstool.com.LuPPCSParseTool;

public class Camera implements PPCS_APIs.Device {
    public static final String FACTORY_PASSWORD = "123456";
    private static final Map<String, Camera> registry = new HashMap<>();

    public final String p2pId;
    public volatile String password;
    public volatile boolean online;
    public volatile boolean onLan;
    public volatile String devtype = "ipc";
    public volatile boolean supportsTime = true;
    public final String ver = "V2.1.0_20210225";
    public volatile String wifissid;
    public volatile int lightstatus, ledstatus, brightness, saturation;
    public volatile boolean verticalFlip, levelFlip, lockOpened;
    public volatile int timeSyncs, reboots, logins, playbackStarts;
    public volatile Integer timezone;
    /** the stream and quality level of the running video, 0 when off */
    public volatile int videoStream, videoState;
    public volatile boolean audioOn;
    public JSONObject alarm, led, tf;
    /** the networks it sees: ssid -> password */
    public final Map<String, String> networks = new HashMap<>();
    public final List<Recording> sdCard = new ArrayList<>();
    /** G.711 talk audio received from the app */
    public final ByteArrayOutputStream talkAudio = new ByteArrayOutputStream();
    private final List<Session> sessions = new ArrayList<>();

    private Camera(String p2pId, String password, boolean onLan) {
        this.p2pId = p2pId;
        this.password = password;
        this.onLan = onLan;
        factoryReset();
        this.password = password;
    }

    /** Switches a camera on (making it the first time) and puts it on the link. */
    public static synchronized Camera switchOn(String p2pId, String password, boolean onLan) {
        Camera cam = registry.get(p2pId);
        if (cam == null) {
            cam = new Camera(p2pId, password, onLan);
            registry.put(p2pId, cam);
            PPCS_APIs.registerDevice(p2pId, cam);
        }
        cam.onLan = onLan;
        cam.online = true;
        return cam;
    }

    public static synchronized Camera get(String p2pId) {
        return registry.get(p2pId);
    }

    /** Switches every camera off and forgets them. */
    public static synchronized void removeAll() {
        for (Camera cam : registry.values()) {
            cam.switchOff();
            PPCS_APIs.unregisterDevice(cam.p2pId);
        }
        registry.clear();
    }

    public void switchOff() {
        online = false;
        closeSessions();
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOnLan() {
        return onLan;
    }

    @Override
    public void accept(PPCS_APIs.Link link) {
        Session s = new Session(link);
        synchronized (sessions) {
            sessions.add(s);
        }
        new Thread(s, "camera " + p2pId).start();
    }

    /** Whether a playback is paused, for a run to see. */
    public boolean playbackPaused() {
        synchronized (sessions) {
            for (Session s : sessions) {
                if (s.playback instanceof Session.Playback && ((Session.Playback) s.playback).paused) return true;
            }
        }
        return false;
    }

    public int sessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    private void closeSessions() {
        List<Session> copy;
        synchronized (sessions) {
            copy = new ArrayList<>(sessions);
        }
        for (Session s : copy) s.link.close();
    }

    private synchronized void factoryReset() {
        password = FACTORY_PASSWORD;
        wifissid = "HomeNet";
        lightstatus = 0;
        ledstatus = 0;
        brightness = 50;
        saturation = 50;
        verticalFlip = false;
        levelFlip = false;
        networks.clear();
        networks.put("HomeNet", "homepass1");
        networks.put("Office", "officepass");
        networks.put("Guest", "");
        try {
            alarm = new JSONObject("{\"flag\":0,\"time\":0,\"audio\":0,\"putalarm\":1,\"osd\":1,\"sensitivity\":2,"
                    + "\"starttime\":\"00:00\",\"endtime\":\"23:59\",\"twotime\":\"00:00\",\"twoend\":\"00:00\",\"goptime\":\"60\"}");
            led = new JSONObject("{\"control\":0,\"flag\":0,\"starttime\":\"19:00\",\"endtime\":\"23:59\","
                    + "\"twotime\":\"00:00\",\"twoend\":\"00:00\"}");
            tf = new JSONObject("{\"state\":1,\"totalSpace\":30436,\"freeSpace\":28100,\"openRes\":1,\"alarmRes\":0,"
                    + "\"loopRes\":1,\"audio\":1,\"videoCycle\":180,\"videoRes\":0}");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reboots: the sessions drop and the camera is off for a moment. */
    private void reboot() {
        reboots++;
        new Thread() {
            public void run() {
                pause(500);
                online = false;
                closeSessions();
                pause(1000);
                online = true;
            }
        }.start();
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Raises an alarm (3 motion, 15 sound and motion) and posts it to the message server with a
     * snapshot, or without one.
     */
    public void raiseAlarm(String serverAddr, int type, boolean withPicture) throws IOException {
        URL url = new URL(serverAddr + "alarm?deviceid=" + p2pId + "&name=" + type);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            if (withPicture) out.write(Frames.snapshotJpeg());
        }
        if (http.getResponseCode() != 200) throw new IOException("alarm refused: " + http.getResponseCode());
        http.disconnect();
    }

    /** Adds a recording of the given length to the SD card. */
    public synchronized Recording record(String name, int seconds, long time) {
        Recording r = new Recording(name, seconds, time);
        sdCard.add(r);
        return r;
    }

    private synchronized Recording findRecording(String patch) {
        for (Recording r : sdCard) if (r.patch.equals(patch)) return r;
        return null;
    }

    private static void copyFields(JSONObject from, JSONObject to, String... skip) throws JSONException {
        Iterator<String> keys = from.keys();
        outer:
        while (keys.hasNext()) {
            String k = keys.next();
            for (String s : skip) if (s.equals(k)) continue outer;
            to.put(k, from.get(k));
        }
    }

    /** A Get command's reply: the settings it asks for. */
    private synchronized JSONObject report(JSONObject settings, JSONObject out) throws JSONException {
        copyFields(settings, out);
        return out;
    }

    /** A Set command: the settings it carries are kept. */
    private synchronized JSONObject store(JSONObject in, JSONObject settings, JSONObject out) throws JSONException {
        copyFields(in, settings, "cmd", "pwd");
        return out;
    }

    /** One client session on the link. */
    class Session implements Runnable {
        final PPCS_APIs.Link link;
        private volatile Streamer video, audio, download, playback;

        Session(PPCS_APIs.Link link) {
            this.link = link;
        }

        @Override
        public void run() {
            LuPPCSParseTool.Reader reader = new LuPPCSParseTool.Reader();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = link.deviceRead(1, buf, 100)) >= 0) {
                if (n == 0) continue;
                for (LuPPCSParseTool.Packet p : reader.push(buf, n)) {
                    if (p.type == LuPPCSParseTool.TYPE_TALK) {
                        synchronized (talkAudio) {
                            talkAudio.write(p.payload, 0, p.payload.length);
                        }
                    } else if (p.type == LuPPCSParseTool.TYPE_CMD) {
                        try {
                            JSONObject reply = handle(new JSONObject(new String(p.payload, StandardCharsets.UTF_8)), p.aux);
                            if (reply != null) send(reply);
                        } catch (JSONException e) {
                            // not a command
                        }
                    }
                }
            }
            stopAll();
            synchronized (sessions) {
                sessions.remove(this);
            }
        }

        void send(JSONObject reply) {
            String text = reply.toString();
            link.deviceWrite(1, LuPPCSParseTool.encodeJson(text, text.length(), 0));
        }

        private void stopAll() {
            for (Streamer s : new Streamer[]{video, audio, download, playback}) if (s != null) s.running = false;
        }

        JSONObject handle(JSONObject in, int tzHours) throws JSONException {
            String cmd = in.getString("cmd");
            JSONObject out = new JSONObject().put("cmd", cmd);
            if (cmd.equals("LoginDev")) {
                logins++;
                int count = sessionCount();
                out.put("result", !in.optString("pwd").equals(password) ? -1 : (count > 4 ? -2 : 0));
                out.put("connectNum", count).put("MaxConnectNum", 4).put("SampleRate", 8000).put("audioType", 0)
                        .put("devtype", devtype).put("time", supportsTime ? 1 : 0);
                return out;
            }
            if (cmd.equals("ModifyPwd")) {
                boolean ok = in.optString("pwd").equals(password);
                if (ok) password = in.getString("newpwd");
                return out.put("result", ok ? 0 : -1);
            }
            if (!in.optString("pwd").equals(password)) return out.put("result", -1).put("state", -1);
            switch (cmd) {
                case "GetDevInfo":
                    return out.put("ver", ver).put("wifissid", wifissid).put("lightstatus", lightstatus)
                            .put("ledstatus", ledstatus);
                case "TimeFlag":
                    timeSyncs++;
                    timezone = tzHours;
                    return out.put("result", 0);
                case "AppointDev":
                    if (in.getInt("state") == 2) factoryReset();
                    reboot();
                    return out.put("state", in.getInt("state")).put("result", 0);
                case "GetDevVideoInfo":
                    return out.put("brightness", brightness).put("saturation", saturation);
                case "SetDevVideoInfo":
                    brightness = in.optInt("brightness", brightness);
                    saturation = in.optInt("saturation", saturation);
                    return out.put("result", 0);
                case "GetDevStream":
                    return out.put("mainstream", "HD").put("substream", "SD");
                case "VerticalFlip":
                    verticalFlip = !verticalFlip;
                    return out.put("result", 0);
                case "LevelFlip":
                    levelFlip = !levelFlip;
                    return out.put("result", 0);
                case "SetLed":
                    ledstatus = in.getInt("ledstatus");
                    return out.put("result", 0);
                case "SetLight":
                    lightstatus = in.getInt("lightstatus");
                    return out.put("result", 0);
                case "OpenLock":
                    lockOpened = devtype.equals("lock") && in.optString("lockpwd").equals("1234");
                    return out.put("state", lockOpened ? 0 : 1);
                case "OpenVideo":
                    openVideo(in.getInt("state"), in.getInt("stream"));
                    return null;
                case "OpenAudio":
                    openAudio(in.getInt("state") == 1);
                    return null;
                case "GetTfVideoList":
                    return fileList(in.getInt("page"), in.getInt("count"), out);
                case "DeleteTfFile": {
                    JSONArray files = in.getJSONArray("value");
                    boolean all = true;
                    for (int i = 0; i < files.length(); i++) {
                        Recording r = findRecording(files.getJSONObject(i).getString("patch"));
                        synchronized (Camera.this) {
                            all &= r != null && sdCard.remove(r);
                        }
                    }
                    return out.put("state", all ? 0 : -1);
                }
                case "DownloadFile":
                    if (download != null) download.running = false;
                    download = null;
                    if (in.getInt("state") == 1) {
                        Recording r = findRecording(in.getString("patch"));
                        if (r != null) download = start(new Download(r, in.getInt("userid"), in.optLong("pos")));
                    }
                    return null;
                case "PlaybackFile":
                    return playbackControl(in, out);
                case "GetDevTfParam":
                    return report(tf, out);
                case "SetDevTfParam":
                    return store(in, tf, out.put("result", 0));
                case "FormatCard":
                    synchronized (Camera.this) {
                        sdCard.clear();
                        tf.put("freeSpace", tf.getInt("totalSpace"));
                    }
                    return out.put("state", 0);
                case "GetLedInfo":
                    return report(led, out);
                case "SetLedInfo":
                    return store(in, led, out.put("state", 0));
                case "GetAlarmInfo":
                    return report(alarm, out);
                case "SetAlarmInfo":
                    return store(in, alarm, out.put("state", 0));
                case "searchWiFiList": {
                    JSONArray list = new JSONArray();
                    int sig = 90;
                    for (String ssid : networks.keySet()) {
                        list.put(new JSONObject().put("ssid", ssid).put("sig", sig));
                        sig -= 30;
                    }
                    return out.put("value", list);
                }
                case "OpenWifi": {
                    String sid = in.getString("sid");
                    boolean ok = networks.containsKey(sid) && networks.get(sid).equals(in.optString("wifiPwd"));
                    if (ok) wifissid = sid;
                    return out.put("state", ok ? 1 : 0);
                }
                default:
                    return out.put("result", -1);
            }
        }

        private <T extends Streamer> T start(T s) {
            new Thread(s, "camera stream " + p2pId).start();
            return s;
        }

        private void openVideo(int state, int stream) {
            if (video != null) video.running = false;
            video = null;
            videoState = state;
            videoStream = state == 0 ? 0 : stream;
            if (state != 0) video = start(new Live());
        }

        private void openAudio(boolean on) {
            if (audio != null) audio.running = false;
            audio = null;
            audioOn = on;
            if (on) audio = start(new Audio());
        }

        private JSONObject fileList(int page, int count, JSONObject out) throws JSONException {
            JSONArray value = new JSONArray();
            int all;
            synchronized (Camera.this) {
                all = sdCard.size();
                for (int i = (page - 1) * count; i < Math.min(all, page * count); i++) {
                    Recording r = sdCard.get(i);
                    value.put(new JSONObject().put("name", r.name).put("size", r.bytes().length)
                            .put("patch", r.patch).put("time", r.time));
                }
            }
            return out.put("allCount", all).put("count", value.length()).put("page", page).put("result", 0)
                    .put("value", value);
        }

        private JSONObject playbackControl(JSONObject in, JSONObject out) throws JSONException {
            int state = in.getInt("state");
            Playback p = (Playback) playback;
            if (state == 1) {
                playbackStarts++;
                if (p != null) p.running = false;
                Recording r = findRecording(in.getString("patch"));
                playback = r == null ? null : start(new Playback(r));
            } else if (p != null && state == 2) {
                p.paused = true;
            } else if (p != null && state == 3) {
                p.paused = false;
            } else if (p != null && state == 4) {
                p.frame = (int) (in.optLong("pos") * Frames.FPS / 1000);
                // a seek is answered without a state: state 4 from the camera means the file ended
                return out.put("result", 0);
            } else if (p != null && state == 5) {
                p.running = false;
                playback = null;
            }
            return out.put("state", state).put("result", 0);
        }

        abstract class Streamer implements Runnable {
            volatile boolean running = true;
        }

        /** Live video: the camera's picture, a key frame every second. */
        class Live extends Streamer {
            public void run() {
                List<Frames.Frame> gop = Frames.gop();
                int n = 0;
                long start = System.currentTimeMillis();
                while (running && !link.isClosed()) {
                    Frames.Frame f = gop.get(n % gop.size());
                    n++;
                    link.deviceWrite(0, LuPPCSParseTool.encodeVideoFrame(f.data, n, f.key,
                            System.currentTimeMillis() - start, 0, Frames.WIDTH, Frames.HEIGHT));
                    pause(1000 / Frames.FPS);
                }
            }
        }

        /** Live sound: G.711 A-law, 40 ms a packet. */
        class Audio extends Streamer {
            public void run() {
                for (int n = 0; running && !link.isClosed(); n++) {
                    link.deviceWrite(0, LuPPCSParseTool.encodeAudioFrame(0, Frames.toneChunk(n)));
                    pause(40);
                }
            }
        }

        /** A file's bytes from an offset, then the end marker. */
        class Download extends Streamer {
            final Recording r;
            final int userid;
            final long pos;

            Download(Recording r, int userid, long pos) {
                this.r = r;
                this.userid = userid;
                this.pos = pos;
            }

            public void run() {
                byte[] data = r.bytes();
                int chunk = 16 * 1024;
                for (int off = (int) Math.min(pos, data.length); off < data.length; off += chunk) {
                    if (!running || link.isClosed()) return;
                    int len = Math.min(chunk, data.length - off);
                    byte[] part = new byte[len];
                    System.arraycopy(data, off, part, 0, len);
                    link.deviceWrite(3, LuPPCSParseTool.encodeDownloadData(userid, 0, part, len));
                    pause(20);
                }
                if (running) link.deviceWrite(3, LuPPCSParseTool.encodeDownloadData(userid, LuPPCSParseTool.STATUS_END, new byte[0], 0));
            }
        }

        /** Plays a recording from the SD card; at its end replies PlaybackFile state 4. */
        class Playback extends Streamer {
            final Recording r;
            volatile boolean paused;
            volatile int frame;

            Playback(Recording r) {
                this.r = r;
            }

            public void run() {
                List<Frames.Frame> gop = Frames.gop();
                long duration = r.frames * 1000L / Frames.FPS;
                int sent = 0;
                while (running && !link.isClosed() && frame < r.frames) {
                    if (!paused) {
                        Frames.Frame f = gop.get(frame % gop.size());
                        sent++;
                        link.deviceWrite(0, LuPPCSParseTool.encodeVideoFrame(f.data, sent, f.key,
                                frame * 1000L / Frames.FPS, duration, Frames.WIDTH, Frames.HEIGHT));
                        frame++;
                    }
                    pause(1000 / Frames.FPS);
                }
                if (running && !link.isClosed()) {
                    try {
                        send(new JSONObject().put("cmd", "PlaybackFile").put("state", 4));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
