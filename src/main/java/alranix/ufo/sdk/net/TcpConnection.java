/*
 * Drives a non-blocking TCP client on a single Selector. start opens the channel and then blocks
 * the calling thread in a select loop that finishes the connect, reads incoming bytes into one
 * reused 8 KB buffer for the listener, and drains a queue of outgoing arrays. Other threads call
 * send, which queues data and wakes the selector, or stop, which clears running so the loop exits.
 * On exit the loop flushes what remains, closes the channel and selector and reports
 * onDisconnected. Errors are reported as -1 for connect setup, -2 for select, -3 for write and -4
 * for read.
 */
package alranix.ufo.sdk.net;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class TcpConnection extends Connection {
    private SocketChannel channel;
    /**
     * Reused for every read, so the array passed to onData is overwritten by the next read; a
     * listener has to copy any bytes it keeps.
     */
    private ByteBuffer readBuffer;
    private Selector selector;
    /**
     * Unbounded and thread-safe, so send can queue from any thread while the loop thread drains
     * it.
     */
    private LinkedBlockingQueue<byte[]> sendQueue;

    public TcpConnection(Listener listener, String deviceId, String host, int port, int heartbeatSeconds) {
        super(listener, deviceId, host, port, heartbeatSeconds);

        this.channel = null;
        this.readBuffer = ByteBuffer.allocate(8 * 1024);
        this.sendQueue = new LinkedBlockingQueue<byte[]>();

    }

    private void notifyError(int code) {
        if (listener != null) {
            listener.onError(code);
        }
    }

    //读出数据后分发到用户接口
    private void handleRead(SelectionKey key) {
        SocketChannel ch = (SocketChannel) key.channel();
        ((Buffer) readBuffer).clear();
        int numRead = 0;
        try {
            numRead = ch.read(readBuffer);
        } catch (NotYetConnectedException ex) {
            ex.printStackTrace();
            notifyError(-4);
            running = false;
        } catch (IOException ex) {
            ex.printStackTrace();
            notifyError(-4);
            running = false;
        }
        if (numRead == -1) { //关闭连接
            try {
                key.cancel();
                ch.close();
                running = false;
            } catch (IOException ex) {
                ex.printStackTrace();
                running = false;
            }
        } else {
            if (numRead > 0) {
                notifyData(readBuffer.array(), numRead);
            }
            // Setting OP_READ alone also drops OP_CONNECT from the interest set once data has
            // arrived.
            key.interestOps(SelectionKey.OP_READ);
        }
    }

    private void notifyData(byte[] data, int len) {
        if (listener != null) {
            listener.onData(data, len);
        }
    }

    private void handleConnect(SelectionKey key) {
        SocketChannel ch = (SocketChannel) key.channel();
        try {
            // A false result, meaning the connect is still pending, also clears running, so the
            // loop ends.
            running = ch.finishConnect();
            if (running) {
                if (listener != null) {
                    listener.onConnected();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            running = false;
        }
    }

    /**
     * Writes every queued array in full while connected. On a write failure the rest stays queued
     * and running is cleared. If the channel is neither connected nor still connecting, the queue
     * is discarded; during a pending connect it is kept for a later pass.
     */
    private void flushQueue() {
        if (channel.isConnected()) {
            while (!sendQueue.isEmpty()) {
                ByteBuffer data = ByteBuffer.wrap(sendQueue.poll());
                try {
                    while (data.hasRemaining()) {
                        channel.write(data);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    notifyError(-3);
                    running = false;
                    break;
                }
            }
        } else if (!channel.isConnectionPending()) {
            sendQueue.clear();
        }
    }

    private void connect() {
        try {
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            selector = SelectorProvider.provider().openSelector();
            // Registers for both connect and read before starting the non-blocking connect, so
            // select wakes when the handshake completes. On failure channel is left null and
            // running false, so start skips the loop and goes straight to cleanup and
            // onDisconnected.
            channel.register(selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
            channel.connect(new InetSocketAddress(host, port));
        } catch (IOException | UnresolvedAddressException ex) {
            ex.printStackTrace();
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }
            notifyError(-1);
            channel = null;
            running = false;
        }
    }

    @Override
    public void start() {
        // Set before connect so a failing connect can clear it and the loop never starts.
        running = true;
        connect();
        Log.e("SDK_LOG_TAG: ", " start " + running + " host: " + host + " port: " + port);
        while (running) {
            try {
                // Blocks until a registered event occurs or send or stop calls wakeup.
                selector.select();
            } catch (IOException ex) {
                ex.printStackTrace();
                running = false;
                notifyError(-2);
            }

            // Runs on every pass, including wakeups with no selected keys, which is how data
            // queued by send gets written.
            flushQueue();

            Iterator<SelectionKey> it = selector.selectedKeys().iterator();
            while (it.hasNext()) {
                SelectionKey key = it.next();
                // The key must be removed from the selected set, or the next pass would handle it
                // again without a new event.
                it.remove();

                if (!key.isValid()) {
                    continue;
                }
                if (key.isConnectable()) {
                    handleConnect(key);
                } else if (key.isReadable()) {
                    handleRead(key);
                } else if (key.isWritable()) {
                }
            }
        }
        Log.e("SDK_LOG_TAG: ", "end socket thread  queue size :" + sendQueue.size());
        //退出循环时发送完
        if (channel != null) {
            flushQueue();
        }

        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Anything still unsent after the final flush is dropped. The buffer is reset so the same
        // object can be started again with a new channel and selector.
        sendQueue.clear();
        ((Buffer) readBuffer).clear();

        channel = null;

        if (listener != null) {
            listener.onDisconnected();
        }
    }

    /**
     * Data passed while not running is dropped. The wakeup makes the blocked select return, so the
     * loop flushes the queue promptly.
     */
    @Override
    public void send(byte[] data) {
        if (running) {
            sendQueue.offer(data);
            selector.wakeup();
        }
    }

    /**
     * With immediate true, writes directly to the channel on the caller's thread, bypassing the
     * queue, so this data goes out ahead of anything still queued. A write failure reports -3 and
     * ends the loop.
     */
    @Override
    public void sendImmediate(byte[] data, boolean immediate) {
        if (immediate) {
            try {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                notifyError(-3);
                running = false;
            }
        } else {
            send(data);
        }
    }

    /**
     * When connected, only wakes the selector; start's loop then sees running false, flushes and
     * closes. When not connected, the channel is closed here directly.
     */
    @Override
    public void stop() {
        running = false;
        if (channel != null) {
            if (channel.isConnected()) {
                //尝试把发送队列中数据先发送出去
                selector.wakeup();
            } else {
                try {
                    channel.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
