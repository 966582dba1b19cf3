/*
 * Keeps the app's single registry of cameras and their connection sessions, and sends each
 * per-device command through the session found by device id. initDataCenter must run first: it
 * loads the saved cameras, rebuilds the sorted list and starts the native API on a background
 * thread, and it stores the static context that persistence, broadcasts and new sessions all use.
 * Adding, deleting or editing a device changes deviceMap, rebuilds devlist and writes it back to
 * local settings, then updates push subscriptions off the calling thread. Sessions are created
 * only by connectDevice or tryConnectDevice, so command methods return a default or do nothing for
 * a device that was never connected. LAN search results and device changes reach listeners as
 * broadcast intents.
 */
package com.view.ppcs.DataCenter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.albelio.AiPNSDK;
import com.view.ppcs.AppApplication;
import com.view.ppcs.util.FileUtil;
import com.view.ppcs.util.LuDefaultSetting;
import com.view.ppcs.util.LuUtils;
import com.view.ppcs.util.UiUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.ppcstool.com.LuPPCSParseTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuPPCSDataCenter implements LuPPCSParseTool.LuLanSearchCallback{
	private static final String TAG = "LuPPCSDataCenter";

	public static final String g_controlResultNotification = "g_controlResultNotification";
	public static final String g_lanDeviceSearchNotification = "g_lanDeviceSearchNotification";


	public static final int  LuSDState_nocard = 0;
	public static final int  LuSDState_normal = 1;
	public static final int  LuSDState_abnormal = 2;

	/**
	 * Eagerly created singleton; all callers share deviceMap, sessionMap and devlist through
	 * getInstance.
	 */
	private static final LuPPCSDataCenter g_dataCenter = new LuPPCSDataCenter();
	/**
	 * True while a searchLanDevice run is active, so a second call returns at once instead of
	 * starting another search thread.
	 */
	static  boolean g_isBroadcas = false;
	static Object mLansearchLock = new Object();
	/**
	 * Static and null until initDataCenter runs; isAPModeWifi, addDevice, session creation and the
	 * broadcasts all read it.
	 */
	private static Context m_context = null;
	/**
	 * Keyed by device id, like deviceMap, but holds an entry only for devices that connectDevice
	 * or tryConnectDevice has been called for.
	 */
	private Map<String, LuPPCSSession> sessionMap = new HashMap<String, LuPPCSSession>();
	private Map<String, LuCameraModel> deviceMap = new HashMap<String, LuCameraModel>();
	/**
	 * Sorted copy of deviceMap's values, rebuilt by updateDeviceList after every add or delete so
	 * the order stays stable for display and persistence.
	 */
	private List<LuCameraModel>devlist = new ArrayList<>();

	private LuPPCSDataCenterInterface mInterface = null;

	/**
	 * 获取LuPPCSDataCenter实例对象
	 * @return
     */
	public static LuPPCSDataCenter getInstance() {
		return g_dataCenter;
	}

	/**
	 * Context 初始化数据
	 * @param ctx
     */
	public void initDataCenter(Context ctx) {
		m_context = ctx;
		LuDeviceStateCenter.getInstance().initDeviceStateCenter(ctx);
		List<LuCameraModel> cameraList = LuDefaultSetting.getDeviceInfo(ctx);
		//之前数据为空，从DB读取并清空DB中的值。
		if (cameraList.size() == 0) {
			cameraList = DeviceDB.getInstance(ctx).getDeviceList();
			DeviceDB.getInstance(ctx).clearDevice();
		}
		for (int index = 0; index < cameraList.size(); index++) {
			Log.d("LuPPCSDataCenter", "devid = "+cameraList.get(index).devId+" p2pid = "+cameraList.get(index).p2pId());
		}
		for (LuCameraModel cameraModel : cameraList) {
			deviceMap.put(cameraModel.devId, cameraModel);
		}
		updateDeviceList();
		// Runs after the device list is built, but the native API starts on its own thread, so it
		// may not be ready when this method returns.
		initSDK();
	}

	/**
	 * 初始化SDK
	 */
	public void initSDK() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("LuPPCSDataCenter", "LuPPCSParseTool vertion "+LuPPCSParseTool.getVersion());

				LuPPCSSession.initializePPCSAPI();
				LuPPCSSession.detectPPCSNetwork();
			}
		}).start();
	}

	public void deinitSDK() {
		LuPPCSSession.destroyPPCSAPI();
	}

	//设置回调
	public void setInterface(LuPPCSDataCenterInterface interfaceL) {
		// Sessions that already exist get the new callback here; sessions created later receive it
		// in connectDevice or tryConnectDevice.
		mInterface = interfaceL;
		Collection<LuPPCSSession> sessionList = sessionMap.values();
		for (LuPPCSSession session : sessionList) {
			session.setInterface(mInterface);
		}
	}

	public void updateLocalCameraInfo() {
		// Saves the whole sorted devlist, so deviceMap and devlist must already be updated before
		// this is called.
		LuDefaultSetting.setDeviceInfo(m_context, getDevlist());
	}

	public static boolean isAPModeWifi() {
		// Returns false when no local address is found; AP mode is detected only by a fixed
		// address prefix.
		String localIPAddress = LuUtils.getLocalIPAddress(m_context);
		return localIPAddress != null && localIPAddress.startsWith("192.168.100.");
	}

	/**
	 * 增加设备到Map,同时上传默认推送信息到服务器。
	 * @param devID
	 * @param devPwd
	 * @param name
	 * @return
     */
	public LuCameraModel addDevice(String devID, String devPwd, String name) {
		LuCameraModel cameraModel;
		// Reusing an existing model keeps its other fields, such as the preview path, and changes
		// only the password and alias.
		if (deviceMap.containsKey(devID)) {
			cameraModel = deviceMap.get(devID);
		} else {
			cameraModel = new LuCameraModel(m_context, devID);
		}
		cameraModel.camPwd = devPwd;
		cameraModel.camAlias = name;
		deviceMap.put(devID, cameraModel);
		updateDeviceList();
		updateLocalCameraInfo();
		Intent intent = new Intent();
		// Listeners find the changed device by the "devid" extra; this is sent before connecting,
		// so the device may still be offline.
		intent.setAction("LuDeviceStateUpdateIntentAction");
		intent.putExtra("devid", devID);
		intent.putExtra("changed", true);
		m_context.sendBroadcast(intent);
		// Creates the session if needed and starts connecting on a new thread, so this method does
		// not block on the network.
		connectDevice(devID, devPwd); //自动连接 直接调用connectDevice()方法

		// Push changes happen off the calling thread because enableSubscrib waits on the push
		// servers.
		final String p2pId = cameraModel.p2pId();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only ids accepted by useShangyunPush are subscribed; the push token is uploaded
				// for every added device either way.
				if (useShangyunPush(p2pId)) {
					AiPNSDK.getInstance().enableSubscrib(true, p2pId, "LookCam2019", AiPNSDK.g_eventChannel);
				}

				AppApplication.uploadPushToken();
			}
		}).start();
		return cameraModel;
	}


	/**
	 * 删除设备，并上传默认推送信息到服务器。
	 * @param devID
     */
	public void deleteDevice(String devID) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session != null) {
			session.destroySession();
			sessionMap.remove(devID); //断开连接，移除session
		}
		LuCameraModel model = deviceMap.get(devID);
		if (model != null) {
			FileUtil.deleteFile(model.previewPath);//删除预览图
		}
		deviceMap.remove(devID);//移除设备
		updateDeviceList();
		updateLocalCameraInfo();
		// The push subscription is keyed by the converted id, while deviceMap and sessionMap stay
		// keyed by the id passed in.
		final String p2pId = LuPPCSSession.convertViturlIDToDevId(devID);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (useShangyunPush(p2pId)) {
					AiPNSDK.getInstance().enableSubscrib(false, p2pId, "LookCam2019", AiPNSDK.g_eventChannel);
				}

				AppApplication.uploadPushToken();
			}
		}).start();
	}


	/**
	 * 删除所有设备,并上传默认推送信息到服务器。
	 */
	public void deleteAllDevice() {
		Collection<LuPPCSSession> sessionList = sessionMap.values();
		for (LuPPCSSession session : sessionList) {
			// Each session is destroyed before the map is cleared so that no connection keeps
			// running without a registry entry.
			session.destroySession();
		}
		sessionMap.clear();

		Collection<LuCameraModel> cameraModels = deviceMap.values();
		for (LuCameraModel camModel : cameraModels) {
			FileUtil.deleteFile(camModel.previewPath);
		}
		//移除设备
		deviceMap.clear();
		updateDeviceList();
		updateLocalCameraInfo();
		// Unlike deleteDevice, no per-device unsubscribe runs here; only the push token is
		// uploaded again.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppApplication.uploadPushToken();
			}
		}).start();
	}

	/**
	 * 根据id查找设备信息，判断设备是否在列表中，取出设备
	 * @param devID id
	 * @return
     */
	public LuCameraModel camModelForDevID(String devID) {
		Log.d("LuPPCSDataCenter", "will find camera for devid "+devID);
		if (!deviceMap.containsKey(devID)) {
			return null;
		}
		return deviceMap.get(devID);
	}

	/**
	 * 更新设备别名
	 * @param newAlias 新别名
	 * @param camModel 设备Model
     */
	public void updateCameraAlias(String newAlias, LuCameraModel camModel) {
		// A blank or spaces-only alias falls back to the device id; for example "  " becomes ""
		// after removing spaces, so camAlias is set to devId.
		if (newAlias.length() <= 0 || newAlias.replace(" ", "").length() <= 0) {
			newAlias = camModel.devId;
		}
		camModel.camAlias = newAlias;
		updateLocalCameraInfo();
	}

	/**
	 * 更新设备密码
	 * @param pwd 新密码
	 * @param camModel 设备model
     */
	public void updateCameraPwd(String pwd, LuCameraModel camModel) {
		camModel.camPwd = pwd;
		updateLocalCameraInfo();
		// Reconnects with the new password straight away; the session keeps the password it was
		// first created with and is given this one for the connection.
		connectDevice(camModel.devId, pwd);
	}

	public void autoConnectDevices() {
		if (deviceMap.size() == 0) {
			return ;
		}
		Collection<LuCameraModel> cameraModels = deviceMap.values();
		for (LuCameraModel camModel : cameraModels) {
			// Connects every stored device, each on its own thread through connectDevice, so this
			// returns without waiting for any connection.
			connectDevice(camModel.devId, camModel.camPwd);
		}
	}


	public void connectDevice(final String devID, final String pwd) {
		// Identical to tryConnectDevice apart from the boolean passed to the session's
		// connectDevice.
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			session = new LuPPCSSession(m_context, devID, pwd);
			session.setInterface(mInterface);
			sessionMap.put(devID, session);
		}
		final LuPPCSSession finalSession = session;
		new Thread(new Runnable() {
			@Override
			public void run() {
				finalSession.connectDevice(pwd, true);
			}
		}).start();
	}



	public void tryConnectDevice(final String devID, final String pwd) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			session = new LuPPCSSession(m_context, devID, pwd);
			session.setInterface(mInterface);
			sessionMap.put(devID, session);
		}
		final LuPPCSSession finalSession = session;
		new Thread(new Runnable() {
			@Override
			public void run() {
				finalSession.connectDevice(pwd, false);
			}
		}).start();
	}

	public void forceBreakConnect() {
		LuPPCSSession.forceBreakConnect();
	}

	public void autoReconnectDevices() {
		Log.d("LuPPCSDataCenter", "autoReconnectDevices....");
		Collection<LuCameraModel> cameraModels = deviceMap.values();
		for (final LuCameraModel camModel : cameraModels) {
			// One thread per device; devices without a session are skipped inside reconnectDevice.
			new Thread(new Runnable() {
				@Override
				public void run() {
					LuPPCSDataCenter.this.reconnectDevice(camModel.devId);
				}
			}).start();
		}
	}

	public void reconnectDevice(String devID) {
		Log.d("LuPPCSDataCenter", "reconnectDevice...."+devID);
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return;
		}
		session.reconnectDevice();
	}

	public JSONObject sendUserData(JSONObject params, String devID ,boolean waitresponse ,int timeout){
		// Each sendUserData overload returns null, or -1 for the int version, when the device has
		// no session; a JSONException from the session also yields null.
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return null;
		}
		try {
			return session.sendUserData(params, waitresponse,timeout);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public JSONObject sendUserData(JSONObject params, String devID ,boolean waitresponse){
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return null;
		}
		try {
			return session.sendUserData(params, waitresponse);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public int sendUserData(JSONObject params, String devID){
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return -1;
		}
		return session.sendUserData(params);
	}

	//重启设备
	public void rebootDevice(String devID) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return ;
		}
		session.rebootDevice();
	}

	//重置设备
	public void resetDevice(String devID) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return ;
		}
		session.resetDevice();
	}

	//校验密码
	public int checkDevicePwd(String devID, String devPwd) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return -1;
		}
		return session.checkDevicePwd(devPwd);
	}

	//获取设备类型
	public String devtypeForDevID(String devID) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			// Without a session these getters return fixed defaults: "ipc" here, 8000 for sample
			// rate and 1 for audio type, so callers get a value before the device connects.
			return "ipc";
		}
		return session.getDevType();
	}

	//开启视频
	public void startVideo(String devID, int state, int stream) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return ;
		}
		session.startVideo(state, stream);
	}

	//停止视频
	public void stopVideo(String devID) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return ;
		}
		session.stopVideo();
	}

	//开启音频输出
	public  void openListen(String devID,boolean flag){
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return ;
		}
		session.openListen(flag);
	}

	//发送音频数据
	public void sendAudioData(String devID, byte[] data ,boolean isPcmData ){
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return ;
		}
		session.sendAudioData(data,isPcmData);
	}

	public void playDeviceFile(String fileName , int userid, int state, long position ,String devID){
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return ;
		}
		session.playDeviceFile(fileName, userid, state, position);
	}
    
	public void startDownload(String devID, int userid ,String fileName ,long startpos) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return ;
		}
		session.startDownload(userid, fileName ,startpos);
	}

	//停止下载
	public void stopDownload(String devID) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return ;
		}
		session.stopDownload();
	}

	//获取采样率
	public int getSamplerate(String devID) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return 8000;
		}
		return session.getSamplerate();
	}

	//获取音频类型
	public int getAudioType(String devID) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return 1;
		}
		return session.getAudioType();
	}

	//是否配置WiFi
	public boolean isConfigedWiFi(String devID) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return false;
		}
		return session.isConfigedWiFi();
	}

	//是否支持时间格式
	public boolean supportTimeForDevid(String devID) {
		LuPPCSSession session = sessionMap.get(devID);
		if (session == null) {
			return false;
		}
		return session.supportTime;
	}

	//排序
	private void updateDeviceList() {
		// Rebuilt from scratch instead of patched, so devlist always matches deviceMap exactly;
		// the order comes from LuCameraModel's natural ordering.
		devlist.clear();
		Collection<LuCameraModel> cameraModels = deviceMap.values();
		for (LuCameraModel camModel: cameraModels){
			devlist.add(camModel);
		}
		Collections.sort(devlist);
	}

	//获取设备列表
	public List<LuCameraModel>getDevlist() {
		// Returns the live list, not a copy; updateDeviceList clears and refills this same object,
		// so a caller holding it sees each change.
		return devlist;
	}

	//开启注册局域网搜索
	static boolean isRegistLanSearch = false;   // 是否正在执行 registLanSearch 方法
	public void registLanSearch(){
		if( isRegistLanSearch ){
			return;
		}

		// The flag is set before the thread starts and cleared only when the native registration
		// returns, so calls made during registration are ignored.
		isRegistLanSearch = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				LuPPCSParseTool.registLanSearch(LuPPCSDataCenter.this);
				isRegistLanSearch = false;
			}
		}).start();
	}


	public void stopLanSearch(){

	}

	/**
	 * 开启局域网设备搜索
	 *
	 * 规定6次进行搜索。
	 */
	public void searchLanDevice() {
		if( g_isBroadcas ){
			return;
		}
		// Set before the search thread starts so that a second call made right away returns at the
		// check above.
		g_isBroadcas = true;

		Log.d(TAG, "enter lan search ");

		registLanSearch();  // 保证注册局域网回调函数

		// 在一个线程中最多搜索 6 次
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop runs six times, sleeping 300 ms after each search while holding
				// mLansearchLock, so one search lasts about 1.8 seconds unless g_isBroadcas is
				// cleared earlier, which ends the loop at its next pass.
				int trycount = 6;
				do {
					synchronized (mLansearchLock) {
						if( g_isBroadcas == false ){
							break;
						}
						Log.d(TAG, "do lan search " + trycount);

						LuPPCSParseTool.doLanSearch( LuUtils.getLocalIPAddress(m_context));
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} while( --trycount > 0 );
				// Cleared when the loop ends so the next searchLanDevice call can start a new run.
				g_isBroadcas = false;
			}
		}).start();
	}

	//发现设备
	@Override
	public void didFindLanDevice(String devID) {
		Log.d(TAG, "didFindLanDevice "+devID);

		Intent intent = new Intent();
		intent.setAction(g_lanDeviceSearchNotification);
		// The found id is converted with convertToViturlDevID before broadcast, so receivers get
		// the same kind of id the device map is keyed by.
		intent.putExtra("devid", LuPPCSSession.convertToViturlDevID(devID));
		m_context.sendBroadcast(intent);
	}

	//判断设备是否使用上云推送
	public static boolean useShangyunPush(String devid) {
		boolean useShangyun = false;
		// GHBB ids always qualify. FHBB and BHCC ids need at least eleven characters with six
		// digits after the prefix: substring(5, 11) takes them, so "FHBB-015003-…" gives 15003,
		// which is not above 15003 and qualifies, while 15004 does not. Any other prefix returns
		// false.
		if (devid.startsWith("GHBB")) {
			useShangyun = true;
		} else if (devid.startsWith("FHBB")) {
			useShangyun = true;
			String middleString = devid.substring("FHBB-".length(), "FHBB-015000".length());
			int middleVal = Integer.valueOf(middleString);
			Log.d("LuPPCSDataCenter", devid+" middle string is "+middleString+" middle value = "+middleVal);
			if (middleVal > 15003) {
				useShangyun = false;
			}

		} else if (devid.startsWith("BHCC")) {
            useShangyun = true;
			String middleString = devid.substring("BHCC-".length(), "BHCC-015000".length());
			int middleVal = Integer.valueOf(middleString);

			Log.d("LuPPCSDataCenter", devid+" middle string is "+middleString+" middle value = "+middleVal);
			// BHCC ids qualify only inside the two inclusive ranges; for example 900 qualifies and
			// 5000 does not.
			if ((middleVal >= 878 && middleVal <= 927) || (middleVal >= 10003 && middleVal <= 14002) ) {

			} else {
				useShangyun = false;
			}
		}
		return useShangyun;
	}


	//初始化NDT推送
	public void initNDTPush() {
		if (UiUtil.g_current_oem == UiUtil.g_oem_lookcam) {
			AiPNSDK.getInstance().initSPSSDK();
			// Stops after initialising the push SDK when in AP mode, skipping the queries and the
			// subscription sync.
			if (isAPModeWifi()) {
				return;
			}

			int ret = AiPNSDK.getInstance().checkSPSQuery("GHBB-000003-LXFMP");
			// The HTTP query is used only when checkSPSQuery returns a negative result.
			if ( ret < 0 ) {
				AiPNSDK.getInstance().checkHttpQuery("GHBB-000003-LXFMP");
			}
			checkSubscribInfo();
		}
	}

	//重制NDT红点
	public void resetNDTBadge() {
		if (UiUtil.g_current_oem == UiUtil.g_oem_lookcam) {
			AiPNSDK.getInstance().resetBadge();
		}
	}


	private boolean isCheckSubscrib = false;
	public void checkSubscribInfo() {
		// Guards against a nested call starting a second check; the flag is cleared only after
		// checkSubscrib and any automatic subscription have finished.
		if(isCheckSubscrib) {
			return ;
		}
		isCheckSubscrib = true;
		if (UiUtil.g_current_oem == UiUtil.g_oem_lookcam) {
			int ret = AiPNSDK.getInstance().checkSubscrib();
			// Only a result of zero or more, or -113, leads to the subscription sync.
			if (ret >= 0 || ret == -113) {
				// auto update all device subscrib;
				autoSubscrib();
			}
		}
		isCheckSubscrib = false;
	}

	public void autoSubscrib() {
		if (UiUtil.g_current_oem != UiUtil.g_oem_lookcam) {
			return ;
		}
		doAutoSubscrib(AiPNSDK.getInstance().dpsSubDIDArr, AiPNSDK.g_AGName_DPS);
		// DPS subscriptions are always synced; FCM subscriptions only when an FCM token is
		// present.
		if (AiPNSDK.g_fcmToken != null && AiPNSDK.g_fcmToken.length() > 0) {
			doAutoSubscrib(AiPNSDK.getInstance().fcmSubDIDArr, AiPNSDK.g_AGName_FCM);
		}
	}


	/**
	 * Makes the server list match the local devices: for example, with local A and B eligible and
	 * server list B and C, A is subscribed, C is unsubscribed and B is left alone. Entries whose
	 * "DID" cannot be read are skipped.
	 */
	public void doAutoSubscrib(JSONArray allArr, String serverType) {
		List<LuCameraModel> devlist = getDevlist();
		List<String> waitSubscribArr = new ArrayList<String>();
		List<String> needUnsubscribArr = new ArrayList<String>();
		for (int index = 0; index < devlist.size(); index++) {
			String did = devlist.get(index).p2pId();
			if (useShangyunPush(did)) {
				waitSubscribArr.add(did);
			}
		}
		for (int index = 0; index < allArr.length(); index++) {
			try {
				String did = allArr.getJSONObject(index).getString("DID");
				// A device that is already on the server is removed from the wait list, so it is
				// not subscribed again.
				if (waitSubscribArr.contains(did)) {
					waitSubscribArr.remove(did);
				} else {
					needUnsubscribArr.add(did);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Log.d("LuPPCSDataCenter", "need subscrib device arr is "+waitSubscribArr);
		for (int index = 0; index < waitSubscribArr.size(); index++) {
			String did = waitSubscribArr.get(index);
			AiPNSDK.getInstance().enableSubscrib(true, did, "LookCam2019", AiPNSDK.g_eventChannel, serverType);
		}

		Log.d("LuPPCSDataCenter", "need unsubscrib device arr is "+needUnsubscribArr);
		for (int index = 0; index < needUnsubscribArr.size(); index++) {
			String did = needUnsubscribArr.get(index);
			AiPNSDK.getInstance().enableSubscrib(false, did, "LookCam2019", AiPNSDK.g_eventChannel, serverType);
		}
	}
}
