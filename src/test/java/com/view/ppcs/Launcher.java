/*
 * Launches MainActivity on a 360x640 dp xhdpi screen with native graphics, with the first saved
 * camera on and the third answering to another password. After the first is online and the third's
 * attempt has ended, it prints each listed camera with its alias, id and error from
 * LuDeviceStateCenter. It then draws the window's decor view into a bitmap and writes it as a PNG
 * under target, resetting the harness at the end since the class has no @After.
 */
package com.view.ppcs;

import static com.view.ppcs.AppHarness.online;
import static com.view.ppcs.AppHarness.p2pId;
import static com.view.ppcs.AppHarness.waitUntil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.view.ppcs.DataCenter.LuCameraModel;
import com.view.ppcs.DataCenter.LuDeviceStateCenter;
import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.Camera;

/**
 * Starts the app (README: "Start the app"); not part of mvn test. The first saved camera is on,
 * the second off, the third on with another password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeededApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        // Native graphics must be set up before the activity starts so its views really draw into
        // the bitmap.
        AppHarness.setUpNativeGraphics();
        String first = SeededApplication.SAVED[0], third = SeededApplication.SAVED[2];
        Camera.switchOn(p2pId(first), "123456", true);
        Camera.switchOn(p2pId(third), "camera3", false);
        MainActivity main = AppHarness.startMain().get();
        waitUntil("the camera online", 15000, () -> online(first) && AppHarness.attemptEnded(third));
        // The pause and the always-true wait give the rows time to update after the states change
        // before the screen is captured.
        Thread.sleep(500);
        waitUntil("the list drawn", 1000, () -> true);

        System.out.println("Devices:");
        for (LuCameraModel cam : LuPPCSDataCenter.getInstance().getDevlist()) {
            System.out.println("  " + cam.camAlias + "  " + cam.devId + "  "
                    + LuDeviceStateCenter.getInstance().errorForDevid(cam.devId));
        }
        View root = main.getWindow().getDecorView();
        // The decor view's size comes from the qualifiers: 360x640 dp at xhdpi's factor of 2 gives
        // a 720x1280 pixel bitmap.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/launcher.png");
        AppHarness.reset();
    }
}
