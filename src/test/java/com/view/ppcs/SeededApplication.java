package com.view.ppcs;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.util.LuDefaultSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * The app as it starts after an earlier run saved three cameras (all with the factory password);
 * the first and the third are on the AiPN push platform, the second is not.
 */
public class SeededApplication extends AppApplication {
    public static final String[] SAVED = {"B000911ZZPNJ", "B020012ZZPNK", "B000913ZZPNL"};

    @Override
    public void onCreate() {
        // The cameras are saved before super.onCreate, so the start reads them as an earlier run
        // left them.
        appContext = this;
        List<LuCameraModel> cameras = new ArrayList<>();
        for (String id : SAVED) {
            LuCameraModel cam = new LuCameraModel(this, id);
            // The factory password matches the one the tests give Camera.switchOn.
            cam.camPwd = "123456";
            cameras.add(cam);
        }
        LuDefaultSetting.setDeviceInfo(this, cameras);
        super.onCreate();
    }
}
