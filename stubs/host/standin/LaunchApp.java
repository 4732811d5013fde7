/*
 * Stand-in for the app's host: starts the app as Android would, under Robolectric, with the
 * camera stand-in running. Not a test (surefire's default includes skip its name); run it with
 *   mvn -B -q test -Dtest=LaunchApp
 * It opens the launcher activity named in the manifest, lets the LAN search offer the stand-in's
 * camera and accepts it, prints what the screen shows and writes a picture of it to
 * target/launcher.png (add -Drobolectric.graphicsMode=NATIVE on x86_64 for real pixels).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.device.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        File dir = Files.createTempDirectory("camera").toFile();
        File sd = new File(dir, "sd");
        sd.mkdirs();
        File scan = new File(dir, "scan.txt");
        Files.write(scan.toPath(), "ESSID:\"home\"\n".getBytes(StandardCharsets.UTF_8));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CameraStandIn camera = new CameraStandIn(sd, scan,
                new CameraStandIn.Camera("CAM-0001", "Front door", "MD99s", "<password>", port));
        camera.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            Dialog offer = waitForDialog();
            if (offer != null) {
                print("dialog: ", offer.getWindow().getDecorView());
                ((android.support.v7.app.AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                for (int i = 0; i < 250 && !connected(); i++) {
                    idle();
                }
            }
            idle();
            print("screen: ", activity.getWindow().getDecorView());
            write(activity.getWindow().getDecorView(), new File("target", "launcher.png"));
        } finally {
            for (StreamClient client : DeviceManager.getInstance().getDevices()) {
                client.stopSession();
            }
            camera.stop();
        }
    }

    private static boolean connected() {
        StreamClient client = DeviceManager.getInstance().getDevice(0);
        return client != null && client.isConnected();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(40);
    }

    private static Dialog waitForDialog() throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && !(dialog instanceof AlertDialog)) {
                return dialog;
            }
        }
        return null;
    }

    private static void print(String prefix, View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(prefix + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(prefix, group.getChildAt(i));
            }
        }
    }

    /**
     * Android lays the decor view out at the window's size, while this measures and lays it out at
     * a fixed 480 by 800 pixels before drawing it.
     */
    private static void write(View view, File file) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }
}
