/*
 * Writes a recording file through VideoDecRec on its own thread. writeVideo and writeAudio queue
 * items from the callers' threads, and run opens the native recorder, sends items in arrival order
 * to record or recordAudio, and then closes it. running turns true only inside run, so writes made
 * before the thread has started are dropped.
 */
package alranix.ufo.sdk.stream;

import android.util.Log;

import alranix.ufo.sdk.codec.VideoDecRec;
import alranix.ufo.sdk.util.FileUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RecordThread extends Thread {
	private String outputPath;
	private boolean headerWritten;
	private String baseName;
	private int width;
	private int height;
	private volatile boolean running;
	private int recordType;

	private boolean withAudio;

	private class RecordItem {
		byte[] data;
		boolean audio;

		public RecordItem(byte[] data, boolean audio) {
			super();
			this.data = data;
			this.audio = audio;
		}
	}

	private volatile LinkedBlockingQueue<RecordItem> recordQueue = new LinkedBlockingQueue<RecordItem>();

	public RecordThread(String baseName, int recordType, int width, int height,
			boolean withAudio) {
		super();

		this.recordType = recordType;
		this.baseName = baseName;
		this.width = width;
		this.height = height;
		this.withAudio = withAudio;
		this.outputPath = FileUtil.buildPath(this.baseName, FileUtil.RECORD_DIR,
				".avi");
		// Type 0 keeps video from the first frame; other types make writeVideo wait for a frame
		// whose byte 4 is not 0x41.
		if (this.recordType == 0) {
			headerWritten = true;
		}
	}

	public void stopRecording() {
		this.running = false;
	}

	public void writeVideo(byte[] data) {
		if (!running) {
			return;
		}

		// Frames with byte 4 equal to 0x41 are dropped until the first other frame; from then on
		// every frame is kept.
		if (!headerWritten) {
			if (data[4] == 0x41) {
				return;
			} else {
				headerWritten = true;
			}
		}
		RecordItem item = new RecordItem(data, false);
		// run nulls the queue once it stops, maybe since the check above.
		LinkedBlockingQueue<RecordItem> queue = recordQueue;
		if (queue != null) {
			queue.offer(item);
		}
	}

	/**
	 * Same name as the recording with the extension swapped, so clip.avi becomes clip.png.
	 */
	public String getPicturePath() {
		return outputPath
				.replace(".avi", ".png");
	}

	public void writeAudio(byte[] data) {
		if (!running) {
			return;
		}
		// Audio is dropped unless the thread was built with withAudio.
		if (withAudio) {
			RecordItem item = new RecordItem(data, true);
			LinkedBlockingQueue<RecordItem> queue = recordQueue;
			if (queue != null) {
				queue.offer(item);
			}
		}
	}

	@Override
	public void run() {
		this.running = true;
		Log.e("SDK_LOG_TAG: ", "start recording audio :" + withAudio);
		VideoDecRec.openRecord2(outputPath, this.recordType, this.width,
				this.height, withAudio);
		while (running) {
			try {
				RecordItem item = recordQueue.poll(20, TimeUnit.MILLISECONDS);
				if (item != null) {
					if (item.audio) {
						VideoDecRec.recordAudio(item.data, item.data.length);
					} else {
						VideoDecRec.record(item.data, item.data.length);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Items still queued at stop are discarded unwritten, and the null queue makes later
		// writers drop their items.
		recordQueue.clear();
		recordQueue = null;

		VideoDecRec.closeRecord();
		Log.e("SDK_LOG_TAG: ", "end recording");
	}

}
