/*
 * Form for adding a device by ID, name and password, or for editing the device named by a "devid"
 * extra. initView prefills the fields: in edit mode it locks the ID and hides the scan and LAN
 * buttons. OK runs addDeviceToDB, which validates the ID, adds or updates the device through
 * LuPPCSDataCenter and returns the ID via gotoDeviceList. Scanner results (request 0) only fill
 * the fields. LAN results (request 1) add the device at once and close the screen.
 */
package com.view.ppcs.activity.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.CaptureActivity;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.UiUtil;

public class ManualActivity extends BaseActivity {


	@BindView(R.id.add_name_et)
	public EditText nameEt;
	@BindView(R.id.add_id_et)
	public EditText idEt;
	@BindView(R.id.add_password_et)
	public EditText passwordEt;
	@BindView(R.id.scan_btn)
	public Button scanBtn;
	@BindView(R.id.lan_btn)
	public Button lanBtn;
	@BindView(R.id.cancel_btn)
	public Button cancelBtn;
	@BindView(R.id.ok_btn)
	public Button okBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_add_manual);
		
		super.onCreate(savedInstanceState);

		ActivityManager.getInstance().addActivity(this);
		
		initView();
	}

	/**
	 * A null existCamModel means add mode; non-null means the device being edited.
	 */
	private void addDeviceToDB(LuCameraModel existCamModel) {
		String id = idEt.getText().toString();
		// The ID must be exactly 12 characters. An empty field gets the uid-invalid message, and
		// for example an 11-character ID gets the generic invalid-ID message.
		if (id.length() != 12) {
			if (id.length() == 0)
				UiUtil.showMsg(this, getString(R.string.add_dev_uid_invalid));
			else
				UiUtil.showMsg(this, getString(R.string.global_invalid_id));
		} else {
			String name = nameEt.getText().toString();
			String pwd = passwordEt.getText().toString();
			
			// The duplicate check runs only when adding. In edit mode the ID field is disabled, so
			// it is the device's own ID.
			if ( existCamModel == null && LuPPCSDataCenter.getInstance().camModelForDevID(id) != null )
				UiUtil.showMsg(this, getString(R.string.add_dev_uid_exist));	
			else {
				boolean needRetry = false;;
				
				if (existCamModel == null)
					LuPPCSDataCenter.getInstance().addDevice(id, pwd, name);
				else{
					// The typed password is compared before setCamPwd overwrites the stored one;
					// after that call the comparison would be meaningless.
					if (!pwd.equals(existCamModel.camPwd))
						needRetry = true;
					
					existCamModel.setCamAlias(name);
					existCamModel.setCamPwd(pwd);	
					
					// connectDevice runs on every edit. reconnectDevice follows only when the
					// password changed, for example stored "a" and typed "b".
					LuPPCSDataCenter.getInstance().connectDevice(existCamModel.devId, existCamModel.camPwd);
					
					if (needRetry){
						LuPPCSDataCenter.getInstance().reconnectDevice(existCamModel.devId);
					}
				}

				gotoDeviceList(id);
			}
		}
	}

	public void gotoDeviceList(String id) {
		Intent intent = new Intent();
		intent.putExtra("devid", id);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void initView() {
		setTitle(getString(R.string.add_dev_title));
		
		String devId = getIntent().getStringExtra("devid");	
		// A non-null devId selects edit mode. camModel is only dereferenced inside that branch.
		final LuCameraModel camModel = LuPPCSDataCenter.getInstance().camModelForDevID(devId);
		
		// The default password is set first and replaced by the stored one in edit mode.
		passwordEt.setText(LuCameraModel.g_defaultCameraPwd);
		
		if (devId != null) {
			nameEt.setText(camModel.camAlias);
			idEt.setText(devId);
			idEt.setEnabled(false);
			scanBtn.setVisibility(View.GONE);
			lanBtn.setVisibility(View.GONE);
			passwordEt.setText(camModel.camPwd);
		}

		scanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ManualActivity.this,
						CaptureActivity.class), 0);
			}
		});

		lanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ManualActivity.this,
						LanActivity.class), 1);
			}
		});

		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addDeviceToDB(camModel);
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Request 0 is the scanner, and the scanned text fills both the ID and the name.
			if (requestCode == 0) {
				String result = data.getStringExtra("result");
				if (result != null) {
					idEt.setText(result);
					nameEt.setText(result);
				}
			}
			
			// Request 1 is LanActivity, which returns only IDs the data center does not yet know.
			// The device is added with the default password and its ID as name, then the screen
			// closes.
			if (requestCode == 1) {
				String result = data.getStringExtra("result");
				LuPPCSDataCenter.getInstance().addDevice(result, LuCameraModel.g_defaultCameraPwd, result);
				gotoDeviceList(result);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
