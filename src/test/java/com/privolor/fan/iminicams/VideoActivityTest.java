package com.privolor.fan.iminicams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.TestEnv;
import alranix.ufo.sdk.device.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Gives each test its own sd directory and scan file, so files a test writes never reach
     * another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set fresh in setUp, while controller and activity are set only once open runs.
     */
    CameraStandIn standIn;
    StreamClient client;
    ActivityController<VideoActivity> controller;
    VideoActivity activity;
    Application app;

    @Before
    public void setUp() throws Exception {
        // Resetting before anything is built means CAM-A, connected below, is the device at index
        // 0 that open asks for.
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
        // CAM-A listens on a free local port. HBWY-B gets port 0 and is added to the device list
        // by hand in the test that needs a second camera.
        standIn = new CameraStandIn(folder.newFolder("sd"), folder.newFile("scan.txt"),
                new CameraStandIn.Camera("CAM-A", "Hall", "MD99s", "<password>", TestEnv.freePort()),
                new CameraStandIn.Camera("HBWY-B", "Porch", "admin", "pw", 0));
        standIn.start();
        // The client the tests inspect for recording state, saved pictures and videos, decoding
        // and connection.
        client = TestEnv.connectFound(app);
    }

    @After
    public void tearDown() throws Exception {
        standIn.stop();
        TestEnv.reset();
    }

    /**
     * A null tfFile opens the live view. Otherwise TF_FILE_NAME names an SD card file to play.
     * setup() runs create, start and resume.
     */
    private void open(String tfFile) {
        Intent intent = new Intent(app, VideoActivity.class).putExtra("index", 0);
        if (tfFile != null) {
            intent.putExtra("TF_FILE_NAME", tfFile);
        }
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Generic so callers can assign the view without a cast; a wrong target type fails with
     * ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    /**
     * List.contains compares whole lines, so the arg and data parts must match exactly. For
     * example "3858 arg=0 data=" matches only "CAM-A 3858 arg=0 data=".
     */
    private void waitCommand(final String line) throws Exception {
        TestEnv.waitFor(line, () -> standIn.commands().contains("CAM-A " + line));
    }

    /**
     * Both conditions are needed: the waiting bar must be hidden and the video ImageView must hold
     * a decoded bitmap.
     */
    private void waitFrame() throws Exception {
        TestEnv.waitFor("a frame", () -> view(R.id.pb_waiting).getVisibility() == View.GONE
                && ((ImageView) view(R.id.glview_video)).getDrawable() instanceof BitmapDrawable);
    }

    /**
     * Returns the resource id the current drawable was inflated from, so it can be compared with
     * R.drawable constants.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Moves the main looper's clock by ms and runs what falls due, which is how the record timer
     * is stepped.
     */
    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * After the first frame, a tap on the video hides both bars and a second tap shows them again.
     */
    @Test
    public void framesReplaceTheWaitingBarAndTapTogglesBothBars() throws Exception {
        open(null);
        waitFrame();
        // The first tap after a frame hides both bars.
        click(R.id.glview_video);
        assertEquals(View.GONE, view(R.id.ll_top).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_bottom).getVisibility());
        click(R.id.glview_video);
        assertEquals(View.VISIBLE, view(R.id.ll_top).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_bottom).getVisibility());
    }

    /**
     * While connected, the light icons switch to on and the four commands reach the camera. After
     * disconnecting, clicks change neither the icons nor the command count.
     */
    @Test
    public void lightsFlipOnlyWhenSentAndPanReachesTheCamera() throws Exception {
        open(null);
        click(R.id.iv_night_light);
        click(R.id.iv_indicator);
        click(R.id.iv_video_above_blew_cam);
        click(R.id.iv_video_left_right_cam);
        assertEquals(R.drawable.led_on, icon(R.id.iv_night_light));
        assertEquals(R.drawable.btn_led_o, icon(R.id.iv_indicator));
        // The four commands arrive in click order, each with arg=1 and empty data.
        waitCommand("3876 arg=1 data=");
        waitCommand("3877 arg=1 data=");
        waitCommand("3874 arg=1 data=");
        waitCommand("3875 arg=1 data=");
        TestEnv.waitFor("lights on", () -> standIn.camera("CAM-A").nightLight && standIn.camera("CAM-A").indicator);

        // The disconnect finishes on another thread, so the test waits for isConnected to turn
        // false before clicking.
        client.stopSession();
        TestEnv.waitFor("disconnected", () -> !client.isConnected());
        // A snapshot of the log size: an equal size after the clicks proves nothing more was sent.
        int sent = standIn.commands().size();
        click(R.id.iv_night_light);
        click(R.id.iv_indicator);
        assertEquals(R.drawable.led_on, icon(R.id.iv_night_light));
        assertEquals(R.drawable.btn_led_o, icon(R.id.iv_indicator));
        assertEquals(sent, standIn.commands().size());
    }

    /**
     * The speaker toggles between voc_1 and voc_0 with arg 0 and arg 1. The mic asks for
     * RECORD_AUDIO with request code 1 and turns on only once that is granted.
     */
    @Test
    public void speakerPlaysAudioAndMicAsksThenTalks() throws Exception {
        final AtomicInteger played = new AtomicInteger();
        // The listener list is static in ShadowAudioTrack, so the finally block must remove it or
        // later tests would keep counting.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            open(null);
            click(R.id.iv_video_vol);
            waitCommand("3858 arg=0 data=");
            // Waiting for more than 4096 bytes shows that audio keeps being written, not just one
            // write.
            TestEnv.waitFor("audio played", () -> played.get() > 4096);
            assertEquals(R.drawable.voc_1, icon(R.id.iv_video_vol));
            click(R.id.iv_video_vol);
            waitCommand("3858 arg=1 data=");
            assertEquals(R.drawable.voc_0, icon(R.id.iv_video_vol));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }

        // Without the permission the click only requests it, and the icon stays mic_0.
        click(R.id.iv_video_voice);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        assertEquals(R.drawable.mic_0, icon(R.id.iv_video_voice));
        // The shadow grant comes first, so a permission check made inside the callback passes.
        // Robolectric shows no dialog, so the result is delivered by hand.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(R.drawable.mic_1, icon(R.id.iv_video_voice));
        waitCommand("3859 arg=0 data=");
        TestEnv.waitFor("talk audio", () -> standIn.camera("CAM-A").talkBytes.get() > 800);
    }

    /**
     * Grants the mic while the activity is paused, as a real dialog would, then leaves. Index 1
     * must still get frames afterwards.
     */
    @Test
    public void afterTheMicPermissionLeavingStopsTheStreamForTheNextCamera() throws Exception {
        // Added after CAM-A, so this camera is device index 1, opened at the end of the test.
        StreamClient second = new StreamClient("HBWY-B", "admin", "pw", "Porch", "", 0);
        DeviceManager.getInstance().addDevice(second, app);
        second.connect(app);
        open(null);
        waitFrame();
        click(R.id.iv_video_voice);
        controller.pause(); // the permission dialog
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        // After resuming, the mic is clicked again before the activity is torn down.
        click(R.id.iv_video_voice);
        controller.pause().stop().destroy();
        // Destroying the live view must send CAM-A this command with arg=1.
        waitCommand("3857 arg=1 data=");

        // Frames for the second camera show that leaving the first screen did not block the next
        // one.
        activity = Robolectric.buildActivity(VideoActivity.class,
                new Intent(app, VideoActivity.class).putExtra("index", 1)).setup().get();
        waitFrame();
    }

    /**
     * Storage is granted up front, so both buttons act at once.
     */
    @Test
    public void snapshotAndRecordWriteTheirFiles() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(null);
        waitFrame();
        click(R.id.iv_video_photo);
        assertEquals("Snapshot saved", ShadowToast.getTextOfLatestToast());
        // The snapshot is written on another thread, so the test waits for exactly one non-empty
        // picture.
        TestEnv.waitFor("the snapshot", () -> client.listPictures().size() == 1
                && client.listPictures().get(0).length() > 0);

        TextView time = view(R.id.tv_record_time);
        click(R.id.iv_video_video);
        assertEquals("Recording started", ShadowToast.getTextOfLatestToast());
        assertTrue(client.isRecording());
        // The timer shows 00:00:00 first and reaches 00:00:01 only after advance moves the main
        // looper 1000 ms.
        TestEnv.waitFor("the timer", () -> "00:00:00".equals(time.getText().toString()));
        advance(1000);
        assertEquals("00:00:01", time.getText().toString());
        // A recording also gets a PNG at the same path with .avi replaced by .png, and both must
        // be non-empty.
        TestEnv.waitFor("the recording and its picture", () -> client.listVideos().size() == 1
                && client.listVideos().get(0).length() > 0
                && new File(client.listVideos().get(0).getPath().replace(".avi", ".png")).length() > 0);
        click(R.id.iv_video_video);
        assertEquals("Recording stopped", ShadowToast.getTextOfLatestToast());
        assertFalse(client.isRecording());
        // Stopping clears the timer text to an empty string.
        assertEquals("", time.getText().toString());

        // A recording still running when the activity is paused and stopped ends with it.
        click(R.id.iv_video_video);
        assertTrue(client.isRecording());
        controller.pause().stop();
        assertFalse(client.isRecording());
    }

    /**
     * Without storage permission, recording asks with request code 2. A denial shows the
     * permission_manager toast and records nothing; a later grant starts recording at once.
     */
    @Test
    public void recordingAsksForStorageFirst() throws Exception {
        open(null);
        waitFrame();
        click(R.id.iv_video_video);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Denial is delivered first, so the same request is then answered with a grant.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_manager), ShadowToast.getTextOfLatestToast());
        assertFalse(client.isRecording());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(client.isRecording());
        controller.pause().stop();
    }

    /**
     * Choosing position 0 stops and restarts the stream, and frames come at 1280x720. Position 1
     * then sends no stream command.
     */
    @Test
    public void resolutionChangeRestartsTheStreamOnlyAcrossGroups() throws Exception {
        open(null);
        waitFrame();
        Spinner spinner = view(R.id.spinner_px_select);
        // Expected order: this command with arg=1, decoding stops, then the same code with arg=0
        // and data 0.
        spinner.setSelection(0);
        waitCommand("3857 arg=1 data=");
        TestEnv.waitFor("the stream stopped", () -> !client.isDecoding());
        // Runs delayed main-looper work before waiting for the restart command.
        advance(500);
        waitCommand("3857 arg=0 data=0");
        TestEnv.waitFor("frames at 1280x720", () -> {
            ImageView video = view(R.id.glview_video);
            Bitmap frame = ((BitmapDrawable) video.getDrawable()).getBitmap();
            return frame.getWidth() == 1280 && frame.getHeight() == 720;
        });
        // Counts the stream commands logged so far; the count must not grow after switching to
        // position 1.
        int sent = streamCommands();
        spinner.setSelection(1);
        // 4000 ms covers any delayed restart the selection could queue.
        advance(4000);
        click(R.id.iv_video_above_blew_cam); // a marker: whatever was sent before it arrives first
        waitCommand("3874 arg=1 data=");
        assertEquals(sent, streamCommands());
    }

    /**
     * Counts CAM-A log lines for code 3857.
     */
    private int streamCommands() {
        int n = 0;
        for (String line : standIn.commands()) {
            // The trailing space in the prefix keeps longer codes that begin with the same digits
            // from being counted.
            n += line.startsWith("CAM-A 3857 ") ? 1 : 0;
        }
        return n;
    }

    /**
     * Opening with a file name hides both bars and sends the file name as data. Pausing alone
     * sends the same code with arg=1.
     */
    @Test
    public void sdFilePlaysWithoutBarsAndStopsOnLeaving() throws Exception {
        byte[] file = {0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5, 0, 0, 0, 1, 0x41, 6, 7, 8, 0, 0, 0, 1, 0x41, 9, 10, 11};
        Files.write(new File(folder.getRoot(), "sd/20240101120000.avi").toPath(), file);
        open("20240101120000.avi");
        assertEquals(View.GONE, view(R.id.ll_top).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_bottom).getVisibility());
        waitCommand("3910 arg=0 data=20240101120000.avi");
        waitFrame();
        // Pause is enough to end playback; stop and destroy are not needed.
        controller.pause();
        waitCommand("3910 arg=1 data=");
    }

    @Test
    public void leavingSavesTheLastFrameForTheCamerasTab() throws Exception {
        open(null);
        waitFrame();
        controller.pause().stop().destroy();
        // The last frame is saved as a PNG named after the uid in the external storage root, and
        // it must not be empty.
        File saved = new File(Environment.getExternalStorageDirectory(), "CAM-A.png");
        assertTrue(saved.length() > 0);
    }
}
