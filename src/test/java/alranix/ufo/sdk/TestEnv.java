package alranix.ufo.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import alranix.ufo.sdk.camera.CameraDao;
import alranix.ufo.sdk.camera.DbHelper;
import alranix.ufo.sdk.device.DeviceManager;
import alranix.ufo.sdk.device.DeviceSearcher;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** What the tests share: the process-wide state reset between tests, and waiting on the main looper. */
public final class TestEnv {
    private TestEnv() {
    }

    /** The app keeps its cameras, database helper and searcher per process; each test starts anew. */
    public static void reset() throws Exception {
        DeviceSearcher.getInstance().setListener(null);
        DeviceSearcher.getInstance().stopTimer();
        // Sessions are stopped before the list is cleared, since once it is cleared the clients
        // are no longer reachable from here.
        for (StreamClient client : DeviceManager.getInstance().getDevices()) {
            client.stopSession();
        }
        DeviceManager.getInstance().getDevices().clear();
        // a round still running reports to the old searcher's (cleared) listener, not to the next test
        setStatic(DeviceSearcher.class, "instance", null);
        setStatic(DbHelper.class, "instance", null);
        setStatic(CameraDao.class, "instance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Writes the static field by reflection; setAccessible lets it write the field whatever
        // its declared access.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline. Each pass idles the main looper so posted callbacks run, checks the
        // condition, then sleeps 20 ms so background threads can progress. On timeout, fail throws
        // an AssertionError naming what was awaited.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Finds the first camera by the LAN search, then adds and connects it as the cameras tab does. */
    public static StreamClient connectFound(Context context) throws Exception {
        final AtomicReference<DeviceSearcher.DeviceInfo> found = new AtomicReference<>();
        // compareAndSet keeps the first device of the first non-empty round; an empty round sets
        // null over null, so the wait goes on.
        DeviceSearcher.getInstance().start(devices -> found.compareAndSet(null, devices.isEmpty() ? null : devices.get(0)));
        waitFor("the search", () -> found.get() != null);
        DeviceSearcher.DeviceInfo info = found.get();
        StreamClient client = new StreamClient(info.uid, info.user, info.password, info.name, info.ip, info.port);
        DeviceManager.getInstance().addDevice(client, context);
        client.connect(context);
        waitFor("connected", client::isConnected);
        return client;
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
