/*
 * Manages one peer-to-peer session to a device identified by a device ID: library setup,
 * conversion between short and dashed IDs, connecting, password login, JSON commands, and
 * receiving command, video and download streams. connectDevice starts a LuConnectRunnable thread
 * and blocks on a latch until that thread has connected, started the command reader and tried
 * LoginDev. Each LuReceiveDataRunnable reads one channel and queues copies of each chunk to a
 * LuProcReceivedDataRunable, which decodes them through LuPPCSParseTool. Decoded results return
 * through the handle* callbacks, which wake a waiting synchronous command, broadcast the JSON or
 * forward media to mInterface. isReceiveData is the shared stop flag for every reader and decoder
 * loop, and when the command reader stops it disconnects and starts a new connect.
 */
package com.view.ppcs.DataCenter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_NetInfo;
import com.p2p.pppp_api.st_PPCS_Session;
import com.view.ppcs.util.UiUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import mykj.ppcstool.com.LuPPCSParseTool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives decoded data as the parse-tool callback for its device ID; the constructor registers it
 * and destroySession unregisters it, so one instance per device ID is expected at a time.
 */
public class LuPPCSSession implements LuPPCSParseTool.LuPPCSParseToolCallback {
	private static final String TAG = "LuPPCSSession";
	private LuPPCSDataCenterInterface mInterface = null;
	//通道定义
	private static final byte YJP2PCnIdStreamData	= (byte)0x00;
	/**
	 * Channel numbers passed to PPCS_Read and PPCS_Write; JSON commands and, in sendAudioData,
	 * outgoing audio are both written on channel 1.
	 */
	private static final byte YJP2PCnIdCmdData	= (byte)0x01;
	private static final byte YJP2PCnIdAudioData	= (byte)0x02;
	private static final byte YJP2PCnIdDownload 	= (byte)0x03;
	/**
	 * Thread type codes; each LuReceiveDataRunnable and LuProcReceivedDataRunable uses its type to
	 * pick the channel it reads and the decode call it makes.
	 */
	public static int g_threadType_cmd = 1;
	public static int g_threadType_video = 2;
	public static int g_threadType_download = 3;

	private boolean hasPwd = false;

	private static final int LuDeviceWorkMode_ap = 0;
	private static final int LuDeviceWorkMode_p2p = 1;
	private static final int LuDeviceWorkMode_relay = 2;
	@Retention(RetentionPolicy.CLASS)
	public @interface LuDeviceWorkMode{}
	@LuDeviceWorkMode
	private int workmode = LuDeviceWorkMode_ap;

	/**
	 * maxConnectNum, curConnectNum, samplerate, audioType and devType are overwritten by
	 * loginDevice from the LoginDev reply; a key absent from the reply leaves the current value,
	 * so samplerate stays 8000 when SampleRate is missing.
	 */
	private int maxConnectNum = 0;
	private int curConnectNum = 0;
	private int samplerate = 8000;			//默认8k
	private int audioType = 1;				//默认为1，不等于1时audioType无效
	private String devType = "ipc";

	private String mDevid = null;
	private String mPwd = null;

	/**
	 * Server string passed to PPCS_ConnectByServer for IDs starting with PPCS.
	 */
	private static final String g_ppcs_init_string = "EBGAEIBIKHJJGFJKEOGCFAEPHPMAHONDGJFPBKCPAJJMLFKBDBAGCJPBGOLKIKLKAJMJKFDOOFMOBECEJIMM";

	/**
	 * Passed to PPCS_Initialize by initializePPCSAPI.
	 */
	private static final String g_hekai_init_string = "EEGDFHBIKAJNGBJOENGPFNECHDMAHONCGLFNBJCKAMJLLBLMDAAACPPHGMLOJALMAIMJKFDNOOMHBNCJJLMP";

	/**
	 * Server string passed to PPCS_ConnectByServer for IDs starting with FHBB, GHBB, HHBB, IHBB,
	 * JHBB or KHBB.
	 */
	private static final String g_mykj_init_string = "EEGDFHBLKGJIGEJLEIGIFKEHHANKHMNDHDFMBFDKADJEKEKJDPBHDJPKHOKGIBKNBJNMKOCKPONAAI";

	private static final String g_rtos_init_string = "EFGBFFBJKEJKGGJJEEGFFHELHHNNHONHGLFNBHCCAEJDLNLPDDAGCIOFGDLGJMLAAOMOKCDLOONOBICJJIMM";

	/**
	 * -1 means no open session; only the first connect thread that succeeds sets it, under
	 * mSessionLock, and disConnect or a failed login resets it to -1.
	 */
	private int sessionID = -1;
	/**
	 * Every result of a connect attempt is added, including negative error codes, so connectDevice
	 * can find invalid-ID codes after the latch opens.
	 */
	private List<Integer> sessionIDList = new ArrayList<Integer>();
	private boolean isLogined = false;

	private int timezone = 0;
	/**
	 * Set once a connect returns an invalid ID or prefix; connectDevice then refuses all further
	 * attempts for this instance.
	 */
	private boolean isInvalidID = false;
	/**
	 * Set by destroySession; stops new connects and makes handleVideoData drop frames.
	 */
	private boolean isDestroyed = false;
	private static final int LuPPCSSessionConnectState_none = 0;
	private static final int LuPPCSSessionConnectState_connecting = 1;
	private static final int LuPPCSSessionConnectState_connected = 2;
	@Retention(RetentionPolicy.CLASS)
	public @interface LuPPCSSessionConnectState{}
	@LuPPCSSessionConnectState
	private int connectState = LuPPCSSessionConnectState_none;
	/**
	 * Set by disConnect and cleared at the start of each connectDevice; the login retry loop and
	 * the connect result check both read it to abandon an attempt.
	 */
	private boolean bForceDisconnect = false;
	/**
	 * Static, so one flag covers every session object: PPCS_Initialize runs at most once until
	 * destroyPPCSAPI clears it, and connectDevice does nothing while it is false.
	 */
	private static boolean g_isInitPPCSAPI = false;
	/**
	 * Static and reassigned by every constructor, so broadcasts from any session use the context
	 * of the most recently constructed one.
	 */
	private static Context m_context = null;
	/**
	 * Connect threads from connectDevice are created in this group, named after the device ID.
	 */
	private ThreadGroup mThreadGroup = null;
	/**
	 * Guards the claim of sessionID by a connect thread, the result handling in connectDevice and
	 * the teardown in disConnect.
	 */
	private Object mSessionLock = new Object();

	/**
	 * Shared run flag for all reader and decoder threads of this session; clearing it makes each
	 * loop end within one 10 ms read timeout or at its next wake-up.
	 */
	private boolean isReceiveData = false;
	/**
	 * handleVideoData forwards frames only while this is true; startVideo and playDeviceFile set
	 * it, stopVideo and a playback stop (state 5) clear it.
	 */
	private boolean isOpenedVideo = false;

	/**
	 * Created by connectDevice with one count per connect thread; each connect thread counts it
	 * down once on every path, which releases connectDevice.
	 */
	private CountDownLatch mLoginLatch = null;
	/**
	 * Held for the whole send-and-wait of a synchronous command and by handleCmdData, so only one
	 * synchronous command is in flight; wait() releases it so the reply can be delivered.
	 */
	private Object	mOperateLock = new Object();
	/**
	 * Name of the command whose reply a synchronous sender is waiting for; handleCmdData hands the
	 * first reply with this cmd to the waiter instead of broadcasting it.
	 */
	private String		mWaitCmd = null;
	private JSONObject	mWaitRetJson = null;

