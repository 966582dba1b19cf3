/*
 * The message server stand-in (a server, not rebuilt here), on the JDK's HttpServer at
 * 127.0.0.1. Cameras post their alarms with a picture; the app uploads push tokens and queries
 * the alarms by device, message id, direction and page size; the pictures are served too.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MessageServer {
    /** One alarm a camera posted. */
    public static class Alarm {
        public final long id;
        public final String deviceid;
        public final int name;
        public final String uploadtime;
        final byte[] picture;

        Alarm(long id, String deviceid, int name, String uploadtime, byte[] picture) {
            this.id = id;
            this.deviceid = deviceid;
            this.name = name;
            this.uploadtime = uploadtime;
            this.picture = picture;
        }
    }

    private final HttpServer server;
    private final List<Alarm> alarms = new ArrayList<>();
    /** token -> the form the app uploaded with it */
    public final Map<String, Map<String, String>> tokens = new HashMap<>();
    public int tokenUploads;
    private long nextId = 1000;

    public MessageServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/4gcardv/", this::handle);
        server.start();
    }

    /** What the app's setting ppcs.message.server names. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/4gcardv/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Alarm> alarms() {
        return new ArrayList<>(alarms);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/4gcardv/".length());
        byte[] body = readAll(ex.getRequestBody());
        byte[] reply;
        String type = "application/json";
        try {
            if (path.equals("alarm")) {
                reply = postAlarm(form(ex.getRequestURI().getRawQuery()), body);
            } else if (path.startsWith("pictures/")) {
                reply = picture(Long.parseLong(path.substring("pictures/".length()).replace(".jpg", "")));
                type = "image/jpeg";
            } else if (path.equals("pushAction/api/uploadToken")) {
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                synchronized (this) {
                    tokens.put(form.get("token"), form);
                    tokenUploads++;
                }
                reply = "{\"retCode\":0}".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("msgfileApi/api/queryMsg")) {
                reply = query(form(new String(body, StandardCharsets.UTF_8)));
            } else {
                reply = null;
            }
        } catch (RuntimeException | JSONException e) {
            reply = ("{\"retCode\":-1,\"msg\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private synchronized byte[] postAlarm(Map<String, String> form, byte[] picture) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        Alarm a = new Alarm(nextId++, form.get("deviceid"), Integer.parseInt(form.get("name")), time,
                picture.length == 0 ? null : picture);
        alarms.add(a);
        return ("{\"retCode\":0,\"id\":" + a.id + "}").getBytes(StandardCharsets.UTF_8);
    }

    private synchronized byte[] picture(long id) {
        for (Alarm a : alarms) if (a.id == id) return a.picture;
        return null;
    }

    /** loadType 1: older than id; otherwise the newest above id. Newest first, pageSize at most. */
    private synchronized byte[] query(Map<String, String> form) throws JSONException {
        String deviceid = form.get("deviceid");
        long id = Long.parseLong(form.get("id"));
        boolean older = "1".equals(form.get("loadType"));
        int pageSize = Integer.parseInt(form.get("pageSize"));
        JSONArray data = new JSONArray();
        for (int i = alarms.size() - 1; i >= 0 && data.length() < pageSize; i--) {
            Alarm a = alarms.get(i);
            if (!a.deviceid.equals(deviceid) || (older ? a.id >= id : a.id <= id)) continue;
            JSONArray list = new JSONArray();
            if (a.picture != null) list.put(new JSONObject().put("fileurl", address() + "pictures/" + a.id + ".jpg"));
            data.put(new JSONObject().put("id", a.id).put("deviceid", a.deviceid).put("name", a.name)
                    .put("uploadtime", a.uploadtime).put("lat", 0).put("lon", 0).put("list", list));
        }
        return new JSONObject().put("retCode", 0).put("data", data).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null) return form;
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
