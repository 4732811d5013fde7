/*
 * Loads the stored cameras on first start and shows one fragment per tab, tagged by its position
 * "0" to "3". Each check change runs a single transaction over all four tabs: the checked tab is
 * created on first use and attached afterwards, and every other attached tab is detached. TAB_IDS
 * and TAB_FRAGMENTS are parallel and must stay in the same order.
 */
package com.privolor.fan.iminicams;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import alranix.ufo.sdk.device.DeviceManager;

import com.privolor.fan.iminicams.fragment.AlarmFragment;
import com.privolor.fan.iminicams.fragment.RecordFragment;
import com.privolor.fan.iminicams.fragment.SnapShotFragment;
import com.privolor.fan.iminicams.fragment.VideoFragment;

/**
 * The launcher: four tabs for the cameras, the recordings, the snapshots and the alarms. The tab
 * left is detached, so its fragment's view is destroyed and made again when it comes back.
 */
public class MainActivity extends AppCompatActivity {
    static final int[] TAB_IDS = {R.id.rb_cameras, R.id.rb_records, R.id.rb_snapshots, R.id.rb_alarms};
    static final Class<?>[] TAB_FRAGMENTS = {VideoFragment.class, RecordFragment.class, SnapShotFragment.class,
            AlarmFragment.class};

    RadioGroup tabs;

    RadioGroup.OnCheckedChangeListener tabListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            for (int i = 0; i < TAB_IDS.length; i++) {
                String tag = String.valueOf(i);
                Fragment fragment = manager.findFragmentByTag(tag);
                // isDetached is checked so a transaction never detaches a fragment twice.
                if (TAB_IDS[i] != checkedId) {
                    if (fragment != null && !fragment.isDetached()) {
                        transaction.detach(fragment);
                    }
                } else if (fragment == null) {
                    // Fragment.instantiate uses the class's public no-argument constructor, so
                    // each tab fragment needs one.
                    transaction.add(R.id.realtabcontent,
                            Fragment.instantiate(MainActivity.this, TAB_FRAGMENTS[i].getName()), tag);
                } else {
                    transaction.attach(fragment);
                }
            }
            // The transaction is applied after this callback returns, not during it.
            transaction.commit();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The stored cameras are loaded once; the list then stays in memory with the process.
        DeviceManager deviceManager = DeviceManager.getInstance();
        if (deviceManager.getDevices().isEmpty()) {
            deviceManager.initialize(this);
        }

        tabs = findViewById(R.id.rg_tabs);
        tabs.setOnCheckedChangeListener(tabListener);
        // With a saved state, the fragment manager restores the fragments itself, so the first tab
        // is checked only on a fresh start.
        if (savedInstanceState == null) {
            // Checking the button itself calls the listener once (the group's check() calls it twice).
            ((RadioButton) findViewById(R.id.rb_cameras)).setChecked(true);
        }
    }
}
