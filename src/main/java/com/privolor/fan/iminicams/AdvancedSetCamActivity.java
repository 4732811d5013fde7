/*
 * Wires seven buttons to seven settings screens and passes each screen the camera index this
 * activity was given, which is 0 when the intent has none. The listener reads index when tapped,
 * so every screen gets the same value set in onCreate.
 */
package com.privolor.fan.iminicams;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.privolor.fan.iminicams.activity.AlarmCfgActivity;
import com.privolor.fan.iminicams.activity.EMailCfgActivity;
import com.privolor.fan.iminicams.activity.PTPpwdCfgActivity;
import com.privolor.fan.iminicams.activity.SDcardCfgActivity;
import com.privolor.fan.iminicams.activity.SundryCfgActivity;
import com.privolor.fan.iminicams.activity.TimeCfgActivity;
import com.privolor.fan.iminicams.activity.WifiCfgActivity;

/**
 * Opens each settings screen for the camera at the intent's "index".
 */
public class AdvancedSetCamActivity extends AppCompatActivity {
    /**
     * BUTTONS and SCREENS are parallel: BUTTONS[i] opens SCREENS[i], so both must keep the same
     * order, and SCREENS must be at least as long.
     */
    static final int[] BUTTONS = {R.id.btn_cfg_wifi, R.id.btn_cfg_sdcard, R.id.btn_cfg_pwd, R.id.btn_cfg_alarm,
            R.id.btn_cfg_email, R.id.btn_cfg_time, R.id.btn_cfg_sundry};
    static final Class<?>[] SCREENS = {WifiCfgActivity.class, SDcardCfgActivity.class, PTPpwdCfgActivity.class,
            AlarmCfgActivity.class, EMailCfgActivity.class, TimeCfgActivity.class, SundryCfgActivity.class};

    int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_set_cam);
        index = getIntent().getIntExtra("index", 0);
        for (int i = 0; i < BUTTONS.length; i++) {
            // Copied into a final local because the anonymous listener cannot read the changing
            // loop variable i.
            final Class<?> screen = SCREENS[i];
            findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AdvancedSetCamActivity.this, screen);
                    intent.putExtra("index", index);
                    startActivity(intent);
                }
            });
        }
    }
}
