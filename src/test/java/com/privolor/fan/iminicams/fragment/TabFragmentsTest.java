package com.privolor.fan.iminicams.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.TestEnv;
import alranix.ufo.sdk.camera.CameraDao;
import alranix.ufo.sdk.device.DeviceManager;
import alranix.ufo.sdk.util.FileUtil;

import com.privolor.fan.iminicams.MainActivity;
import com.privolor.fan.iminicams.R;
import com.privolor.fan.iminicams.VideoActivity;
import com.privolor.fan.iminicams.util.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Random;

/** The recordings, snapshots and alarms tabs of the launcher. */
@RunWith(RobolectricTestRunner.class)
public class TabFragmentsTest {
    /**
     * REC1 is expected as the first SD card row and REC2 as the second.
     */
    static final String REC1 = "20240101080000.avi", REC2 = "20240101090000.avi";
    /**
     * Pattern passed to DateUtil.formatDate to build the expected time text of rows and snapshots.
     */
    static final String TIME = "yyyy-MM-dd HH:mm:ss";
    /** Not on the LAN: reached through the relay, with no search to wait for */
    static final String RELAYED = "HBWY-A";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    CameraStandIn camera;
    File sd;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        sd = folder.newFolder("sd");
    }

    @After
    public void tearDown() throws Exception {
        if (camera != null) {
            camera.stop();
        }
        TestEnv.reset();
    }

    /** Stores the cameras (uid "CAM-x", name "x cam"), opens the launcher and checks the tab. */
    private void launch(int tab, String... uids) {
        // Each uid is saved with name uid + " cam" and port 0 before the activity is built, so the
        // launcher finds them at startup in the given order.
        for (String uid : uids) {
            CameraDao.getInstance(RuntimeEnvironment.getApplication())
                    .save(new StreamClient(uid, "admin", "pw", uid + " cam", "", 0));
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cameras tab is shown at start, so only the other tabs need a click.
        if (tab != R.id.rb_cameras) {
            activity.findViewById(tab).performClick();
        }
        // Runs work the tab switch posted before the caller asserts anything.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The content comes from Random seeded with the size, so files of equal size hold equal bytes.
     * The modification time is set explicitly because the lists show it.
     */
    private static File write(File file, int size, long time) throws Exception {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        file.setLastModified(time);
        return file;
    }

    /** 15:33 here, which a 12-hour clock shows as 03:33 */
    private static long afternoon() {
        return new GregorianCalendar(2004, 10, 9, 15, 33, 20).getTimeInMillis();
    }

    /**
     * With dir "" the file sits directly in the camera's directory, where SD card downloads are
     * kept.
     */
    private static File local(String uid, String dir, String name) {
        return new File(new File(FileUtil.getDirectory(uid), dir), name);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Picks a row of the title's camera dialog (0 all cameras). */
    private void pickCamera(int row) {
        // The camera list is the first child of the dialog's appcompat custom panel. Row 0 is all
        // cameras, and row n is the nth stored camera.
        activity.findViewById(R.id.iv_right).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup custom = (ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((ListView) custom.getChildAt(0)).performItemClick(null, row, 0);
        idle();
        // Picking a row must also close the dialog.
        assertFalse(dialog.isShowing());
    }

    private void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
        idle();
    }

    private Intent started() {
        // Each call consumes one started intent, so consecutive calls return successive launches.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Connects the camera through the cameras tab, then lists its SD card on the recordings tab. */
    private ListView remoteList(int size1, int size2) throws Exception {
        // Both SD files get modification time 0.
        write(new File(sd, REC1), size1, 0);
        write(new File(sd, REC2), size2, 0);
        camera = new CameraStandIn(sd, folder.newFile("scan"),
                new CameraStandIn.Camera(RELAYED, "A", "admin", "pw", 0));
        camera.start();
        launch(R.id.rb_cameras, RELAYED);
        // Waits for device 0 to connect on the cameras tab before the card is listed.
        TestEnv.waitFor("connected", () -> DeviceManager.getInstance().getDevice(0).isConnected());
        activity.findViewById(R.id.rb_records).performClick();
        idle();
        // Row 1 picks the relayed camera, and spinner position 1 switches to its SD card list.
        pickCamera(1);
        ((Spinner) activity.findViewById(R.id.spinner_record)).setSelection(1);
        final ListView list = (ListView) activity.findViewById(R.id.lv_remote_record);
        // The adapter can be null until the card's listing arrives.
        TestEnv.waitFor("the SD card list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return list;
    }

    /**
     * On SD card rows tv_ip_adress holds the download state, while on local rows it holds the
     * size.
     */
    private String downloadState(ListView list, int row) {
        return text(list.getAdapter().getView(row, null, list), R.id.tv_ip_adress);
    }

    @Test
    public void localRecordingsOfAllOrOneCameraPlayDeleteShare() throws Exception {
        write(local("CAM-A", FileUtil.RECORD_DIR, "a.avi"), 100, 1000000000000L);
        // 3 << 20 is 3145728 bytes, which the row shows as "Size: 3.00 M".
        File b = write(local("CAM-B", FileUtil.RECORD_DIR, "b.avi"), 3 << 20, afternoon());
        launch(R.id.rb_records, "CAM-A", "CAM-B");
        ListView list = (ListView) activity.findViewById(R.id.lv_record);
        // With all cameras chosen, both cameras' recordings are listed.
        assertEquals(2, list.getAdapter().getCount());

        // Row 2 is CAM-B, the second stored camera, and the title switches to its name.
        pickCamera(2);
        assertEquals("CAM-B cam", text(activity.findViewById(android.R.id.content), R.id.tv_mid));
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("b.avi", text(row, R.id.tv_ssid));
        assertEquals("Size: 3.00 M", text(row, R.id.tv_ip_adress));
        assertEquals(DateUtil.formatDate(b.lastModified(), TIME), text(row, R.id.tv_cam_status));

        list.performItemClick(null, 0, 0);
        Intent play = started();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(Uri.fromFile(b), play.getData());

        // In the long-press menu, item 2 shares through a chooser wrapping ACTION_SEND, and item 0
        // deletes the file and its row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        choose(2);
        Intent share = started();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(b), send.getParcelableExtra(Intent.EXTRA_STREAM));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        choose(0);
        assertFalse(b.exists());
        assertEquals(0, list.getAdapter().getCount());
        // Going back to all cameras lists only CAM-A's remaining a.avi.
        pickCamera(0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("a.avi", text(list.getAdapter().getView(0, null, list), R.id.tv_ssid));
    }

    @Test
    public void deletingALocalRecordingAlsoDeletesItsPicture() throws Exception {
        // The picture shares the recording's base name, and deleting the recording removes both
        // files.
        File video = write(local("CAM-A", FileUtil.RECORD_DIR, "a.avi"), 100, 0);
        File picture = write(local("CAM-A", FileUtil.RECORD_DIR, "a.png"), 100, 0);
        launch(R.id.rb_records, "CAM-A");
        ListView list = (ListView) activity.findViewById(R.id.lv_record);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        choose(0);
        assertFalse(video.exists());
        assertFalse(picture.exists());
    }

    @Test
    public void sdCardListMarksDownloadedRecords() throws Exception {
        // A file of REC2's name already in the camera's directory marks that row Downloaded, while
        // REC1, with no local file, reads Not downloaded.
        write(local(RELAYED, "", REC2), 10, 0);
        ListView list = remoteList(10, 10);
        assertEquals(REC1, text(list.getAdapter().getView(0, null, list), R.id.tv_ssid));
        assertEquals("Not downloaded", downloadState(list, 0));
        assertEquals(REC2, text(list.getAdapter().getView(1, null, list), R.id.tv_ssid));
        assertEquals("Downloaded", downloadState(list, 1));
    }

    @Test
    public void downloadFollowsProgressThenPlaysLocalCopyAndCancelRemovesPartialFile() throws Exception {
        // Item 1 downloads: the progress dialog shows a value between 0 and 100, then closes, and
        // the copy must match the SD file byte for byte.
        ListView list = remoteList(300000, 300000);
        list.performItemClick(null, 0, 0);
        choose(1);
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        TestEnv.waitFor("progress", () -> progress.getProgress() > 0);
        assertTrue(progress.isShowing() && progress.getProgress() < 100);
        TestEnv.waitFor("the download", () -> !progress.isShowing());
        File copy = local(RELAYED, "", REC1);
        assertTrue(Arrays.equals(Files.readAllBytes(new File(sd, REC1).toPath()), Files.readAllBytes(copy.toPath())));
        assertEquals("Downloaded", downloadState(list, 0));

        // Once downloaded, the same item plays the local copy instead of downloading again.
        list.performItemClick(null, 0, 0);
        choose(1);
        assertEquals(Uri.fromFile(copy), started().getData());

        // Cancelling REC2's download removes the partial file, logs the cancel command with REC2
        // as data and leaves the row Not downloaded.
        list.performItemClick(null, 1, 0);
        choose(1);
        TestEnv.waitFor("progress", () -> progress.isShowing() && progress.getProgress() > 0);
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Gives the download thread time to stop; the second idle then runs whatever it posted to
        // the main looper.
        Thread.sleep(300);
        idle();
        assertFalse(progress.isShowing());
        assertFalse(local(RELAYED, "", REC2).exists());
        assertTrue(camera.commands().contains(RELAYED + " 3906 arg=1 data=" + REC2));
        assertEquals("Not downloaded", downloadState(list, 1));
    }

    @Test
    public void downloadAfterACancelledOneIsComplete() throws Exception {
        // The first file is large enough to cancel part way. The second, of 23456 bytes, must then
        // arrive whole and identical.
        ListView list = remoteList(3 << 20, 23456);
        list.performItemClick(null, 0, 0);
        choose(1);
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        TestEnv.waitFor("progress", () -> progress.getProgress() > 0);
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        list.performItemClick(null, 1, 0);
        choose(1);
        TestEnv.waitFor("the download", () -> "Downloaded".equals(downloadState(list, 1)));
        assertArrayEquals(Files.readAllBytes(new File(sd, REC2).toPath()),
                Files.readAllBytes(local(RELAYED, "", REC2).toPath()));
    }

    @Test
    public void aDownloadThatCannotBeWrittenIsCancelled() throws Exception {
        ListView list = remoteList(300000, 10);
        // the copy goes into a pipe whose reader leaves once the progress shows: later writes fail
        File copy = local(RELAYED, "", REC1);
        // mkfifo must exist on the host. Opening the pipe for reading blocks until the download
        // opens it for writing, so the reader thread waits for the download itself.
        new ProcessBuilder("mkfifo", copy.getPath()).start().waitFor();
        new Thread(() -> {
            try (FileInputStream in = new FileInputStream(copy)) {
                in.read(new byte[4096]);
                while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing())) {
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        list.performItemClick(null, 0, 0);
        choose(1);
        // A failed write ends in the same cancel command as a user cancel, with the dialog closed,
        // the pipe removed and the row Not downloaded.
        TestEnv.waitFor("the cancel", () -> camera.commands().contains(RELAYED + " 3906 arg=1 data=" + REC1));
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(copy.exists());
        assertEquals("Not downloaded", downloadState(list, 0));
    }

    @Test
    public void playbackAfterPickingAllCamerasOpensTheListedCamera() throws Exception {
        // After switching the list away, picking all cameras and switching back, playback must
        // still carry the listed camera's index, 0.
        ListView list = remoteList(10, 10);
        Spinner type = (Spinner) activity.findViewById(R.id.spinner_record);
        type.setSelection(0);
        pickCamera(0);
        type.setSelection(1);
        idle();
        list.performItemClick(null, 0, 0);
        choose(0);
        assertEquals(0, started().getIntExtra("index", -1));
    }

    @Test
    public void deleteOnCameraRemovesRowAndLocalCopyAndPlaybackOpensLiveView() throws Exception {
        // Item 0 plays back by opening VideoActivity with the camera index and the SD file name in
        // TF_FILE_NAME.
        File copy = write(local(RELAYED, "", REC1), 10, 0);
        ListView list = remoteList(10, 10);
        list.performItemClick(null, 0, 0);
        choose(0);
        Intent playback = started();
        assertEquals(VideoActivity.class.getName(), playback.getComponent().getClassName());
        assertEquals(0, playback.getIntExtra("index", -1));
        assertEquals(REC1, playback.getStringExtra("TF_FILE_NAME"));

        // the long press offers the same menu, without playback
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Item 2 deletes on the camera: the row and local copy go at once, and the SD file goes
        // asynchronously.
        choose(2);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(copy.exists());
        TestEnv.waitFor("deleted on the camera", () -> !new File(sd, REC1).exists());
        // A new SD file plus picking the camera again must refresh the list, with REC2 now first.
        write(new File(sd, "20240101100000.avi"), 10, 0);
        pickCamera(1);
        TestEnv.waitFor("the next list", () -> list.getAdapter().getCount() == 2);
        assertEquals(REC2, text(list.getAdapter().getView(0, null, list), R.id.tv_ssid));
    }

    @Test
    public void snapshotsInPagerAndStripFollowPageDeleteAndOpen() throws Exception {
        // Three snapshots one hour apart, two of them CAM-A's.
        long t = afternoon();
        File a1 = write(local("CAM-A", FileUtil.PICTURE_DIR, "1.png"), 10, t);
        File a2 = write(local("CAM-A", FileUtil.PICTURE_DIR, "2.png"), 10, t + 3600000);
        write(local("CAM-B", FileUtil.PICTURE_DIR, "3.png"), 10, t + 7200000);
        launch(R.id.rb_snapshots, "CAM-A", "CAM-B");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_snapshot);
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.recyclerView);
        TextView time = (TextView) activity.findViewById(R.id.tv_snapshot_time);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, strip.getChildCount());
        // Moves to the last page before filtering, so the reset to page 0 below is observable.
        strip.getChildAt(2).performClick();
        idle();

        // Picking CAM-A returns the pager to page 0, and the time label shows that page's file
        // time.
        pickCamera(1);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, strip.getChildCount());
        assertEquals(DateUtil.formatDate(a1.lastModified(), TIME), time.getText().toString());
        // Tapping a strip item moves the pager to that page and updates the time label.
        strip.getChildAt(1).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(DateUtil.formatDate(a2.lastModified(), TIME), time.getText().toString());

        // Item 0 of the long-press menu deletes the shown snapshot, and the pager, strip and time
        // fall back to the remaining one.
        pager.getChildAt(0).performLongClick();
        choose(0);
        assertFalse(a2.exists());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(1, strip.getChildCount());
        assertEquals(DateUtil.formatDate(a1.lastModified(), TIME), time.getText().toString());

        pager.getChildAt(0).performLongClick();
        choose(1);
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/*", open.getType());
        assertEquals(Uri.fromFile(a1), open.getData());
    }

    @Test
    public void alarmTitleFollowsCameraDialog() throws Exception {
        // The alarms title reads "All cameras" at first, then follows each row picked in the
        // camera dialog.
        launch(R.id.rb_alarms, "CAM-A", "CAM-B");
        TextView title = (TextView) activity.findViewById(R.id.tv_mid);
        assertEquals("All cameras", title.getText().toString());
        pickCamera(2);
        assertEquals("CAM-B cam", title.getText().toString());
        pickCamera(0);
        assertEquals("All cameras", title.getText().toString());
    }
}
