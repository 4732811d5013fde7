/*
 * Shows an e-mail settings screen. onCreate wires OK and Cancel to one shared listener and fills a
 * spinner from a string-array resource. Both buttons just close the screen, so nothing typed here
 * is sent or stored.
 */
package com.privolor.fan.iminicams.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.privolor.fan.iminicams.R;

public class EMailCfgActivity extends AppCompatActivity {
    Spinner tslSpinner;
    ArrayAdapter<String> tcpAdapter;
    Button okButton;
    Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_cfg_email);

        okButton = findViewById(R.id.btnOK);
        cancelButton = findViewById(R.id.btnCancel);
        okButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);

        tslSpinner = findViewById(R.id.selTSL);
        // The spinner entries come from the R.array.tcp resource, so the choices change with the
        // resources and not with this code.
        String[] tcpArray = getResources().getStringArray(R.array.tcp);
        tcpAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, tcpArray);
        tslSpinner.setAdapter(tcpAdapter);
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both buttons end up in finish(), and nothing on the screen is read before closing.
            switch (v.getId()) {
                case R.id.btnOK:
                case R.id.btnCancel:
                    finish();
                    break;
            }
        }
    };
}
