/*
 * Persists app settings in the private "APPPreference" SharedPreferences file. It holds the camera
 * list as Base64-encoded JSON, Wi-Fi passwords as a JSON object keyed by SSID, the push-uploaded
 * device ids per token type, and a logcat flag. Setters write with commit, which saves
 * synchronously before returning. Getters fall back to an empty list, "" or false when their key
 * is missing.
 */
package com.view.ppcs.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.view.ppcs.DataCenter.LuCameraModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuDefaultSetting {
	public static final String TAG = "LuDefaultSetting";
	private static final String preferenceName = "APPPreference";
	private static final String g_configedWifiInfoKey = "g_configedWifiInfoKey";
	private static final String g_enableLogcatKey = "g_enableLogcatKey";
	private static final String g_userDeviceInfo = "g_userDeviceInfo";
	private static final String g_uploadedDevidsKey = "g_uploadedDevidsKey";	// 记录上次推送上传的设备

	public static List<LuCameraModel> getDeviceInfo(Context context){
		List<LuCameraModel> deviceModelList = new ArrayList<LuCameraModel>();

		SharedPreferences preference = context.getSharedPreferences(preferenceName, 0);
		String deviceListStr = preference.getString(g_userDeviceInfo, null);
		if (deviceListStr != null) {
			// Decoding with the platform charset mirrors getBytes in setDeviceInfo, so text
			// round-trips on the same device.
			deviceListStr = new String(Base64.decode(deviceListStr, Base64.DEFAULT));
			try {
				JSONArray deviceListJsonArray = new JSONArray(deviceListStr);
				// A malformed entry ends parsing, but devices added before it are still returned.
				for (int i = 0; i < deviceListJsonArray.length(); i++){
					JSONObject deviceJson = deviceListJsonArray.getJSONObject(i);

					LuCameraModel cameraModel = new LuCameraModel(context, deviceJson);
					deviceModelList.add(cameraModel);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return deviceModelList;
	}

	/**
	 * Replaces the whole stored list with the given one. toJsonObject and the LuCameraModel JSON
	 * constructor must stay symmetric so that getDeviceInfo can read the list back.
	 */
	public static void setDeviceInfo(Context context, List<LuCameraModel> deviceModelList){
		JSONArray deviceListJsonArray = new JSONArray();
		for (LuCameraModel cameraModel : deviceModelList){
			JSONObject deviceJson = cameraModel.toJsonObject(context);
			deviceListJsonArray.put(deviceJson);
		}

		SharedPreferences configedWifiPreferences = context.getSharedPreferences(preferenceName, 0);
		SharedPreferences.Editor edit = configedWifiPreferences.edit();

		String jsonString = deviceListJsonArray.toString();
		jsonString = Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT);

		edit.putString(g_userDeviceInfo, jsonString);
		edit.commit();
	}

	/**
	 * Returns "" for a null ssid, for an ssid never saved, or when the stored text fails to parse.
	 */
	public static String getPasswordBySSID(Context context, String ssid) {
		if(ssid == null) return "";
		String pwd = "";
		SharedPreferences configedWifiPreferences = context.getSharedPreferences(preferenceName, 0);
		String existWifiInfoString = configedWifiPreferences.getString(g_configedWifiInfoKey, null);

		if(existWifiInfoString != null){
			try {
				JSONObject wifiConfigInfoJson = new JSONObject(existWifiInfoString);
				if(wifiConfigInfoJson.has(ssid)){
					pwd = wifiConfigInfoJson.getString(ssid);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		Log.d(TAG, "ssid = " + ssid);

		return pwd;
	}

	/**
	 * Adds or overwrites this ssid's entry and rewrites the whole JSON object; a null ssid or
	 * password is ignored. Unlike the device list, this value is stored as plain JSON text, not
	 * Base64.
	 */
	public static void setPasswordToSSID(Context context, String ssid, String pwd){
		if(ssid == null || pwd == null) return;

		SharedPreferences preference = context.getSharedPreferences(preferenceName, 0);
		String existWifiInfoString = preference.getString(g_configedWifiInfoKey, null);
		JSONObject wifiConfigInfoJson = null;
		if(existWifiInfoString != null){
			try {
				wifiConfigInfoJson = new JSONObject(existWifiInfoString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			wifiConfigInfoJson = new JSONObject();
		}

		try {
			wifiConfigInfoJson.put(ssid, pwd);
			SharedPreferences.Editor edit = preference.edit();
			edit.putString(g_configedWifiInfoKey, wifiConfigInfoJson.toString());
			edit.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static boolean isEnableReportAppInfo(Context context){
		return true;
	}

	public static List<String> getUploadedDevids(Context context, int pushTokenType){
		SharedPreferences preference = context.getSharedPreferences(preferenceName,0);
		// The key is the base key with the token type appended, so type 2 reads
		// "g_uploadedDevidsKey2" and each push type keeps its own list.
		String uploadedDevidsString = preference.getString(g_uploadedDevidsKey + pushTokenType,"");
		String[] uploadedDevids = uploadedDevidsString.split(",");
		List<String> list = new ArrayList<>();
		for (int i = 0;i < uploadedDevids.length;i++){
			// Empty pieces are dropped: "a,,b" gives [a, b], and a missing key gives "", which
			// yields an empty list.
			if(uploadedDevids[i].length() > 0){
				list.add(uploadedDevids[i]);
			}
		}
		Log.d(TAG, pushTokenType + " 上次上报的设备ID是: " + list);
		return list;
	}
	public static void setUploadedDevids(Context context, int pushTokenType, String staDevids){
		// One trailing comma is trimmed, so "A,B," built by uploadPushToken is stored as "A,B".
		if(staDevids.endsWith(","))staDevids = staDevids.substring(0,staDevids.length() - 1);
		Log.d(TAG, pushTokenType + " 本次已经上报的设备ID是: " + staDevids);
		SharedPreferences preference = context.getSharedPreferences(preferenceName, 0);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(g_uploadedDevidsKey + pushTokenType, staDevids);
		editor.commit();
	}
	public static boolean getLogcatMode(Context context){
		SharedPreferences preferences = context.getSharedPreferences(preferenceName, 0);
		// Logcat mode stays off until setLogcatMode stores true.
		return preferences.getBoolean(g_enableLogcatKey, false);
	}
	public static void setLogcatMode(Context context, boolean enable){
		SharedPreferences preferences = context.getSharedPreferences(preferenceName, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(g_enableLogcatKey, enable);
		editor.commit();
	}

}
