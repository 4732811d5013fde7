/*
 * Lists the cameras held by the shared DeviceManager and lets the user open a live view, edit,
 * delete, reconnect or configure each one, and add cameras that the DeviceSearcher finds on the
 * network. On resume the fragment starts the searcher with itself as listener, becomes the state
 * listener of every client, refreshes the list and connects cameras whose state is below 2; on
 * pause it detaches from the searcher and stops its timer. Any client state change redraws the
 * list. When search results hold an unknown device, one confirmation prompt is shown at a time,
 * guarded by dialogShowing, and connecting is skipped while it is open. List positions double as
 * device-list indexes and are passed to other activities as the "index" extra.
 */
package com.privolor.fan.iminicams.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.device.DeviceManager;
import alranix.ufo.sdk.device.DeviceSearcher;

import com.privolor.fan.iminicams.AddCamActivity;
import com.privolor.fan.iminicams.AdvancedSetCamActivity;
import com.privolor.fan.iminicams.LanCamsActivity;
import com.privolor.fan.iminicams.NewCamActivity;
import com.privolor.fan.iminicams.R;
import com.privolor.fan.iminicams.VideoActivity;
import com.privolor.fan.iminicams.adapter.CamListAdapter;
import com.privolor.fan.iminicams.util.ToastUtil;

import java.util.List;

public class VideoFragment extends Fragment implements StreamClient.StateListener, DeviceSearcher.SearchListener{

    CamListAdapter adapter;
    ListView listView;
    View rootView;
    DeviceSearcher deviceSearcher;
    DeviceManager deviceManager;
    StreamClient selectedClient;
    /**
     * Set when a new-camera prompt is queued and cleared by onDismissListener; while true, further
     * search results raise no prompt and do not connect cameras.
     */
    boolean dialogShowing = false;
    /**
     * Runs once, from the first onCreateView; the adapter gets the manager's device list and this
     * fragment.
     */
    private void initViews(){
        deviceManager = DeviceManager.getInstance();
        deviceSearcher = DeviceSearcher.getInstance();
        rootView.findViewById(R.id.search).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.add).setOnClickListener(buttonClickListener);
        listView = rootView.findViewById(R.id.lv_cam_list);
        adapter = new CamListAdapter(deviceManager.getDevices(), getContext(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.add:
                    Intent intent = new Intent(getContext(),AddCamActivity.class);
                    startActivity(intent);
                    break;
                case R.id.search:
                    intent = new Intent(getContext(),LanCamsActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    private void registerListeners(){
        // Repeated on each resume, so clients added since then are covered; a camera accepted from
        // a prompt is registered separately in showNewCamera.
        for(StreamClient client:deviceManager.getDevices()){
            client.setStateListener(this);
        }
    }

    private void connectCameras(){
        // connect every device whose state is below 2
        for(StreamClient client:deviceManager.getDevices()){
            if(client.getState() < 2){
                client.connect(getActivity());
            }
        }
    }

    private void refreshList(){
        // The device list is handed to the adapter again before redrawing, so it shows devices
        // added or removed on other screens.
        adapter.setCams(deviceManager.getDevices());
        adapter.notifyDataSetChanged();
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list shows the manager's devices in order, so the clicked position is also the
            // device index.
            if(deviceManager.getDevices().get(position).isConnected()) {
                Intent intent = new Intent(getContext(), VideoActivity.class);
                intent.putExtra("index", position);
                // Whatever the result, onActivityResult redraws the list 1000 ms
                // later. It does not check the request code.
                startActivityForResult(intent, 2);
            }
            else {
                ToastUtil.showToast(getContext(), R.string.stralm_CameraOffLine);
            }
        }
    };

    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning true consumes the long press so no item click follows it.
            showCameraMenu(position);
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView != null){
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent != null){
                parent.removeView(rootView);
            }
        }
        else {
            rootView = inflater.inflate(R.layout.fragment_video, container, false);
            initViews();
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Handler is tied to the current thread's looper, here the main thread, so the redraw
        // runs on the UI thread one second later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 1000);
    }

    @Override
    public void onState(StreamClient client, int state, int arg) {
        // Any change redraws the whole list; the state and its argument are not used.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDevicesFound(List<DeviceSearcher.DeviceInfo> devices) {
        // Stops at the first unknown uid: e.g. with A known and B and C new, only B is offered now
        // and C waits for a later search result.
        for(final DeviceSearcher.DeviceInfo info:devices){
            if(!deviceManager.hasDevice(info.uid)){
                if(!dialogShowing) {
                    dialogShowing = true;
                    // Posting through rootView shows the prompt on the UI thread whatever thread
                    // delivered the results.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            showNewCamera(info);
                        }
                    });
                    break;
                }
            }
        }
        // Connecting waits while a prompt is pending or open.
        if(!dialogShowing){
            connectCameras();
        }
    }

    public void showCameraMenu(final int index){
        // Kept in a field so the dialog callback acts on the camera that was long-pressed.
        selectedClient = deviceManager.getDevices().get(index);
        String items[];
        // Item positions match the switch below: 0 edit, 1 delete, 2 reconnect, and 3 advanced
        // settings, offered only for a connected camera.
        if(!selectedClient.isConnected()){
            items = new String[]{getString(R.string.str_EditCamera),
                    getString(R.string.str_DelCamera),
                    getString(R.string.str_ReCnnt)};
        }else {
            items = new String[]{getString(R.string.str_EditCamera),
                    getString(R.string.str_DelCamera),
                    getString(R.string.str_ReCnnt),
                    getString(R.string.str_advance)};
        }
        new android.support.v7.app.AlertDialog.Builder(getContext())
                .setTitle(selectedClient.getName())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0://edit
                                Intent intent = new Intent(getContext(), NewCamActivity.class);
                                intent.putExtra("index", index);
                                startActivity(intent);
                                break;
                            case 1://delete
                                deviceManager.removeDevice(selectedClient, getContext());
                                adapter.notifyDataSetChanged();
                                break;
                            case 2://reconnect
                                // Reconnecting a camera that is already connected does nothing.
                                if(!selectedClient.isConnected()) {
                                    selectedClient.connect(getActivity());
                                }
                                break;
                            case 3://advance
                                intent = new Intent(getContext(), AdvancedSetCamActivity.class);
                                intent.putExtra("index", index);
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.str_Cancel),null)
                .create()
                .show();
    }

    DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            dialogShowing = false;
        }
    };

    /**
     * Confirming builds a client from the discovered uid, credentials, name, ip and port, stores
     * it, redraws the list, registers this fragment as its state listener and connects it. The
     * dismiss listener clears dialogShowing so later search results can prompt again.
     */
    public void showNewCamera(final DeviceSearcher.DeviceInfo info){
        ToastUtil.showConfirm(getActivity(),
                getString(R.string.str_NewCamera)+"\n"+info.uid,
                getString(R.string.str_OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StreamClient streamClient = new StreamClient(info.uid, info.user, info.password, info.name, info.ip, info.port);
                        deviceManager.addDevice(streamClient, getActivity());
                        refreshList();
                        streamClient.setStateListener(VideoFragment.this);
                        streamClient.connect(getActivity());
                    }
                }).setOnDismissListener(onDismissListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starting the search first means found devices can arrive while listeners, the list and
        // connections are being set up.
        DeviceSearcher.getInstance().start(this);
        registerListeners();
        refreshList();
        connectCameras();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed before the timer stops, so no results reach this fragment while
        // it is paused.
        deviceSearcher.setListener(null);
        DeviceSearcher.getInstance().stopTimer();
    }
}
