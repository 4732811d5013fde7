package com.privolor.fan.iminicams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.TestEnv;
import alranix.ufo.sdk.camera.CameraDao;
import alranix.ufo.sdk.device.DeviceManager;

import com.privolor.fan.iminicams.activity.AlarmCfgActivity;
import com.privolor.fan.iminicams.activity.EMailCfgActivity;
import com.privolor.fan.iminicams.activity.PTPpwdCfgActivity;
import com.privolor.fan.iminicams.activity.SDcardCfgActivity;
import com.privolor.fan.iminicams.activity.SundryCfgActivity;
import com.privolor.fan.iminicams.activity.TimeCfgActivity;
import com.privolor.fan.iminicams.activity.WifiCfgActivity;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CamerasTabTest {
    static final String USER = "MD99s", PWD = "<password>";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application app;
    CameraStandIn camera;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        if (camera != null) {
            camera.stop();
        }
        TestEnv.reset();
    }

    /** LAN cameras, named "Cam " + uid, with the credentials the LAN search hands out. */
    private void start(String... uids) throws Exception {
        // Each camera gets its own free port, so several can run side by side.
        CameraStandIn.Camera[] cams = new CameraStandIn.Camera[uids.length];
        for (int i = 0; i < uids.length; i++) {
            cams[i] = new CameraStandIn.Camera(uids[i], "Cam " + uids[i], USER, PWD, TestEnv.freePort());
        }
        camera = new CameraStandIn(folder.newFolder(), folder.newFile(), cams);
        camera.start();
    }

    private static ListView camList(Activity main) {
        return (ListView) main.findViewById(R.id.lv_cam_list);
    }

    private static String text(ListView list, int row, int id) {
        // Builds a fresh row view with no recycled view, so the text is what the adapter binds for
        // that row right now.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static int row(ListView list, String uid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list, i, R.id.tv_uid).equals(uid)) {
                return i;
            }
        }
        // Returns -1 when no row has the uid, which waitStatus treats as not yet.
        return -1;
    }

    private static void waitStatus(final ListView list, final String uid, final String status) throws Exception {
        // The row is looked up again on every poll because it may not exist yet when polling
        // starts.
        TestEnv.waitFor(uid + " " + status,
                () -> row(list, uid) >= 0 && status.equals(text(list, row(list, uid), R.id.tv_connect_status)));
    }

    private static void tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
    }

    private List<String> stored() {
        List<String> uids = new ArrayList<>();
        for (StreamClient client : CameraDao.getInstance(app).getAll()) {
            uids.add(client.getUid());
        }
        return uids;
    }

    private static void fill(Activity screen, String... values) {
        // Fields are filled in this order (uid, name, user, password), so values needs at least
        // four entries; the OK button is pressed last.
        int[] ids = {R.id.et_uid, R.id.et_name, R.id.et_user, R.id.et_pwd};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) screen.findViewById(ids[i])).setText(values[i]);
        }
        screen.findViewById(R.id.btnOK).performClick();
    }

    /** The camera menu last shown, with its item count checked. */
    private static AlertDialog menu(int items) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu has three items when the camera is offline and four once it is connected, as
        // the tests below show.
        assertEquals(items, menu.getListView().getAdapter().getCount());
        return menu;
    }

    private static void waitForOffer() throws Exception {
        // Any dialog counts as the offer, so this must run before any other dialog is opened.
        TestEnv.waitFor("the offer", () -> ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void storedCamerasShowTheirStatusAndSurviveARestart() throws Exception {
        start("CAM-A");
        for (String uid : new String[]{"CAM-A", "CAM-X", "HBWY-1"}) {
            CameraDao.getInstance(app).save(new StreamClient(uid, USER, PWD, "Cam " + uid, "", 0));
        }
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = camList(first.get());
        waitStatus(list, "CAM-A", "Online");
        waitStatus(list, "CAM-X", "Camera offline");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Cam CAM-A", text(list, row(list, "CAM-A"), R.id.tv_cam));

        first.pause().stop().destroy();
        tearDown();
        camera = null;
        // a relay that never answers keeps the relay camera connecting
        try (ServerSocket relay = new ServerSocket()) {
            relay.setReuseAddress(true);
            // the stand-in's relay port is freed once its accepting thread has woken
            TestEnv.waitFor("the relay port", () -> {
                try {
                    relay.bind(new InetSocketAddress(CameraStandIn.ADDRESS, 32100));
                    return true;
                } catch (BindException e) {
                    return false;
                }
            });
            // A second MainActivity reads the three cameras back through CameraDao after the reset
            // cleared the DAO and helper singletons.
            ListView again = camList(Robolectric.buildActivity(MainActivity.class).setup().get());
            waitStatus(again, "HBWY-1", "Connecting…");
            assertEquals(3, again.getAdapter().getCount());
            assertEquals("Cam CAM-X", text(again, row(again, "CAM-X"), R.id.tv_cam));
        }
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnCamerasPicture() throws Exception {
        // CAM-A's picture is a PNG named after its uid in external storage; CAM-X has none and
        // should show R.drawable.cam.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "CAM-A.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (String uid : new String[]{"CAM-A", "CAM-X"}) {
            CameraDao.getInstance(app).save(new StreamClient(uid, USER, PWD, "Cam " + uid, "", 0));
        }
        ListView list = camList(Robolectric.buildActivity(MainActivity.class).setup().get());
        View view = list.getAdapter().getView(row(list, "CAM-A"), null, list);
        ImageView picture = (ImageView) view.findViewById(R.id.iv_cam_default);
        // Polled because the picture may be set after getView returns.
        TestEnv.waitFor("the picture", () -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.cam);
        // Binding CAM-X into CAM-A's view must put the default drawable back; otherwise the
        // recycled row would keep CAM-A's picture.
        list.getAdapter().getView(row(list, "CAM-X"), view, list);
        assertEquals(R.drawable.cam, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void foundCameraIsOfferedAddedAndOpened() throws Exception {
        start("CAM-A");
        CameraDao.getInstance(app).save(new StreamClient("CAM-X", USER, PWD, "Attic", "", 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = camList(main);
        waitForOffer();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().endsWith("CAM-A"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitStatus(list, "CAM-A", "Online");
        // The accepted camera is appended after the stored one.
        assertEquals(Arrays.asList("CAM-X", "CAM-A"), stored());

        // Row 0 is the offline CAM-X, which only shows a toast; row 1 opens the live view with its
        // list position as the index.
        tap(list, 0);
        assertEquals("Camera offline", ShadowToast.getTextOfLatestToast());
        tap(list, 1);
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(1, live.getIntExtra("index", -1));
    }

    @Test
    public void addEditReconnectAndDeleteFromTheMenu() throws Exception {
        start("CAM-A", "CAM-B");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = camList(main);
        // CAM-B's offer stays open, so the tab connects nothing on its own
        waitForOffer();

        AddCamActivity add = Robolectric.buildActivity(AddCamActivity.class).setup().get();
        fill(add, "CAM-A", "Hall", USER, PWD);
        // A successful add closes the screen and shows up at once in row 0 and in the DAO.
        assertTrue(add.isFinishing());
        assertEquals("Hall", text(list, 0, R.id.tv_cam));
        assertEquals(Arrays.asList("CAM-A"), stored());

        // offline: edit, delete, reconnect
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_cam_setting).performClick();
        // Item 0 of the offline menu is edit; it starts NewCamActivity with the intent replayed
        // below.
        menu(3).getListView().performItemClick(null, 0, 0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        // The edit form gets an empty uid; only the name change is checked, in both the list and
        // the DAO.
        fill(Robolectric.buildActivity(NewCamActivity.class, edit).setup().get(), "", "Porch", USER, PWD);
        assertEquals("Porch", text(list, 0, R.id.tv_cam));
        assertEquals("Porch", CameraDao.getInstance(app).getAll().get(0).getName());

        // A long press opens the same menu as the settings icon; item 2 reconnects.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        menu(3).getListView().performItemClick(null, 2, 0);
        waitStatus(list, "CAM-A", "Online");

        // connected: "Advance" comes fourth
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog connected = menu(4);
        assertEquals("Advanced settings", connected.getListView().getAdapter().getItem(3));
        connected.getListView().performItemClick(null, 3, 0);
        Intent advanced = shadowOf(main).getNextStartedActivity();
        assertEquals(AdvancedSetCamActivity.class.getName(), advanced.getComponent().getClassName());
        assertEquals(0, advanced.getIntExtra("index", -1));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Item 1 deletes, emptying both the list and the DAO.
        menu(4).getListView().performItemClick(null, 1, 0);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void lanListMarksTheStoredCameraAndAddsTheOther() throws Exception {
        start("CAM-A", "CAM-B");
        // addDevice with a context also saves CAM-A, which is why it appears in stored() below.
        DeviceManager.getInstance().addDevice(new StreamClient("CAM-A", USER, PWD, "Hall", "", 0), app);
        ListView list = (ListView) Robolectric.buildActivity(LanCamsActivity.class).setup().get()
                .findViewById(R.id.lv_lan_cams);
        TestEnv.waitFor("two cameras", () -> list.getAdapter().getCount() == 2);
        // The search order is not fixed, so CAM-B's row is found by its uid.
        int b = text(list, 0, R.id.tv_ssid).equals("CAM-B") ? 0 : 1;
        assertEquals("Already added", text(list, 1 - b, R.id.tv_cam_status));
        assertEquals("New camera", text(list, b, R.id.tv_cam_status));

        tap(list, b);
        assertEquals("Already added", text(list, b, R.id.tv_cam_status));
        assertEquals(Arrays.asList("CAM-A", "CAM-B"), stored());
        // CAM-B is the second device registered, after CAM-A, hence index 1.
        TestEnv.waitFor("CAM-B connected", () -> DeviceManager.getInstance().getDevice(1).isConnected());
    }

    @Test
    public void advancedMenuOpensEachSettingsScreenForTheCamera() throws Exception {
        // No camera is needed: the screen only forwards its index, 2 here, to each settings
        // screen.
        Intent intent = new Intent(app, AdvancedSetCamActivity.class).putExtra("index", 2);
        Activity advanced = Robolectric.buildActivity(AdvancedSetCamActivity.class, intent).setup().get();
        int[] buttons = {R.id.btn_cfg_wifi, R.id.btn_cfg_sdcard, R.id.btn_cfg_pwd, R.id.btn_cfg_alarm,
                R.id.btn_cfg_email, R.id.btn_cfg_time, R.id.btn_cfg_sundry};
        Class<?>[] screens = {WifiCfgActivity.class, SDcardCfgActivity.class, PTPpwdCfgActivity.class,
                AlarmCfgActivity.class, EMailCfgActivity.class, TimeCfgActivity.class, SundryCfgActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            advanced.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes each intent, so every pass sees the one its own
            // click started.
            Intent next = shadowOf(advanced).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(2, next.getIntExtra("index", -1));
        }
    }

    @Test
    public void addRefusesAnEmptyOrDuplicateUid() throws Exception {
        AddCamActivity add = Robolectric.buildActivity(AddCamActivity.class).setup().get();
        // A uid of only a space counts as empty.
        fill(add, " ", "Hall", USER, PWD);
        assertEquals("Please enter the camera UID", ShadowToast.getTextOfLatestToast());
        assertTrue(DeviceManager.getInstance().getDevices().isEmpty());
        assertTrue(stored().isEmpty());

        DeviceManager.getInstance().addDevice(new StreamClient("CAM-A", USER, PWD, "Hall", "", 0), app);
        // CAM-A is already in DeviceManager, so the duplicate is refused: there is still one
        // device, the stored name is still Hall, and the screen stays open.
        fill(add, "CAM-A", "Porch", USER, PWD);
        assertEquals("Already added", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DeviceManager.getInstance().getDevices().size());
        assertEquals("Hall", CameraDao.getInstance(app).getAll().get(0).getName());
        assertFalse(add.isFinishing());
    }
}