	/**
	 * Last GetDevInfo reply stored by handleCmdData, cleared on disconnect; isConfigedWiFi reads
	 * it.
	 */
	private JSONObject mDevinfoJson = null;

	/**
	 * Set from the LoginDev reply field time, true only when it equals 1.
	 */
	public boolean supportTime = false;

	/**
	 * Reader references are null when no reader of that type runs; each reader clears its own on
	 * exit so startVideo and startDownload can start a new one.
	 */
	private LuReceiveDataRunnable mReceiveCmdRunable = null;
	private LuReceiveDataRunnable mReceiveVideoRunable = null;
	private LuReceiveDataRunnable mReceiveDownloadRunable = null;
	/**
	 * Decoder threads are started lazily by the reader of the same type when its first data
	 * arrives.
	 */
	private LuProcReceivedDataRunable mProcReceiveCmdRunable = null;
	private LuProcReceivedDataRunable mProcReceiveVideoRunable = null;
	private LuProcReceivedDataRunable mProcReceiveDownloadRunable = null;

	/**
	 * Counts consecutive connect attempts of one auto-reconnect chain: the first call makes it 1,
	 * two retries bring it to 3, and 3 < 3 then stops retrying and resets it to 0; success,
	 * disconnect and any stop also reset it.
	 */
	private int mConnectTryCount = 0;
	public LuPPCSSession(Context c, String devid, String pwd) {
		Log.d(TAG, "devid = " + devid);
		m_context = c;
		mDevid = devid;
		mPwd = pwd;
		sessionID = -1;
		isLogined = false;
		samplerate = 8000; //默认采样率
		audioType = 1;
		// Offset in whole hours, truncated by integer division: +5:30 gives 19800000 ms / 3600000
		// = 5, and -3:30 gives -3; sendData passes it to encodeJson.
		timezone = TimeZone.getDefault().getOffset((new Date()).getTime())/3600000;
		mThreadGroup = new ThreadGroup(devid);
		// Registration by device ID routes decoded data for this device to the handle* methods
		// below.
		LuPPCSParseTool.registCallback(devid, this);
	}

	public String getDevType() {
		return devType;
	}

	/**
	 * Returns 0 without calling the library when the static flag is already set; otherwise returns
	 * the PPCS_Initialize result.
	 */
	public static int initializePPCSAPI() {
		if (g_isInitPPCSAPI) {
			return 0;
		}
		g_isInitPPCSAPI = true;
		int api_version = PPCS_APIs.PPCS_GetAPIVersion();
		// The version packs four bytes, high byte first, so 0x04020100 is logged as 4.2.1.0.
		Log.d(TAG, String.format("PPCS_API Version(0x%X): %d.%d.%d.%d\n",
				api_version,
				((api_version & 0xff000000) >> 24),
				((api_version & 0x00ff0000) >> 16),
				((api_version & 0x0000ff00) >> 8 ),
				((api_version & 0x000000ff) >> 0 )
		));
		//!!!PPCS_Initialize() 就只需要呼叫一次，so，整個 APP 的 lifetime 都只需要呼叫一次就夠了
		String initStr = g_hekai_init_string;
		int ret = PPCS_APIs.PPCS_Initialize(initStr.getBytes());
		Log.d(TAG, String.format("PPCS_Initialize done! ret= %d \n", ret));
		return ret;
	}

	public static void destroyPPCSAPI() {
		if (!g_isInitPPCSAPI) {
			return;
		}
		//!!!PPCS_DeInitialize() 就只需要呼叫一次，so，整個 APP 的 lifetime 都只需要呼叫一次就夠了
		PPCS_APIs.PPCS_DeInitialize();
		g_isInitPPCSAPI = false;
	}

	/**
	 * Only logs the network probe results, including the NAT type; codes other than 0 to 3 are not
	 * logged.
	 */
	public static void detectPPCSNetwork() {
		Log.d(TAG, "---------------will PPCS_NetworkDetect()---------------");
		st_PPCS_NetInfo st_NetInfo = new st_PPCS_NetInfo();

		int ret = PPCS_APIs.PPCS_NetworkDetect(st_NetInfo, 0);
		Log.d(TAG, String.format("PPCS_NetworkDetect() ret = %d\n", ret));
		Log.d(TAG, String.format("---------------- NetInfo: ----------------\n"));
		Log.d(TAG, String.format("My Lan IP:%s\n", st_NetInfo.getMyLanIP()));
		Log.d(TAG, String.format("My Wan IP:%s\n", st_NetInfo.getMyWanIP()));
		Log.d(TAG, String.format("Internet Reachable:%s\n", st_NetInfo.getbFlagInternet() == 1 ? "Yes" : "No"));
		Log.d(TAG, String.format("P2P Server IP resolved:%s\n", st_NetInfo.getbFlagHostResolved() == 1 ? "Yes" : "No"));
		Log.d(TAG, String.format("Server Hello Ack:%s\n", st_NetInfo.getbFlagServerHello() == 1 ? "Yes" : "No"));
		switch (st_NetInfo.getNAT_Type()) {
			case 0:
				Log.d(TAG, "Local NAT Type         : Unknow\n");
				break;
			case 1:
				Log.d(TAG, "Local NAT Type         : IP-Restricted Cone\n");
				break;
			case 2:
				Log.d(TAG, "Local NAT Type         : Port-Restricted Cone\n");
				break;
			case 3:
				Log.d(TAG, "Local NAT Type         : Symmetric\n");
				break;
		}
		Log.d(TAG, "------------------------------------------\n");
	}

	/**
	 * The probe connects with mode 0x7F. Only not-online, invalid ID, invalid prefix or invalid
	 * parameter count as offline. Any other result counts as online, including a timeout or a
	 * handle, which is closed again.
	 */
	public static boolean isOnlineState(String strDevid) {
		Log.d(TAG, strDevid + " will check session state...0x7F");
		int session = LuPPCSConnect(strDevid, (byte)0x7F);
		Log.d(TAG, strDevid + " will check session state " + session);
		if (session >= 0) PPCS_APIs.PPCS_Close(session);

		return !(session == ERROR_P2P_DEVICE_NOT_ONLINE ||
				 session == ERROR_P2P_INVALID_ID ||
				 session == ERROR_P2P_INVALID_PREFIX ||
				 session == ERROR_P2P_INVALID_PARAMETER);
	}

	/**
	 * Rebuilds a dashed ID from a short one: the first character picks a four-letter prefix,
	 * characters 1 to 6 form the middle and the rest the suffix, so 9123456ABCDE becomes
	 * AHCC-123456-ABCDE. An unlisted first character gives an empty prefix (X123456AB becomes
	 * -123456-AB), and an input shorter than 7 characters throws StringIndexOutOfBoundsException.
	 */
	public static String convertViturlIDToDevId(String viturlId) {
		if (viturlId == null || viturlId.startsWith("PPCS-") ||
				viturlId.startsWith("RTOS-")) {
			return viturlId;
		}
		String title = "";
		if (viturlId.startsWith("9")) {
			title = "AHCC";
		} else if (viturlId.startsWith("B")) {
			title = "BHCC";
		} else if (viturlId.startsWith("C")) {
			title = "CHCC";
		} else if (viturlId.startsWith("F")) {
			title = "FHBB";
		} else if (viturlId.startsWith("G")) {
			title = "GHBB";
		}  else if (viturlId.startsWith("H")) {
			title = "HHBB";
		}  else if (viturlId.startsWith("I")) {
			title = "IHBB";
		} else if (viturlId.startsWith("J")) {
			title = "JHBB";
		} else if (viturlId.startsWith("K")) {
			title = "KHBB";
		}

		return String.format("%s-%s-%s", title, viturlId.substring(1, 7), viturlId.substring(7, viturlId.length()));
	}

