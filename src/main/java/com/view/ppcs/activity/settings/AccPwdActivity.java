/*
 * Screen that changes a camera's access password. The device id from the intent selects a cached
 * camera model. Pressing OK validates the three fields against that model, sends a ModifyPwd
 * command to the device and updates the cached password on success. It then passes the result code
 * to uiHandler, which shows a success or failure message.
 */
package com.view.ppcs.activity.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;
import com.view.ppcs.activity.base.BaseActivity;
import com.view.ppcs.util.UiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccPwdActivity extends BaseActivity{

    @BindView(R.id.pwd_old_et)
    public EditText oldPwdEt;
    @BindView(R.id.pwd_new_et)
    public EditText newPwdEt;
    @BindView(R.id.pwd_confirm_et)
    public EditText confirmPwdEt;

    @BindView(R.id.ok_btn)
    public Button okBtn;
    @BindView(R.id.cancel_btn)
    public Button cancelBtn;

    private LuCameraModel mCamModel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must come before super.onCreate, because BaseActivity binds views there and the
        // layout has to be inflated first.
        setContentView(R.layout.activity_setting_pwd);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.dev_setting_acc_pwd));
        initData();
        initOnClick();
    }

    private void initData(){
        // The extra key is "devid"; the resulting mCamModel is read by checkInput and by the send
        // in the OK handler.
        String devId = getIntent().getStringExtra("devid");
        mCamModel = LuPPCSDataCenter.getInstance().camModelForDevID(devId);
    }

    private void initOnClick(){
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkInput()){
                    JSONObject jsData = new JSONObject();
                    try {
                        String oldPwd = oldPwdEt.getText().toString();
                        String newPwd = newPwdEt.getText().toString();
                        jsData.put("cmd","ModifyPwd");
                        jsData.put("pwd",oldPwd);
                        jsData.put("newpwd",newPwd);
                        // Runs on the click's thread and waits for the reply, passing 2000 as the
                        // timeout argument. A missing "result" key throws JSONException and lands
                        // in the catch.
                        JSONObject jsResult = LuPPCSDataCenter.getInstance().sendUserData(jsData, mCamModel.devId, true, 2000);
                        int ret = jsResult.getInt("result");
                        if(ret == 0){
                            // Updating the cached password only on code 0 keeps the next
                            // checkInput comparing against the password the device accepted.
                            LuPPCSDataCenter.getInstance().updateCameraPwd(newPwd, mCamModel);
                        }
                        uiHandler.sendEmptyMessage(ret);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // -1 is nonzero, so a JSON error shows the same failure message as a
                        // device error.
                        uiHandler.sendEmptyMessage(-1);
                    }
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Checks locally before anything is sent: the old password must equal the cached camPwd, the
     * new one must be non-empty, and the confirmation must match. For example, a correct old
     * password with new "" returns false and shows no message.
     */
    private boolean checkInput() {
        String oldPwd = oldPwdEt.getText().toString();
        if(!oldPwd.equals(mCamModel.camPwd)){
            UiUtil.showMsg(AccPwdActivity.this,getString(R.string.dev_setting_acc_pwd_error));
            return false;
        }
        String pwd = newPwdEt.getText().toString();
        if (pwd.equals("")) {
            return false;
        }
        if(!pwd.equals(confirmPwdEt.getText().toString())){
            UiUtil.showMsg(AccPwdActivity.this,getString(R.string.global_password_confirm_tip));
            return false;
        }
        return true;
    }

    /**
     * Created during construction on the main thread, so messages are handled there. The what
     * field carries the device result code, with 0 meaning success.
     */
    Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 0){
                UiUtil.showMsg(AccPwdActivity.this,getString(R.string.dev_setting_acc_pwd_success));
                finish();
            }else{
                UiUtil.showMsg(AccPwdActivity.this,getString(R.string.dev_setting_acc_pwd_fail));
            }
            return false;
        }
    });
}
