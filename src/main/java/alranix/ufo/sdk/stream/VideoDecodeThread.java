/*
 * Decodes a video stream on its own thread through VideoDecRec. feed runs on the caller's thread:
 * with codec 1 it joins chunks into units that begin with a start code and queues them, with codec
 * 0 it queues each chunk as is, and other codecs drop the data. run opens the decoder, primes
 * codec 1 with fixed SPS and PPS data, then decodes each queued item and reports it to the
 * FrameListener until stopDecoding, and closes the decoder at the end. Units whose byte 4 is 0x41
 * are dropped before the first other unit, after a backlog flush and after a decode error.
 */
package alranix.ufo.sdk.stream;

import android.graphics.Bitmap;
import android.util.Log;

import alranix.ufo.sdk.codec.VideoDecRec;
import alranix.ufo.sdk.util.ResolutionTable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoDecodeThread extends Thread {

	/**
	 * In mode 1 the same Bitmap is decoded into and passed on every time; in other modes the
	 * argument is null.
	 */
	public static interface FrameListener {
		void onFrame(Bitmap bitmap);
	}

	private byte[] pendingUnit;
	private FrameListener listener;

	private int codec;
	private int width;
	private int height;
	private Bitmap bitmap;
	private int mode;

	private LinkedBlockingQueue<byte[]> dataQueue = null;

	private volatile boolean running = false;

	private boolean skipping = false;
	private boolean keyFrameSeen = false;
	private boolean skipNonKey = false;

	/**
	 * running starts true here, so stopDecoding before start makes run return at once without
	 * opening the decoder.
	 */
	public VideoDecodeThread(int codec, int mode, int width, int height) {
		super();
		this.codec = codec;
		this.width = width;
		this.height = height;
		this.mode = mode;
		dataQueue = new LinkedBlockingQueue<byte[]>();
		if (this.mode == 1) {
			bitmap = Bitmap.createBitmap(this.width, this.height,
					Bitmap.Config.ARGB_8888);
		}
		running = true;
	}

	private void enqueueFrame(byte[] data) {
		dataQueue.offer(data);
	}

	/**
	 * Chunks before the first start code are discarded. A unit is queued only when the next start
	 * code arrives, so the newest one always waits in pendingUnit: for chunks A (start), B, C
	 * (start), the joined A+B is queued when C arrives. Each chunk needs at least 4 bytes.
	 */
	private void collectUnit(byte[] data) {
		// A 00 00 00 01 start code begins a new unit; other chunks are appended to the pending one
		if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1) {
			if (pendingUnit != null) {
				enqueueVideo(this.pendingUnit);
			}
			pendingUnit = data;
		} else {
			if (pendingUnit != null) {
				byte[] temp = new byte[pendingUnit.length + data.length];
				System.arraycopy(pendingUnit, 0, temp, 0, pendingUnit.length);
				System.arraycopy(data, 0, temp, pendingUnit.length, data.length);
				pendingUnit = temp;
			}
		}
	}

	private void enqueueVideo(byte[] data) {
		// Drop 0x41 units until the first other unit has arrived
		if (!keyFrameSeen) {
			if (data[4] == 0x41) {
				return;
			} else {
				keyFrameSeen = true;
			}
		}
		// With more than 30 units waiting, the whole backlog is dropped and queueing resumes at
		// the next unit whose byte 4 is not 0x41, this one included if it qualifies.
		if (dataQueue.size() > 30) {
			skipping = true;
			dataQueue.clear();
		}
		if (skipping) {
			if (data[4] != 0x41) {
				skipping = false;
				dataQueue.offer(data);
			}
		} else {
			dataQueue.offer(data);
		}
	}

	public void stopDecoding() {
		running = false;
	}

	public void setListener(FrameListener listener) {
		this.listener = listener;
	}

	public void feed(byte[] data) {
		if (codec == 1) {
			collectUnit(data);
		} else if (codec == 0) {
			enqueueFrame(data);
		}
	}

	/**
	 * Lets 0x41 units through from the start, so feeding skips the initial wait.
	 */
	public void forceStart() {
		keyFrameSeen = true;
	}

	@Override
	public void run() {
		Log.e("SDK_LOG_TAG: ", " start decoding" + this.getName());

		if (!running) {
			Log.e("SDK_LOG_TAG: ", " stop decoding instant" + this.getName());
			return;
		}

		VideoDecRec.openDecoder(codec, mode, width, height);

		if (codec == 1) {
			byte[] spsData;
			byte[] ppsData;

			// Height 720 selects the 720 pair and every other height uses the default pair; both
			// go through decodeToYUV420P even in bitmap mode.
			if (height == 720) {
				spsData = ResolutionTable.SPS_720;
				ppsData = ResolutionTable.PPS_720;
			} else {
				spsData = ResolutionTable.SPS_DEFAULT;
				ppsData = ResolutionTable.PPS_DEFAULT;
			}

			VideoDecRec.decodeToYUV420P(spsData, spsData.length);
			VideoDecRec.decodeToYUV420P(ppsData, ppsData.length);

		}

		byte[] data = null;
		while (running) {
			try {
				data = dataQueue.poll(30, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (data != null) {
				// After a failed decode of a unit not marked 0x41, later 0x41 units are skipped
				// until the next other unit; a failure on a 0x41 unit sets nothing.
				if (skipNonKey) {
					if (data[4] == 0x41) {
						continue;
					} else {
						skipNonKey = false;
					}
				}
				int r;
				if (mode == 1) {
					r = VideoDecRec.decodeToBitmap(data, data.length, bitmap);
				} else {
					r = VideoDecRec.decodeToYUV420P(data, data.length);
				}

				if (r < 0) {
					if (data[4] != 0x41) {
						skipNonKey = true;
					}
				} else {
					// running is checked again so no frame is reported after stopDecoding.
					if (running && listener != null) {
						listener.onFrame(bitmap);
					}
				}
			}
		}

		Log.e("SDK_LOG_TAG: ", " stop decoding" + this.getName());
		// The decoder is closed on this thread after the last decode, and then the queue and the
		// pending unit are released.
		VideoDecRec.closeDecoder();

		dataQueue.clear();

		dataQueue = null;
		pendingUnit = null;
	}
}
