/*
 * Changes the password stored for one camera. onCreate picks the camera from the DeviceManager
 * list by the "index" intent extra and then binds the three password fields. On OK, checkPasswords
 * compares the old password with the camera's stored one and requires the new and confirm fields
 * to match. Only if that passes are the credentials packed and sent with command 3864. A
 * successful send also updates the local copy through DeviceManager.
 */
package com.privolor.fan.iminicams.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.util.PacketCodec;
import alranix.ufo.sdk.device.DeviceManager;

import com.privolor.fan.iminicams.R;
import com.privolor.fan.iminicams.util.ToastUtil;

public class PTPpwdCfgActivity extends AppCompatActivity {
    StreamClient camera;
    EditText oldPwdEdit;
    EditText newPwdEdit;
    EditText confirmPwdEdit;

    /**
     * Takes the device at the "index" extra from the DeviceManager list, defaulting to 0.
     */
    private void loadCamera() {
        int index = getIntent().getIntExtra("index", 0);
        camera = DeviceManager.getInstance().getDevices().get(index);
    }

    private void bindViews() {
        findViewById(R.id.btnOK).setOnClickListener(buttonClickListener);
        findViewById(R.id.btnCancel).setOnClickListener(buttonClickListener);

        oldPwdEdit = findViewById(R.id.edOldPwd);
        newPwdEdit = findViewById(R.id.edNewPwd);
        confirmPwdEdit = findViewById(R.id.edCfmPwd);
    }

    /**
     * Runs two checks in order and shows a toast for the first one that fails. For example, if the
     * stored password is "abc" and the old field holds "abd", the mismatch toast appears and the
     * new fields are never read.
     */
    private boolean checkPasswords() {
        boolean valid = false;
        String oldPassword = oldPwdEdit.getText().toString();
        if (!camera.getPassword().equals(oldPassword)) {
            ToastUtil.showToast(this, R.string.stralm_oldpwd_err);
        } else {
            String newPassword = newPwdEdit.getText().toString();
            String confirmPassword = confirmPwdEdit.getText().toString();
            // An empty new password is rejected even when the confirm field is also empty, because
            // of length < 1. A pair such as "x1" and "x1" passes.
            if (!newPassword.equals(confirmPassword) || newPassword.length() < 1) {
                ToastUtil.showToast(this, R.string.stralm_newpwd_err);
            } else {
                valid = true;
            }
        }
        return valid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_cfg_set_acc_pwd);

        loadCamera();
        bindViews();
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnOK:
                    // When the check fails, the toast is shown and the screen stays open so the
                    // user can correct the fields.
                    if (checkPasswords()) {
                        String newPassword = newPwdEdit.getText().toString();
                        // The payload pairs the camera's existing username with the new password.
                        byte[] data = PacketCodec.packCredentials(camera.getUsername(), newPassword);
                        // The local password is updated, and the camera stored again through
                        // DeviceManager, only when the send reports success.
                        if (camera.sendCommandWithData(3864, 0, data)) {
                            camera.setPassword(newPassword);

                            DeviceManager.getInstance().updateDevice(camera, PTPpwdCfgActivity.this);
                        }
                        // The screen closes once the checks have passed, whether or not the send
                        // succeeded.
                        finish();
                    }
                    break;
                case R.id.btnCancel:
                    finish();
                    break;
            }
        }
    };
}
