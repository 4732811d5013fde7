/*
 * Loads the camera at the intent's index (0 when absent) from DeviceManager and fills the shared
 * camera form. On OK it writes the three fields back to that same object, then asks DeviceManager
 * to store it. Cancel and OK both close the screen; only OK changes the camera.
 */
package com.privolor.fan.iminicams;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.device.DeviceManager;

import com.privolor.fan.iminicams.util.ToastUtil;

/**
 * Edits the name, user and password of the camera at the intent's "index". The uid is the
 * camera's key and stays as it is.
 */
public class NewCamActivity extends AppCompatActivity {
    StreamClient camera;
    EditText uidEdit, nameEdit, userEdit, pwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_cam);
        camera = DeviceManager.getInstance().getDevice(getIntent().getIntExtra("index", 0));

        uidEdit = findViewById(R.id.et_uid);
        nameEdit = findViewById(R.id.et_name);
        userEdit = findViewById(R.id.et_user);
        pwdEdit = findViewById(R.id.et_pwd);
        // The uid field is shown but disabled, and the Wi-Fi button is hidden, because the layout
        // is shared with AddCamActivity.
        uidEdit.setText(camera.getUid());
        uidEdit.setEnabled(false);
        nameEdit.setText(camera.getName());
        userEdit.setText(camera.getUsername());
        pwdEdit.setText(camera.getPassword());

        findViewById(R.id.btn_cam_wifi).setVisibility(View.GONE);
        findViewById(R.id.btnOK).setOnClickListener(buttonClickListener);
        findViewById(R.id.btnCancel).setOnClickListener(buttonClickListener);
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnOK) {
                // The fields are saved as typed, without trimming, and an empty name is stored as
                // empty rather than replaced by the uid.
                camera.setName(nameEdit.getText().toString());
                camera.setUsername(userEdit.getText().toString());
                camera.setPassword(pwdEdit.getText().toString());
                DeviceManager.getInstance().updateDevice(camera, NewCamActivity.this);
                ToastUtil.showToast(NewCamActivity.this, R.string.str_CamSaved);
            }
            finish();
        }
    };
}
