/*
 * Hashes strings with MD5 into 32 lowercase hex characters. It can hash once, or twice by hashing
 * the hex text of the first hash, and it has a test that logs both results.
 */
package com.view.ppcs.util;

import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Locale;

public class MD5Util {
    private static final String TAG = "MD5Util";

    public static String MD5(String s) {
        try {
            // Characters outside ASCII are encoded as '?', so different non-ASCII strings can hash
            // the same. A null input throws here, is caught, and gives an empty string.
            byte[] source = s.getBytes("ascii");
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(source);
            StringBuffer stringBuffer = new StringBuffer();
            for (byte b : messageDigest.digest()) {
                // Masking with 0xff makes each byte unsigned, so %02x always writes two digits (-1
                // becomes "ff").
                stringBuffer.append(String.format("%02x", b & 0xff));
            }
            return stringBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String MD5D(String s) {
        // The second pass hashes the 32-character hex string, not the raw digest bytes.
        s = MD5(s);
        return MD5(s);
    }

    public static void test(String testSrc)
    {
        if (TextUtils.isEmpty(testSrc))
            testSrc = "1234567890";

        String md5 = MD5(testSrc);
        Log.d(TAG, String.format(Locale.ENGLISH, "MD5 :[%32s]  原始:[%s]", md5, testSrc));
        md5 = MD5D(testSrc);
        Log.d(TAG, String.format(Locale.ENGLISH, "DMD5:[%32s]", md5));
    }
}
