/*
 * Defines the shared form of a device connection. Subclasses implement start, send, sendImmediate
 * and stop, and report events through the nested Listener. This base class holds the target
 * address, the running flag the subclasses' loops check, and an optional heartbeat timer that
 * calls onHeartbeat on its own thread.
 */
package alranix.ufo.sdk.net;

import java.util.Timer;
import java.util.TimerTask;

public abstract class Connection {
    protected Listener listener;
    protected boolean running;
    protected String deviceId;
    protected String host;
    protected int port;

    protected int heartbeatSeconds;

    public Connection(Listener listener, String deviceId, String host, int port, int heartbeatSeconds) {
        this.host = host;
        this.port = port;
        this.deviceId = deviceId;
        this.listener = listener;
        this.heartbeatSeconds = heartbeatSeconds;
    }

    private Timer heartbeatTimer;

    public abstract void start();

    public abstract void send(byte[] data);

    public abstract void sendImmediate(byte[] data, boolean immediate);

    public abstract void stop();

    /**
     * Fires the first heartbeat at once, then every heartbeatSeconds; a second call while the
     * timer exists does nothing. A heartbeatSeconds of zero or less makes Timer.schedule throw
     * IllegalArgumentException.
     */
    public void startHeartbeat() {
        if (heartbeatTimer == null) {
            heartbeatTimer = new Timer();
            heartbeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onHeartbeat();
                    }
                }
            }, 0, heartbeatSeconds * 1000);
        }
    }

    /**
     * Clearing the field lets a later startHeartbeat create a fresh timer, since a cancelled Timer
     * cannot be scheduled again.
     */
    public void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    public interface Listener {
        void onConnected();

        void onDisconnected();

        void onHeartbeat();

        void onData(byte[] data, int len);

        void onError(int code);
    }
}
