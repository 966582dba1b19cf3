/*
 * Describes one camera: its id, alias, password, stream choice, resolution options and the labels
 * shown for audio and motion alarm sensitivity. A model is built either fresh from a device id or
 * from a JSONObject written by toJsonObject, and both use the same g_* keys. The static g_maxIndex
 * is shared by every model so that new ones get an index above any loaded one. Online state,
 * device type and Wi-Fi status are looked up by devId in LuDeviceStateCenter and LuPPCSDataCenter,
 * and each setter asks LuPPCSDataCenter to save after its change.
 */
package com.view.ppcs.DataCenter;

import android.content.Context;

import com.view.ppcs.R;
import com.view.ppcs.util.FileUtil;
import com.view.ppcs.util.LuHttpUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuCameraModel implements Serializable, Comparable<LuCameraModel> {
	private static final String g_devIdKey = "g_devIdKey";
	private static final String g_camAliasKey = "g_camAliasKey";
	private static final String g_camPwdKey = "g_camPwdKey";
	private static final String g_HDModeKey = "g_HDModeKey";
	private static final String g_streamKey = "g_streamKey";
	private static final String g_resArrKey = "g_resArrKey";
	private static final String g_indexKey = "g_indexKey";

	public static final String g_defaultCameraPwd = "123456";
	public static final int g_minPwdLength = 4;

	/**
	 * Highest index seen, raised by the JSON constructor and by DeviceDB.getDeviceList; the
	 * device-id constructor reads it but never raises it.
	 */
	public static int g_maxIndex = 0;
	
	public int index;
	public String devId = null;
	public String camAlias = "";
	public String camPwd = "";
	public String identify = null;
	public String previewPath = null;
	public String devType = "ipc";
	public boolean isHDMode = true;
	public int stream = 1;

	public JSONArray resArr = new JSONArray();
	public ArrayList<String> audioSenArr = new ArrayList<String>();
	public ArrayList<String> motionSenArr = new ArrayList<String>();

	public LuCameraModel(Context context, String devid) {
		devId = devid;
		camAlias = devId;
		identify = devId;
		previewPath = FileUtil.getThumbnailPath(context) + identify + ".jpg";

		// With g_maxIndex at 3 the new model gets 4; two models built in a row both get 4, since
		// this constructor leaves g_maxIndex unchanged.
		index = g_maxIndex + 1;
		camPwd = "";

		/* resolution */
		try {
			// Three default resolutions on streams 1 to 3; 720P and VGA share level 2.
			JSONObject resObj = new JSONObject();
			resObj.put("title","1080P");
			resObj.put("stream",1);
			resObj.put("level",1);
			resArr.put(resObj);

			resObj = new JSONObject();
			resObj.put("title","720P");
			resObj.put("stream",2);
			resObj.put("level",2);
			resArr.put(resObj);

			resObj = new JSONObject();
			resObj.put("title","VGA");
			resObj.put("stream",3);
			resObj.put("level",2);
			resArr.put(resObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		/* voice & motion sensitivity*/
		initBasicParam(context);
	}


	public LuCameraModel(Context context, JSONObject dict) {
		// Keys are read in order, so the first missing one skips the rest: later fields keep their
		// defaults and previewPath stays null. index stays 0 when g_indexKey is absent.
		try {
			devId = dict.getString(g_devIdKey);
			camAlias = dict.getString(g_camAliasKey);
			camPwd = dict.getString(g_camPwdKey);
			isHDMode = dict.getBoolean(g_HDModeKey);
			stream = dict.getInt(g_streamKey);
			resArr = dict.getJSONArray(g_resArrKey);
			identify = devId;

			if (dict.has(g_indexKey)) {
				index = dict.getInt(g_indexKey);
			}
			if (index > g_maxIndex) g_maxIndex = index;

			previewPath = FileUtil.getThumbnailPath(context) + identify + ".jpg";
		} catch (JSONException e) {
			e.printStackTrace();
		}

		/* voice & motion sensitivity*/
		initBasicParam(context);
	}


	public JSONObject toJsonObject(Context context) {
		JSONObject distObj = new JSONObject();
		try {
			distObj.put(g_devIdKey, this.devId);
			distObj.put(g_camAliasKey, this.camAlias);
			distObj.put(g_camPwdKey, this.camPwd);
			distObj.put(g_HDModeKey, this.isHDMode);
			distObj.put(g_streamKey, this.stream);
			distObj.put(g_resArrKey, this.resArr);
			distObj.put(g_indexKey, this.index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return distObj;
	}


	/**
	 * Audio sensitivity gets three labels, low to high; motion gets four with close first, so the
	 * same level sits one position later in motionSenArr.
	 */
	private void initBasicParam(Context context) {
		audioSenArr.clear();
		audioSenArr.add(context.getString(R.string.dev_setting_alarm_level_low));
		audioSenArr.add(context.getString(R.string.dev_setting_alarm_level_medium));
		audioSenArr.add(context.getString(R.string.dev_setting_alarm_level_high));
		motionSenArr.add(context.getString(R.string.dev_setting_alarm_level_close));
		motionSenArr.add(context.getString(R.string.dev_setting_alarm_level_low));
		motionSenArr.add(context.getString(R.string.dev_setting_alarm_level_medium));
		motionSenArr.add(context.getString(R.string.dev_setting_alarm_level_high));
	}


	public boolean isConfigedWiFi(){
		return LuPPCSDataCenter.getInstance().isConfigedWiFi(devId);
	}

	public boolean isOnline() {

		Boolean isOnline = LuDeviceStateCenter.getInstance().isOnlineForDevID(devId);
		return isOnline;
	}


	public String p2pId() {
		return LuPPCSSession.convertViturlIDToDevId(devId);
	}


	@LuDeviceStateCenter.LuDeviceState
	public int state() {
		return LuDeviceStateCenter.getInstance().stateForDevID(devId);
	}


	public String serverAddr() {
		return LuHttpUtil.messageServerAddr();
	}


	public String getDevType() {
		return LuPPCSDataCenter.getInstance().devtypeForDevID(devId);
	}


	/**
	 * Each setter changes its field and only then calls LuPPCSDataCenter.updateLocalCameraInfo.
	 */
	public void setCamPwd(String pwd) {
		camPwd = pwd;
		LuPPCSDataCenter.getInstance().updateLocalCameraInfo();
	}


	public void setCamAlias(String alias) {
		camAlias = alias;
		LuPPCSDataCenter.getInstance().updateLocalCameraInfo();
	}


	public void setResArr(JSONArray resStrArr) {
		resArr = resStrArr;
	    LuPPCSDataCenter.getInstance().updateLocalCameraInfo();
	}


	/**
	 * Orders models by the devId string alone, so two models with equal ids compare as 0.
	 */
	@Override
	public int compareTo(LuCameraModel model) {
		return devId.compareTo(model.devId);
	}


}