	/**
	 * Reverses convertViturlIDToDevId: AHCC-123456-ABCDE becomes 9123456ABCDE. An ID that does not
	 * split into exactly three parts is returned unchanged, and an unlisted prefix is kept as it
	 * is, e.g. XYZW-1-2 becomes XYZW12.
	 */
	public static String convertToViturlDevID(String devId) {
		if (devId == null || devId.startsWith("PPCS-") ||
				devId.startsWith("RTOS-")) {
			return devId;
		}
		String strList[] = devId.split("-");
		if (strList.length != 3) {
			return devId;
		}

		String prefix = strList[0];
		String mid = strList[1];
		String suffix = strList[2];

		if (prefix.equals("AHCC")) {
			prefix = "9";
		} else if (prefix.equals("BHCC")) {
			prefix = "B";
		} else if (prefix.equals("CHCC")) {
			prefix = "C";
		} else if (prefix.equals("FHBB")) {
			prefix = "F";
		} else if (prefix.equals("GHBB")) {
			prefix = "G";
		}  else if (prefix.equals("HHBB")) {
			prefix = "H";
		}  else if (prefix.equals("IHBB")) {
			prefix = "I";
		} else if (prefix.equals("JHBB")) {
			prefix = "J";
		} else if (prefix.equals("JHBB")) {
			prefix = "J";
		} else if (prefix.equals("KHBB")) {
			prefix = "K";
		}

		return String.format("%s%s%s", prefix, mid, suffix);
	}

	/**
	 * Tests the dashed form, so short IDs must be converted first, as connectDevice does; a null
	 * ID throws NullPointerException.
	 */
	public static boolean isMYKJPlatform(String devid) {
		return devid.startsWith("FHBB") ||
				devid.startsWith("GHBB") ||
					devid.startsWith("HHBB") ||
						devid.startsWith("IHBB") ||
							devid.startsWith("JHBB")  ||
								devid.startsWith("KHBB") ;
	}

	/**
	 * Picks the connect call by ID prefix and returns its result: a session handle of 0 or more,
	 * or one of the negative ERROR_P2P codes below; the caller owns a returned handle and must
	 * close it.
	 */
	public static int LuPPCSConnect(String devid, byte bEnableLanSearch) {
		int session = 0;
		if (devid.startsWith("FHBB") ||
				devid.startsWith("GHBB") ||
					devid.startsWith("HHBB") ||
						devid.startsWith("IHBB") ||
							devid.startsWith("JHBB")  ||
								devid.startsWith("KHBB") ) {
			session = PPCS_APIs.PPCS_ConnectByServer(devid, bEnableLanSearch, (byte)0, g_mykj_init_string);
		} else if (devid.startsWith("PPCS")) {
			session = PPCS_APIs.PPCS_ConnectByServer(devid, bEnableLanSearch, (byte)0, g_ppcs_init_string);
		} else {
			session = PPCS_APIs.PPCS_Connect(devid, bEnableLanSearch, (byte) 0);
		}

		return session;
	}

	/**
	 * Calls the library's connect break, the same call disConnect makes, to end connect calls
	 * still in progress.
	 */
	public static void forceBreakConnect() {
		//强制停止连接操作
		PPCS_APIs.PPCS_Connect_Break();
	}

	/**
	 * Runs one connect attempt on its own thread; the session that wins it is logged in here, and
	 * connectDevice reads the outcome only after the latch opens.
	 */
	public class LuConnectRunnable implements Runnable {
		private byte lanSearch = 0;
		private LuPPCSSession sessionClass = null;
		public LuConnectRunnable(byte bLanSearch, LuPPCSSession s) {
			lanSearch = bLanSearch;
			sessionClass = s;
		}

		@Override
		public void run() {
			Log.d(TAG, "lansearch is " + lanSearch);
			// Connect calls need the dashed ID, so a stored short ID is converted first.
			String strDevId = LuPPCSSession.convertViturlIDToDevId(sessionClass.mDevid);

			long st_startTime = System.currentTimeMillis();

			int session = LuPPCSSession.LuPPCSConnect(strDevId, lanSearch);
			long st_endTime = System.currentTimeMillis();

			long st_cost = st_endTime - st_startTime;
			sessionClass.sessionIDList.add(session);
			if (session >= 0)
			{
				st_PPCS_Session SInfo = new st_PPCS_Session();
				// PPCS_Check fills SInfo with the route; the work mode below reads its mode field
				// even when the check does not return success, with 0 taken as direct P2P and
				// anything else as relay.
				if (PPCS_APIs.PPCS_Check(session, SInfo) == ERROR_P2P_SUCCESSFUL)
				{
					Log.d(TAG, String.format("%s-----%s--bEnableLanSearch: %d, Session: %d, Time: %d ms, Remote Addr : %s:%d [Success]",
							strDevId,
							lanSearch == 0x3F ? "Lan" : SInfo.getMode() == 0 ? "P2P" : "RLY", lanSearch, session, st_cost, SInfo.getRemoteIP(), SInfo.getRemotePort()));
				}
				// When several connect threads succeed, only the first to get here keeps its
				// handle; any later one finds sessionID set and closes its own handle in the else
				// branch.
				synchronized (sessionClass.mSessionLock) {
					if (sessionClass.sessionID < 0) {
						sessionClass.sessionID = session;
						if (lanSearch == 0x3F && LuPPCSDataCenter.isAPModeWifi()) {
							sessionClass.workmode = LuDeviceWorkMode_ap;
						} else if (SInfo.getMode() == 0) {
							sessionClass.workmode = LuDeviceWorkMode_p2p;
						} else {
							sessionClass.workmode = LuDeviceWorkMode_relay;
						}

						// The flag must be true and sessionID set before the reader is built,
						// because the reader copies sessionID in its constructor and its loop ends
						// at once while the flag is false.
						isReceiveData = true;
						mReceiveCmdRunable = new LuReceiveDataRunnable(sessionClass, g_threadType_cmd);
						Thread thread = new Thread(mReceiveCmdRunable);
						thread.start();

						// Up to three LoginDev attempts 20 ms apart, each waiting up to 2 s for a
						// reply: failures drop loginTry 3 to 2 to 1 to 0 and the loop breaks; it
						// also stops early on a cleared session or a forced disconnect.
						// mSessionLock stays held throughout.
						int loginTry = 3;
						while (!loginDevice()) {
							try {
								Thread.sleep(20);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							loginTry--;
							Log.d(TAG, "try login device after 20ms");
							if (sessionClass.sessionID < 0
									|| loginTry <= 0 || sessionClass.bForceDisconnect) {
								break;
							}
						}

						if (mLoginLatch != null) {
							mLoginLatch.countDown();
						}
					} else {
						PPCS_APIs.PPCS_Close(session);
						if (mLoginLatch != null) {
							Log.d(TAG, mDevid + " wakeup connect result");
							mLoginLatch.countDown();
						}
					}
				}
			}
			else
			{
				Log.d(TAG, String.format("%s--%s--bEnableLanSearch: %d - PPCS_Connect failed : %d. [%s], Time: %d ms",
						strDevId,
						((63 == lanSearch) ? "Lan" : ((32 == lanSearch) ? "P2P" : "RLY")),
						lanSearch, session, getP2PErrorCodeInfo(session),
						st_cost));
				// An invalid ID or prefix is final for this instance: isInvalidID blocks later
				// connects and disConnect then reports the invalid state instead of offline.
				if (session == ERROR_P2P_INVALID_ID ||
						session == ERROR_P2P_INVALID_PREFIX) {
					sessionClass.isInvalidID = true;
					//发送离线消息
					LuDeviceStateCenter.getInstance().updateState(LuDeviceStateCenter.LuDeviceState_invalid_id, sessionClass.mDevid);
				}
				if (mLoginLatch != null) {
					Log.d(TAG, mDevid + " wakeup connect result 222");
					mLoginLatch.countDown();
				}
			}
		}
	}

