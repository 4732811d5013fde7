/*
 * Launches MainActivity the way the launcher would, through the package's launch intent, with one
 * camera stored beforehand. Checks the tab strip and that the stored camera's name and uid reach
 * the cameras list.
 */
package com.privolor.fan.iminicams;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.TestEnv;
import alranix.ufo.sdk.camera.CameraDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Annotated both ways so the process-wide state is cleared before and after each test.
     */
    @Before
    @After
    public void reset() throws Exception {
        TestEnv.reset();
    }

    @Test
    public void launcherShowsFourTabsAndTheStoredCameras() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraDao.getInstance(app).save(new StreamClient("CAM-1", "admin", "secret", "Front door", "", 0));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.rg_tabs);
        assertEquals(4, tabs.getChildCount());
        assertEquals("Recordings", ((RadioButton) tabs.getChildAt(1)).getText().toString());
        final ListView list = (ListView) activity.findViewById(R.id.lv_cam_list);
        // The list may fill after setup returns, so the row count is polled rather than asserted
        // at once.
        TestEnv.waitFor("the camera row", () -> list.getAdapter().getCount() == 1);
        // A fresh row view for position 0 shows what the adapter binds for the stored camera.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Front door", ((TextView) row.findViewById(R.id.tv_cam)).getText().toString());
        assertEquals("CAM-1", ((TextView) row.findViewById(R.id.tv_uid)).getText().toString());
    }
}
