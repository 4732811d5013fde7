/*
 * Shows a time-settings screen with two spinners, one for time zone or area and one for time
 * server. Both are filled from string-array resources. OK, Cancel and the time-sync button share
 * one listener that closes the screen, so neither spinner's selection is read and no sync is
 * started.
 */
package com.privolor.fan.iminicams.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.privolor.fan.iminicams.R;

public class TimeCfgActivity extends AppCompatActivity {
    Spinner timeZoneSpinner;
    Spinner timeSevSpinner;
    ArrayAdapter<String> areaAdapter;
    ArrayAdapter<String> serverAdapter;
    Button okButton;
    Button cancelButton;
    Button timeSyncButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_cfg_time);

        okButton = findViewById(R.id.btnOK);
        cancelButton = findViewById(R.id.btnCancel);
        timeSyncButton = findViewById(R.id.btnTimeSync);
        okButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);
        timeSyncButton.setOnClickListener(buttonClickListener);

        timeZoneSpinner = findViewById(R.id.selTimeZone);
        timeSevSpinner = findViewById(R.id.selTimeSev);

        // Time-zone choices come from the area array resource.
        String[] timeArray = getResources().getStringArray(R.array.area);
        areaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, timeArray);
        timeZoneSpinner.setAdapter(areaAdapter);

        // Time-server choices come from the server array resource.
        String[] serverArray = getResources().getStringArray(R.array.server);
        serverAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, serverArray);
        timeSevSpinner.setAdapter(serverAdapter);

    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Pressing the sync button just closes the screen, exactly like OK and Cancel.
            switch (v.getId()) {
                case R.id.btnOK:
                case R.id.btnCancel:
                case R.id.btnTimeSync:
                    finish();
                    break;
            }
        }
    };
}
