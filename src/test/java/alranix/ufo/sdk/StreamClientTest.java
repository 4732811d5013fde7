package alranix.ufo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import alranix.ufo.sdk.device.DeviceManager;
import alranix.ufo.sdk.device.DeviceSearcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CameraStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    CameraStandIn camera;
    Application app;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        for (StreamClient client : DeviceManager.getInstance().getDevices()) {
            client.stopSession();
        }
        if (camera != null) {
            camera.stop();
        }
        TestEnv.reset();
    }

    private CameraStandIn start(CameraStandIn.Camera... cameras) throws Exception {
        camera = new CameraStandIn(folder.newFolder("sd"), folder.newFile("scan.txt"), cameras);
        camera.start();
        return camera;
    }

    /** Runs the LAN search until every uid is found, as the cameras tab does. */
    private List<DeviceSearcher.DeviceInfo> search(final int count) throws Exception {
        final List<DeviceSearcher.DeviceInfo> found = new ArrayList<>();
        DeviceSearcher.getInstance().start(new DeviceSearcher.SearchListener() {
            @Override
            public void onDevicesFound(List<DeviceSearcher.DeviceInfo> devices) {
                synchronized (found) {
                    if (found.size() < count) {
                        found.clear();
                        found.addAll(devices);
                    }
                }
            }
        });
        TestEnv.waitFor("the search", () -> {
            synchronized (found) {
                return found.size() == count;
            }
        });
        return found;
    }

    @Test
    public void lanSearchFindsTwoCamerasAndBothConnect() throws Exception {
        int port1 = TestEnv.freePort(), port2 = TestEnv.freePort();
        start(new CameraStandIn.Camera("CAM-A", "Hall", "MD99s", "<password>", port1),
                new CameraStandIn.Camera("CAM-B", "Yard", "MD99s", "<password>", port2));
        List<DeviceSearcher.DeviceInfo> found = search(2);
        DeviceSearcher.DeviceInfo a = found.get(0).uid.equals("CAM-A") ? found.get(0) : found.get(1);
        assertEquals("Hall", a.name);
        assertEquals(CameraStandIn.ADDRESS, a.ip);
        assertEquals(port1, a.port);

        for (DeviceSearcher.DeviceInfo info : found) {
            StreamClient client = new StreamClient(info.uid, info.user, info.password, info.name, info.ip, info.port);
            DeviceManager.getInstance().addDevice(client, app);
            client.connect(app);
        }
        TestEnv.waitFor("both connected", () -> DeviceManager.getInstance().getDevice(0).isConnected()
                && DeviceManager.getInstance().getDevice(1).isConnected());
    }

    @Test
    public void streamReachesFrameListenerAndSnapshotIsSaved() throws Exception {
        start(new CameraStandIn.Camera("CAM-A", "Hall", "MD99s", "<password>", TestEnv.freePort()));
        DeviceSearcher.DeviceInfo info = search(1).get(0);
        final StreamClient client = new StreamClient(info.uid, info.user, info.password, info.name, info.ip, info.port);
        client.connect(app);
        TestEnv.waitFor("connected", client::isConnected);

        final List<Bitmap> frames = new ArrayList<>();
        client.setFrameListener((c, bitmap, width, height) -> {
            synchronized (frames) {
                frames.add(bitmap);
            }
        });
        assertTrue(client.requestStart(1));
        TestEnv.waitFor("frames", () -> {
            synchronized (frames) {
                return frames.size() > 2;
            }
        });
        assertTrue(client.isDecoding());
        assertTrue(client.requestSnapshot());
        TestEnv.waitFor("the snapshot", () -> client.listPictures().size() == 1);
        File picture = client.listPictures().get(0);
        TestEnv.waitFor("the snapshot written", () -> picture.length() > 0);
    }
}
