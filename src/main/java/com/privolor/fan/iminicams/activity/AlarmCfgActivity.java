/*
 * Shows an alarm-configuration screen with a level picker and OK/Cancel buttons. onCreate fills
 * the spinner with a fixed list of levels, and both buttons share one click listener that only
 * closes the screen. The chosen level is not read or sent anywhere.
 */
package com.privolor.fan.iminicams.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.privolor.fan.iminicams.R;

import java.util.ArrayList;
import java.util.List;

/* *
 * 功能描述：报警
 *
**/
public class AlarmCfgActivity extends AppCompatActivity {
    Spinner levelSpinner;
    ArrayAdapter<String> levelAdapter;
    Button okButton;
    Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_cfg_alarm);
        // The picker is looked up under the view id selSSID in the alarm layout.
        levelSpinner = findViewById(R.id.selSSID);

        // Eight entries: levels 1 to 7, where 1, 4 and 7 carry a translated label prefix such as
        // "<highest>-1", and then a final close entry. A spinner position p maps to level p+1 for
        // p 0 to 6, and position 7 is the close entry.
        List<String> alarmLevelArray = new ArrayList<>();
        alarmLevelArray.add(getString(R.string.str_level_highest) + "-" + "1");
        alarmLevelArray.add("2");
        alarmLevelArray.add("3");
        alarmLevelArray.add(getString(R.string.str_level_normal) + "-" + "4");
        alarmLevelArray.add("5");
        alarmLevelArray.add("6");
        alarmLevelArray.add(getString(R.string.str_level_lowest) + "-" + "7");
        alarmLevelArray.add(getString(R.string.str_Close));
        levelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, alarmLevelArray);
        levelSpinner.setAdapter(levelAdapter);

        okButton = findViewById(R.id.btnOK);
        cancelButton = findViewById(R.id.btnCancel);
        okButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // OK and Cancel take the same path: the activity finishes, and no setting is sent or
            // saved.
            switch (v.getId()) {
                case R.id.btnOK:
                case R.id.btnCancel:
                    finish();
                    break;
            }
        }
    };
}
