/*
 * Static bridge to the native UFOSDK library, which loads once when the class is first used. It
 * opens, feeds and closes a video decoder and a recorder that takes video, audio and still
 * pictures. No call takes a handle, so callers pair openDecoder with closeDecoder and openRecord2
 * with closeRecord, as the stream threads do.
 */
package alranix.ufo.sdk.codec;

import android.graphics.Bitmap;

public class VideoDecRec {

	static {
		System.loadLibrary("UFOSDK");
	}

	public static native int openDecoder(int codec, int mode, int width,
			int height);

	public static native int decodeToBitmap(byte[] data, int len, Bitmap bitmap);

	public static native int decodeToYUV420P(byte[] data, int len);

	public static native void closeDecoder();

	public static native int openRecord2(String filename, int codec, int width,
			int height, boolean audio);

	public static native int record(byte[] data, int len);

	public static native int recordAudio(byte[] data, int len);

	public static native int saveToPicture(String path);

	public static native void closeRecord();
}
