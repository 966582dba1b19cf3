/*
 * Wraps the push-notification and event-storage native libraries behind one shared instance, and
 * keeps the tokens and per-device server info they need. `configAiPNSDK` must run first, because
 * it stores the context and opens the preferences that token loading, `init3CS` and the command
 * senders dereference. Push-control actions (check, enable or disable push, subscribe, check
 * subscriptions, reset badge) are built as JSON by `getCommand`. They are sent over HTTP POST or
 * through the SPS upload call, and the other transport is tried when the first returns a negative
 * code. Each reply is parsed by `procCommandResult` into the public status fields. Device server
 * info from a query is cached in `m_queryInfoMap` and feeds both `sendSPSCommand` and `init3CS`,
 * which the event methods call lazily before syncing, listing, loading, downloading or deleting
 * events.
 */
package com.albelio;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.cs2.AiPN_3CS;
import com.cs2.AiPN_3CSConstants;
import com.cs2.sps.SPS_API;
import com.cs2.st_AiPN_3CS_Event;
import com.cs2.st_AiPN_3CS_EventList;
import com.cs2.st_AiPN_3CS_File;
import com.dps.ppcs_api.DPS_API;
import com.dps.ppcs_api.Tools;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AiPNSDK {
    //--------------------------------------------------------------------------------------------//
    private static final String TAG = "AiPN";

    /**
     * Created eagerly when the class loads, so `getInstance` returns this same object on every
     * call and all callers share its fields.
     */
    private static final AiPNSDK g_AiPNSDK = new AiPNSDK();
    /**
     * Static and null until `configAiPNSDK` runs; `checkDPSToken` and `init3CS` dereference it
     * without a null check.
     */
    private static Context m_context = null;
    /**
     * Filled from preferences or by `getDPSToken`. While it is null, `getCommand` returns null, so
     * every DPS command fails with -1 before any network call.
     */
    public static String g_dpsToken = null;
    /**
     * Each wrapper that loops over both token kinds skips the FCM call when this is null or empty.
     */
    public static String g_fcmToken = null;
    /**
     * Set by `init3CS` on each initialization attempt and handed to the native library as its
     * repository folder.
     */
    public static String cacheDir = null;

    /**
     * Read and written only inside `synchronized (this)` blocks, so concurrent init and deinit
     * calls cannot run the native calls twice.
     */
    private boolean isInitSPSOK = false;
    /**
     * Both are created in `configAiPNSDK`. `setFCMToken` and `getDPSToken` write through the
     * editor with `commit`, which writes synchronously.
     */
    private SharedPreferences m_share = null;
    private SharedPreferences.Editor m_shareEdit = null;

    /**
     * These suffixes are appended to a DID to form cache keys; DID "ABC" stores its 3CS info under
     * "ABCg_AiPN3CSInfoKey".
     */
    private static final String g_AiPN3CSInfoKey = "g_AiPN3CSInfoKey";
    private static final String g_AiPNSubStringKey = "g_AiPNSubStringKey";
    private static final String g_AiPNSPSInfoKey = "g_AiPNSPSInfoKey";

    /**
     * `checkSPSQuery` writes three entries per DID, but `checkHttpQuery` writes only the 3CS and
     * Subs entries. `deInit3CS` empties the whole map, so every DID is queried again afterwards.
     * Access is not synchronized.
     */
    private Map<String, String> m_queryInfoMap =new HashMap<>();

    public static final String m_dpsTokenKey = "m_dpsTokenKey";
    public static final String m_fcmTokenKey = "m_fcmTokenKey";

    /**
     * Overwritten by every query with that reply's Subs value, whichever DID was asked.
     */
    private String g_subString = null;

    /**
     * Changed only by a RET of 1 for CheckPush, EnablePush or DisablePush; a failed command leaves
     * the previous value.
     */
    public boolean isEnablePush = false;
    /**
     * Chooses which transport each command and query tries first; the other transport is the
     * fallback.
     */
    public boolean isHttpPrior = false;
    /**
     * Set on every reply whose RET is not 1, to the reply's Desc text, or to "" when Desc is
     * absent.
     */
    public String lastErrorStr = null;
    /**
     * Each element is an object with "DID" and "CH" string fields. A successful ChkSubscribe
     * replaces the array for its own AG name, and a RET of -113 resets both arrays to empty.
     */
    public JSONArray dpsSubDIDArr = new JSONArray();
    public JSONArray fcmSubDIDArr = new JSONArray();

    //--------------------------------------------------------------------------------------------//

    public static final String g_APPName = "LookCam";
    /**
     * Passed as the auth word to `AiPN_3CS_Initialize` in `init3CS`.
     */
    private static final String m_3CSAuthWord = "YOUR_AES128_KEY_";

    public static final String g_AGName_DPS = "DPS";
    public static final String g_AGName_FCM = "FCM";

    /**
     * Server, port and key go to `DPS_Initialize` in `getDPSToken` before a token is acquired.
     */
    public static final String g_dpsServer = "203.0.113.10";
    public static final int g_dpsPort = 32750;
    public static final String g_dpsKey = "YOUR_AES128_KEY_";
    public static final String g_dName = "LookCam";
    public static final String g_subscribeKey = "YOUR_SUBS_KEY";
    public static final int g_eventChannel = 10000;

    /**
     * Sent as the auth string with every `CS2_SPS_Upload`, for both the server-info query and the
     * commands.
     */
    public static final String g_spsAuth = "YOUR_SPS_AUTHKEY";

    /**
     * Commands go as JSON POST bodies to the first URL; `checkHttpQuery` posts "DID=<id>" to the
     * second.
     */
    private static final String g_postURL = "https://push.example/AiPN/sendto.php";
    private static final String g_queryURL = "https://push.example/AiPN/query.php";

    /**
     * Used only by the two accode methods, which append a query string and fetch with
     * `httpRequest(String)`.
     */
    private static final String g_checkDIDURL = "https://push.example/AC/DIDCheck.php";
    private static final String g_checkDIDHistoryURL = "https://push.example/AC/DIDCheck_History.php";

    //--------------------------------------------------------------------------------------------//
    private boolean isInit3CSOK = false;
    private String init3CSDID = null;

    //--------------------------------------------------------------------------------------------//
    public static AiPNSDK getInstance()
    {
        return g_AiPNSDK;
    }
    /**
     * Must run before any other instance method. It loads or acquires the tokens, so the DPS
     * native call can happen here on the caller's thread.
     */
    public void configAiPNSDK(Context context)
    {
        m_context = context;
        m_share = m_context.getSharedPreferences("AiPNSTG", Context.MODE_PRIVATE);
        m_shareEdit = m_share.edit();

        // `checkDPSToken` reads `m_share` and `m_context`, so it must come after the two
        // assignments above.
        checkDPSToken();

        Log.d(TAG, "DPS Version is: " + DPS_API.DPS_GetAPIVersion(null));
        Log.d(TAG, "DPS IP:Port = " + g_dpsServer + ":" + g_dpsPort);

        Log.d(TAG, "SPS Version is: " + SPS_API.CS2_SPS_GetAPIVersion(null));
    }
    /**
     * Idempotent: a second call returns at once. The flag is set after the initialize call without
     * checking its result.
     */
    public void initSPSSDK() {
        synchronized (this) {
            if (isInitSPSOK) {
                return;
            }
            SPS_API.CS2_SPS_Initialize();
            Log.d(TAG, "CS2_SPS_Initialize succeed...");
            isInitSPSOK = true;
        }
    }
    /**
     * Does nothing unless initialized; clearing the flag lets `initSPSSDK` initialize again later.
     */
    public void deInitSPS(){
        synchronized (this) {
            if (isInitSPSOK) {
                SPS_API.CS2_SPS_DeInitialize();
                Log.d(TAG, "CS2_SPS_DeInitialize() done.");
                isInitSPSOK = false;
            }
        }
    }
    /**
     * A null token is ignored, and a token equal to the current one returns early, so preferences
     * are written only on change. Existing subscriptions are not re-sent for the new token.
     */
    public void setFCMToken(String fcmToken) {
        if (fcmToken == null)
            return;

        if (g_fcmToken != null) {
            if (fcmToken.equals(g_fcmToken))
                return;
        }

        g_fcmToken = fcmToken;
        m_shareEdit.putString(m_fcmTokenKey,g_fcmToken);
        m_shareEdit.commit();
    }

    /**
     * The DPS token comes from this SDK's preferences, or else from a native acquire. The FCM
     * token comes from the same preferences, or else from a second preferences file named by the
     * "APP_NAME" manifest meta-data under key "dps_Token_FCM". If both lookups miss, the FCM token
     * stays null and FCM calls are skipped.
     */
    public void checkDPSToken()
    {
        // The static field is reloaded from preferences on every call, so a value stored earlier
        // is reused and no new acquire happens.
        g_dpsToken = m_share.getString(m_dpsTokenKey,null);
        Log.d(TAG, "checkDPSToken g_dpstoken = "+g_dpsToken);
        if (g_dpsToken==null){
            getDPSToken();
        }
        Log.d(TAG, "get dps token: "+g_dpsToken);

        g_fcmToken = m_share.getString(m_fcmTokenKey,null);
        if (g_fcmToken==null) {
            String p2pShareName = Tools.getStringMetaData(m_context,"APP_NAME");
            SharedPreferences p2pShare = m_context.getSharedPreferences(p2pShareName,
                    Context.MODE_PRIVATE);
            String svrFcm = p2pShare.getString("dps_Token_FCM",null);
            if (svrFcm!=null) {
                g_fcmToken = svrFcm;
            }
        }
        Log.d(TAG, "local fcm token: "+g_fcmToken);
    }

    //--------------------------------------------------------------------------------------------//

    public int checkSPSQuery(String DID){
        int sizePostBuf = 1280;
        byte[] bytePostBuf = new byte[sizePostBuf];
        // The zero fill lets `getValidLength` treat the first zero byte as the end of the reply
        // text.
        Arrays.fill(bytePostBuf,(byte)0x00);
        int size = SPS_API.CS2_SPS_Upload(null,
                g_spsAuth,
                DID,
                null,
                0,
                "{\"ACT\":\"GetServerInfo\"}",
                null,
                null,
                0,
                bytePostBuf,
                sizePostBuf);
        // On failure the cache is untouched, so later lookups still see null and query again.
        if (size < 0)
        {
            Log.d(TAG, "CS2_SPS_Upload return "+size);
            return -1;
        }

        // Only the bytes before the first zero are decoded, using the platform default charset.
        String PostResultBuf = new String(Arrays.copyOf(bytePostBuf, getValidLength(bytePostBuf)));
        Log.d(TAG, "CS2_SPS_Upload strRet "+PostResultBuf);

        String spsIP = "";

        String aipn3csinfo = "";
        String subscribstr = "";
        // The reply is a list of key=value pairs joined by '&'. Only the text between the first
        // and second '=' is kept; an empty value is kept as an empty string. A key missing from the
        // reply stores an empty string, not null, so later lookups treat that DID as already
        // queried.
        String[] paras =PostResultBuf.split("&");
        // The match uses `contains` and the branches are checked in order. For example,
        // "3CSInfo=a&SPS=s1&Subs=k" yields aipn3csinfo "a", spsIP "s1" and subscribstr "k". A pair
        // holding both "3CSInfo=" and "SPS=" text goes only to the first branch.
        for(String para:paras)
        {
            if (para.contains("3CSInfo="))
            {
                String[] datas = para.split("=", -1);
                aipn3csinfo = datas[1];
            }
            else if(para.contains("SPS="))
            {
                String[] datas = para.split("=", -1);
                spsIP = datas[1];
            }
            else if (para.contains("Subs="))
            {
                String[] datas = para.split("=", -1);
                subscribstr = datas[1];
            }
        }

        g_subString = subscribstr;

        // Keys are DID plus a fixed suffix, so each device's info is cached separately; the
        // entries are overwritten on each query of the same DID.
        m_queryInfoMap.put(DID+g_AiPN3CSInfoKey,aipn3csinfo);
        m_queryInfoMap.put(DID+g_AiPNSubStringKey,subscribstr);
        m_queryInfoMap.put(DID+g_AiPNSPSInfoKey,spsIP);

        return 0;
    }

    /**
     * Posts "DID=<id>" to the query URL and parses the reply the same way as the SPS query, but
     * keeps only 3CSInfo and Subs. No SPS entry is cached, so a later `sendSPSCommand` for this
     * DID still finds null and runs `checkQuery` again.
     */
    public int checkHttpQuery(String DID){
        String str = String.format("DID=" + DID);
        String re = httpRequest(g_queryURL, str);
        if (re == null) {
            Log.d(TAG, "DID: "+DID+" http query failed");
            return -1;
        }

        Log.d(TAG, "DID: "+DID+" http query result: "+re );

        String aipn3csinfo = "";
        String subscribstr = "";
        String[] paras =re.split("&");
        for(String para:paras)
        {
            if (para.contains("3CSInfo="))
            {
                String[] datas = para.split("=", -1);
                aipn3csinfo = datas[1];
            }
            else if (para.contains("Subs="))
            {
                String[] datas = para.split("=", -1);
                subscribstr = datas[1];
            }
        }

        g_subString = subscribstr;

        m_queryInfoMap.put(DID+g_AiPN3CSInfoKey,aipn3csinfo);
        m_queryInfoMap.put(DID+g_AiPNSubStringKey,subscribstr);

        return 0;
    }

    /**
     * Returns the result of the last attempt: 0 if either transport succeeded, otherwise -1. For
     * example, with `isHttpPrior` false and an SPS upload returning a negative size, the HTTP
     * query runs and its result is returned.
     */
    public int checkQuery(String DID){
        int ret;
        if (isHttpPrior) {
            ret = checkHttpQuery(DID);
            if (ret<0) {
                ret = checkSPSQuery(DID);
            }
        } else {
            ret = checkSPSQuery(DID);
            if (ret<0) {
                ret = checkHttpQuery(DID);
            }
        }
        return ret;
    }

    //--------------------------------------------------------------------------------------------//

    public int checkPushState() {
        // Only the DPS result is returned; the FCM result is discarded. Both calls write the
        // shared `isEnablePush`, so a successful FCM check runs last and decides its final value.
        int ret = doCheckPushState(g_AGName_DPS,g_dpsToken);
        if (g_fcmToken != null) {
            if (g_fcmToken.length() > 0)
                doCheckPushState(g_AGName_FCM,g_fcmToken);
        }

        return ret;
    }
    /**
     * Any negative result triggers the fallback transport, including a negative RET from the
     * server. A non-negative RET other than 1 is returned without a retry.
     */
    public int doCheckPushState(String AG, String token) {
        int ret;
        if (isHttpPrior) {
            ret = sendHttpCommand("CheckPush",null,null,0,AG,token);
            if (ret<0) {
                ret = sendSPSCommand("CheckPush",null,null,0,AG,token);
            }
        } else {
            ret = sendSPSCommand("CheckPush",null,null,0,AG,token);
            if (ret<0) {
                ret = sendHttpCommand("CheckPush",null,null,0,AG,token);
            }
        }
        return ret;
    }
    public int enablePush(boolean isEnable) {
        // Returns the DPS result only. A successful FCM call, made second, leaves `isEnablePush`
        // matching the requested state.
        int ret = doEnablePush(isEnable,g_AGName_DPS,g_dpsToken);
        if (g_fcmToken != null) {
            if (g_fcmToken.length() > 0)
                doEnablePush(isEnable,g_AGName_FCM,g_fcmToken);
        }

        return ret;
    }
    public int doEnablePush(boolean isEnable, String AG, String token) {
        String ACT;
        if (isEnable) {
            ACT = "EnablePush";
        } else {
            ACT = "DisablePush";
        }

        int ret;
        if (isHttpPrior) {
            ret = sendHttpCommand(ACT,null,null,0,AG,token);
            if (ret<0) {
                ret = sendSPSCommand(ACT,null,null,0,AG,token);
            }
        } else {
            ret = sendSPSCommand(ACT,null,null,0,AG,token);
            if (ret<0) {
                ret = sendHttpCommand(ACT,null,null,0,AG,token);
            }
        }
        return ret;
    }

    /**
     * DPS runs first, then FCM if a token exists. Each successful check replaces only its own AG
     * name's array in `procCommandResult`.
     */
    public int checkSubscrib() {
        int ret = doCheckSubscrib(g_AGName_DPS,g_dpsToken);
        Log.d(TAG,"FCM token is : " + g_fcmToken);
        if (g_fcmToken != null){
            if (g_fcmToken.length() > 0)
                doCheckSubscrib(g_AGName_FCM,g_fcmToken);
        }

        return ret;
    }
    public int doCheckSubscrib(String AG, String token) {
        int ret;
        if (isHttpPrior) {
            ret = sendHttpCommand("ChkSubscribe",null,null,0,AG,token);
            // -113 is final and gets no retry on the other transport. `procCommandResult` has
            // already emptied both subscription arrays for that code.
            if (ret<0 && ret!=-113) {
                ret = sendSPSCommand("ChkSubscribe",null,null,0,AG,token);
            }
        } else {
            ret = sendSPSCommand("ChkSubscribe",null,null,0,AG,token);
            if (ret<0 && ret!=-113) {
                ret = sendHttpCommand("ChkSubscribe",null,null,0,AG,token);
            }
        }

        return ret;
    }

    /**
     * Sends to one AG name only. It returns -1 for an unknown name or for FCM without a token, and
     * `AG.equals` throws if AG is null.
     */
    public int enableSubscrib(boolean isEnable, String DID, String subscribeKey, int channel,
                              String AG) {
        if (AG.equals(g_AGName_DPS)) {
            return doEnableSubscrib(isEnable,DID,subscribeKey,channel,g_AGName_DPS,g_dpsToken);
        } else if (AG.equals(g_AGName_FCM)) {
            if (g_fcmToken != null) {
                if (g_fcmToken.length() > 0)
                    return doEnableSubscrib(isEnable,DID,subscribeKey,channel,g_AGName_FCM,g_fcmToken);
            }
        }
        return -1;
    }
    /**
     * Subscribes DID on DPS and, when an FCM token exists, on FCM too, returning only the DPS
     * result.
     */
    public int enableSubscrib(boolean isEnable, String DID, String subscribeKey, int channel) {
        int ret = doEnableSubscrib(isEnable,DID,subscribeKey,channel,g_AGName_DPS,g_dpsToken);
        if (g_fcmToken != null) {
            if (g_fcmToken.length() > 0)
                doEnableSubscrib(isEnable,DID,subscribeKey,channel,g_AGName_FCM,g_fcmToken);
        }

        return ret;
    }
    public int doEnableSubscrib(boolean isEnable, String DID, String subscribeKey, int channel,
                                String AG, String token) {
        String ACT;
        if (isEnable) {
            ACT = "Subscribe";
        } else {
            ACT = "UnSubscribe";
        }
        int ret;
        if (isHttpPrior) {
            ret = sendHttpCommand(ACT,DID,subscribeKey,channel,AG,token);
            // Like -113 in the subscription check, -108 and -116 are returned as they are, without
            // trying the other transport.
            if (ret<0 && ret!=-108 && ret!=-116) {
                ret = sendSPSCommand(ACT,DID,subscribeKey,channel,AG,token);
            }
        } else {
            ret = sendSPSCommand(ACT,DID,subscribeKey,channel,AG,token);
            if (ret<0 && ret!=-108 && ret!=-116) {
                ret = sendHttpCommand(ACT,DID,subscribeKey,channel,AG,token);
            }
        }
        return ret;
    }

    public int resetBadge() {
        // The ResetBadge command carries "Badge": 0, added in `getCommand`. Only the DPS result is
        // returned.
        int ret = doResetBadge(g_AGName_DPS,g_dpsToken);
        if (g_fcmToken != null) {
            if (g_fcmToken.length() > 0)
                doResetBadge(g_AGName_FCM,g_fcmToken);
        }

        return ret;
    }
    public int doResetBadge(String AG, String token) {
        int ret;
        if (isHttpPrior) {
            ret = sendHttpCommand("ResetBadge",null,null,0,AG,token);
            if (ret<0) {
                ret = sendSPSCommand("ResetBadge",null,null,0,AG,token);
            }
        } else {
            ret = sendSPSCommand("ResetBadge",null,null,0,AG,token);
            if (ret<0) {
                ret = sendHttpCommand("ResetBadge",null,null,0,AG,token);
            }
        }

        return ret;
    }

    //--------------------------------------------------------------------------------------------//

    public int init3CS(String DID) {
        // Once the flag is set this returns 0 for any DID. The native library stays initialized
        // with the first DID's 3CS info until `deInit3CS` runs.
        if (isInit3CSOK) {
            return 0;
        }

        int ai3csRet;
        long[] pai3csRet = new long[1];
        String aipn3csinfo = null;

        // Null means the DID was never queried. An empty string, stored when the reply had no
        // 3CSInfo pair, passes this check and is handed to the native initialize.
        aipn3csinfo = m_queryInfoMap.get(DID+g_AiPN3CSInfoKey);
        cacheDir = m_context.getExternalFilesDir("Cache").getAbsolutePath();
        if (aipn3csinfo==null) {
            checkQuery(DID);
            aipn3csinfo = m_queryInfoMap.get(DID+g_AiPN3CSInfoKey);
        }

        Log.d(TAG, "AiPN_3CS Version1: " + AiPN_3CS.AiPN_3CS_GetAPIVersion(pai3csRet));

        String strrDID = DID;
        Log.d(TAG, strrDID + " AiPN_3CS_Initialize(): " + "AiPN_3CSInfo=" +aipn3csinfo +
                " ______RepositoryFolder=" +cacheDir);

        // Reached when both query transports failed, leaving no cached entry.
        if (aipn3csinfo == null) {
            Log.d(TAG, "no 3csinfo for DID " + DID);
            return -1;
        }

        int[] pSktErrNo = new int[1];
        ai3csRet = AiPN_3CS.AiPN_3CS_Initialize(aipn3csinfo, m_3CSAuthWord, cacheDir, pSktErrNo);

        Log.d(TAG, "AiPN_3CS_Initialize: " + ai3csRet);
        // The flag accepts AlreadyInitialize, but the raw code is returned. Callers comparing the
        // code with NoError stop on AlreadyInitialize, and their next call skips init because the
        // flag is now set.
        isInit3CSOK = (ai3csRet == AiPN_3CSConstants.ERROR_AiPN_3CS_NoError || ai3csRet ==
                AiPN_3CSConstants.ERROR_AiPN_3CS_AlreadyInitialize);

        return ai3csRet;
    }

    /**
     * Clearing the query cache forces fresh server info on the next `init3CS` or SPS command. The
     * flag is reset even when it was already false.
     */
    public void deInit3CS() {
        if (isInit3CSOK) {
            AiPN_3CS.AiPN_3CS_DeInitialize();

            m_queryInfoMap.clear();
            Log.d(TAG, "did AiPN_3CS_DeInitialize");
        }
        isInit3CSOK = false;
    }

    public int break3CSAPI() {
        String strRet = null;
        int ai3csRet;

        Log.d(TAG, "will AiPN_3CS_APIBreak...");
        // Calls straight through to the native break and leaves `isInit3CSOK` unchanged.
        ai3csRet = AiPN_3CS.AiPN_3CS_APIBreak();

        strRet = String.format("did AiPN_3CS_APIBreak...(%d)", ai3csRet);
        Log.d(TAG, strRet);

        return ai3csRet;
    }

    public int syncEvents(String DID, String subscribeKey, int syncOption) {
        int ret = AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;

        // always re-initialize so the sync uses fresh server info
        if (isInit3CSOK) {
            deInit3CS();
        }

        // Always true here, because the block above has just cleared the flag, so every sync
        // re-queries the DID and re-initializes.
        if (!isInit3CSOK) {
            ret = init3CS(DID);
        }

        // Any code other than NoError, including AlreadyInitialize or the -1 for missing 3CS info,
        // ends the sync without calling the native sync.
        if (ret != AiPN_3CSConstants.ERROR_AiPN_3CS_NoError) return ret;

        Log.d(TAG, "will sync DID " + DID + " with subscribkey " +
                subscribeKey + " syncOption = " + syncOption);

        int[] pSktErrNo = new int[1];
        int ai3csRet = AiPN_3CS.AiPN_3CS_Sync(DID,subscribeKey,syncOption,pSktErrNo);

        Log.d(TAG, "AiPN_3CS_Sync 1ret=" + ai3csRet + " SktErrno=" + pSktErrNo[0]);

        return ai3csRet;
    }
    /**
     * The times are in seconds and are passed unchanged; the booleans become 1 or 0 for the native
     * call. The filled list should be released with `releaseEventList`.
     */
    public int queryEventList(st_AiPN_3CS_EventList eventlist, String DID, long nFrom_UTCT,
                              long nEnd_UTCT, int nLimit, boolean isDescent, boolean isAutoLoadEvents) {
        int ret = AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;

        if (!isInit3CSOK) {
            ret = init3CS(DID);
        }

        if (ret != AiPN_3CSConstants.ERROR_AiPN_3CS_NoError) return ret;

        // Multiplying by 1000 converts seconds to the milliseconds `Date` expects; these strings
        // are used only in the log, in the device's default time zone.
        String timestr1 = TimeLong2Str("yyyy-MM-dd HH:mm:ss",nFrom_UTCT*1000);
        String timestr2 = TimeLong2Str("yyyy-MM-dd HH:mm:ss",nEnd_UTCT*1000);

        int ai3csRet = AiPN_3CS.AiPN_3CS_QueryEventList(eventlist, DID, nFrom_UTCT, nEnd_UTCT, nLimit,
                (isDescent ? 1 : 0), (isAutoLoadEvents ? 1 : 0));
        String strRet = null;
        strRet = String.format("AiPN_3CS_QueryEventList DID %1$s \nfrom time %2$s" +
                        "(%3$d) to %4$s(%5$d) \nlimit %6$d desc %7$b \nauto load local %8$b \nreturn %9$d" +
                        " \nevent number = %10$d",
                DID,timestr1,nFrom_UTCT,timestr2,nEnd_UTCT,nLimit,isDescent,isAutoLoadEvents,
                ai3csRet,eventlist.getNumEvents());
        Log.d(TAG, strRet);

        return ai3csRet;
    }
    public int releaseEventList(st_AiPN_3CS_EventList eventlist) {
        return AiPN_3CS.AiPN_3CS_ReleaseEventList(eventlist);
    }

    /**
     * Initializes lazily for DID like the other event calls, then fills the event's push content;
     * pSktErrNo is only logged.
     */
    public int loadEventPushContent(st_AiPN_3CS_Event event,String DID){
        int nRet = AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;
        if (!isInit3CSOK) {
            nRet = init3CS(DID);
        }
        if (nRet != AiPN_3CSConstants.ERROR_AiPN_3CS_NoError) return nRet;

        int[] pSktErrNo = new int[1];
        int ai3csRet = AiPN_3CS.AiPN_3CS_LoadEventPushContent(event, DID, pSktErrNo);
        Log.d(TAG, String.format("AiPN_3CS_LoadEventPushContent UTCT %1$d  DID %2$s " +
                "return %3$d sktErrno %4$d", event.getUTCT(),DID, ai3csRet, pSktErrNo[0]));

        return ai3csRet;
    }

    /**
     * Follows the same lazy-init pattern, filling the event's file list. The file entries are what
     * `downloadEventFile` receives.
     */
    public int loadEventFileList(st_AiPN_3CS_Event event,String DID) {
        int ret = AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;
        if (!isInit3CSOK) {
            ret = init3CS(DID);
        }
        if (ret != AiPN_3CSConstants.ERROR_AiPN_3CS_NoError) return ret;

        int[] pSktErrNo = new int[1];
        int ai3csRet = AiPN_3CS.AiPN_3CS_LoadEventFileList(event, DID, pSktErrNo);
        Log.d(TAG, String.format("AiPN_3CS_LoadEventFileList DID %1$s return %2$d sktErrno %3$d", DID,ai3csRet, pSktErrNo[0]));

        return ai3csRet;
    }

    /**
     * saveTo and the options value go unchanged to the native download; the init result is
     * returned if it is not NoError.
     */
    public int downloadEventFile(st_AiPN_3CS_File file, String DID, String saveTo, int EnOptions_DownloadFile){
        int nRet = AiPN_3CSConstants.ERROR_AiPN_3CS_NoError;
        if (!isInit3CSOK) {
            nRet = init3CS(DID);
        }
        if (nRet != AiPN_3CSConstants.ERROR_AiPN_3CS_NoError) return nRet;

        String hint = "will AiPN_3CS_DownloadFile EventID: "+file.getEventID() + "\n"+
                "FileExt: " +file.getFileExt() + "\n" +
                "FileIndex: " + file.getFileIndex() + "\n" +
                "FileSize: " + file.getFileSize() + "";
        Log.d(TAG,hint);
        int[] pSktErrNo = new int[1];
        int ret = AiPN_3CS.AiPN_3CS_DownloadFile(file, DID, saveTo, EnOptions_DownloadFile, pSktErrNo);
        Log.d(TAG, "did AiPN_3CS_DownloadFile return " + ret+" sktErrno = "+pSktErrNo[0]+" \nsavePath = "+saveTo);

        return ret;
    }
    /**
     * Has no init check, so it relies on an earlier call having initialized the library. The two
     * arrays are passed straight to the native status call.
     */
    public int getDownloadState(st_AiPN_3CS_File file, String DID, String saveTo, long[] nTotal, long[] nLoaded) {
        return AiPN_3CS.AiPN_3CS_GetFileDownloadStatus(file, DID, saveTo, nTotal, nLoaded);
    }

    // option: 1 = local, 2 = cloud, 3 = local and cloud
    public int deleteEvent(st_AiPN_3CS_Event event, int option, String DID)
    {
        // Does not call `init3CS`. It builds a one-event list by querying from and to the event's
        // own UTCT, with limit 1, descending, and no auto-load, because the delete calls take a
        // list rather than an event.
        st_AiPN_3CS_EventList eventlist = new st_AiPN_3CS_EventList();
        int ret = AiPN_3CS.AiPN_3CS_QueryEventList(eventlist, DID, event.getUTCT(), event.getUTCT(), 1, 1, 0);
        Log.d(TAG, "deleteEvent UTC"+event.getUTCT()+" step1, query result " + ret +
                ", event number "+eventlist.getNumEvents());
        // On a failed query the method returns before any delete or release.
        if (ret != AiPN_3CSConstants.ERROR_AiPN_3CS_NoError)
            return ret;

        if ((option == 2)||option == 3){
            int[] pSktErrNo = new int[1];
            ret = AiPN_3CS.AiPN_3CS_DeleteEventsCloud(eventlist, pSktErrNo);
            Log.d(TAG,"deleteEvent step2, delete cloud event result "+ret+", SktErrno " +pSktErrNo[0]);

        }
        if ((option == 1)||(option == 3)){
            ret = AiPN_3CS.AiPN_3CS_DeleteEvents(eventlist);
            Log.d(TAG,"deleteEvent step3, delete local event result " +ret );
        }

        // The method returns the release result, so the cloud and local delete results appear only
        // in the log. An option other than 1, 2 or 3 deletes nothing but still releases the list.
        ret = AiPN_3CS.AiPN_3CS_ReleaseEventList(eventlist);
        Log.d(TAG,"deleteEvent step4, release event result " + ret);
        return ret;
    }

    //--------------------------------------------------------------------------------------------//

    public static long TimeStr2Long(String format, String time) {
        if (!TextUtils.isEmpty(format) && !TextUtils.isEmpty(time)) {
            try {
                return new SimpleDateFormat(format, Locale.ENGLISH).parse(time).getTime();
            } catch (Exception e) {
                e.printStackTrace();
                return 0L;
            }
        }
        return 0L;
    }

    /**
     * An empty format falls back to "yyyy-MM-dd HH:mm:ss"; an invalid pattern makes the
     * constructor throw, and the method returns null.
     */
    public static String TimeLong2Str(String format, long time) {
        Date date = new Date(time);
        try {
            if (TextUtils.isEmpty(format)) {
                format = "yyyy-MM-dd HH:mm:ss";
            }
            return new SimpleDateFormat(format, Locale.ENGLISH).format(date);
        } catch (Exception e) {
            Log.e(TAG, "TimeLong2Str: \u8f6c\u6362\u5931\u8d25,\u53ef\u80fd'format'\u53c2\u6570(" + format
                    + ")\u4e0d\u5bf9! \u6b63\u786e\u683c\u5f0f\u5982:yyyy-MM-dd HH:mm:ss");
            return null;
        }
    }

    /**
     * Returns the text after the last dot. "clip.mp4" gives "mp4", and "clip" with no dot gives
     * "clip" itself. "dir.v/file" gives "v/file", and "." gives null, since the split drops every
     * empty piece.
     */
    public static String getFileType(String path) {
        String type = null;
        String[] parts;
        if (path != null && !path.equals("")) {
            parts = path.split("\\.");
        } else {
            parts = null;
        }
        return parts != null && parts.length > 0 ? parts[parts.length - 1] : type;
    }

    /**
     * Comparison ignores case, so "A.MP4" matches "mp4". A null or empty extension, or an empty
     * type list, gives false.
     */
    public static boolean checkFType(String path, String... types) {
        String fileType = getFileType(path);
        if (fileType != null && !fileType.equals("") && types != null && types.length != 0) {
            for (String type : types) {
                if (fileType.equalsIgnoreCase(type)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * These three helpers only pass fixed extension lists to `checkFType`.
     */
    public static boolean isVideoFile(String path) {
        return checkFType(path, "mov", "mp4", "avi", "ts");
    }

    public static boolean isGifFile(String path) {
        return checkFType(path, "gif");
    }

    public static boolean isImageFile(String path) {
        return checkFType(path, "png", "jpg", "jpeg");
    }

    /**
     * Returns false for a null or empty path, or if `File.exists` throws, after logging the
     * exception.
     */
    public static boolean isFileExists(String path) {
        if (path != null && !path.equals("")) {
            try {
                if (new File(path).exists()) {
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "IsExists() : " + e);
            }
            return false;
        }
        return false;
    }

    //--------------------------------------------------------------------------------------------//
    private int sendHttpCommand(String action, String DID, String subscribeKey, int channel,
                                String AG, String token) {
        // Seconds since the epoch in lowercase hex; `getCommand` uppercases it and adds "0x", so
        // 4096 seconds becomes "0x1000".
        String UTCT = String.format("%x", new Date().getTime() / 1000);
        String str = getCommand(action,UTCT,DID,subscribeKey,channel,AG,token);
        // Null here means the token was null, so the command fails with -1 without any network
        // call.
        if (str == null) {
            Log.e(TAG,"command is null");
            return -1;
        }

        String re = httpRequest(g_postURL, str);
        if (re == null) {
            Log.d(TAG, "sendHttpCommand failed.");
            return -1;
        }

        return procCommandResult(re,action,AG);
    }
    private int sendSPSCommand(String action, String DID, String subscribeKey, int channel,
                               String AG, String token) {
        String UTCT = String.format("%x", new Date().getTime() / 1000);
        String str = getCommand(action,UTCT,DID,subscribeKey,channel,AG,token);
        if (str == null) {
            Log.e(TAG,"command is null");
            return -1;
        }

        // without a DID, use the first known device, else a fixed default DID
        if (DID == null) {
            // The first device's p2p id from the data center's list supplies the SPS server info
            // for commands that carry no DID.
            List<LuCameraModel> lu = LuPPCSDataCenter.getInstance().getDevlist();
            if (lu.size() > 0) {
                DID = lu.get(0).p2pId();
            }
        }
        if (DID==null) {
            DID = "BHCC-000911-ZZPNJ";
        }
        // A query that ran over HTTP stores no SPS entry, so this can still be null after
        // `checkQuery`. In that case the command returns -1, and the caller then tries HTTP if SPS
        // ran first.
        String spsinfo = m_queryInfoMap.get(DID+g_AiPNSPSInfoKey);
        if (spsinfo == null) {
            checkQuery(DID);
            spsinfo = m_queryInfoMap.get(DID+g_AiPNSPSInfoKey);
        }

        if (spsinfo == null) {
            Log.d(TAG, "SPSInfo is null");
            return -1;
        }

        int sizePostBuf = 1280;
        byte[] bytePostBuf = new byte[sizePostBuf];
        Arrays.fill(bytePostBuf,(byte)0x00);
        Log.d(TAG,String.format("will do action %s with spsinfo %s for device %s",action,spsinfo,DID));
        int size = SPS_API.CS2_SPS_Upload( spsinfo,
                g_spsAuth,
                DID,
                null,
                0,
                str,
                null,
                null,
                0,
                bytePostBuf,
                sizePostBuf);
        // A negative size is the only upload failure checked; a non-negative size goes on to JSON
        // parsing.
        if (size < 0)
        {
            Log.d(TAG, String.format("CS2_SPS_Upload return %d",size));
            return -1;
        }

        String re = new String(Arrays.copyOf(bytePostBuf, getValidLength(bytePostBuf)));
        Log.d(TAG, "CS2_SPS_Upload PostResultBuf "+re);

        return procCommandResult(re,action,AG);
    }

    /**
     * Returns the reply's RET, where 1 means success, or -1 when RET is absent or the text is not
     * JSON. If parsing fails after RET is read, for example when a CheckPush reply lacks
     * PushStatus, the 1 already read is returned and the status fields are left unchanged.
     */
    private int procCommandResult(String result, String action, String AG) {
        int re = -1;
        if (result == null) {
            return re;
        }

        try {
            JSONObject jrt = new JSONObject(result);

            if (jrt.has("RET")) {
                re = jrt.getInt("RET");
            }

            if (re != 1) {
                if (jrt.has("Desc")) {
                    lastErrorStr = jrt.getString("Desc");
                } else {
                    lastErrorStr = "";
                }

                // This code clears the arrays for both AG names, whichever one sent the command.
                if (re == -113) {
                    dpsSubDIDArr = new JSONArray();
                    fcmSubDIDArr = new JSONArray();
                }

                return re;
            }

            if (action.equals("CheckPush")) {
                // `getInt` throws if PushStatus is missing; the catch below then keeps
                // `isEnablePush` unchanged.
                int ps = jrt.getInt("PushStatus");
                isEnablePush = ps == 1;

            } else if (action.equals("DisablePush") || action.equals("EnablePush")) {
                isEnablePush = action.equals("EnablePush");

            } else if (action.equals("ChkSubscribe")) {
                // each entry has the form "DID:channel"
                JSONArray jtmp = jrt.getJSONArray("Subs");
                JSONArray jdidr = new JSONArray();
                for (int i = 0; i < jtmp.length(); i++) {
                    String str = jtmp.getString(i);
                    // "ABC:2" gives DID "ABC" and CH "2" as a string. An entry without ":" throws
                    // ArrayIndexOutOfBounds, which is caught below, so the old array is kept and
                    // the method still returns 1.
                    String[] strArr = str.split(":");
                    JSONObject jdid2 = new JSONObject();
                    jdid2.put("DID", strArr[0]);
                    jdid2.put("CH", strArr[1]);
                    jdidr.put(jdid2);
                }
                if (AG.equals(g_AGName_DPS)) {
                    dpsSubDIDArr = jdidr;
                } else if (AG.equals(g_AGName_FCM)) {
                    fcmSubDIDArr = jdidr;
                }
            }

        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return re;
    }

    /**
     * Builds the command JSON, or null if token is null. For example, UnSubscribe adds only DID
     * and CH, then the common ACT, Token, AG, APPName and UTCT fields. Failures from `put` are
     * silently ignored.
     */
    private String getCommand(String action, String UTCT, String DID,
                              String subscribeKey, int channel,
                              String AG, String token) {
        if (token==null) {
            return null;
        }

        JSONObject jo = new JSONObject();

        String nUTCT = "0x" + UTCT.toUpperCase();

        if(action.equals("Subscribe")) {
            try {
                jo.put("DID", DID);
                jo.put("CH", channel);
                jo.put("SubKey", subscribeKey);
                jo.put("DevName",g_dName);
            } catch (Exception e) {
            }
        } else if (action.equals("UnSubscribe")) {
            try {
                jo.put("DID", DID);
                jo.put("CH", channel);
            } catch (Exception e) {
            }
        } else if (action.equals("ResetBadge")) {
            try {
                jo.put("Badge", 0);
            } catch (Exception e) {
            }
        }
        try {
            jo.put("ACT",action);
            jo.put("Token", token);
            jo.put("AG", AG);
            jo.put("APPName",g_APPName);
            jo.put("UTCT",nUTCT);
        } catch (Exception e) {
        }

        try {
            // The indented form is only for the log; the compact `toString()` below is what gets
            // sent.
            String strTmp = "CMD: " + jo.toString(4);
            Log.d(TAG, strTmp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jo.toString();
    }
    /**
     * Sends the GET to the full URL, query string included. It returns the body only for status
     * 200, and null for any other status or exception.
     */
    private String httpRequest(String url) {
        try {
            StringBuffer userPostStr = new StringBuffer(url);
            byte[] postData = userPostStr.toString().getBytes();

            URL httpurl = new URL(url);
            HttpURLConnection httpcon = (HttpURLConnection)httpurl.openConnection();
            httpcon.setRequestMethod("GET");
            httpcon.setRequestProperty("Charset", "UTF-8");
            httpcon.setRequestProperty("Content-Length",String.valueOf(postData.length));
            httpcon.setDoOutput(true);
            httpcon.setDoInput(true);
            httpcon.setUseCaches(false);
            httpcon.setConnectTimeout(10000);

            OutputStream outStream = httpcon.getOutputStream();
            outStream.write(postData);
            outStream.close();

            int responseCode = httpcon.getResponseCode();

            if(responseCode==200) {
                return streamToString(httpcon.getInputStream());
            } else {
                httpcon.disconnect();
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        return null;
    }
    /**
     * Posts cmd as the body with a JSON content type and a 10-second connect timeout. It returns
     * the body for status 200, and null otherwise. The connection is disconnected on a non-200
     * status or an exception.
     */
    private String httpRequest(String url, String cmd) {
        StringBuffer buffer = new StringBuffer(cmd);
        HttpURLConnection httpcon = null;

        try{
            byte[] postData = buffer.toString().getBytes();

            URL httpurl = new URL(url);
            httpcon = (HttpURLConnection)httpurl.openConnection();
            httpcon.setRequestMethod("POST");
            httpcon.setRequestProperty("Charset", "UTF-8");
            httpcon.setRequestProperty("Content-Type", "application/json");
            httpcon.setRequestProperty("Content-Length",String.valueOf(postData.length));
            httpcon.setDoOutput(true);
            httpcon.setDoInput(true);
            httpcon.setUseCaches(false);
            httpcon.setConnectTimeout(10000);

            OutputStream outStream = httpcon.getOutputStream();
            outStream.write(postData);
            outStream.close();

            int responseCode = httpcon.getResponseCode();
            if(responseCode==200) {
                return streamToString(httpcon.getInputStream());
            } else {
                httpcon.disconnect();
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            if (httpcon != null) httpcon.disconnect();
        }
        return null;
    }
    /**
     * Reads in 1024-byte chunks until end of stream, closes the stream, and decodes with the
     * default charset; on a read error it returns null.
     */
    private String streamToString(InputStream is) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            baos.close();
            is.close();
            byte[] byteArray = baos.toByteArray();
            return new String(byteArray);
        } catch (Exception e) {
            Log.e(TAG,e.toString());
            return null;
        }
    }
    private void getDPSToken() {
        int ret = DPS_API.DPS_Initialize(g_dpsServer,g_dpsPort,g_dpsKey, 0);
        // -2 is accepted along with non-negative results, so acquisition continues; any other
        // negative result stops before a token is requested.
        if (ret < 0 && ret != -2) {
            Log.d(TAG,"DPS_Initialize failed.");
            return;
        }

        // The native call fills up to 48 bytes; the zero fill keeps unused bytes at zero.
        final int dpsTokenLength = 48;
        byte[] bytePostBuf = new byte[dpsTokenLength];
        Arrays.fill(bytePostBuf,(byte)0);

        ret = DPS_API.DPS_TokenAcquire(bytePostBuf, dpsTokenLength);
        // A failed acquire saves nothing and leaves g_dpsToken null, so the next check asks again.
        if (ret < 0) {
            Log.d(TAG,"DPS_TokenAcquire failed.");
            return;
        }

        // the token is the first 32 bytes of the buffer
        String dpsToken = new String(Arrays.copyOf(bytePostBuf, 32));
        g_dpsToken = dpsToken;

        Log.d(TAG,"dps token is "+dpsToken);
        // Stored in preferences so the next `checkDPSToken` reuses it without another native
        // acquire.
        m_shareEdit.putString(m_dpsTokenKey,dpsToken);
        m_shareEdit.commit();
    }

    public String accodeCheckDID(String did, String checkKey, String country) {
        // Parameters are inserted into the URL as given. The raw response body, or null, is
        // returned for the caller to parse.
        String str = String.format("%s?Ver=0.1&CID=%s&CKey=%s&DID=%s",g_checkDIDURL,country,checkKey,did);
        return httpRequest(str);
    }
    public String accodeCheckHistoryForDID(String did, String checkKey, String country) {
        String str = String.format("%s?Ver=0.1&CID=%s&CKey=%s&DID=%s",g_checkDIDHistoryURL,country,checkKey,did);
        return httpRequest(str);
    }

    /**
     * For example, {65, 66, 0, 67} gives 2. A buffer with no zero byte gives its full length, and
     * a null or empty array gives 0.
     */
    private int getValidLength(byte[] bytes) {
        int len = 0;
        if (bytes != null && bytes.length != 0) {
            // length up to the first zero byte
            for (; len < bytes.length && bytes[len] != 0; len++) {}
            return len;
        }
        return 0;
    }

}
