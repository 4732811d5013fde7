/*
 * Stand-in for the native library UFOSDK behind alranix.ufo.sdk.codec.VideoDecRec (the library
 * can't be had here). A Robolectric shadow, registered in robolectric.properties: it skips the
 * library load, fills each decoded frame with pixels computed from the unit's bytes, writes
 * saveToPicture's PNG from the last frame and writes the recording's units as they come into the
 * file.
 */
package standin;

import android.graphics.Bitmap;

import alranix.ufo.sdk.codec.VideoDecRec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@Implements(VideoDecRec.class)
public class ShadowVideoDecRec {
    private static Bitmap lastFrame;
    private static OutputStream record;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int openDecoder(int codec, int mode, int width, int height) {
        return 0;
    }

    @Implementation
    protected static synchronized int decodeToBitmap(byte[] data, int len, Bitmap bitmap) {
        if (len < 5) {
            return -1;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int b = data[4 + (x * 7 + y * 13) % (len - 4)] & 0xFF;
                row[x] = 0xFF000000 | (b << 16) | (((b * 3) & 0xFF) << 8) | (255 - b);
            }
            bitmap.setPixels(row, 0, width, 0, y, width, 1);
        }
        lastFrame = bitmap;
        return len;
    }

    @Implementation
    protected static int decodeToYUV420P(byte[] data, int len) {
        return len >= 5 ? len : -1;
    }

    @Implementation
    protected static void closeDecoder() {
    }

    @Implementation
    protected static synchronized int saveToPicture(String path) {
        if (lastFrame == null) {
            return -1;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            lastFrame.compress(Bitmap.CompressFormat.PNG, 100, out);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static synchronized int openRecord2(String filename, int codec, int width, int height, boolean audio) {
        try {
            record = new FileOutputStream(filename);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static synchronized int record(byte[] data, int len) {
        return write(data, len);
    }

    @Implementation
    protected static synchronized int recordAudio(byte[] data, int len) {
        return write(data, len);
    }

    private static int write(byte[] data, int len) {
        if (record == null) {
            return -1;
        }
        try {
            record.write(data, 0, len);
            return len;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static synchronized void closeRecord() {
        try {
            if (record != null) {
                record.close();
            }
        } catch (IOException e) {
            // the file is closed as far as it can be
        }
        record = null;
    }
}
