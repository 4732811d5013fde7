package com.privolor.fan.iminicams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.Spinner;

import alranix.ufo.sdk.TestEnv;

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
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetCamActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Replaced by startStandIn and stopped in tearDown when set.
     */
    CameraStandIn standIn;
    Application app;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
        // Two networks in scan order; the screen's spinner lists their SSIDs in that same order.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2412),
                ShadowScanResult.newInstance("office", "00:11:22:33:44:66", "[WPA2-PSK]", -60, 2437)));
    }

    @After
    public void tearDown() throws Exception {
        if (standIn != null) {
            standIn.stop();
        }
        TestEnv.reset();
    }

    private void startStandIn(CameraStandIn.Camera... cameras) throws Exception {
        if (standIn != null) {
            standIn.stop();
        }
        standIn = new CameraStandIn(folder.newFolder(), folder.newFile(), cameras);
        standIn.start();
    }

    /** Sends the second network of the phone's scan and returns the result dialog's message. */
    private String sendWifi(String password) throws Exception {
        // The dialog showing before the send; the result is any latest dialog that is not this
        // same object.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        SetCamActivity screen = Robolectric.buildActivity(SetCamActivity.class).setup().get();
        Spinner list = (Spinner) screen.findViewById(R.id.spinner_SSID);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("office", list.getAdapter().getItem(1));
        list.setSelection(1);
        ((EditText) screen.findViewById(R.id.et_pwd)).setText(password);
        screen.findViewById(R.id.btn_setwifi).performClick();
        TestEnv.waitFor("the result", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(result).getMessage().toString();
        // Once the result is confirmed the screen must close, which the wait below checks.
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor("the screen closed", screen::isFinishing);
        return message;
    }

    @Test
    public void wifiIsSentToTheCameraAndItsAnswerShown() throws Exception {
        CameraStandIn.Camera camera = new CameraStandIn.Camera("CAM-A", "Hall", "MD99s", "<password>", 0);
        startStandIn(camera);
        assertEquals(app.getString(R.string.str_WIFI_SetupOK), sendWifi("12345678"));
        assertEquals("office", camera.wifiSsid);
        assertEquals("12345678", camera.wifiPassword);

        // a camera that refuses (no camera behind the stand-in answers 1), then no camera at all
        startStandIn();
        assertEquals(app.getString(R.string.str_WIFI_SetupError), sendWifi("12345678"));
        standIn.stop();
        assertEquals(app.getString(R.string.str_WIFI_SetupError), sendWifi("12345678"));
    }

    @Test
    public void withNothingScannedOrAnInterruptedRequestTheScreenStays() throws Exception {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        SetCamActivity screen = Robolectric.buildActivity(SetCamActivity.class).setup().get();
        // With nothing scanned, pressing send only asks for an SSID.
        screen.findViewById(R.id.btn_setwifi).performClick();
        assertEquals(app.getString(R.string.stralm_InputSSID), ShadowToast.getTextOfLatestToast());
        // Request code 1 with empty arrays is how an interrupted permission request arrives; the
        // screen must stay open.
        screen.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertFalse(screen.isFinishing());
    }
}
