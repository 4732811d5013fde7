/*
 * Reads and edits a camera's SD-card recording settings. onCreate binds the views first, then
 * initCamera registers this activity as the camera's message listener and sends command 3908 with
 * the current fields. A reply with what -28860 is parsed by parseRecordConfig into the shared int
 * fields, and updateView copies those fields into the widgets. On OK, validateInput copies the
 * widgets back into the fields and sendConfig(3907) sends them. The format button sends command
 * 3909 instead.
 */
package com.privolor.fan.iminicams.activity;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.device.DeviceManager;

import com.privolor.fan.iminicams.R;
import com.privolor.fan.iminicams.util.LogUtil;
import com.privolor.fan.iminicams.util.ToastUtil;
import com.privolor.fan.iminicams.view.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class SDcardCfgActivity extends AppCompatActivity implements StreamClient.MessageListener {
    Spinner recordModeSpinner;
    Spinner resolutionSpinner;
    ArrayAdapter<String> recordModeAdapter;
    ArrayAdapter<String> resolutionAdapter;
    StreamClient camera;
    EditText fileLengthEdit;
    TextView statusText;
    LinearLayout timingLayout;
    Button startTimingButton;
    Button endTimingButton;
    SwitchButton voiceSwitch;
    SwitchButton loopSwitch;

    /**
     * Holds the spinner position: 0 all-day, 1 none, 2 alarm, 3 timing. The same number is written
     * to and read from the device.
     */
    int recordMode;
    /**
     * startTime and endTime are seconds since midnight at minute precision. For example, 08:30 is
     * stored as 30600.
     */
    int startTime;
    int endTime;
    int fileLength;
    int voiceEnabled;
    int loopEnabled;
    /**
     * Sizes as shown to the user with an "M" suffix. A totalSpace of 0 is displayed as "no card".
     */
    int totalSpace;
    int freeSpace;

    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            recordMode = position;
            // Only position 3, the timing mode, shows the start and end time buttons.
            timingLayout.setVisibility(recordMode == 3 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.startTiming:
                    // The picker opens on the time currently stored, and the boolean tells it
                    // which field and button to update.
                    showTimePicker(startTime, false);
                    break;
                case R.id.endTiming:
                    showTimePicker(endTime, true);
                    break;
                case R.id.btnOK:
                    if (validateInput()) {
                        sendConfig(3907);
                    }
                    // finish() runs even when validation failed. In that case only the toast
                    // appears and nothing is sent.
                    finish();
                    break;
                case R.id.btnFormat:
                    // 发送协议格式化SD卡
                    camera.sendCommand(3909, 1);
                    finish();
                    break;
                // Cancel, and any other id routed here, just closes the screen.
                default:
                    finish();
                    break;
            }
        }
    };

    /**
     * Reads a big-endian 32-bit value. Each byte is masked so that sign extension cannot leak into
     * the higher bits. For example, bytes 00 00 04 00 give 1024. A top byte of 0x80 or more gives
     * a negative int.
     */
    private int readInt(byte[] data, int offset) {
        return (data[offset + 3] & 0xff) | ((data[offset + 2] << 8) & 0xff00) | ((data[offset + 1] << 16) & 0xff0000) | ((data[offset] << 24) & 0xff000000);
    }

    /**
     * The dialog starts at the stored time split into hours and minutes, in 24-hour mode. For
     * example, 30600 opens at 8:30.
     */
    private void showTimePicker(int timeSeconds, final boolean settingEndTime) {
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override

                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // Converts back to seconds with no seconds part. For example, 18:05 gives
                        // 64800 + 300 = 65100.
                        int timeSeconds = hour * 3600 + minute * 60;
                        Button button;
                        if (settingEndTime) {
                            endTime = timeSeconds;
                            button = endTimingButton;
                        } else {
                            startTime = timeSeconds;
                            button = startTimingButton;
                        }
                        setTimeText(button, timeSeconds);
                    }
                }, timeSeconds / 3600, (timeSeconds / 60) % 60, true
        ).show();

    }

    private void setTimeText(Button button, int timeSeconds) {
        button.setText(formatTime(timeSeconds));
    }

    /**
     * Walks fixed 9-byte records, keyed by the type byte at the start of each. Each type is used
     * only if its payload bytes fit inside the array. Unknown types, including 3, are skipped.
     * Fields missing from the reply keep their previous values.
     */
    private void parseRecordConfig(byte[] data) {
        int totalLength = data.length;
        // 每项9字节，从第4字节开始
        int offset = 4;
        while (offset < totalLength) {
            if (data[offset] == 1 && offset + 5 < totalLength) {
                // 录像模式及定时时段
                recordMode = data[offset + 1];
                // The hour and minute come as raw bytes. For example, [1, 3, 8, 0, 18, 30] sets
                // mode 3, start 28800 and end 66600.
                startTime = data[offset + 2] * 3600 + data[offset + 3] * 60;
                endTime = data[offset + 4] * 3600 + data[offset + 5] * 60;
            } else if (data[offset] == 2 && offset + 1 < totalLength) {
                // 文件时长
                fileLength = data[offset + 1];
            } else if (data[offset] == 4 && offset + 1 < totalLength) {
                // 录音ID4
                voiceEnabled = data[offset + 1];
            } else if (data[offset] == 5 && offset + 1 < totalLength) {
                // 循环录像ID5
                loopEnabled = data[offset + 1];
            } else if (data[offset] == 6 && offset + 8 < totalLength) {
                // SD卡总容量和剩余容量ID6
                totalSpace = readInt(data, offset + 1);
                freeSpace = readInt(data, offset + 1 + 4);
            }
            offset += 9;
        }
    }

    private void sendConfig(int messageId) {
        // An equal start and end is widened by one minute before sending. For example, 00:00 to
        // 00:00 goes out as 00:00 to 00:01, and the endTime field keeps the new value.
        if(startTime == endTime) {
            endTime += 60;
        }
        // 54 bytes form six 9-byte records, mirroring the layout that parseRecordConfig reads.
        // Type bytes 1 to 5 sit at offsets 0, 9, 18, 27 and 36, and record 3 carries only its type
        // byte. The unused bytes stay zero.
        byte[] output = new byte[54];

        output[0] = 1;
        output[1] = (byte) recordMode;
        output[2] = (byte) (startTime / 3600);
        output[3] = (byte) ((startTime / 60) % 60);
        output[4] = (byte) (endTime / 3600);
        output[5] = (byte) ((endTime / 60) % 60);

        output[9] = 2;
        // 文件时长
        output[10] = (byte) fileLength;
        Log.e("SDCardAc","recordTIme:"+fileLength+"  "+output[10]);
        output[18] = 3;
        output[27] = 4;
        output[28] = (byte) voiceEnabled;
        output[36] = 5;
        output[37] = (byte) loopEnabled;
        // Only command 3908, the one sent on start-up, marks record 6. With 3907 those bytes are
        // left at zero.
        if (messageId == 3908) {
            output[45] = 6;
        }
        camera.sendCommandWithData(messageId, 0, output);
    }

    private String formatTime(int timeSeconds) {
        // Shows hours and minutes only. For example, 65100 gives "18:05".
        return String.format("%02d:%02d", timeSeconds / 3600, (timeSeconds / 60) % 60);
    }

    private void initCamera() {
        int index = getIntent().getIntExtra("index", 0);
        camera = DeviceManager.getInstance().getDevices().get(index);
        // The listener is registered before the request is sent, so the -28860 reply arrives in
        // onMessage.
        camera.setMessageListener(this);
        LogUtil.log("TAG : ", camera.getName());
        // At this point every field is still 0, so the request carries zeros, and the equal start
        // and end push endTime to 60.
        sendConfig(3908);
    }

    private void bindViews() {
        timingLayout = findViewById(R.id.timingRecLayShow);
        findViewById(R.id.btnOK).setOnClickListener(buttonClickListener);
        findViewById(R.id.btnCancel).setOnClickListener(buttonClickListener);
        findViewById(R.id.btnFormat).setOnClickListener(buttonClickListener);

        fileLengthEdit = findViewById(R.id.edFileLen);
        startTimingButton = findViewById(R.id.startTiming);
        endTimingButton = findViewById(R.id.endTiming);
        startTimingButton.setOnClickListener(buttonClickListener);
        endTimingButton.setOnClickListener(buttonClickListener);

        voiceSwitch = findViewById(R.id.chkRecVoice);
        loopSwitch = findViewById(R.id.chkRecLoop);

        recordModeSpinner = findViewById(R.id.selRecord);
        List<String> recordModeArray = new ArrayList<>();
        recordModeArray.add(getString(R.string.str_rec_allday));
        recordModeArray.add(getString(R.string.str_rec_none));
        recordModeArray.add(getString(R.string.str_rec_alarm));
        recordModeArray.add(getString(R.string.str_rec_timing));

        recordModeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, recordModeArray);
        recordModeSpinner.setAdapter(recordModeAdapter);
        recordModeSpinner.setOnItemSelectedListener(itemSelectedListener);

        resolutionSpinner = findViewById(R.id.selReslution);
        List<String> resolutionArray = new ArrayList<>();
        resolutionArray.add(getString(R.string.str_level_high));
        resolutionArray.add(getString(R.string.str_level_normal));
        resolutionArray.add(getString(R.string.str_level_low));

        resolutionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, resolutionArray);
        resolutionSpinner.setAdapter(resolutionAdapter);

        // These run before any reply arrives, so both buttons show "00:00" until updateView runs.
        startTimingButton.setText(formatTime(startTime));
        endTimingButton.setText(formatTime(endTime));

        statusText = findViewById(R.id.lbSCardStatus);
    }

    /**
     * Pushes the parsed fields into the widgets. Setting the spinner selection lets the item
     * listener update recordMode and the visibility of the timing layout.
     */
    private void updateView() {
        voiceSwitch.setOpened(voiceEnabled == 1);
        loopSwitch.setOpened(loopEnabled == 1);
        fileLengthEdit.setText(String.valueOf(fileLength));
        setTimeText(startTimingButton, startTime);
        setTimeText(endTimingButton, endTime);
        recordModeSpinner.setSelection(recordMode);

        if (totalSpace == 0) {
            statusText.setText(R.string.str_SD_not);
        } else {
            String text = String.format("%s: %d M, %s,%d M", getString(R.string.str_SDTotal_Space), totalSpace, getString(R.string.str_SDFree_Space), freeSpace);
            statusText.setText(text);
        }
    }

    /**
     * Rejects empty text, 0 and any value above 9, each with the same toast. The file length and
     * both switch states are copied into the fields only when the check passes, so sendConfig
     * sends what is on the screen.
     */
    private boolean validateInput() {
        boolean valid = false;
        String time = fileLengthEdit.getText().toString();
        if (TextUtils.isEmpty(time)) {
            ToastUtil.showToast(this, R.string.str_rec_filelen_tip);
        } else {
            int value = Integer.parseInt(time);
            if (value == 0 || value > 9) {
                ToastUtil.showToast(this, R.string.str_rec_filelen_tip);
            } else {
                fileLength = value;
                voiceEnabled = voiceSwitch.isOpened() ? 1 : 0;
                loopEnabled = loopSwitch.isOpened() ? 1 : 0;
                valid = true;
            }
        }
        return valid;
    }

    @Override
    public void onMessage(StreamClient stream, Message msg) {
        // Only the record-settings reply is handled. Its msg.obj is expected to be the raw byte
        // array.
        switch (msg.what) {
            case -28860:
                // 录像数据
                byte[] data = (byte[]) msg.obj;
                parseRecordConfig(data);
                updateView();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_cfg_sdcard_rec);

        bindViews();
        // The views must exist before initCamera, because the reply handler writes into them
        // through updateView.
        initCamera();
    }
}
