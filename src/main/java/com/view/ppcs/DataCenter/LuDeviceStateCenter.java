/*
 * Keeps one shared instance that records a connection state code per device ID, plus a separate
 * boolean per device, with both maps guarded by one lock. Each update is announced as a broadcast
 * Intent carrying the device ID and a "changed" flag. Callers can read back the stored code, an
 * online check, or a localized message for a state. initDeviceStateCenter must run first, because
 * broadcasting and loading message strings both go through the Context it stores.
 */
package com.view.ppcs.DataCenter;

import android.content.Context;
import android.content.Intent;

import com.view.ppcs.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * 设备在线状态中心，记录设备状态并广播状态变化。
 *
 */
public class LuDeviceStateCenter {

    /**
     * Marker for int parameters and returns that hold one of the state constants below; with CLASS
     * retention it is not visible at runtime.
     */
    @Retention(RetentionPolicy.CLASS)
    public @interface LuDeviceState{}

    /**
     * Codes stored per device; 0 (offline) is also what lookups report for a device that was never
     * updated.
     */
    public static final int LuDeviceState_offline = 0;
    public static final int LuDeviceState_online = 1;
    public static final int LuDeviceState_pwd_error = 2;
    public static final int LuDeviceState_invalid_id = 3;
    public static final int LuDeviceState_connect_over = 4;
    public static final int LuDeviceState_connecting = 5;
    public static final int LuDeviceState_denied = 6;

    private static final String TAG = "LuDeviceStateCenter";

    /**
     * Every broadcast from this class uses this action; receivers read the extras "devid" (String)
     * and "changed" (boolean).
     */
    public static final String g_LuDeviceStateUpdateIntentAction = "LuDeviceStateUpdateIntentAction";

    private static final LuDeviceStateCenter g_devStateCenter = new LuDeviceStateCenter();

    /**
     * Both maps are read and written only while holding m_Lock.
     */
    private Map<String, Integer>  stateByDevIDDictM = new HashMap<String, Integer>();
    private Map<String, Boolean> liteosStateByDevIDDictM = new HashMap<String, Boolean>();

    private Object m_Lock = new Object();
    /**
     * Stays null until initDeviceStateCenter, so any update, broadcast or errorForState call
     * before then throws NullPointerException.
     */
    Context m_context = null;

    public static LuDeviceStateCenter getInstance()
    {
        return g_devStateCenter;
    }

    public void initDeviceStateCenter(Context context)
    {
        m_context = context;
    }


    /**
     * Stores the code and always broadcasts. For online, pwd_error and connect_over, "changed" is
     * always true, even when the same code repeats. For every other code, "changed" is true only
     * when the code differs from the stored one. Example: connecting followed by connecting again
     * sends changed=false.
     */
    public void updateState(@LuDeviceState int State, String devid)
    {
        synchronized(m_Lock)
        {
            // A device with no entry counts as previously offline (0), so a first offline update
            // for a new device sends changed=false.
            int oldState = 0;
            if (stateByDevIDDictM.containsKey(devid))
                oldState = stateByDevIDDictM.get(devid);

            stateByDevIDDictM.put(devid, State);
            // Same three codes that isOnlineForDevID counts as online.
            boolean needAlert = (State == LuDeviceState_online || State == LuDeviceState_pwd_error || State == LuDeviceState_connect_over);
            if (needAlert) {
                Intent intent = new Intent();
                intent.setAction(g_LuDeviceStateUpdateIntentAction);
                intent.putExtra("devid", devid);
                intent.putExtra("changed", true);
                // The broadcast is sent while still holding m_Lock, so readers on other threads
                // wait until it has been queued.
                m_context.sendBroadcast(intent);
            }
            else
            {
                Intent intent = new Intent();
                intent.setAction(g_LuDeviceStateUpdateIntentAction);
                intent.putExtra("devid", devid);
                intent.putExtra("changed", !(oldState == State));
                m_context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Stores the new value and broadcasts changed=true only when it differs from the stored one.
     */
    public void updateLiteOSOnlineState(boolean isOnline, String devID)
    {
        // A device with no entry counts as previously false, so a first call with false stores the
        // value but sends nothing.
        boolean oldValue = false;
        synchronized (m_Lock)
        {

            if (liteosStateByDevIDDictM.containsKey(devID)) {
                oldValue = liteosStateByDevIDDictM.get(devID);
            }
            liteosStateByDevIDDictM.put(devID, isOnline);
        }
        // The comparison and broadcast happen after the lock is released; only the map access is
        // synchronized.
        if (oldValue != isOnline) {
            Intent intent = new Intent();
            intent.setAction(g_LuDeviceStateUpdateIntentAction);
            intent.putExtra("devid", devID);
            intent.putExtra("changed", true);
            m_context.sendBroadcast(intent);
        }
    }

    /**
     * True for codes 1 (online), 2 (pwd_error) and 4 (connect_over); an unknown device reads as 0
     * and gives false.
     */
    public boolean isOnlineForDevID(String devid)
    {
        synchronized(m_Lock) {
            int state = 0;
            if (stateByDevIDDictM.containsKey(devid)) {
                state = stateByDevIDDictM.get(devid);
            }
            return (state == LuDeviceState_online || state == LuDeviceState_pwd_error || state == LuDeviceState_connect_over);
        }
    }

    public @LuDeviceState int stateForDevID(String devid)
    {
        synchronized(m_Lock) {
            if (stateByDevIDDictM.containsKey(devid)) {
                return stateByDevIDDictM.get(devid);
            }
            return LuDeviceState_offline;
        }
    }

    /**
     * Combines the two lookups, so an unknown device yields the offline message.
     */
    public String errorForDevid(String devid)
    {
        return errorForState(stateForDevID(devid));
    }

    /**
     * Maps each code to a user-facing message, loaded from string resources through m_context
     * except for denied, which uses a fixed literal. Codes outside 0–6 return null.
     */
    public String errorForState(@LuDeviceState int state)
    {
        String errorString = null;
        if (state == LuDeviceStateCenter.LuDeviceState_pwd_error)
            errorString = m_context.getString(R.string.device_password_error_tip) ;
        else if (state == LuDeviceStateCenter.LuDeviceState_offline)
            errorString = m_context.getString(R.string.global_offline);
        else if (state == LuDeviceStateCenter.LuDeviceState_invalid_id)
            errorString = m_context.getString(R.string.global_invalid_id);
        else if (state == LuDeviceStateCenter.LuDeviceState_connect_over)
            errorString = m_context.getString(R.string.device_connect_tip);
        else if (state == LuDeviceStateCenter.LuDeviceState_connecting)
            errorString = m_context.getString(R.string.global_connecting);
        else if (state == LuDeviceStateCenter.LuDeviceState_online)
            errorString = m_context.getString(R.string.global_online);
        else if (state == LuDeviceState_denied)
            errorString = "不支持在此地区访问";
        return errorString;
    }

    public boolean isLiteOSOnline(String devID) {
        return true;
    }
}
