/*
 * Talks to the message server over HTTP with OkHttp. uploadPushToken registers a push token,
 * together with the device ids it should serve, on a background thread. queryMsgFromMsgid fetches
 * stored messages for one device synchronously and hands them to the message database. Both build
 * form parameters, add a timestamp and sign them with getParamSign, whose result the server must
 * reproduce. Static flags block a second upload of the same token type while one is in flight, and
 * LuDefaultSetting remembers the last successfully uploaded id list so an unchanged list is not
 * sent again.
 */
package com.view.ppcs.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.view.ppcs.Adapter.LuMessageModel;
import com.view.ppcs.Adapter.LuMessageSQLiteOpenHelper;
import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.DataCenter.LuPPCSSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuHttpUtil {
	private static String TAG = "LuHttpUtil";
	public static final int PushTokenType_umeng = 1;
	public static final int PushTokenType_fcm = 2;
	/**
	 * Set just before the upload thread starts and cleared on every later exit of uploadPushToken,
	 * including the end of the thread. Every clear resets both flags, not just the one for its own
	 * type.
	 */
	private static boolean isUploadingUmeng = false;
	private static boolean isUploadingFCM = false;
	/**
	 * The last token passed to uploadPushToken for each type, stored even when the upload is then
	 * skipped as unchanged.
	 */
	public static String g_umengPushToken = null;
	public static String g_fcmPushToken = null;
	/**
	 * Secret appended to the sorted parameter values before hashing in getParamSign.
	 */
	public static final String g_signToken = "YOUR_SIGN_TOKEN";

	public static int getRandNum(int max) { // 返回大于等于0且小于max的整型
		int randNum = 0;
		// A max of 0 or less returns 0 instead of reaching nextInt, which rejects a non-positive
		// bound.
		if (max > 0) {
			Random r = new Random();
			randNum = r.nextInt(max);
		}
		return randNum;
	}

	/**
	 * Returns "" when the package lookup fails.
	 */
	public static String getAPPVersion(Context context) {
		String version = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * The message server. The system property ppcs.message.server points it at another host; the
	 * default is the address the app was built with.
	 */
	public static String messageServerAddr() {
		return System.getProperty("ppcs.message.server", "http://203.0.113.10:8765/4gcardv/");
	}

	public static void uploadPushToken(final Context context, final List<LuCameraModel> deviceList, final String pushToken,final int pushTokenType){
		// Nothing is uploaded for the g_oem_look build.
		if(UiUtil.g_current_oem == UiUtil.g_oem_look) return;
		if(pushTokenType == LuHttpUtil.PushTokenType_umeng && isUploadingUmeng || pushTokenType == LuHttpUtil.PushTokenType_fcm && isUploadingFCM)
			return;
		// Current offset in hours, including any daylight saving now in effect; UTC+8 gives
		// 28800000 / 3600000 = 8.0.
		float timeZone = (TimeZone.getDefault().getOffset(new Date().getTime())) / (1000 * 60 * 60f);
		Log.d(TAG, "timezone is " + timeZone);

		// The umeng type is registered only at offset 8 and the FCM type only at other offsets, so
		// at any given offset just one of the two types goes through.
		if(pushTokenType == LuHttpUtil.PushTokenType_umeng && timeZone != 8 || pushTokenType == LuHttpUtil.PushTokenType_fcm && timeZone == 8){
			Log.d(TAG, "umeng push without 8 timezone or FCM push with 8 timezone, will not regist push");
			isUploadingUmeng = isUploadingFCM = false;
			return;
		}
		Log.d(TAG, "will upload UMeng Push info");
		if(pushToken == null) {
			Log.d(TAG, "upload push token failed, because token is null");
			isUploadingUmeng = isUploadingFCM = false;
			return;
		}
		if(pushTokenType == PushTokenType_umeng){
			g_umengPushToken = pushToken;
		} else if(pushTokenType == PushTokenType_fcm){
			g_fcmPushToken = pushToken;
		}

		List<String> uploadedDeviceIds = LuDefaultSetting.getUploadedDevids(context,pushTokenType);
		List<String> willUploadDeviceIds = new ArrayList<>();
		String deviceIds = "";
		// Devices that LuPPCSDataCenter.useShangyunPush claims are left out, and so are devices
		// that isMYKJPlatform matches while in warning mode. The rest are joined with a trailing
		// comma, as in "A,B,".
		for (int i = 0; i < deviceList.size();i++){
			LuCameraModel cameraModel = deviceList.get(i);
			if(LuPPCSDataCenter.useShangyunPush(cameraModel.p2pId())){
				Log.d(TAG, "registed by AiPN, ignore it");
			} else if (UiUtil.isWarningMode() && LuPPCSSession.isMYKJPlatform(cameraModel.p2pId())){
				Log.d(TAG, "is warning device, ignore it");
			} else {
				deviceIds += cameraModel.p2pId() + ",";
				willUploadDeviceIds.add(cameraModel.p2pId());
			}
		}
		boolean needUpload = true;
		// The list counts as unchanged only when the counts match and every new id was uploaded
		// before. Last [A,B] and now [B,A] skips the upload, while [A] against [A,B] uploads. Two
		// empty lists also skip.
		if(willUploadDeviceIds.size() == uploadedDeviceIds.size()){
			willUploadDeviceIds.removeAll(uploadedDeviceIds);
			if(willUploadDeviceIds.size() <= 0) needUpload = false;
		}

		if(!needUpload){
			Log.d(TAG, "跟上次上传的设备ID没有变化，不需要再次上报");
			isUploadingUmeng = isUploadingFCM = false;
			return;
		}

		final Map<String, String> params = new HashMap<String, String>();
		params.put("token", pushToken);
		params.put("devices", deviceIds);
		params.put("appId", "com.view.ppcs.activity.MainActivity");

		if(pushTokenType == PushTokenType_umeng){
			// appType 4 marks the umeng type and 3 the FCM type; only the umeng type also sends
			// masterSecret.
			params.put("appType", "4");
			params.put("secretKey", UiUtil.getUMengAPPKey());
			params.put("masterSecret", UiUtil.getUMengMasterSecret());
			g_umengPushToken = pushToken;
		} else if (pushTokenType == PushTokenType_fcm){
			params.put("appType", "3");
			params.put("secretKey", UiUtil.getFCMSecretKey());
			g_fcmPushToken = pushToken;
		}
		String systemLanguage = Locale.getDefault().getLanguage();
		// Traditional Chinese has its own entry; the language code alone is only "zh".
		if(systemLanguage.equals("zh") && (Locale.getDefault().getScript().equals("Hant")
				|| Arrays.asList("TW", "HK", "MO").contains(Locale.getDefault().getCountry())))
			systemLanguage = "zh-Hant";
		List<String> supportLanguageList = new ArrayList<>();
		supportLanguageList.add("en");supportLanguageList.add("zh");supportLanguageList.add("zh-Hant");supportLanguageList.add("de");
		supportLanguageList.add("fr");supportLanguageList.add("it");supportLanguageList.add("es");supportLanguageList.add("ru");supportLanguageList.add("el");
		supportLanguageList.add("fi");supportLanguageList.add("da");supportLanguageList.add("pt");supportLanguageList.add("sk");
		supportLanguageList.add("sv");supportLanguageList.add("bg");supportLanguageList.add("hr");supportLanguageList.add("cs");supportLanguageList.add("pl");
		// The language is sent as a 1-based position in this list: "en" is 1, "zh-Hant" 3 and "de"
		// 4. A language not in the list also sends 1.
		int index = supportLanguageList.indexOf(systemLanguage);
		int languageIndex = 1;//对于不支持的语言，默认为第一种
		if(index != -1) languageIndex = index + 1;
		params.put("language",String.valueOf(languageIndex));
		Log.d("language","" + "language = " + languageIndex +"");

		params.put("timestamp", String.valueOf(System.currentTimeMillis()));
		// The timestamp is added before signing so the sign covers it. The sign itself is added
		// afterwards, so it is not part of its own input.
		String signString = getParamSign(params);
		params.put("sign", signString);

		FormBody.Builder builder = new FormBody.Builder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			builder.add(param.getKey(), param.getValue());
		}
		final RequestBody requestBody = builder.build();

		// Captured in a final variable for the thread. It keeps its trailing comma, which
		// setUploadedDevids trims.
		final String finalStrDevids = deviceIds;
		// The busy flag is set only here, after all early returns, so a skipped call never leaves
		// it set.
		if(pushTokenType == PushTokenType_umeng) isUploadingUmeng = true;
		else if(pushTokenType == PushTokenType_fcm) isUploadingFCM = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays -1 on any network or JSON failure, so only a reply with retCode 0 records
				// the ids. Otherwise a later call retries with the same list.
				int retCode = -1;
				try {
					Request.Builder builder = new Request.Builder();
					String url = messageServerAddr() + "pushAction/api/uploadToken";
					Request request = builder.url(url).post(requestBody).build();

					Log.d(TAG, "will send request to url " + request.url());

					OkHttpClient okHttpClient = new OkHttpClient();
					Response response = okHttpClient.newCall(request).execute();
					ResponseBody responseBody = response.body();
					String result = responseBody.string();
					if (result != null) {
						JSONObject jsonObject = new JSONObject(result);
						retCode = jsonObject.getInt("retCode");
					}
					Log.d(TAG, "result: " + result);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if(retCode == 0){
					LuDefaultSetting.setUploadedDevids(context, pushTokenType, finalStrDevids);
				}
				isUploadingUmeng = isUploadingFCM = false;
			}
		}).start();

	}

	/**
	 * Blocking call that performs the POST on the calling thread, so it must not run on the
	 * Android main thread. When retCode is 0 it passes the "data" array and deviceId to
	 * addMessages, then returns the array. It returns null for the g_oem_look build, an I/O or
	 * JSON failure, or any other retCode. The token travels in the "password" field.
	 */
	public static JSONArray queryMsgFromMsgid(long msgid, int loadType, final String token, final String deviceId, final String serverURL){
		if(UiUtil.g_current_oem == UiUtil.g_oem_look) return null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("timestamp", String.valueOf(System.currentTimeMillis()));
		params.put("loadType", String.valueOf(loadType));
		params.put("id", String.valueOf(msgid));
		params.put("pageSize", String.valueOf(LuMessageModel.g_server_msg_query_max_count));
		params.put("deviceid", deviceId);
		params.put("password", token);
		
		String signString = getParamSign(params);
		params.put("sign", signString);

		String serverUrl = serverURL + "msgfileApi/api/queryMsg";
		Log.i(TAG, "server: " + serverUrl + " deviceid: " + deviceId);
		JSONArray dataJsonArray = null;

		FormBody.Builder builder = new FormBody.Builder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			builder.add(param.getKey(), param.getValue());
		}
		FormBody requestBody = builder.build();

		try {
			Request.Builder builder1 = new Request.Builder();
			Request request = builder1.url(serverUrl).post(requestBody).build();
			Log.d(TAG, "will send request to url " + request.url());

			// The 10-second read timeout bounds how long a stalled reply can block the caller.
			OkHttpClient okHttpClient = new OkHttpClient.Builder()
					.readTimeout(10, TimeUnit.SECONDS)
					.build();
			Call call = okHttpClient.newCall(request);
			Response response = call.execute();
			ResponseBody body = response.body();
			String result = body.string();
			Log.d(TAG, "result: " + result);

			if (result == null) return null;
			
			JSONObject responseData = new JSONObject(result);
			int retCode = responseData.getInt("retCode");
			if(retCode == 0){
				dataJsonArray = responseData.getJSONArray("data");
				LuMessageSQLiteOpenHelper.getInstance(null).addMessages(dataJsonArray, deviceId);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return dataJsonArray;
	}

	/**
	 * Sorts entries by key with the case-sensitive String.compareTo, joins only the values in that
	 * order, appends g_signToken and hashes the result with MD5Util.MD5. For {timestamp=5, id=7,
	 * deviceid=d}, the keys sort as deviceid, id, timestamp, so "d75" plus the token is hashed.
	 * Sorting matters because HashMap iteration order is unspecified.
	 */
	private static String getParamSign(Map<String, String> params) {
		List<Map.Entry<String, String>> listData = new ArrayList<>(params.entrySet());
		Collections.sort(listData, new Comparator<Map.Entry<String, String>>() {
			@Override
			public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
				return o1.getKey().compareTo(o2.getKey());
			}
		});

		String pString  = "";
		for (Map.Entry<String, String> entry : listData) {
			pString += entry.getValue();
		}
		pString += g_signToken;
		return MD5Util.MD5(pString);
	}

	public static void reportAppInfo(Context context){
	}


}
