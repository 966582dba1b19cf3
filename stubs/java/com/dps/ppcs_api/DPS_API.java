/* Stand-in for the DPS push client library: no push server here; it makes a local device token. */
package com.dps.ppcs_api;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DPS_API {
    public static String DPS_GetAPIVersion(Object unused) { return "stand-in"; }

    public static int DPS_Initialize(String server, int port, String aesKey, int flag) { return 0; }

    /** Fills buf with a 32-character token. */
    public static int DPS_TokenAcquire(byte[] buf, int size) {
        byte[] token = UUID.randomUUID().toString().replace("-", "").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(token, 0, buf, 0, Math.min(token.length, size));
        return 0;
    }
}