	/**
	 * Result codes returned by the PPCS calls; getP2PErrorCodeInfo maps each to its name.
	 */
	private static final int ERROR_P2P_SUCCESSFUL									= 0;
	private static final int ERROR_P2P_NOT_INITIALIZED								= -1;
	private static final int ERROR_P2P_ALREADY_INITIALIZED							= -2;
	private static final int ERROR_P2P_TIME_OUT										= -3;
	private static final int ERROR_P2P_INVALID_ID									= -4;
	private static final int ERROR_P2P_INVALID_PARAMETER							= -5;
	private static final int ERROR_P2P_DEVICE_NOT_ONLINE							= -6;
	private static final int ERROR_P2P_FAIL_TO_RESOLVE_NAME							= -7;
	private static final int ERROR_P2P_INVALID_PREFIX								= -8;
	private static final int ERROR_P2P_ID_OUT_OF_DATE								= -9;
	private static final int ERROR_P2P_NO_RELAY_SERVER_AVAILABLE					= -10;
	private static final int ERROR_P2P_INVALID_SESSION_HANDLE						= -11;
	private static final int ERROR_P2P_SESSION_CLOSED_REMOTE						= -12;
	private static final int ERROR_P2P_SESSION_CLOSED_TIMEOUT						= -13;
	private static final int ERROR_P2P_SESSION_CLOSED_CALLED						= -14;
	private static final int ERROR_P2P_REMOTE_SITE_BUFFER_FULL						= -15;
	private static final int ERROR_P2P_USER_LISTEN_BREAK							= -16;
	private static final int ERROR_P2P_MAX_SESSION									= -17;
	private static final int ERROR_P2P_UDP_PORT_BIND_FAILED							= -18;
	private static final int ERROR_P2P_USER_CONNECT_BREAK							= -19;
	private static final int ERROR_P2P_SESSION_CLOSED_INSUFFICIENT_MEMORY			= -20;
	private static final int ERROR_P2P_INVALID_APILICENSE							= -21;
	private static final int ERROR_P2P_FAIL_TO_CREATE_THREAD						= -22;

	/**
	 * Codes outside the table give a text with the number, e.g. -30 gives (-30)Unknow, something
	 * is wrong!.
	 */
	public static String getP2PErrorCodeInfo(int errCode) {
		String result = null;
		switch (errCode) {
			case ERROR_P2P_SUCCESSFUL :
				result = "ERROR_P2P_SUCCESSFUL";
				break;
			case ERROR_P2P_NOT_INITIALIZED :
				result = "ERROR_P2P_NOT_INITIALIZED";
				break;
			case ERROR_P2P_ALREADY_INITIALIZED :
				result = "ERROR_P2P_ALREADY_INITIALIZED";
				break;
			case ERROR_P2P_TIME_OUT :
				result = "ERROR_P2P_TIME_OUT";
				break;
			case ERROR_P2P_INVALID_ID :
				result = "ERROR_P2P_INVALID_ID";
				break;
			case ERROR_P2P_INVALID_PARAMETER :
				result = "ERROR_P2P_INVALID_PARAMETER";
				break;
			case ERROR_P2P_DEVICE_NOT_ONLINE :
				result = "ERROR_P2P_DEVICE_NOT_ONLINE";
				break;
			case ERROR_P2P_FAIL_TO_RESOLVE_NAME :
				result = "ERROR_P2P_FAIL_TO_RESOLVE_NAME";
				break;
			case ERROR_P2P_INVALID_PREFIX :
				result = "ERROR_P2P_INVALID_PREFIX";
				break;
			case ERROR_P2P_ID_OUT_OF_DATE :
				result = "ERROR_P2P_ID_OUT_OF_DATE";
				break;
			case ERROR_P2P_NO_RELAY_SERVER_AVAILABLE :
				result = "ERROR_P2P_NO_RELAY_SERVER_AVAILABLE";
				break;
			case ERROR_P2P_INVALID_SESSION_HANDLE :
				result = "ERROR_P2P_INVALID_SESSION_HANDLE";
				break;
			case ERROR_P2P_SESSION_CLOSED_REMOTE :
				result = "ERROR_P2P_SESSION_CLOSED_REMOTE";
				break;
			case ERROR_P2P_SESSION_CLOSED_TIMEOUT :
				result = "ERROR_P2P_SESSION_CLOSED_TIMEOUT";
				break;
			case ERROR_P2P_SESSION_CLOSED_CALLED :
				result = "ERROR_P2P_SESSION_CLOSED_CALLED";
				break;
			case ERROR_P2P_REMOTE_SITE_BUFFER_FULL :
				result = "ERROR_P2P_REMOTE_SITE_BUFFER_FULL";
				break;
			case ERROR_P2P_USER_LISTEN_BREAK :
				result = "ERROR_P2P_USER_LISTEN_BREAK";
				break;
			case ERROR_P2P_MAX_SESSION :
				result = "ERROR_P2P_MAX_SESSION";
				break;
			case ERROR_P2P_UDP_PORT_BIND_FAILED :
				result = "ERROR_P2P_UDP_PORT_BIND_FAILED";
				break;
			case ERROR_P2P_USER_CONNECT_BREAK :
				result = "ERROR_P2P_USER_CONNECT_BREAK";
				break;
			case ERROR_P2P_SESSION_CLOSED_INSUFFICIENT_MEMORY :
				result = "ERROR_P2P_SESSION_CLOSED_INSUFFICIENT_MEMORY";
				break;
			case ERROR_P2P_INVALID_APILICENSE :
				result = "ERROR_P2P_INVALID_APILICENSE";
				break;
			case ERROR_P2P_FAIL_TO_CREATE_THREAD :
				result = "ERROR_P2P_FAIL_TO_CREATE_THREAD";
				break;
			default:
				result = String.format("(%d)Unknow, something is wrong!", errCode);
				break;
		}

		return result;
	}

	/**
	 * isDestroyed is set before disConnect, so the reconnect started by the exiting command reader
	 * returns at once from connectDevice.
	 */
	public void destroySession() {
		isDestroyed = true;
		isReceiveData = false;
		disConnect();
		LuPPCSParseTool.unregistCallback(mDevid);
	}

