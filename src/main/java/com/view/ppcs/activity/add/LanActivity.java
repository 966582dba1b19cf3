/*
 * Shows the device IDs that arrive by broadcast during a LAN search and hands the chosen ID back
 * to the caller. initData clears dList, pushes the empty list to the adapter and starts the
 * search. The receiver registered for "g_lanDeviceSearchNotification" appends each new ID and
 * posts a handler message that gives the whole list to the adapter. Tapping an ID the data center
 * already knows shows a message; any other ID goes back under "result" with RESULT_OK. The
 * receiver is unregistered in both back and onDestroy, and the exception from the second of those
 * calls is swallowed.
 */
package com.view.ppcs.activity.add;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.BindView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.UiUtil;
import com.view.ppcs.widget.LanAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 *  局域网
 * 
 */
public class LanActivity extends BaseActivity {

	public Context m_context = null;
	
	@BindView(R.id.lan_device_lv)
	public ListView lanLv;
	@BindView(R.id.right_image)
	public ImageView refreshBtn;
	
	LanAdapter adapter;
	
	private List<String> dList = new ArrayList<String>();
	private LuGeneralReceiver mReceiver = null;
	
	/**
	 * Every message, whatever its what value, hands the full dList to the adapter. The receiver
	 * and initData therefore only need to post an empty message after changing the list.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			adapter.setData(dList);
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		// The layout is set before super.onCreate. initView below uses lanLv, so the bound fields
		// must be in place by then.
		setContentView(R.layout.activity_add_lan);
		
		super.onCreate(savedInstanceState);
		
		m_context = this;
		ActivityManager.getInstance().addActivity(this);
	
		initView();
		initData();
		
		mReceiver = new LuGeneralReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("g_lanDeviceSearchNotification");
		
		m_context.registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		// also when the screen goes without back(), so the receiver does not outlive it
		try {
			m_context.unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void back(View v) {
		try {
			m_context.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			;
		}		
		
		super.back(v);
	}
	
	private void initData() {
		// Clearing dList and pushing it to the adapter first empties the screen before new replies
		// arrive. The refresh icon reuses this same path.
		dList.clear();
		handler.sendEmptyMessage(0);
		LuPPCSDataCenter.getInstance().searchLanDevice();
	}

	private void initView() {
		setTitle(getString(R.string.add_dev_lan_search));

		showRightIcon(R.mipmap.refresh_icon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initData();
			}
		});

		adapter = new LanAdapter(this);
		lanLv.setAdapter(adapter);
		lanLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				LuCameraModel camModel;
				// Position i indexes dList directly, because the adapter was given that same list.
				camModel = LuPPCSDataCenter.getInstance().camModelForDevID(dList.get(i));
				
				if (camModel != null){
					UiUtil.showMsg(LanActivity.this, getString(R.string.device_add_lan_exist));
				}
				else {
					Intent intent = new Intent();
					intent.putExtra("result", dList.get(i));
					LanActivity.this.setResult(RESULT_OK, intent);
					// Going through back(null) unregisters the receiver before the screen closes.
					LanActivity.this.back(null);
				}
			}
		});
	}

	/**
	 * Linear equals scan over dList that returns true on the first match and false for an empty
	 * list.
	 */
	private boolean isExist(String devId) {
		for (String str : dList) {
			if (str.equals(devId))
				return true;
		}
		return false;
	}

	class LuGeneralReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("g_lanDeviceSearchNotification")){
				Bundle bundle = intent.getExtras();
				String devId = bundle.getString("devid");


				// Repeated replies for one device are skipped, so two broadcasts carrying the same
				// ID leave a single row.
				if (!dList.contains(devId) ) {
					dList.add(devId);
					handler.sendEmptyMessage(0);
				}
			}			
		}
	}
}
