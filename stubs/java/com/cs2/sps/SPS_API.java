/*
 * Stand-in for the AiPN SPS client library (a push server, not rebuilt here): it keeps the
 * subscriptions per token in memory and answers the ACT commands AiPNSDK sends.
 */
package com.cs2.sps;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SPS_API {
    /** token -> "DID:CH" entries */
    private static final Map<String, List<String>> subscriptions = new HashMap<>();

    public static String CS2_SPS_GetAPIVersion(Object unused) { return "stand-in"; }

    public static int CS2_SPS_Initialize() { return 0; }

    public static int CS2_SPS_DeInitialize() { return 0; }

    /** Test hook: the subscriptions kept for a token. */
    public static synchronized List<String> subscriptionsOf(String token) {
        List<String> subs = subscriptions.get(token);
        return subs == null ? new ArrayList<String>() : new ArrayList<>(subs);
    }

    public static synchronized int CS2_SPS_Upload(String spsInfo, String authKey, String did, Object a4, int a5,
                                                  String command, Object a7, Object a8, int a9,
                                                  byte[] outBuf, int outBufSize) {
        String reply;
        try {
            JSONObject cmd = new JSONObject(command);
            String act = cmd.getString("ACT");
            if (act.equals("GetServerInfo")) {
                int subscribed = 0;
                for (List<String> subs : subscriptions.values()) {
                    for (String entry : subs) if (entry.startsWith(did + ":")) subscribed++;
                }
                // no 3CS server here, so its info is empty
                reply = "SPS=127.0.0.1&Subs=" + subscribed + "&3CSInfo=";
            } else {
                String token = cmd.optString("Token");
                List<String> subs = subscriptions.get(token);
                if (subs == null) {
                    subs = new ArrayList<>();
                    subscriptions.put(token, subs);
                }
                String entry = cmd.optString("DID") + ":" + cmd.optInt("CH");
                if (act.equals("Subscribe") && !subs.contains(entry)) subs.add(entry);
                if (act.equals("UnSubscribe")) subs.remove(entry);
                JSONObject r = new JSONObject();
                r.put("RET", 1);
                r.put("Subs", new JSONArray(subs));
                if (act.equals("CheckPush")) r.put("PushStatus", 1);
                reply = r.toString();
            }
        } catch (Exception e) {
            return -1;
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(b.length, outBufSize);
        System.arraycopy(b, 0, outBuf, 0, n);
        return n;
    }
}
