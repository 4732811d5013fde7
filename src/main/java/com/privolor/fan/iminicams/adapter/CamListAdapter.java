/*
 * Builds the camera list rows for a VideoFragment. Each StreamClient gives a row with its name,
 * UID and connection status, and a saved snapshot in place of the default camera picture when one
 * is stored. The settings icon on each row passes the row's position to the fragment's
 * showCameraMenu.
 */
package com.privolor.fan.iminicams.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.privolor.fan.iminicams.App;
import com.privolor.fan.iminicams.R;
import com.privolor.fan.iminicams.fragment.VideoFragment;

import alranix.ufo.sdk.StreamClient;

import java.io.File;
import java.util.List;

public class CamListAdapter extends BaseAdapter {

    List<StreamClient> cams;
    Context context;
    VideoFragment listener;
    public static String defaultText = "";

    public CamListAdapter(List<StreamClient> dataitems, Context context, VideoFragment listener) {
        super();
        this.cams = dataitems;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Swaps the list without calling notifyDataSetChanged, so the caller has to notify before the
     * list redraws.
     */
    public void setCams(List<StreamClient> cams) {
        this.cams = cams;
    }

    private static class CamViewHolder {
        TextView nameText;
        TextView uidText;
        TextView statusText;
        ImageView defaultImage;
        ImageView settingButton;
    }

    @Override
    public int getCount() {
        return cams.size();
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
    public View getView(final int position, View view, ViewGroup viewGroup) {
        CamViewHolder cvh;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.cams_list_item, null);
            cvh = new CamViewHolder();
            cvh.defaultImage = view.findViewById(R.id.iv_cam_default);
            cvh.settingButton = view.findViewById(R.id.iv_cam_setting);
            cvh.nameText = view.findViewById(R.id.tv_cam);
            cvh.uidText = view.findViewById(R.id.tv_uid);
            cvh.statusText = view.findViewById(R.id.tv_connect_status);
            view.setTag(cvh);
        } else {
            cvh = (CamViewHolder) view.getTag();
        }

        // Set on every bind, not only at inflate, so a recycled row reports the position it now
        // shows rather than the one it was built for.
        cvh.settingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.showCameraMenu(position);
            }
        });

        // Position indexes cams directly, so the list must not shrink without the adapter being
        // notified.
        StreamClient cam = cams.get(position);
        // Show the snapshot saved for this camera, if there is one
        String path = Environment.getExternalStorageDirectory() + "/" + cam.getUid() + ".png";
        File f = new File(path);
        if (f.exists()) {
            App.imageLoader.displayImage(Uri.fromFile(f).toString(), cvh.defaultImage, DisplayImageOptions.createSimple());
        } else {
            // A recycled row drops the picture it showed, and any load still coming for it.
            App.imageLoader.cancelDisplayTask(cvh.defaultImage);
            cvh.defaultImage.setImageResource(R.drawable.cam);
        }
        cvh.nameText.setText(cam.getName());
        cvh.uidText.setText(cam.getUid());
        int text;
        // Connected wins over any state; otherwise a state of 2 shows as connecting and every
        // other state as offline.
        if (cam.isConnected()) {
            text = R.string.str_Cam_online;
        } else if (cam.getState() == 2) {
            text = R.string.str_Cnnting;
        } else {
            text = R.string.stralm_CameraOffLine;
        }

        cvh.statusText.setText(text);
        return view;
    }
}
