package com.privolor.fan.iminicams.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import alranix.ufo.sdk.TestEnv;
import alranix.ufo.sdk.camera.CameraDao;
import alranix.ufo.sdk.device.DeviceManager;

import com.privolor.fan.iminicams.R;
import com.privolor.fan.iminicams.view.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    CameraStandIn standIn;
    CameraStandIn.Camera cam;
    Application app;
    File sd, scan;

    @Before
    public void setUp() throws Exception {
        // Resetting first leaves the device list empty, so the connected camera is index 0.
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
        sd = folder.newFolder("sd");
        scan = folder.newFile("scan.txt");
    }

    @After
    public void tearDown() throws Exception {
        // standIn is null when the test never called connectCamera.
        if (standIn != null) {
            standIn.stop();
        }
        TestEnv.reset();
    }

    /** A camera found by the LAN search, stored and connected at index 0, as the cameras tab leaves it. */
    private void connectCamera() throws Exception {
        cam = new CameraStandIn.Camera("CAM-A", "Hall", "MD99s", "<password>", TestEnv.freePort());
        standIn = new CameraStandIn(sd, scan, cam);
        standIn.start();
        TestEnv.connectFound(app);
    }

    /**
     * Every screen is opened for index 0, the camera connectCamera leaves there; setup() runs
     * create, start and resume.
     */
    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("index", 0)).setup().get();
    }

    /**
     * Matches by prefix, so passing only a code such as "3907" accepts any arg and data.
     */
    private void waitForCommand(final String command) throws Exception {
        TestEnv.waitFor(command, () -> standIn.commands().stream().anyMatch(c -> c.startsWith("CAM-A " + command)));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Setting the text directly skips any focus or key handling, which is enough for screens that
     * read the field when a button is clicked.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void wifiScanFillsTheListAndTheChosenNetworkIsSet() throws Exception {
        // Two cells in the scan, so the spinner lists "home" then "office", in file order.
        Files.write(scan.toPath(), "Cell 01 ESSID:\"home\"\nCell 02 ESSID:\"office\"\n".getBytes(StandardCharsets.UTF_8));
        connectCamera();
        WifiCfgActivity screen = open(WifiCfgActivity.class);
        final Spinner list = (Spinner) screen.findViewById(R.id.spinner_SSID);
        // The scan result arrives asynchronously, so the test waits for the adapter to hold both
        // entries.
        TestEnv.waitFor("the scanned networks", () -> list.getAdapter().getCount() == 2);
        assertEquals("office", list.getAdapter().getItem(1));
        list.setSelection(1);
        TestEnv.waitFor("the picked SSID", () -> "office".equals(text(screen, R.id.et_ssid)));

        // Seven characters get the length error, while eight pass it and then fail on the empty
        // SSID. Neither case opens the confirm dialog.
        type(screen, R.id.et_pwd, "1234567");
        screen.findViewById(R.id.btn_setwifi).performClick();
        assertEquals(screen.getString(R.string.stralm_WIFIPwdLenError), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_ssid, "");
        type(screen, R.id.et_pwd, "12345678");
        screen.findViewById(R.id.btn_setwifi).performClick();
        assertEquals(screen.getString(R.string.stralm_InputSSID), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        type(screen, R.id.et_ssid, "office");
        screen.findViewById(R.id.btn_setwifi).performClick();
        // Confirming the dialog sends the network to the camera and closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The password changes together with the SSID, so waiting on it is enough before checking
        // the SSID.
        TestEnv.waitFor("the camera's new network", () -> "12345678".equals(cam.wifiPassword));
        assertEquals("office", cam.wifiSsid);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sdCardConfigIsShownEditedAndKept() throws Exception {
        connectCamera();
        // mode 3 (timing) 08:30-17:45, files of 5 minutes, voice on, loop off
        cam.sdConfig = new byte[]{1, 3, 8, 30, 17, 45, 0, 0, 0, 2, 5, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0,
                0, 4, 1, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0};
        final SDcardCfgActivity screen = open(SDcardCfgActivity.class);
        // The file length appearing as 5 shows the camera's config was loaded; the other fields
        // are checked after that.
        TestEnv.waitFor("the camera's config", () -> "5".equals(text(screen, R.id.edFileLen)));
        assertEquals("08:30", text(screen, R.id.startTiming));
        assertEquals("17:45", text(screen, R.id.endTiming));
        assertEquals(3, ((Spinner) screen.findViewById(R.id.selRecord)).getSelectedItemPosition());
        assertTrue(((SwitchButton) screen.findViewById(R.id.chkRecVoice)).isOpened());
        assertFalse(((SwitchButton) screen.findViewById(R.id.chkRecLoop)).isOpened());
        // The total is the sd folder's space in MiB (bytes shifted right by 20), so it depends on
        // the disk the test runs on.
        assertTrue(text(screen, R.id.lbSCardStatus).startsWith("Total: " + (sd.getTotalSpace() >> 20) + " M"));

        // File length 7 and a voice click turning voice off are sent as one command. Reopening
        // shows both, plus the untouched end time.
        type(screen, R.id.edFileLen, "7");
        screen.findViewById(R.id.chkRecVoice).performClick();
        screen.findViewById(R.id.btnOK).performClick();
        waitForCommand("3907");
        assertTrue(screen.isFinishing());
        final SDcardCfgActivity again = open(SDcardCfgActivity.class);
        TestEnv.waitFor("the kept config", () -> "7".equals(text(again, R.id.edFileLen)));
        assertFalse(((SwitchButton) again.findViewById(R.id.chkRecVoice)).isOpened());
        assertEquals("17:45", text(again, R.id.endTiming));

        // Both 0 and 10 are refused with the same tip, while 5 and 7 above are accepted. Resetting
        // the toasts keeps an earlier toast from satisfying the check.
        for (String length : new String[]{"0", "10"}) {
            ShadowToast.reset();
            SDcardCfgActivity bad = open(SDcardCfgActivity.class);
            type(bad, R.id.edFileLen, length);
            bad.findViewById(R.id.btnOK).performClick();
            assertEquals(bad.getString(R.string.str_rec_filelen_tip), ShadowToast.getTextOfLatestToast());
        }
        // Format sends its own code. The single 3907 in the log proves neither the refused lengths
        // nor the format sent a config.
        SDcardCfgActivity format = open(SDcardCfgActivity.class);
        format.findViewById(R.id.btnFormat).performClick();
        waitForCommand("3909");
        assertEquals(1, standIn.commands().stream().filter(c -> c.startsWith("CAM-A 3907")).count());
    }

    /**
     * Checks run in order: the old password first, then whether the new and confirmed ones match.
     * The screen stays open after either error.
     */
    @Test
    public void passwordChangeIsCheckedSentAndStored() throws Exception {
        connectCamera();
        PTPpwdCfgActivity screen = open(PTPpwdCfgActivity.class);
        type(screen, R.id.edOldPwd, "wrong");
        type(screen, R.id.edNewPwd, "n3w");
        type(screen, R.id.edCfmPwd, "n3w");
        screen.findViewById(R.id.btnOK).performClick();
        assertEquals(screen.getString(R.string.stralm_oldpwd_err), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.edOldPwd, "<password>");
        type(screen, R.id.edCfmPwd, "other");
        screen.findViewById(R.id.btnOK).performClick();
        assertEquals(screen.getString(R.string.stralm_newpwd_err), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        type(screen, R.id.edCfmPwd, "n3w");
        screen.findViewById(R.id.btnOK).performClick();
        // Once the camera has the new password, it must also be saved in CameraDao, and the device
        // list must still hold one entry.
        TestEnv.waitFor("the camera's new password", () -> "n3w".equals(cam.password));
        assertTrue(screen.isFinishing());
        assertEquals("n3w", CameraDao.getInstance(app).getAll().get(0).getPassword());
        // stored again, not listed twice
        assertEquals(1, DeviceManager.getInstance().getDevices().size());
    }

    @Test
    public void otherSettingsScreensListFromResourcesAndClose() {
        // arrays, screens, lists and buttons are parallel by index. TimeCfgActivity is opened
        // twice because each button click finishes its screen.
        String[][] arrays = {app.getResources().getStringArray(R.array.tcp),
                app.getResources().getStringArray(R.array.workLight),
                app.getResources().getStringArray(R.array.area),
                app.getResources().getStringArray(R.array.server)};
        Activity[] screens = {open(EMailCfgActivity.class), open(SundryCfgActivity.class),
                open(TimeCfgActivity.class), open(TimeCfgActivity.class)};
        int[] lists = {R.id.selTSL, R.id.selWorkLed, R.id.selTimeZone, R.id.selTimeSev};
        int[] buttons = {R.id.btnOK, R.id.btnGoBack, R.id.btnTimeSync, R.id.btnCancel};
        for (int i = 0; i < screens.length; i++) {
            Spinner list = (Spinner) screens[i].findViewById(lists[i]);
            assertEquals(arrays[i].length, list.getAdapter().getCount());
            // Comparing the last item as well as the count shows the adapter was filled from that
            // exact array.
            assertEquals(arrays[i][arrays[i].length - 1], list.getAdapter().getItem(arrays[i].length - 1));
            screens[i].findViewById(buttons[i]).performClick();
            assertTrue(screens[i].isFinishing());
        }
        // The alarm screen builds its own 8 levels: the highest-level label with "-1" first and
        // the Close label last.
        AlarmCfgActivity alarm = open(AlarmCfgActivity.class);
        Spinner levels = (Spinner) alarm.findViewById(R.id.selSSID);
        assertEquals(8, levels.getAdapter().getCount());
        assertEquals(alarm.getString(R.string.str_level_highest) + "-1", levels.getAdapter().getItem(0));
        assertEquals(alarm.getString(R.string.str_Close), levels.getAdapter().getItem(7));
        alarm.findViewById(R.id.btnCancel).performClick();
        assertTrue(alarm.isFinishing());
    }
}
