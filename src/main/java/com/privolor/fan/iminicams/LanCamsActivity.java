/*
 * Binds search results to a list. onResume starts the shared DeviceSearcher with this activity as
 * listener, and each round's results replace the rows on the UI thread. onPause detaches the
 * listener and stops the timer, so the paused screen is no longer the listener. devices is the
 * adapter's backing list, so a click position indexes it directly.
 */
package com.privolor.fan.iminicams;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.device.DeviceManager;
import alranix.ufo.sdk.device.DeviceSearcher;

import com.privolor.fan.iminicams.adapter.LanCamListAdapter;
import com.privolor.fan.iminicams.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The cameras the LAN search finds. Tapping a new one adds and connects it; one already stored
 * only says so.
 */
public class LanCamsActivity extends AppCompatActivity implements DeviceSearcher.SearchListener {
    ListView listView;
    List<DeviceSearcher.DeviceInfo> devices = new ArrayList<>();
    LanCamListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lan_cams);
        listView = findViewById(R.id.lv_lan_cams);
        // The adapter keeps this same list, which is why devices is cleared and refilled rather
        // than replaced.
        adapter = new LanCamListAdapter(devices, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DeviceSearcher.DeviceInfo info = devices.get(position);
            DeviceManager deviceManager = DeviceManager.getInstance();
            if (deviceManager.hasDevice(info.uid)) {
                ToastUtil.showToast(LanCamsActivity.this, R.string.str_CamExists);
            } else {
                // Unlike AddCamActivity, this camera's address and port are already known from the
                // search, so it connects at once.
                StreamClient camera = new StreamClient(info.uid, info.user, info.password, info.name, info.ip, info.port);
                deviceManager.addDevice(camera, LanCamsActivity.this);
                camera.connect(LanCamsActivity.this);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onDevicesFound(List<DeviceSearcher.DeviceInfo> found) {
        // The searcher clears its list on the next round, so the rows get a copy of this one.
        final List<DeviceSearcher.DeviceInfo> copy = new ArrayList<>(found);
        // The views and the list change only on the UI thread, whatever thread delivers the
        // results.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                devices.clear();
                devices.addAll(copy);
                // The progress bar hides after the first round, even one that finds nothing.
                findViewById(R.id.pb_waiting).setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceSearcher.getInstance().start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is cleared before the timer stops, so a paused screen gets no further rows.
        DeviceSearcher.getInstance().setListener(null);
        DeviceSearcher.getInstance().stopTimer();
    }
}
