/*
 * Plays queued 16-bit mono PCM at 8 kHz on its own thread: producers call enqueue from any thread
 * and run drains the queue into an AudioTrack. initTrack must succeed before start, since run uses
 * the track without checking it.
 */
package alranix.ufo.sdk.stream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioPlayThread extends Thread {

	private volatile boolean playing = true;
	private AudioTrack audioTrack;

	private LinkedBlockingQueue<byte[]> dataQueue = new LinkedBlockingQueue<byte[]>();

	/**
	 * The queue has no bound, so chunks pile up if playback falls behind.
	 */
	public void enqueue(byte[] data) {
		dataQueue.offer(data);
	}

	public boolean initTrack() {
		try {
			int nMinBufSize = AudioTrack.getMinBufferSize(8000,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					nMinBufSize, AudioTrack.MODE_STREAM);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void stopPlaying() {
		playing = false;
	}

	@Override
	public void run() {
		audioTrack.play();
		while (playing) {
			try {
				// The 20 ms timeout limits how long the loop takes to notice stopPlaying when no
				// data arrives.
				byte[] data = dataQueue.poll(20, TimeUnit.MILLISECONDS);
				if (data != null) {
					audioTrack.write(data, 0, data.length);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		// Chunks still queued at stop are dropped unplayed before the track is stopped and
		// released.
		dataQueue.clear();
		audioTrack.stop();
		audioTrack.release();
		audioTrack = null;
	}

}
