/*
 * Sets the Wi-Fi network a camera joins. onCreate picks the camera by the "index" extra and starts
 * a scan by sending command 3936. Text chunks from 0x79 messages collect in scanOutput, and the
 * -28832 message ends the scan: network names are pulled out with a regex and fill the spinner.
 * The user picks or types an SSID and enters a password. After validation and a confirmation
 * dialog, the packed credentials go out with command 3865, and on success the activity returns
 * result 2 and finishes.
 */
package com.privolor.fan.iminicams.activity;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.util.PacketCodec;
import alranix.ufo.sdk.device.DeviceManager;

import com.privolor.fan.iminicams.R;
import com.privolor.fan.iminicams.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiCfgActivity extends AppCompatActivity implements StreamClient.MessageListener {

    EditText ssidEdit;
    Spinner ssidSpinner;
    EditText wifiPwdEdit;
    ImageButton refreshButton;
    CheckBox showPwdCheck;
    Button setWifiButton;
    List<String> ssidList;
    ArrayAdapter<String> ssidAdapter;
    StreamClient camera;
    String selectedSsid;
    String wifiPassword;
    ProgressBar progressBar;

    /**
     * Collects the raw scan text across messages. It is recreated by each startScan, so output
     * from a previous scan is dropped.
     */
    StringBuffer scanOutput;
    /**
     * Set by startScan and cleared when the end-of-scan message arrives. Refresh presses are
     * ignored while it is set.
     */
    boolean scanning;

    /**
     * Registers the listener before sending the scan command, so no reply is missed, and then
     * shows the progress bar until the scan ends.
     */
    private void startScan() {
        scanOutput = new StringBuffer();
        camera.setMessageListener(this);
        camera.sendCommand(3936, 0);
        progressBar.setVisibility(View.VISIBLE);
        scanning = true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_cam);

        int index = getIntent().getIntExtra("index", 0);
        camera = DeviceManager.getInstance().getDevices().get(index);
        ssidSpinner = findViewById(R.id.spinner_SSID);
        wifiPwdEdit = findViewById(R.id.et_pwd);
        refreshButton = findViewById(R.id.ibtn_refresh);
        showPwdCheck = findViewById(R.id.cb_show_pwd);
        setWifiButton = findViewById(R.id.btn_setwifi);
        progressBar = findViewById(R.id.pb_waiting);

        // 输入SSID
        findViewById(R.id.ll_ssid).setVisibility(View.VISIBLE);
        ssidEdit = findViewById(R.id.et_ssid);

        refreshButton.setOnClickListener(buttonClickListener);
        showPwdCheck.setOnClickListener(buttonClickListener);
        setWifiButton.setOnClickListener(buttonClickListener);

        ssidList = new ArrayList<String>();
        ssidAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, ssidList);
        ssidSpinner.setAdapter(ssidAdapter);
        // Choosing a scanned network copies its name into the SSID field. That field is the only
        // source validateInput reads, so a typed name works too.
        ssidSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ssidEdit.setText(ssidList.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        startScan();
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ibtn_refresh:
                    if(!scanning) {
                        startScan();
                    }
                    break;
                case R.id.cb_show_pwd:
                    // Toggles the password field between visible and masked text.
                    if (showPwdCheck.isChecked()) {
                        wifiPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        wifiPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    break;
                case R.id.btn_setwifi:
                    if(validateInput()) {
                        // The confirmation text contains the SSID and password that validateInput
                        // just stored. The dialog's OK button runs connectDialogListener.
                        String ask = String.format(getString(R.string.strask_connect_wifi), selectedSsid, wifiPassword);
                        ToastUtil.showDialog(WifiCfgActivity.this, getString(R.string.app_name),
                                ask,
                                getString(R.string.str_OK),
                                connectDialogListener, getString(R.string.str_Cancel));
                    }
                    break;
            }
        }
    };

    /**
     * Requires a non-empty SSID and a password of at least 8 characters. For example, "abcdefg" (7
     * characters) is rejected. selectedSsid and wifiPassword are stored as it goes, for the
     * dialog.
     */
    private boolean validateInput() {
        boolean valid = false;
        selectedSsid = ssidEdit.getText().toString();
        if(TextUtils.isEmpty(selectedSsid)) {
            ToastUtil.showToast(this, R.string.stralm_InputSSID);
        } else {
            wifiPassword = wifiPwdEdit.getText().toString();
            if (wifiPassword.length() < 8) {
                ToastUtil.showToast(this, R.string.stralm_WIFIPwdLenError);
            } else {
                valid = true;
            }
        }
        return valid;
    }

    DialogInterface.OnClickListener connectDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The password is read again from the field at send time.
            byte[] data = PacketCodec.packCredentials(selectedSsid, wifiPwdEdit.getText().toString());
            // If the send fails, no result is set and the screen stays open.
            if (camera.sendCommandWithData(3865, 0, data)) {
                setResult(2);
                finish();
            }
        }
    };

    @Override
    public void onMessage(StreamClient stream, Message msg) {
        switch (msg.what) {
            case -28832:
                // When the scan finishes, every ESSID:"..." value in the collected text becomes a
                // list entry, duplicates and empty names included. For example, ESSID:"Home"
                // yields Home. If nothing was collected, the previous list is kept.
                if(scanOutput.length() > 0) {
                    Pattern pattern = Pattern.compile("ESSID:\"([^\"]*)");
                    Matcher matcher = pattern.matcher(scanOutput.toString());
                    ssidList.clear();
                    while (matcher.find()) {
                        String ssid = matcher.group(1);
                        ssidList.add(ssid);
                    }
                    ssidAdapter.notifyDataSetChanged();
                }
                // The progress bar is hidden and scanning is cleared whether or not any output
                // arrived, so refresh works again.
                progressBar.setVisibility(View.GONE);
                scanning = false;
                break;
            case 0x79:
                byte[] data = (byte[]) msg.obj;
                if(data != null) {
                    // Chunks are decoded with the platform default charset and appended in arrival
                    // order.
                    scanOutput.append(new String(data, 0, data.length));
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. A grant restarts the scan only for request code
        // 1, while a denial shows the toast for any request code.
        if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
            // 已授予权限，开始扫描WiFi
            if(requestCode == 1){
                Log.e("WifiCfgAc","Permission YES");
                startScan();
            }
        }else{
            Toast.makeText(this,R.string.permission_manager,Toast.LENGTH_LONG).show();
        }
    }
}
