package alranix.ufo.sdk.device;

import android.content.Context;

import alranix.ufo.sdk.StreamClient;

/**
 * Connects every managed device in turn. context and manager must be set before start.
 */
class DeviceManager$1 extends Thread {
    Context context;
    DeviceManager manager;

    @Override
    public void run() {
        synchronized (manager.devices) {
            for (StreamClient client : manager.devices) {
                client.connect(context);
            }
        }
    }
}
