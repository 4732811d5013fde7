/*
 * Shows a miscellaneous-settings screen with a work-light spinner filled from the workLight string
 * array. OK, Cancel and the back button share one listener, and each of them only closes the
 * screen without reading the spinner.
 */
package com.privolor.fan.iminicams.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.privolor.fan.iminicams.R;

public class SundryCfgActivity extends AppCompatActivity {
    Spinner workLedSpinner;
    ArrayAdapter<String> workLedAdapter;
    Button okButton;
    Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_cfg_sundry);

        // The layout's back button is routed through the same listener as OK and Cancel.
        findViewById(R.id.btnGoBack).setOnClickListener(buttonClickListener);

        okButton = findViewById(R.id.btnOK);
        cancelButton = findViewById(R.id.btnCancel);
        okButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);

        workLedSpinner = findViewById(R.id.selWorkLed);
        // The spinner choices come from the workLight array resource.
        String[] workLedArray = getResources().getStringArray(R.array.workLight);
        workLedAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, workLedArray);
        workLedSpinner.setAdapter(workLedAdapter);
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // All three buttons take the same path: the activity finishes and no selection is
            // used.
            switch (v.getId()) {
                case R.id.btnOK:
                case R.id.btnCancel:
                case R.id.btnGoBack:
                    finish();
                    break;
            }
        }
    };
}