	/**
	 * Locks on this, the same monitor connectDevice uses for its state check.
	 */
	public void setInterface(LuPPCSDataCenterInterface aInterface) {
		synchronized (this) {
			this.mInterface = aInterface;
		}
	}

	public int getSamplerate() {
		return samplerate;
	}

	public int getAudioType() {
		return audioType;
	}

	/**
	 * Returns false only when the stored device info has an empty wifissid; with no device info
	 * yet, or no wifissid key (the exception path), it returns true.
	 */
	public boolean isConfigedWiFi() {
		if (mDevinfoJson != null) {
			try {
				if (mDevinfoJson.getString("wifissid").length() > 0) {
					return true;
				} else {
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * While a connect is in progress it only breaks the connect and returns false; connectDevice
	 * then sees bForceDisconnect and closes the session itself. Otherwise it tears everything down
	 * under mSessionLock and returns true, which tells the exiting command reader to reconnect.
	 */
	public boolean disConnect() {
		bForceDisconnect = true;
		PPCS_APIs.PPCS_Connect_Break();

		Log.d(TAG, mDevid + " will disconnect with state " + connectState);
		if (connectState == LuPPCSSessionConnectState_connecting) {
			return false;
		}
		synchronized (mSessionLock) {
			Log.d(TAG, String.format("%s will disconnect with state %d--------session %d",
					mDevid, connectState, sessionID));
			isReceiveData = false;
			PPCS_APIs.PPCS_Close(sessionID);
			sessionID = -1;
			hasPwd = false;
			exitAllThread();
			// The state center gets offline, or invalid_id once the ID was rejected.
			LuDeviceStateCenter.getInstance().updateState(
					!isInvalidID ? LuDeviceStateCenter.LuDeviceState_offline : LuDeviceStateCenter.LuDeviceState_invalid_id, mDevid);
			mDevinfoJson = null;
			connectState = LuPPCSSessionConnectState_none;
			mConnectTryCount = 0;
			isLogined = false;
			Log.d(TAG, "did disconnect session.....");
		}
		return true;
	}

	/**
	 * For a connected session this only disconnects; the command reader, stopped by the cleared
	 * run flag, then calls disConnect again and starts connectDevice on a new thread, which
	 * performs the reconnect.
	 */
	public void reconnectDevice() {
		Log.d(TAG, mDevid + " reconnectDevice with connect state " + connectState);
		if (connectState == LuPPCSSessionConnectState_connecting) {
			return ;
		}

		if (connectState == LuPPCSSessionConnectState_connected) {
			disConnect();
		} else {
			connectDevice(mPwd, true);
		}
	}

	//是否自动重连
	public void connectDevice(final String pwd, final boolean bAutoReconnect) {
		// Warning mode denies IDs of the listed prefix group; the short ID is converted because
		// isMYKJPlatform checks the dashed form.
		if (UiUtil.isWarningMode() && isMYKJPlatform(LuPPCSSession.convertViturlIDToDevId(mDevid))) {
			LuDeviceStateCenter.getInstance().updateState(LuDeviceStateCenter.LuDeviceState_denied, mDevid);
			return ;
		}

		if (isDestroyed || isInvalidID) {
			return ;
		}

		if (!g_isInitPPCSAPI) {
			return ;
		}

		// One LAN-search mode means one connect thread; the latch count follows the array length,
		// so adding modes starts one thread per mode.
		byte[] lanSearchTypes = {0x7E};
		final int n_times = lanSearchTypes.length;

		// The password is stored before the state check, so even a call that returns because a
		// connect is running replaces mPwd.
		mPwd = pwd;
		//开始带密码连接设备
		// The check and the set are one step, so two callers cannot both start a connect.
		synchronized (this) {
			if (connectState != LuPPCSSessionConnectState_none) {
				return ;
			}
			connectState = LuPPCSSessionConnectState_connecting;
		}

		// Incremented for every attempt that gets past the state check, including retries started
		// below.
		mConnectTryCount++;
		Log.d(TAG, mDevid + " mConnectTryCount = " + mConnectTryCount);

		LuDeviceStateCenter.getInstance().updateState(LuDeviceStateCenter.LuDeviceState_connecting, mDevid);
		// Cleared before the threads start so a disconnect from before this attempt cannot abort
		// it.
		bForceDisconnect = false;
		sessionIDList.clear();
		mLoginLatch = new CountDownLatch(n_times);
		for (int i=0; i<n_times; ++i) {
			Thread thread = new Thread(mThreadGroup,
					new LuConnectRunnable(lanSearchTypes[i], this));
			thread.setDaemon(true);
			thread.start();
		}
		Log.d(TAG, mDevid + " will wait connect result");
		try {
			// Waits without a timeout; it relies on every connect thread counting down once, and
			// an interrupt only logs and continues to the result check.
			mLoginLatch.await();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		Log.d(TAG, mDevid + " did wait connect result");
		Log.d(TAG, String.format("%s finish connect _sessionID %d, _isLogined %b", mDevid, sessionID, isLogined));
		synchronized (mSessionLock) {
			// Failure covers three cases: no session, a session whose login failed, or a
			// disconnect requested meanwhile; a session that exists is closed here.
			if (sessionID < 0 || !isLogined || bForceDisconnect) {
				if (sessionID >= 0) {
					Log.d(TAG, "did connect to session, but login failed");
					PPCS_APIs.PPCS_Close(sessionID);
					sessionID = -1;
				}
				connectState = LuPPCSSessionConnectState_none;
				// The state already reported is kept unless an invalid-ID code was collected or it
				// is still connecting, which becomes offline; a pwd_error set during login is
				// kept.
				int deviceState = LuDeviceStateCenter.getInstance().stateForDevID(mDevid);

				//检查是不是无效ID
				Log.d(TAG, "check invalid id" + sessionIDList);
				for (Integer integer : sessionIDList) {
					if (integer == ERROR_P2P_INVALID_ID ||
							integer == ERROR_P2P_INVALID_PREFIX ) {
						Log.d(TAG, "is invalid id");
						deviceState = LuDeviceStateCenter.LuDeviceState_invalid_id;
						break;
					}
				}
				if (deviceState == LuDeviceStateCenter.LuDeviceState_connecting) {
					deviceState = LuDeviceStateCenter.LuDeviceState_offline;
				}
				LuDeviceStateCenter.getInstance().updateState(deviceState, mDevid);
				isReceiveData = false;
				exitAllThread();
				Log.d(TAG, mDevid + " Connect Failed!!" + deviceState);
				// Retries only for a valid ID, with auto-reconnect on and no forced disconnect,
				// when the probe reports online and fewer than three attempts were made. The probe
				// runs while mSessionLock is held, and the retry runs on a new thread because this
				// one still holds the lock.
				if (!isInvalidID && bAutoReconnect && !bForceDisconnect) {
					//尝试自动重连三次
					//判断是否在线
					if (isOnlineState(LuPPCSSession.convertViturlIDToDevId(mDevid)) && mConnectTryCount < 3) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								connectDevice(mPwd, bAutoReconnect);
							}
						}).start();
					} else  {
						mConnectTryCount = 0;
					}
				} else {
					mConnectTryCount = 0;
				}
			} else {
				// Success resets the retry chain and marks the session connected, which
				// reconnectDevice and disConnect check.
				mConnectTryCount = 0;
				connectState = LuPPCSSessionConnectState_connected;
			}
		}
	}

	/**
	 * Readers are only dereferenced here; each one leaves its loop within one 10 ms read timeout
	 * once the flag is false. Decoders are woken because they may be blocked waiting for data.
	 */
	private void exitAllThread() {
		isReceiveData = false;
		mReceiveCmdRunable = null;
		mReceiveVideoRunable = null;
		mReceiveDownloadRunable = null;
		if (mProcReceiveCmdRunable != null) {
			mProcReceiveCmdRunable.exitThread();
			mProcReceiveCmdRunable = null;
		}
		if (mProcReceiveVideoRunable != null) {
			mProcReceiveVideoRunable.exitThread();
			mProcReceiveVideoRunable = null;
		}
		if (mProcReceiveDownloadRunable != null) {
			mProcReceiveDownloadRunable.exitThread();
			mProcReceiveDownloadRunable = null;
		}
	}

	/**
	 * Sends LoginDev with mPwd and waits up to 2 s for the reply. Any reply with cmd LoginDev and
	 * a connectNum counts as logged in, even a refused one: result -1 reports pwd_error, -2
	 * reports connect_over, and 0 or any other code reports online. A missing connectNum or result
	 * throws JSONException and returns false.
	 */
	public boolean loginDevice() {
		Log.d(TAG, "will login with session " + sessionID);
		if (sessionID < 0) {
			return false;
		}
		isLogined = false;
		//loginDevice
		JSONObject jsonObject =  new JSONObject();
		try {
			jsonObject.put("cmd", "LoginDev");
			jsonObject.put("pwd", mPwd);
			JSONObject jsonResult = sendUserData(jsonObject, true);
			if (jsonResult != null && jsonResult.getString("cmd").equals("LoginDev")) {
				int result = jsonResult.getInt("result");
				curConnectNum = jsonResult.getInt("connectNum");
				if (jsonResult.has("MaxConnectNum")) {
					maxConnectNum = jsonResult.getInt("MaxConnectNum");
				}

				if (jsonResult.has("SampleRate")) {
					samplerate = jsonResult.getInt("SampleRate");
				}

				if (jsonResult.has("audioType")) {
					audioType = jsonResult.getInt("audioType");
				}

				if (jsonResult.has("devtype")) {
					devType = jsonResult.getString("devtype");
				}

				if (jsonResult.has("time")) {
					supportTime = (jsonResult.getInt("time") == 1);
				}
				isLogined = true;
				hasPwd = true;

				int state = LuDeviceStateCenter.LuDeviceState_online;
				if (hasPwd && result != 0) {
					//密码不正确
					if (result == -1) {
						state = LuDeviceStateCenter.LuDeviceState_pwd_error;
					} else if (result == -2) {
						state = LuDeviceStateCenter.LuDeviceState_connect_over;
					}
				}

				LuDeviceStateCenter.getInstance().updateState(state, mDevid);
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 等待命令执行结果
	 * @param result 发送结果
	 * @param timeout 超时时间
	 * @return 命令执行结果
	 */
	public JSONObject waitWithResult(int result, int timeout) {
		// A negative send result means nothing went out, so there is no reply to wait for.
		if (result < 0) {
			mWaitCmd = null;
			return null;
		}

		mWaitRetJson = null;
		try {
			// The caller must hold mOperateLock, as sendUserData does, or wait throws
			// IllegalMonitorStateException. It returns on timeout, when handleCmdData delivers the
			// reply, or when a reader exits and notifies, in which case mWaitRetJson is still null
			// and null is returned.
			mOperateLock.wait(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mWaitCmd = null;
		if (mWaitRetJson == null) {
			return null;
		}

		// 克隆一份
		JSONObject jsonObject = null;
		try {
			// Reparsing the text gives the caller its own copy, separate from the object
			// handleCmdData stored.
			jsonObject = new JSONObject(mWaitRetJson.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * 发送用户数据并启动等待该命令执行完成
	 */
	public JSONObject sendUserData(JSONObject jsonData, boolean isSyn, int timeout) throws JSONException {
		// Adds mPwd to the caller's object when no pwd key is present. It returns null when there
		// is no session, the data has no cmd, the send fails or no reply arrives in time.
		if (sessionID < 0) {
			return null;
		}

		if (jsonData == null || !jsonData.has("cmd")) {
			return null;
		}

		synchronized (mOperateLock) {
			if (!jsonData.has("pwd")) {
				jsonData.put("pwd", mPwd);
			}
			int result = sendData(jsonData.toString());
			if (isSyn) {
				// mWaitCmd is set after the write, but handleCmdData needs mOperateLock, held
				// here, so a fast reply waits until wait() releases the lock and still finds the
				// name set.
				mWaitCmd = jsonData.getString("cmd");
				return waitWithResult(result, timeout);
			} else {
				return null;
			}
		}
	}

	/**
	 * 发送用户数据并启动等待该命令执行完成（2s超时）
	 */
	public JSONObject sendUserData(JSONObject jsonData, boolean isSyn) throws JSONException {
		return sendUserData(jsonData, isSyn, 2 * 1000);
	}


	/**
	 * 发送用户数据但不等待执行
	 */
	public int sendUserData(JSONObject jsonData) {
		if (sessionID < 0) {
			return -1;
		}

		if (jsonData == null || !jsonData.has("cmd")) {
			return -1;
		}
		if (!jsonData.has("pwd")) {
			try {
				jsonData.put("pwd", mPwd);
			} catch (JSONException e) {
				e.printStackTrace();
				return -1;
			}
		}
		return sendData(jsonData.toString());
	}

	/**
	 * AppointDev with state 1 here and state 2 in resetDevice; both are sent without waiting, so
	 * any reply goes out as a broadcast.
	 */
	public void rebootDevice() {
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("cmd", "AppointDev");
			jsonCmd.put("state", 1);
			jsonCmd.put("pwd", mPwd);
			sendUserData(jsonCmd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void resetDevice() {
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("cmd", "AppointDev");
			jsonCmd.put("state", 2);
			jsonCmd.put("pwd", mPwd);
			sendUserData(jsonCmd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply arrives through handleCmdData, which stores it in mDevinfoJson and broadcasts it.
	 */
	public void getDevinfo() {
		JSONObject jsonCmd = new JSONObject();
		try {
			jsonCmd.put("cmd", "GetDevInfo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendUserData(jsonCmd);
	}

	/**
	 * 检测密码是否匹配
	 * @return 1正确， 0错误
	 */
	public int checkDevicePwd(String pwd) {
		if (sessionID < 0) {
			return -1;
		}

		JSONObject jsonCmd = new JSONObject();
		int result = 0;
		try {
			jsonCmd.put("cmd", "LoginDev");
			jsonCmd.put("pwd", pwd);
			JSONObject jsonResult = sendUserData(jsonCmd, true);
			if (jsonResult != null && jsonResult.getString("cmd").equals("LoginDev")) {
				result = (jsonResult.getInt("result") == 0) ? 1 : 0;
			} else {
				result = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The video reader starts only when none is running; isOpenedVideo must be set before frames
	 * arrive or handleVideoData drops them.
	 */
	public void startVideo(int state, int stream) {
		LuPPCSParseTool.clearMediaCache(mDevid);
		if (mReceiveVideoRunable == null) {
			//start video receiver
			mReceiveVideoRunable = new LuReceiveDataRunnable(this, g_threadType_video);
			new Thread(mReceiveVideoRunable).start();
		}

		isOpenedVideo = true;

		doStartVideo(state, stream);
	}

	/**
	 * Sends OpenVideo with state 0 and stream 0; the video reader keeps running until the run flag
	 * is cleared.
	 */
	public void stopVideo() {
		isOpenedVideo = false;

		doStartVideo(0, 0);
	}

	private void doStartVideo(int state, int stream) {
		//发送启动视频
		JSONObject cmd = new JSONObject();
		//1~100
		int userid = (int) (Math.random() * 100 + 1);

		try {
			cmd.put("cmd", "OpenVideo");
			cmd.put("state", state);
			cmd.put("pwd", mPwd);
			cmd.put("stream", stream);
			cmd.put("userid", userid);
			sendUserData(cmd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void openListen(boolean isOpen) {
		JSONObject cmd = new JSONObject();
		try {
			cmd.put("cmd", "OpenAudio");
			cmd.put("pwd", mPwd);
			cmd.put("state", isOpen ? 1 : 0);
			sendUserData(cmd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The last flag given to encodeAudioData is 1 when the input is not PCM; the result goes out
	 * on the command channel and the write result is only logged.
	 */
	public void sendAudioData(byte[] audioData, boolean isPcmData) {
		byte[] bEncodeData = LuPPCSParseTool.encodeAudioData(audioData, 1, 16, 8000, !isPcmData ? 1 : 0 );
		int ret = PPCS_APIs.PPCS_Write(sessionID, YJP2PCnIdCmdData, bEncodeData, bEncodeData.length);
		Log.d(TAG, "did send audio data length " + bEncodeData.length + " ret = " + ret);
	}

	/**
	 * State 5 stops playback: the video gate closes first and the command is sent without waiting.
	 * Other states go through the isSyn false overload, which sends under mOperateLock and returns
	 * null without waiting.
	 */
	public void playDeviceFile(String fileName, int userid, int state, long position) {
		LuPPCSParseTool.clearMediaCache(mDevid);
		if (mReceiveVideoRunable == null) {
			//start video receiver
			mReceiveVideoRunable = new LuReceiveDataRunnable(this, g_threadType_video);
			new Thread(mReceiveVideoRunable).start();
		}

		isOpenedVideo = true;

		JSONObject cmd = new JSONObject();
		try {
			cmd.put("cmd", "PlaybackFile");
			cmd.put("pwd", mPwd);
			cmd.put("userid", userid);
			cmd.put("state", state);//5停止
			cmd.put("pos", position);
			cmd.put("patch", fileName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (state == 5) {
			isOpenedVideo = false;
			sendUserData(cmd);
		} else {
			try {
				sendUserData(cmd, false, 3000);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The download reader is started before the command so data sent by the device is read from
	 * the start; pwd is added by sendUserData.
	 */
	public void startDownload(int userid, String path, long position) {
		JSONObject cmd = new JSONObject();
		try {
			cmd.put("cmd", "DownloadFile");
			cmd.put("userid", userid);
			cmd.put("patch", path);
			cmd.put("pos", position);
			cmd.put("state", 1);//1开始下载， 2停止下载
		} catch (Exception e) {
			e.printStackTrace();
		}
		//开始线程
		if (mReceiveDownloadRunable == null) {
			mReceiveDownloadRunable = new LuReceiveDataRunnable(this, g_threadType_download);
			new Thread(mReceiveDownloadRunable).start();
		}
		sendUserData(cmd);
	}

	/**
	 * Carries only cmd and state 2; sendUserData adds pwd.
	 */
	public void stopDownload() {
		JSONObject cmd = new JSONObject();
		try {
			cmd.put("cmd", "DownloadFile");
			cmd.put("state", 2);//1开始下载， 2停止下载
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendUserData(cmd);
	}


	/**
	 * The JSON is framed by encodeJson with the timezone and written on the command channel; the
	 * PPCS_Write result, negative on error, is returned.
	 */
	private int sendData(String strJson) {
		// 不记录内容，其中带有设备密码
		Log.d(TAG, "sendData length: " + strJson.length());
		byte[] bEncodeData = LuPPCSParseTool.encodeJson(strJson, strJson.length(), timezone);
		return PPCS_APIs.PPCS_Write(sessionID, YJP2PCnIdCmdData, bEncodeData, bEncodeData.length);
	}

	/**
	 * Reads one channel in a loop and hands each chunk to the decoder of the same type; a command
	 * reader that stops also triggers the reconnect.
	 */
	public class LuReceiveDataRunnable implements Runnable {
		private int type = 0;
		private LuPPCSSession sessionClass = null;
		/**
		 * Copied at construction, so a reader keeps the handle it was created with even if the
		 * session changes later.
		 */
		private int sessionID = -1;
		private byte channel = YJP2PCnIdCmdData;
		int MAX_READ_SIZE = 256 * 1024;
		byte [] pReadBuffer = new byte[MAX_READ_SIZE];
		int [] readSize = new int[1];
		long mLastTime =  System.currentTimeMillis();

		public LuReceiveDataRunnable(LuPPCSSession s, int t) {
			type = t;
			sessionClass = s;
			sessionID = sessionClass.sessionID;
			if (type == g_threadType_cmd) {
				channel = YJP2PCnIdCmdData;
			} else if (type == g_threadType_video) {
				channel = YJP2PCnIdStreamData;
			} else if (type == g_threadType_download) {
				channel = YJP2PCnIdDownload;
			}
		}

		@Override
		public void run() {
			Log.d(TAG, sessionID + " will start LuReceiveDataRunnable "
					+ (type == g_threadType_cmd ? "cmd" : (type == g_threadType_video ? "video" : "download")));

			while (isReceiveData) {
				// readSize is in and out: the buffer size goes in and the bytes read come back.
				readSize[0] = MAX_READ_SIZE;
				// A 10 ms timeout keeps the loop checking isReceiveData; a time-out counts as
				// normal and just repeats.
				int result = PPCS_APIs.PPCS_Read(sessionID, channel, pReadBuffer, readSize, 10);
				int length = readSize[0];
				// Any other error clears the shared flag, which stops every reader and decoder of
				// this session.
				if (result != ERROR_P2P_SUCCESSFUL && result != ERROR_P2P_TIME_OUT) {
					Log.d(TAG, String.format("=== %d 接收控制流异常:[%d] %s ===", sessionID, result , LuPPCSSession.getP2PErrorCodeInfo(result)));
					isReceiveData = false;
					break;
				}

				if (length > 0) {
					if (type == g_threadType_cmd) {
						Log.d(TAG, String.format("(%d)收到控制流数据: %d 字节 %d", sessionID, length, result));
						if (mProcReceiveCmdRunable == null) {
							mProcReceiveCmdRunable = new LuProcReceivedDataRunable(sessionClass, type);
							Thread thread = new Thread(mProcReceiveCmdRunable);
							thread.start();
						}
						if (mProcReceiveCmdRunable != null) {
							// Each chunk is copied because pReadBuffer is reused by the next read
							// while the decoder thread still holds the data.
							byte[] data = new byte[length];
							System.arraycopy(pReadBuffer, 0, data, 0, data.length);
							mProcReceiveCmdRunable.pushData(data);
						}
					} else if (type == g_threadType_video) {
						if (mProcReceiveVideoRunable == null) {
							mProcReceiveVideoRunable = new LuProcReceivedDataRunable(sessionClass, type);
							Thread thread = new Thread(mProcReceiveVideoRunable);
							thread.start();
						}
						if (mProcReceiveVideoRunable != null) {
							byte[] data = new byte[length];
							System.arraycopy(pReadBuffer, 0, data, 0, data.length);
							mProcReceiveVideoRunable.pushData(data);
						}
					} else if (type == g_threadType_download) {
						if (mProcReceiveDownloadRunable == null) {
							mProcReceiveDownloadRunable = new LuProcReceivedDataRunable(sessionClass, type);
							Thread thread = new Thread(mProcReceiveDownloadRunable);
							thread.start();
						}
						if (mProcReceiveDownloadRunable != null) {
							byte[] data = new byte[length];
							System.arraycopy(pReadBuffer, 0, data, 0, data.length);
							mProcReceiveDownloadRunable.pushData(data);
						}
					}
				}
			}
			// Wakes a synchronous sender still waiting, so it returns null now instead of waiting
			// out its timeout.
			synchronized (mOperateLock) {
				if (mWaitCmd != null) {
					mOperateLock.notify();
				}
			}
			if (type == g_threadType_cmd) {
				mReceiveCmdRunable = null;
			} else if (type == g_threadType_video) {
				mReceiveVideoRunable = null;
			} else if (type == g_threadType_download) {
				mReceiveDownloadRunable = null;
			}

			Log.d(TAG, "did exit LuReceiveDataRunnable "
					+ (type == g_threadType_cmd ? "cmd" : (type == g_threadType_video ? "video" : "download")));

			// disConnect returns false while a connect is running, so a reader stopping during a
			// connect starts no second one.
			if (type == g_threadType_cmd) {
				if (disConnect()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							connectDevice(mPwd, true);
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Queues chunks from one reader in arrival order and decodes them on its own thread.
	 */
	public class LuProcReceivedDataRunable implements Runnable {
		private int type = 0;
		private LuPPCSSession sessionClass = null;
		private int sessionID = -1;
		private byte channel = YJP2PCnIdCmdData;
		private LinkedList<byte []> dataList = new LinkedList<byte[]>();
		private Object mDataLock = new Object();

		public LuProcReceivedDataRunable(LuPPCSSession s, int t) {
			type = t;
			sessionClass = s;
			sessionID = sessionClass.sessionID;
			if (type == g_threadType_cmd) {
				channel = YJP2PCnIdCmdData;
			} else if (type == g_threadType_video) {
				channel = YJP2PCnIdStreamData;
			} else if (type == g_threadType_download) {
				channel = YJP2PCnIdDownload;
			}
		}

		/**
		 * Chunks pushed after the run flag was cleared are dropped.
		 */
		public void pushData(byte[] data) {
			if (!isReceiveData) {
				return ;
			}
			synchronized (mDataLock) {
				dataList.add(data);
				mDataLock.notify();
			}
		}

		/**
		 * Only wakes the thread; the loop ends because the run flag is already false.
		 */
		public void exitThread() {
			synchronized (mDataLock) {
				mDataLock.notify();
			}
		}

		@Override
		public void run() {
			Log.d(TAG, sessionID + " will start LuProcReceivedDataRunable "
					+ (type == g_threadType_cmd ? "cmd" : (type == g_threadType_video ? "video" : "download")));

			while (isReceiveData) {
				byte []data = null;
				synchronized (mDataLock) {
					// Waits only when the queue is empty and the flag is set; after a wake-up, an
					// empty queue or a cleared flag sends control back to the loop test.
					if (dataList.size() == 0 && isReceiveData) {
						try {
							mDataLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (dataList.size() == 0 || !isReceiveData) {
						continue;
					}
					data = dataList.poll();
				}
				// Decoding runs outside mDataLock so the reader can keep pushing while a chunk is
				// decoded.
				if (data != null) {
				if (type == g_threadType_cmd) {
					LuPPCSParseTool.decodeCmdData(mDevid, data, data.length);
				} else if (type == g_threadType_video) {
					LuPPCSParseTool.decodeMediaData(mDevid, data, data.length);
				} else if (type == g_threadType_download) {
					LuPPCSParseTool.decodeDownloadData(mDevid, data, data.length);
				}
				}
			}
			// Chunks still queued when the loop ends are discarded.
			dataList.clear();

			if (type == g_threadType_cmd) {
				mProcReceiveCmdRunable = null;
			} else if (type == g_threadType_video) {
				mProcReceiveVideoRunable = null;
			} else if (type == g_threadType_download) {
				mProcReceiveDownloadRunable = null;
			}

			Log.d(TAG, "did exit LuProcReceivedDataRunable "
					+ (type == g_threadType_cmd ? "cmd" : (type == g_threadType_video ? "video" : "download")));
		}
	}

	/**
	 * Runs under mOperateLock, which a synchronous sender releases while waiting. A reply whose
	 * cmd matches mWaitCmd goes only to the waiter and is not broadcast; text that fails to parse
	 * leaves msgName null and is broadcast as received.
	 */
	@Override
	public void handleCmdData(String devid,final byte[] data) {
		synchronized (mOperateLock) {
			Log.d(TAG, "handleCmdData devid = " + devid + " json = " + new String(data) + "^^^^");
			JSONObject json = null;
			String msgName = null;
			String strJson = new String(data);
			try {
				json = new JSONObject(strJson);
				msgName = json.getString("cmd");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (mWaitCmd != null && mWaitCmd.equals(msgName)) {
				mWaitCmd = null;
				mWaitRetJson = json;
				mOperateLock.notify();
				return ;
			}

			if ("GetDevInfo".equals(msgName)) {
				mDevinfoJson = json;
			}

			// The broadcast is limited to this app's package and carries the device ID and the raw
			// JSON text.
			Intent intent = new Intent();
			intent.setAction("g_controlResultNotification");
			intent.setPackage(m_context.getPackageName());
			intent.putExtra("devid", devid);
			intent.putExtra("userinfo", strJson);
			m_context.sendBroadcast(intent);
		}
	}

	/**
	 * Frames are dropped after destroy, while video is not open, or when they belong to another
	 * device ID.
	 */
	@Override
	public void handleVideoData(String devid, int channel, byte[] data,
			int length, int isKey, int codecId, long tick,
			int width, long videoW, long videoH, int[] timeDiff) {
		if (isDestroyed || !isOpenedVideo || !(devid.equals(mDevid))) {
			return ;
		}

		if (mInterface != null) {
			mInterface.handleVideoData(devid, channel, data, length, isKey, codecId, tick, width, videoW, videoH, timeDiff);
		}
	}

	/**
	 * Audio and download data are forwarded whenever an interface is set, with no video-state or
	 * device-ID check.
	 */
	@Override
	public void handleAudioData(String devid, byte[] data, int length,
			int codecId) {
		if (mInterface != null) {
			mInterface.handleAudioData(devid, data, length, codecId);
		}
	}

	@Override
	public void handleDownloadData(String devid, byte[] data, int length,int pathLen, int sessionId) {
		if (mInterface != null) {
			mInterface.handleDownloadData(devid, data, length, pathLen, sessionId);
		}
	}
}
