/*
 * Opens the live view of the first saved camera from the Devices tab and checks decoded video,
 * sound in both directions, snapshots, recordings, stream choice and camera controls. Every test
 * goes through openLiveView, which switches the camera on, taps its row, dismisses the password
 * advice and keeps both the Camera and the started VideoActivity in fields for the checks. Results
 * are read at the camera's side (flags, counters, received audio), in the local file database, or
 * from drawn pixels, with waitUntil polling where work runs on other threads. setUp grants
 * permissions and enables native graphics; tearDown clears the recorder source and resets the
 * harness.
 */
package com.view.ppcs;

import static com.view.ppcs.AppHarness.online;
import static com.view.ppcs.AppHarness.p2pId;
import static com.view.ppcs.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.view.ppcs.DisplayManager.DisplayManagerView;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.activity.VideoActivity;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Camera;

/** Live view of a camera opened from the Devices tab. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeededApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
    private static final String A = SeededApplication.SAVED[0];
    /**
     * The camera the open live view talks to, set by openLiveView.
     */
    private Camera camera;
    private VideoActivity video;

    @Before
    public void setUp() {
        // Native graphics let the displayed frame be drawn into a bitmap and its pixels read.
        AppHarness.setUpNativeGraphics();
        // Storage is granted for snapshots and recordings, the microphone for talk, so no
        // permission request interrupts a test.
        shadowOf((Application) AppApplication.appContext).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // The audio source is static in ShadowAudioRecord, so the talk test's tone generator is
        // cleared here.
        ShadowAudioRecord.clearSource();
        AppHarness.reset();
    }

    /** Taps the online camera in the Devices tab, skips the password advice, and waits for video. */
    private void openLiveView(String devtype) {
        camera = Camera.switchOn(p2pId(A), "123456", false);
        // The device type decides which controls the live view shows, as the lock test shows.
        camera.devtype = devtype;
        MainActivity main = AppHarness.startMain().get();
        waitUntil("online", 10000, () -> online(A));
        ListView list = (ListView) main.findViewById(R.id.device_lv);
        // Row 0 is taken to be A; the advice dialog appears because the camera still uses the
        // password it was saved with.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog advice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button skips the advice and goes on to the video.
        advice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        video = AppHarness.next(main, VideoActivity.class);
        // A nonzero videoState means the camera was asked for video.
        waitUntil("the camera streaming", 10000, () -> camera.videoState != 0);
    }

    private void waitForPicture() {
        View spinner = video.findViewById(R.id.loading_view);
        // The loading view is hidden once a first frame is shown.
        waitUntil("the first frame shown", 15000, () -> spinner.getVisibility() != View.VISIBLE);
    }

    @Test
    public void liveVideoIsDecodedAndDrawn() throws Exception {
        openLiveView("ipc");
        waitForPicture();
        Thread.sleep(300);
        waitUntil("drawn", 1000, () -> true);
        View display = ((DisplayManagerView) video.findViewById(R.id.display_view)).currentDisplay();
        Bitmap shot = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);
        display.draw(new Canvas(shot));
        // the camera films eight colour bars: white first, blue seventh
        float scale = Math.min(display.getWidth() / 160f, display.getHeight() / 96f);
        float left = (display.getWidth() - 160 * scale) / 2, top = (display.getHeight() - 96 * scale) / 2;
        int y = (int) (top + 10 * scale);
        int white = shot.getPixel((int) (left + 10 * scale), y);
        int blue = shot.getPixel((int) (left + 130 * scale), y);
        // Loose thresholds allow for colour shifts from encoding and decoding.
        assertTrue("a white bar, got " + Integer.toHexString(white), Color.red(white) > 200 && Color.blue(white) > 200);
        assertTrue("a blue bar, got " + Integer.toHexString(blue), Color.blue(blue) > 150 && Color.red(blue) < 100);
        // Writes the whole screen to target/liveview.png to look at.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/liveview.png")) {
            Bitmap screen = Bitmap.createBitmap(video.getWindow().getDecorView().getWidth(), video.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888);
            video.getWindow().getDecorView().draw(new Canvas(screen));
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void listeningPlaysTheCamerasSoundAndMuteStopsIt() {
        AtomicInteger played = new AtomicInteger();
        // Counts bytes written to any AudioTrack, i.e. sound the app plays.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            openLiveView("ipc");
            // The first click turns sound on; the second below turns it off again.
            video.findViewById(R.id.mute_btn).performClick();
            waitUntil("sound played", 10000, () -> played.get() > 8000);
            video.findViewById(R.id.mute_btn).performClick();
            waitUntil("the camera's sound off", 5000, () -> !camera.audioOn);
            // 300 ms lets audio already queued finish; then 500 ms with no new bytes shows
            // playback stopped.
            AppHarness.pause(300);
            int after = played.get();
            AppHarness.pause(500);
            assertEquals(after, played.get());
        } finally {
            // The listener list is static, so it is removed even when the test fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void holdingTalkSendsTheMicrophoneAsG711ToTheCamera() {
        // Feeds the microphone a 440 Hz sine of amplitude 8000 at 8000 samples per second.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                // Writes 16-bit samples low byte first; the i + 1 < size bound leaves an odd last
                // byte unwritten.
                for (int i = 0; i + 1 < size; i += 2) {
                    short v = (short) (8000 * Math.sin(n++ * 2 * Math.PI * 440 / 8000));
                    buf[offset + i] = (byte) v;
                    buf[offset + i + 1] = (byte) (v >> 8);
                }
                // 8000 samples of 2 bytes each make 16 bytes per millisecond, so a 320-byte read
                // sleeps 20 ms and the source keeps real-time pace.
                SystemClock.sleep(size / 16);
                return size;
            }
        });
        openLiveView("ipc");
        View talk = video.findViewById(R.id.talk_btn);
        // Talk is active only while the button is held down, so down and up are sent as separate
        // touch events.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // G.711 uses one byte per sample, so 1600 bytes is 0.2 s of speech at 8000 Hz.
        waitUntil("talk audio at the camera", 10000, () -> camera.talkAudio.size() > 1600);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        byte[] heard;
        // The camera collects talk audio on another thread, so the buffer is copied under its
        // lock.
        synchronized (camera.talkAudio) {
            heard = camera.talkAudio.toByteArray();
        }
        // The app's own decoder turns the G.711 bytes back into 16-bit PCM at 8000 Hz.
        byte[] pcm = mykj.ppcstool.com.LuMediaDecoder.decodeAudio("x", heard, 0, 8000);
        int peak = 0;
        // Rebuilds each little-endian sample: the low byte is masked to unsigned, the high byte
        // keeps the sign.
        for (int i = 0; i + 1 < pcm.length; i += 2) peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        // G.711 is lossy, so the tone's peak of 8000 is accepted within 7000 to 9000.
        assertTrue("the tone's loudness, got " + peak, peak > 7000 && peak < 9000);
    }

    @Test
    public void aSnapshotIsSavedAsAJpegAndListedForThePhotosTab() {
        openLiveView("ipc");
        waitForPicture();
        video.findViewById(R.id.capture_btn).performClick();
        assertEquals("Snapshot saved", ShadowToast.getTextOfLatestToast());
        // Type 0 lists photos and type 1 recordings, as the two tests here use them.
        List<LuLocalFileModel> files = LuLocalFileSQLiteOpenHelper.getInstance(video).queryAll(A, 0);
        assertEquals(1, files.size());
        assertTrue(files.get(0).filePath.contains("/Photo/") && files.get(0).filePath.endsWith(".jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(files.get(0).filePath);
        // The snapshot keeps the frame's 160-pixel width rather than the screen's.
        assertEquals(160, jpeg.getWidth());
        int white = jpeg.getPixel(10, 10);
        assertTrue(Color.red(white) > 200 && Color.green(white) > 200 && Color.blue(white) > 200);
    }

    @Test
    public void recordingWritesAMovThatJcodecReadsBack() throws Exception {
        openLiveView("ipc");
        waitForPicture();
        video.findViewById(R.id.record_btn).performClick();
        // 1.5 s of recording is expected to give at least the 10 frames checked below.
        AppHarness.pause(1500);
        waitUntil("frames", 1000, () -> true);
        video.findViewById(R.id.record_btn).performClick();
        assertEquals("Recording saved", ShadowToast.getTextOfLatestToast());
        waitUntil("listed", 5000, () -> LuLocalFileSQLiteOpenHelper.getInstance(video).queryAll(A, 1).size() == 1);
        String path = LuLocalFileSQLiteOpenHelper.getInstance(video).queryAll(A, 1).get(0).filePath;
        assertTrue(path.endsWith(".mov"));
        MP4Demuxer mov = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(path)));
        assertTrue(mov.getVideoTrack().getMeta().getTotalFrames() >= 10);
        assertEquals(160, mov.getVideoTrack().getMeta().getVideoCodecMeta().getSize().getWidth());

        // start, stop and start again before the next key frame: nothing is cached to begin on
        for (int i = 0; i < 3; i++) video.findViewById(R.id.record_btn).performClick();
        // The activity still running means three quick clicks did not end it.
        assertFalse(video.isFinishing());
    }

    @Test
    public void theQualityDialogListsTheCamerasStreamsAndAChoiceRestartsTheVideo() {
        openLiveView("ipc");
        // The quality label fills in once the camera's streams have been loaded.
        waitUntil("the streams loaded", 10000, () -> ((TextView) video.findViewById(R.id.quality_tv)).getText().length() > 0);
        video.findViewById(R.id.quality_tv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("HD", ((TextView) dialog.findViewById(R.id.hd_btn)).getText().toString());
        assertEquals("SD", ((TextView) dialog.findViewById(R.id.sd_btn)).getText().toString());
        // The camera offers two streams, so the third choice is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.vga_btn).getVisibility());
        waitForPicture();
        View record = video.findViewById(R.id.record_btn);
        // Recording is started before switching stream, to check that the switch ends it.
        record.performClick();
        dialog.findViewById(R.id.sd_btn).performClick();
        // Stream 2 is the second, SD stream, and videoState 2 is what the camera reaches once it
        // sends on it.
        waitUntil("the video on the second stream", 10000, () -> camera.videoStream == 2 && camera.videoState == 2);
        assertEquals("SD", ((TextView) video.findViewById(R.id.quality_tv)).getText().toString());
        // the change ended the recording, so the button is up and the next tap records again
        assertEquals(R.mipmap.video_tab_video, shadowOf(record.getBackground()).getCreatedFromResId());
        waitForPicture();
        record.performClick();
        assertEquals(R.mipmap.video_tab_video_pressed, shadowOf(record.getBackground()).getCreatedFromResId());
    }

    @Test
    public void flipLedLightBrightnessAndSaturationChangeTheCamera() {
        openLiveView("ipc");
        View led = video.findViewById(R.id.led_img);
        // The LED icon appears only once the camera's LED state has arrived.
        waitUntil("the camera's LED state", 10000, () -> led.getVisibility() == View.VISIBLE);
        video.findViewById(R.id.v_flip_btn).performClick();
        video.findViewById(R.id.h_flip_btn).performClick();
        led.performClick();
        video.findViewById(R.id.light_img).performClick();
        SeekBar brightness = (SeekBar) video.findViewById(R.id.brightness_seekbar);
        brightness.setProgress(80);
        // setProgress does not call onStopTrackingTouch, and the value is sent to the camera from
        // there, so the test calls it by hand.
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        SeekBar saturation = (SeekBar) video.findViewById(R.id.saturated_seekbar);
        saturation.setProgress(20);
        shadowOf(saturation).getOnSeekBarChangeListener().onStopTrackingTouch(saturation);
        waitUntil("the camera changed", 5000, () -> camera.verticalFlip && camera.levelFlip && camera.ledstatus == 1
                && camera.lightstatus == 1 && camera.brightness == 80 && camera.saturation == 20);
    }

    @Test
    public void theLockOpensForALockCamera() {
        openLiveView("lock");
        View lock = video.findViewById(R.id.lock_img);
        assertEquals(View.VISIBLE, lock.getVisibility());
        // A lock camera shows the lock in place of the top control bar.
        assertEquals(View.GONE, video.findViewById(R.id.top_ctrl_bar).getVisibility());
        lock.performClick();
        waitUntil("unlocked", 5000, () -> "Unlocked successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(camera.lockOpened);
    }
}
