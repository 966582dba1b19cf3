/*
 * Entry screen with three ways to add a device. Online opens ManualActivity. Wi-Fi and AP swap the
 * menu for a tip panel and call configAp. When the phone is on the device's access point, configAp
 * starts a LAN search and sets isWaitOnline. The receiver then takes the first search
 * notification, adds the device if it is unknown, and either opens WifiActivity after a delay
 * (Wi-Fi mode) or finishes (AP mode). Any result from a child screen closes this one and forwards
 * the data. back returns from the tip panel to the menu before it finishes the screen.
 */
package com.view.ppcs.activity.add;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.activity.settings.WifiActivity;
import com.view.ppcs.util.NetUtil;
import com.view.ppcs.util.UiUtil;

public class MenuActivity extends BaseActivity implements View.OnClickListener {

	@BindView(R.id.anim_img)
	public ImageView animImg;
	
	@BindView(R.id.menu_ll)
	public LinearLayout menuLl;
	@BindView(R.id.tip_ll)
	public LinearLayout tipLl;
	@BindView(R.id.ok_btn)
	public Button okBtn;

	@BindView(R.id.add_wifi_btn)
	public RelativeLayout wifiBtn;
	@BindView(R.id.add_online_btn)
	public RelativeLayout onlineBtn;
	@BindView(R.id.add_ap_btn)
	public RelativeLayout apBtn;

	private AnimationDrawable animationDrawable;
	/**
	 * Set by the Wi-Fi or AP button. It picks which branch the receiver takes once a device
	 * reports.
	 */
	private boolean isNeedConfigWifi;
	/**
	 * Gate that lets only the first notification after configAp through. Broadcasts arriving when
	 * no wait is pending are ignored.
	 */
	private boolean isWaitOnline = false;
	
	private AlertDialog.Builder builder;
	public Context m_context = null;
	private LuGeneralReceiver mReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_add_menu);
		
		super.onCreate(savedInstanceState);
		
		m_context = this;
		
		setTitle(getString(R.string.add_dev_title));
		
		Log.d("dev...", "IP=" + NetUtil.getIpAddressString());
		initView();

		mReceiver = new LuGeneralReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("g_lanDeviceSearchNotification");
		
		m_context.registerReceiver(mReceiver, filter);
	}

	private void initView() {
		// The image's background must be an AnimationDrawable, otherwise this cast throws
		// ClassCastException.
		animationDrawable = (AnimationDrawable) animImg.getBackground();
		animationDrawable.start();
		
		wifiBtn.setOnClickListener(this);
		onlineBtn.setOnClickListener(this);
		apBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
	}

	private void showConnectApDialog(){
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.global_tip);  
		builder.setMessage(R.string.add_menu_ap_connect);  

		builder.setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int whichButton) {
                    ;
            }  
        });  
		builder.show();		
	}
	
	private void configAp(){
		// Off the device's access point, the user is told to connect and can retry with the OK
		// button in the tip panel.
		if (NetUtil.isAP()) {
			isWaitOnline = true;
			UiUtil.showWaitDialog(this, getString(R.string.wait));

			LuPPCSDataCenter.getInstance().searchLanDevice();

		} else {
			// Closes any wait dialog left by an earlier attempt before the prompt is shown.
			UiUtil.dismissWaitDialog();
			showConnectApDialog();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The OK button in the tip panel retries with whichever mode was chosen last.
		case R.id.ok_btn:
			configAp();
			break;
			
		case R.id.add_wifi_btn:
			menuLl.setVisibility(View.GONE);
			tipLl.setVisibility(View.VISIBLE);
			setTitle(getString(R.string.add_menu_wifi));
			
			isNeedConfigWifi = true;
			configAp();
			
			break;
		case R.id.add_online_btn:
			startActivityForResult(new Intent(MenuActivity.this, ManualActivity.class), 0);
			break;
		case R.id.add_ap_btn:
			menuLl.setVisibility(View.GONE);
			tipLl.setVisibility(View.VISIBLE);
			setTitle(getString(R.string.add_menu_ap));

			isNeedConfigWifi = false;
			configAp();
				
			break;
		default:
			break;
		}
	}

	@Override
	public void back(View v) {
		// With the tip panel showing, back restores the menu and title instead of closing the
		// screen.
		if (tipLl.getVisibility() == View.VISIBLE) {
			tipLl.setVisibility(View.GONE);
			menuLl.setVisibility(View.VISIBLE);
			setTitle(getString(R.string.add_dev_title));
		} else {
			finish();
		}

	}
	
	private void gotoWifi(String devId){
		Intent intent = new Intent(this, WifiActivity.class);
		intent.putExtra("devid", devId);
		startActivityForResult(intent, 1);
		// The wait dialog is dismissed after the child screen is started; that screen's result
		// then closes this one through onActivityResult.
		UiUtil.dismissWaitDialog();	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key returns false, and the back key is routed through back(null) so it follows the
		// panel logic.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);

		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Stopping the animation and clearing its callback releases the drawable's hold on the
		// view.
		if (animationDrawable != null) {
			animationDrawable.stop();
			animationDrawable.setCallback(null);
			animationDrawable = null;
		}
		
		try {
			m_context.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			;
		}
		
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is forwarded whatever the request or result code. When data is null, for
		// example after a cancelled child, the screen closes without setting a result.
		if (data != null) {
			setResult(RESULT_OK, data);
		}
		finish();
	}

	class LuGeneralReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isWaitOnline )
				return;

			// The flag is cleared before anything else, so one notification ends the wait even if
			// later steps skip work.
			isWaitOnline = false;
			
			if (intent.getAction().equals("g_lanDeviceSearchNotification")){
				Bundle bundle = intent.getExtras();
				String devId = bundle.getString("devid");

				// An unknown device is added with the default password and its ID as alias.
				if (LuPPCSDataCenter.getInstance().camModelForDevID(devId) == null)
					LuPPCSDataCenter.getInstance().addDevice(devId, LuCameraModel.g_defaultCameraPwd, devId);
				
				if (isNeedConfigWifi)
				{
					// the Wi-Fi screen opens three seconds later, without holding up the main thread
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							UiUtil.dismissWaitDialog();
							gotoWifi(devId);
						}
					}, 3000);
				}
				else {
					// AP mode needs no Wi-Fi setup, so the screen closes right after the add.
					UiUtil.dismissWaitDialog();
					finish();
				}
			}
		}
	}
}
