/*
 * Lists cameras found on the local network, one row per DeviceInfo, with its UID, its IP address
 * and whether DeviceManager already holds it. Rows reuse their child views through a holder kept
 * in the row's tag.
 */
package com.privolor.fan.iminicams.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privolor.fan.iminicams.R;

import alranix.ufo.sdk.device.DeviceManager;
import alranix.ufo.sdk.device.DeviceSearcher.DeviceInfo;

import java.util.List;

public class LanCamListAdapter extends BaseAdapter {

    List<DeviceInfo> devices;
    Context context;

    /**
     * Holds the caller's list itself, so changes the caller makes show on the next redraw.
     */
    public LanCamListAdapter(List<DeviceInfo> dataitems, Context context) {
        super();
        this.devices = dataitems;
        this.context = context;
    }

    private static class LanCamViewHolder {
        TextView uidText;
        TextView ipText;
        TextView statusText;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LanCamViewHolder lcvh;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.line_cams_list_item, null);
            lcvh = new LanCamViewHolder();
            lcvh.uidText = view.findViewById(R.id.tv_ssid);
            lcvh.ipText = view.findViewById(R.id.tv_ip_adress);
            lcvh.statusText = view.findViewById(R.id.tv_cam_status);
            view.setTag(lcvh);
        } else {
            lcvh = (LanCamViewHolder) view.getTag();
        }

        DeviceInfo cam = devices.get(position);
        lcvh.uidText.setText(cam.uid);
        // Joins the localized address label and the IP with a colon.
        lcvh.ipText.setText(context.getResources().getString(R.string.str_LanIPAddr) + ":" + cam.ip);

        // Looked up on every bind, so a camera added after the scan shows as existing once the
        // list redraws.
        if (DeviceManager.getInstance().hasDevice(cam.uid)) {
            lcvh.statusText.setText(R.string.str_CamExists);
        } else {
            lcvh.statusText.setText(R.string.str_NewCamera);
        }

        return view;
    }
}
