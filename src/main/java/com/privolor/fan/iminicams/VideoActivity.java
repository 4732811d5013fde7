/*
 * Shows one camera's live stream, or plays back a file named by the TF_FILE_NAME extra, and drives
 * the camera's controls. onCreate takes the StreamClient at the intent's index from DeviceManager.
 * onResume registers this activity as frame listener and starts the stream or playback, and
 * onFrame puts each bitmap into the image view on the main thread. Clicks send commands or toggle
 * audio, talk, snapshots and recording, with permission results routed back through request codes
 * 1 and 2. onPause, onStop and onDestroy undo this in stages, and the shouldPause flag keeps a
 * permission dialog from pausing the stream.
 */
package com.privolor.fan.iminicams;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.device.DeviceManager;

import com.privolor.fan.iminicams.util.DateUtil;
import com.privolor.fan.iminicams.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoActivity extends AppCompatActivity implements View.OnClickListener, StreamClient.FrameListener {

    ImageView leftRightImage, upDownImage, leftRightCamImage, upDownCamImage, videoView, volumeImage, voiceImage,
            articulationImage, brightnessImage, nightLightImage, indicatorImage, photoImage, videoImage;
    ProgressBar waitingBar;
    TextView camNameText, recordTimeText, infoText, timeText;
    /**
     * The last frame put on screen; it is written only inside the runnable posted by onFrame and
     * saved to a file by onDestroy.
     */
    Bitmap lastFrame;
    LinearLayout topLayout, bottomLayout;

    /**
     * shouldPause is cleared just before a permission dialog opens. The dialog pauses the
     * activity, and onPause must not pause the stream then. It is set again once the dialog has
     * answered (onRequestPermissionsResult).
     */
    boolean lowResolution, micOn, volumeOn, shouldPause = true;

    /**
     * Static, so it is shared by every instance; it carries recordTimer, connectRetry and their
     * delayed reposts.
     */
    static Handler uiHandler = new Handler();
    StreamClient camera;
    AudioManager audioManager;
    Spinner resolutionSpinner;

    /**
     * A non-null value means playback mode: initViews hides the control bars, and the lifecycle
     * methods use startPlayback and stopPlayback instead of the live stream.
     */
    String tfFileName;

    /**
     * Seconds shown by recordTimer, reset to 0 each time a recording starts.
     */
    int recordSeconds;

    private void setImage(ImageView view, int resId) {
        view.setImageResource(resId);
    }

    /**
     * Writes the bitmap as a PNG to path and returns true only once the file was opened and
     * written. An empty path, a null bitmap or an I/O error gives false, and the error is printed.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        boolean result = false;
        if (TextUtils.isEmpty(path) || bitmap == null)
            return result;
        try {
            File file = new File(path);
            if (file != null) {
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, fout);
                    fout.flush();
                } finally {
                    // Closing in finally keeps a failing compress or flush from leaving the stream
                    // open.
                    fout.close();
                }

                result = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean hasTfFile() {
        return tfFileName != null;
    }

    private void toggleControls() {
        // Both bars follow the bottom bar's state, so one click shows both or hides both: a GONE
        // bottom bar makes both VISIBLE, and any other state makes both GONE.
        int visibility = (bottomLayout.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
        topLayout.setVisibility(visibility);
        bottomLayout.setVisibility(visibility);
    }

    /**
     * Starts or stops recording according to the client's own state. If startRecording returns
     * false, nothing changes; on success the timer starts from 0 on the handler.
     */
    private void toggleRecording() {
        if (!camera.isRecording()) {
            if (camera.startRecording()) {
                ToastUtil.showToast(VideoActivity.this, R.string.start_record);
                videoImage.setImageResource(R.drawable.live_recing);
                recordSeconds = 0;
                // A tick still pending from the last recording would run a second chain.
                uiHandler.removeCallbacks(recordTimer);
                uiHandler.post(recordTimer);
            }
        } else {
            camera.stopRecording();
            recordTimeText.setText("");
            ToastUtil.showToast(VideoActivity.this, R.string.end_record);
            videoImage.setImageResource(R.drawable.live_rec);
        }
    }

    /**
     * In resolutionListener, entries 0 and 1 select full resolution and entries 2 and 3 select low
     * resolution.
     */
    String[] resolutions = {"1080P", "720P", "640P", "480P"};

    private void initViews() {

        resolutionSpinner = findViewById(R.id.spinner_px_select);
        ArrayAdapter<String> resolutionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, resolutions);
        resolutionSpinner.setAdapter(resolutionAdapter);
        // Entry 2 is a low-resolution entry, which matches lowResolution being set to true in
        // onCreate after initViews.
        resolutionSpinner.setSelection(2);
        resolutionSpinner.setOnItemSelectedListener(resolutionListener);

        camNameText = findViewById(R.id.tv_video_cam_name);
        timeText = findViewById(R.id.tv_video_time);
        infoText = findViewById(R.id.tv_video_info);
        videoView = findViewById(R.id.glview_video);
        waitingBar = findViewById(R.id.pb_waiting);
        articulationImage = findViewById(R.id.iv_video_articulation);
        brightnessImage = findViewById(R.id.iv_video_brightness);
        nightLightImage = findViewById(R.id.iv_night_light);
        indicatorImage = findViewById(R.id.iv_indicator);

        // The icons start from the states held by the client, and the click handlers flip those
        // states after each accepted command.
        setImage(nightLightImage, camera.isNightLightOn() ? R.drawable.led_on : R.drawable.led_off);
        setImage(indicatorImage, camera.isIndicatorOn() ? R.drawable.btn_led_o : R.drawable.btn_led_c);

        volumeImage = findViewById(R.id.iv_video_vol);
        voiceImage = findViewById(R.id.iv_video_voice);
        photoImage = findViewById(R.id.iv_video_photo);
        videoImage = findViewById(R.id.iv_video_video);
        leftRightImage = findViewById(R.id.iv_video_left_right);
        upDownImage = findViewById(R.id.iv_video_above_blew);
        leftRightCamImage = findViewById(R.id.iv_video_left_right_cam);
        upDownCamImage = findViewById(R.id.iv_video_above_blew_cam);
        recordTimeText = findViewById(R.id.tv_record_time);

        topLayout = findViewById(R.id.ll_top);
        bottomLayout = findViewById(R.id.ll_bottom);

        // In playback the bars are hidden and the video view gets no click listener, so the bars
        // cannot be shown again.
        if (hasTfFile()) {
            bottomLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
        } else {
            videoView.setOnClickListener(this);
        }
        articulationImage.setOnClickListener(this);
        brightnessImage.setOnClickListener(this);
        nightLightImage.setOnClickListener(this);
        indicatorImage.setOnClickListener(this);
        volumeImage.setOnClickListener(this);
        voiceImage.setOnClickListener(this);
        photoImage.setOnClickListener(this);
        videoImage.setOnClickListener(this);
        leftRightImage.setOnClickListener(this);
        upDownImage.setOnClickListener(this);
        leftRightCamImage.setOnClickListener(this);
        upDownCamImage.setOnClickListener(this);
    }

    @Override
    public void onFrame(StreamClient cam, final Bitmap bitmap, int w, int h) {
        // post runs the update on the view's UI thread, so the image view and lastFrame are
        // touched only there; the first frame also hides the waiting bar.
        videoView.post(new Runnable() {
            @Override
            public void run() {
                videoView.setImageBitmap(bitmap);
                waitingBar.setVisibility(View.GONE);
                lastFrame = bitmap;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.glview_video:
                toggleControls();
                break;
            case R.id.iv_night_light:  //照明(全天候灯)
                // The stored night-light state is flipped only when sendCommand reports success,
                // so a failed send leaves both the state and the icon unchanged.
                if (camera.sendCommand(3876, 1)) {
                    camera.setNightLightOn(!camera.isNightLightOn());
                    setImage(nightLightImage, camera.isNightLightOn() ? R.drawable.led_on : R.drawable.led_off);
                }
                break;
            case R.id.iv_indicator:  //状态灯
                if (camera.sendCommand(3877, 1)) {
                    camera.setIndicatorOn(!camera.isIndicatorOn());
                    setImage(indicatorImage, camera.isIndicatorOn() ? R.drawable.btn_led_o : R.drawable.btn_led_c);
                }
                break;
            case R.id.iv_video_vol:   //喇叭声音开关
                // The flag flips before the call, and the icon then follows the flag.
                volumeOn = !volumeOn;
                if (volumeOn)
                    camera.startAudioCapture();
                else
                    camera.stopAudioCapture();
                volumeImage.setImageResource(volumeOn ? R.drawable.voc_1 : R.drawable.voc_0);
                break;
            case R.id.iv_video_voice:  //手机mic开关
                if (DateUtil.hasPermission(VideoActivity.this, Manifest.permission.RECORD_AUDIO)) {
                    micOn = !micOn;
                    if (micOn)
                        camera.startTalk();
                    else
                        camera.stopTalk();
                    voiceImage.setImageResource(micOn ? R.drawable.mic_1 : R.drawable.mic_0);
                } else {
                    // Cleared so that the pause caused by the permission dialog leaves the stream
                    // running; a grant under code 1 then turns the mic on.
                    shouldPause = false;
                    DateUtil.requestPermission(VideoActivity.this, Manifest.permission.RECORD_AUDIO, 1);
                }
                break;
            case R.id.iv_video_photo:  //拍照功能
                if (camera.requestSnapshot()) {
                    ToastUtil.showToast(VideoActivity.this, R.string.strinfo_SnapshotSave);
                }
                break;
            case R.id.iv_video_video:  //视频拍摄功能
                shouldPause = true;
                if (DateUtil.hasPermission(VideoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    toggleRecording();
                } else {
                    shouldPause = false;
                    // Code 2 makes a grant call toggleRecording, which starts the recording that
                    // this click asked for.
                    DateUtil.requestPermission(VideoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 2);
                }
                break;
            case R.id.iv_video_left_right_cam:  //左右摇功能
                // The result of the move commands is not checked, because no local state depends
                // on them.
                camera.sendCommand(3875, 1);
                break;
            case R.id.iv_video_above_blew_cam:  //上下摇功能
                camera.sendCommand(3874, 1);
                break;

        }
    }

    /**
     * Shows the elapsed time, then counts up and reposts itself every 1000 ms while the camera is
     * connected and recording; otherwise it clears the label and stops. For example, the first run
     * shows formatTime(0) and the run one second later shows formatTime(1).
     */
    Runnable recordTimer = new Runnable() {
        @Override
        public void run() {
            String time = DateUtil.formatTime(recordSeconds);
            recordTimeText.setText(time);
            recordSeconds++;
            if (camera.isConnected() && camera.isRecording())
                uiHandler.postDelayed(recordTimer, 1000);
            else
                recordTimeText.setText("");
        }
    };

    /**
     * Asks the client to start in the current mode, 1 for low and 0 for full, and tries again
     * every 3000 ms while requestStart returns false and the camera is still connected.
     */
    Runnable connectRetry = new Runnable() {
        @Override
        public void run() {
            if (!camera.requestStart(lowResolution ? 1 : 0) && camera.isConnected())
                uiHandler.postDelayed(connectRetry, 3000);
        }
    };

    /**
     * Positions above 1 mean low resolution. The stream restarts only when the mode changes: it is
     * paused, the flag is set and connectRetry runs 500 ms later. Picking 3 while at 2 changes
     * nothing but still shows the toast.
     */
    AdapterView.OnItemSelectedListener resolutionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position > 1) {
                if (!lowResolution) {
                    camera.pauseStream();
                    lowResolution = true;
                    uiHandler.postDelayed(connectRetry, 500);
                }
            } else {
                if (lowResolution) {
                    camera.pauseStream();
                    lowResolution = false;
                    uiHandler.postDelayed(connectRetry, 500);
                }
            }
            ToastUtil.showToast(VideoActivity.this, R.string.str_Change);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on while this window is shown, and routes audio to the speaker until
        // onDestroy turns it off.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        int idx = getIntent().getIntExtra("index", 0);
        tfFileName = getIntent().getStringExtra("TF_FILE_NAME");

        // The index defaults to 0.
        camera = DeviceManager.getInstance().getDevices().get(idx);

        initViews();
        // This matches the spinner's default entry, and onResume reads it to pick the start mode.
        lowResolution = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the speakerphone setting made in onCreate.
        audioManager.setSpeakerphoneOn(false);
        if (lastFrame != null) {
            // The last shown frame is saved as the camera's uid plus ".png" in the external
            // storage root.
            saveBitmap(Environment.getExternalStorageDirectory() + "/" + camera.getUid() + ".png", lastFrame);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("VideoAc", "onPause " + shouldPause);
        // While shouldPause is cleared for a permission dialog, the stream keeps running.
        // Otherwise playback stops, and a live stream is paused only while it is decoding.
        if (shouldPause) {
            if (hasTfFile()) {
                camera.stopPlayback();
            } else {
                if (camera.isDecoding()) {
                    camera.pauseStream();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("VideoAc", "requestCode= " + requestCode);
        // Restored on every answer, granted or not, so the next real pause stops the stream again.
        shouldPause = true;
        // An interrupted request gives no results.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                // Set straight to true rather than toggled, because the mic click that asked for
                // the permission did not toggle it.
                micOn = true;
                camera.startTalk();
                voiceImage.setImageResource(R.drawable.mic_1);
            } else if (requestCode == 2) {
                toggleRecording();
            }
        } else {
            Toast.makeText(VideoActivity.this, R.string.permission_manager, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on each resume. Playback restarts from the file, and a live stream that
        // is not decoding is requested in the current mode.
        camera.setFrameListener(this);
        if (hasTfFile()) {
            camera.startPlayback(tfFileName);
        } else {
            if (!camera.isDecoding())
                camera.requestStart(lowResolution ? 1 : 0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (hasTfFile()) {
            camera.stopPlayback();
        } else {
            // Recording ends with the activity, and its timer is removed so that no pending tick
            // runs after the recording has stopped.
            if (camera.isRecording()) {
                camera.stopRecording();
                uiHandler.removeCallbacks(recordTimer);
            }
            camera.stopAudioCapture();
            camera.stopTalk();//视屏暂停时  所打开所有的功能都关闭掉
            // The flags and icons are reset to match the audio and talk that were just stopped, so
            // the next click turns them on again.
            volumeOn = micOn = false;
            volumeImage.setImageResource(R.drawable.voc_0);
            voiceImage.setImageResource(R.drawable.mic_0);
        }
    }
}
