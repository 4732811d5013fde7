/*
 * Captures 8 kHz mono 16-bit microphone audio and hands each chunk, behind a 4-byte header, to an
 * AudioDataListener on this thread. initRecorder must succeed before start, because it creates the
 * recorder and sets the running flag that run loops on until stopRecording.
 */
package alranix.ufo.sdk.stream;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

public class AudioRecordThread extends Thread {
    private boolean running = false;
    private AudioRecord recorder = null;
    private AudioDataListener listener = null;

    public AudioRecordThread(AudioDataListener listener) {
        super();
        this.listener = listener;
    }

    public void stopRecording() {
        running = false;
    }

    public boolean initRecorder() {
        try {
            int bufsize = AudioRecord.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(AudioSource.MIC, 8000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufsize);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        running = true;
        return true;
    }

    @Override
    public void run() {
        Log.e(" SpeakerThread : ", " start ");
        recorder.startRecording();

        while (running) {
            // A new 804-byte array each pass, so the listener may keep it: 4 header bytes, then
            // 800 bytes of PCM, which is 400 samples or 50 ms at 8000 samples per second.
            byte[] buffer = new byte[804];
            //0x0F, 0x13 audio
            //0x03, 0x20 frame size
            buffer[0] = 0x0F;
            buffer[1] = 0x13;
            buffer[2] = 0x03;
            buffer[3] = 0x20;
            // The count read is only logged; the listener always gets the whole 804-byte array.
            int bufferReadResult = recorder.read(buffer, 4,
                    800);
            Log.e("SpeakThread: ", " write: " + bufferReadResult);
            if (listener != null) {
                listener.onAudioData(buffer);
            }
        }
        // The recorder is stopped and released here on this thread, so a new thread needs
        // initRecorder again.
        recorder.stop();
        recorder.release();
        recorder = null;
        Log.e(" SpeakerThread : ", " end ");
    }

    public static interface AudioDataListener {
        void onAudioData(byte[] data);
    }

}
