/*
 * Runs StreamClient, DeviceManager and DeviceSearcher under Robolectric against CameraStandIn
 * cameras. Each test starts one or two cameras. It then drives the client through search, connect,
 * streaming, snapshot, recording, audio or heartbeats, waiting on conditions with TestEnv.waitFor.
 * TestEnv.reset runs both before and after every test, and tearDown stops the cameras before it.
 */
package alranix.ufo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.CameraStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StreamClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by start and stopped in tearDown; stays null in a test that never calls start.
     */
    CameraStandIn camera;
    Application app;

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

    private CameraStandIn start(CameraStandIn.Camera... cameras) throws Exception {
        // start should run at most once per test, because only the last CameraStandIn is kept here
        // for tearDown to stop.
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
                    // Rounds are copied only until count cameras have been seen, so a later round
                    // with fewer cameras cannot shrink the result while waitFor checks it.
                    if (found.size() < count) {
                        found.clear();
                        found.addAll(devices);
                    }
                }
            }
        });
        // The listener and this check both lock found, since the listener may run on another
        // thread.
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
        // The order of found is not assumed, so A is picked by uid.
        DeviceSearcher.DeviceInfo a = found.get(0).uid.equals("CAM-A") ? found.get(0) : found.get(1);
        assertEquals("Hall", a.name);
        assertEquals(CameraStandIn.ADDRESS, a.ip);
        assertEquals(port1, a.port);

        // Each found camera is stored and connected the way LanCamsActivity does on a tap.
        for (DeviceSearcher.DeviceInfo info : found) {
            StreamClient client = new StreamClient(info.uid, info.user, info.password, info.name, info.ip, info.port);
            DeviceManager.getInstance().addDevice(client, app);
            client.connect(app);
        }
        // getDevice(0) and getDevice(1) index the stored list, so both cameras must have been
        // added in this test.
        TestEnv.waitFor("both connected", () -> DeviceManager.getInstance().getDevice(0).isConnected()
                && DeviceManager.getInstance().getDevice(1).isConnected());
    }

    @Test
    public void theLastRoundsCamerasStayFoundWhileTheNextRoundRuns() throws Exception {
        int port = TestEnv.freePort();
        start(new CameraStandIn.Camera("CAM-A", "Hall", "MD99s", "<password>", port));
        final AtomicBoolean found = new AtomicBoolean();
        // compareAndSet makes only the first non-empty round stop the camera.
        DeviceSearcher.getInstance().start(devices -> {
            if (!devices.isEmpty() && found.compareAndSet(false, true)) {
                camera.stop(); // the next round, starting now, hears nothing for 3 s
            }
        });
        TestEnv.waitFor("the search", found::get);
        // Like AddCamActivity's cameras, this client has an empty address and port 0, so its port
        // can only come from the search's last result.
        StreamClient client = new StreamClient("CAM-A", "MD99s", "<password>", "Hall", "", 0);
        assertTrue(DeviceSearcher.getInstance().updateDevice(client));
        assertEquals(port, client.getPort());
    }

    /** Finds the one LAN camera and connects to it with the given password. */
    private StreamClient connect(String password) throws Exception {
        start(new CameraStandIn.Camera("CAM-A", "Hall", "MD99s", "<password>", TestEnv.freePort()));
        DeviceSearcher.DeviceInfo info = search(1).get(0);
        // The password is the only field the test varies; the rest comes from the search.
        StreamClient client = new StreamClient(info.uid, info.user, password, info.name, info.ip, info.port);
        DeviceManager.getInstance().addDevice(client, app);
        client.connect(app);
        return client;
    }

    private void streamFrames(StreamClient client) throws Exception {
        TestEnv.waitFor("connected", client::isConnected);
        AtomicInteger frames = new AtomicInteger();
        // Counts the frames delivered to the listener; the bitmap is ignored.
        client.setFrameListener((c, bitmap, width, height) -> frames.incrementAndGet());
        assertTrue(client.requestStart(1));
        // Requiring more than two frames means decoding has gone past the first frame before
        // isDecoding is checked.
        TestEnv.waitFor("frames", () -> frames.get() > 2);
        assertTrue(client.isDecoding());
    }

    @Test
    public void wrongPasswordNeverConnects() throws Exception {
        StreamClient client = connect("wrong");
        // State 0 is what the test also waits for after a dropped connection.
        TestEnv.waitFor("refused", () -> client.getState() == 0);
        // The match is by prefix, so whatever follows arg=0 in that entry is not checked.
        assertTrue(camera.commands().stream().anyMatch(c -> c.startsWith("CAM-A 3856 arg=0")));
        // the heartbeat starts only on CONNECTED
        assertFalse(camera.commands().contains("CAM-A 3863 arg=0 data="));
    }

    @Test
    public void streamReachesFrameListenerAndSnapshotIsSaved() throws Exception {
        StreamClient client = connect("<password>");
        streamFrames(client);
        assertTrue(client.requestSnapshot());
        // requestSnapshot returning true does not mean the file exists yet, so the list and then
        // the file size are polled.
        TestEnv.waitFor("the snapshot", () -> client.listPictures().size() == 1);
        File picture = client.listPictures().get(0);
        TestEnv.waitFor("the snapshot written", () -> picture.length() > 0);
    }

    @Test
    public void hbwyCameraOffTheLanStreamsThroughTheRelayAndAnUnknownOneEndsInError() throws Exception {
        start(new CameraStandIn.Camera("HBWY-0001", "Gate", "MD99s", "<password>", 0));
        StreamClient relayed = new StreamClient("HBWY-0001", "MD99s", "<password>", "Gate", "", 0);
        StreamClient unknown = new StreamClient("CAM-GONE", "MD99s", "<password>", "Gone", "", 0);
        DeviceManager.getInstance().addDevice(relayed, app);
        DeviceManager.getInstance().addDevice(unknown, app);
        relayed.connect(app);
        unknown.connect(app);
        // Only the relayed camera streams; the unknown uid is expected to end in state 1.
        streamFrames(relayed);
        TestEnv.waitFor("error", () -> unknown.getState() == 1);
    }

    @Test
    public void recordingWritesTheVideoWithThePictureBesideIt() throws Exception {
        StreamClient client = connect("<password>");
        streamFrames(client);
        assertTrue(client.startRecording());
        // The video counts as recorded once one file is listed and it has bytes.
        TestEnv.waitFor("recorded", () -> client.listVideos().size() == 1 && client.listVideos().get(0).length() > 0);
        client.stopRecording();
        // The picture shares the video's path, with .png in place of .avi.
        File picture = new File(client.listVideos().get(0).getPath().replace(".avi", ".png"));
        TestEnv.waitFor("the picture", () -> picture.length() > 0);
    }

    @Test
    public void aDroppedConnectionEndsTheRecording() throws Exception {
        StreamClient client = connect("<password>");
        streamFrames(client);
        assertTrue(client.startRecording());
        // The cameras stop in the middle of recording; isRecording must be false once the client
        // reaches state 0.
        camera.stop();
        TestEnv.waitFor("disconnected", () -> client.getState() == 0);
        assertFalse(client.isRecording());
    }

    @Test
    public void speakerPlaysDecodedAudioAndTalkSendsTheMicrophoneUp() throws Exception {
        List<Integer> writes = new CopyOnWriteArrayList<>();
        // The length of each AudioTrack write is collected, so the first entry is the size of one
        // decoded chunk.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> writes.add(data.length));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(50); // a microphone gives 800 bytes in 50 ms
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Reports the whole buffer as read each time; its contents are left as they are.
                return size;
            }
        });
        StreamClient client = connect("<password>");
        TestEnv.waitFor("connected", client::isConnected);
        assertTrue(client.startAudioCapture());
        TestEnv.waitFor("audio played", () -> client.isAudioActive() && !writes.isEmpty());
        // AdpcmCodec turns each input byte into two 16-bit samples, so 256 bytes give 1024 PCM
        // bytes.
        assertEquals(4 * 256, (int) writes.get(0)); // the stand-in sends 256 ADPCM bytes a chunk
        client.stopAudioCapture();
        TestEnv.waitFor("audio off", () -> !client.isAudioActive());

        assertTrue(client.startTalk());
        // At 800 bytes per 50 ms, 1600 bytes is about 100 ms of microphone audio, more than one
        // read.
        TestEnv.waitFor("talk audio", () -> camera.camera("CAM-A").talkBytes.get() >= 1600);
        client.stopTalk();
    }

    @Test
    public void heartbeatsGoOutAndADroppedConnectionDisconnects() throws Exception {
        StreamClient client = connect("<password>");
        // one at once on CONNECTED, the next 6 s later
        TestEnv.waitFor("two heartbeats", () -> camera.commands().stream()
                .filter("CAM-A 3863 arg=0 data="::equals).count() >= 2);
        // Stopping the cameras drops the connection; the client must reach state 0 without being
        // told to disconnect.
        camera.stop();
        TestEnv.waitFor("disconnected", () -> client.getState() == 0);
    }
}
