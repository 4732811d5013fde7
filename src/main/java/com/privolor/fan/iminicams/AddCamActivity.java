/*
 * Checks the form before touching the device list. An empty uid, or a uid already stored, stops
 * with a toast and leaves the screen open; otherwise a new StreamClient is stored and the screen
 * closes. The three buttons share one listener that switches on the view id. The layout is the one
 * NewCamActivity also uses for editing.
 */
package com.privolor.fan.iminicams;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.device.DeviceManager;

import com.privolor.fan.iminicams.util.ToastUtil;

/**
 * Adds a camera by hand from its uid, name, user and password. The cameras tab connects it when
 * it shows again. A camera that still needs its Wi-Fi is set up from here with SetCamActivity.
 */
public class AddCamActivity extends AppCompatActivity {
    EditText uidEdit, nameEdit, userEdit, pwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_cam);
        uidEdit = findViewById(R.id.et_uid);
        nameEdit = findViewById(R.id.et_name);
        userEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        findViewById(R.id.btnOK).setOnClickListener(buttonClickListener);
        findViewById(R.id.btnCancel).setOnClickListener(buttonClickListener);
        findViewById(R.id.btn_cam_wifi).setOnClickListener(buttonClickListener);
    }

    private void addCamera() {
        // The uid and name are trimmed, and an empty name later falls back to the uid; the user
        // and password are kept exactly as typed.
        String uid = uidEdit.getText().toString().trim();
        String name = nameEdit.getText().toString().trim();
        DeviceManager deviceManager = DeviceManager.getInstance();
        if (TextUtils.isEmpty(uid)) {
            ToastUtil.showToast(this, R.string.stralm_InputUID);
        } else if (deviceManager.hasDevice(uid)) {
            ToastUtil.showToast(this, R.string.str_CamExists);
        } else {
            // The LAN search fills in the address and port when the camera connects.
            StreamClient camera = new StreamClient(uid, userEdit.getText().toString(), pwdEdit.getText().toString(),
                    TextUtils.isEmpty(name) ? uid : name, "", 0);
            // Nothing connects here; unlike LanCamsActivity, no connect call follows the add.
            deviceManager.addDevice(camera, this);
            ToastUtil.showToast(this, R.string.str_CamAdded);
            finish();
        }
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids not listed fall through and do nothing.
            switch (v.getId()) {
                case R.id.btnOK:
                    addCamera();
                    break;
                case R.id.btn_cam_wifi:
                    startActivity(new Intent(AddCamActivity.this, SetCamActivity.class));
                    break;
                case R.id.btnCancel:
                    finish();
                    break;
            }
        }
    };
}
