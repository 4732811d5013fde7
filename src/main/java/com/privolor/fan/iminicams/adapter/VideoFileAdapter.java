/*
 * Lists recorded video files with name, size, last-modified time and a thumbnail, filling a shared
 * row layout whose text fields hold size and date here. setFiles hands in the list and redraws.
 * getView formats each file's details and asks the app image loader for the picture saved beside
 * the video.
 */
package com.privolor.fan.iminicams.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privolor.fan.iminicams.App;
import com.privolor.fan.iminicams.R;
import com.privolor.fan.iminicams.util.DateUtil;

import java.io.File;
import java.util.List;

public class VideoFileAdapter extends BaseAdapter {
    List<File> files;
    Context context;

    private static class VideoFileViewHolder {
        TextView nameText;
        TextView sizeText;
        TextView dateText;
        ImageView thumbnail;
    }

    public VideoFileAdapter(Context context) {
        this.context = context;
    }

    /**
     * Divides the byte length by 1048576 and keeps two decimals, so a file of 3145728 bytes reads
     * "Size: 3.00 M".
     */
    private String formatSize(File f) {
        float size = f.length();//Byte
        float m = size / 1048576f;
        return String.format("Size: %.2f M", m);
    }

    /**
     * The list must be set before the view asks for rows, as getCount reads it and it starts null.
     */
    public void setFiles(List<File> list) {
        this.files = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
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
        VideoFileViewHolder vfvh;
        if (view == null) {
            // Reuses the LAN camera row layout.
            view = LayoutInflater.from(context).inflate(R.layout.line_cams_list_item, null);
            vfvh = new VideoFileViewHolder();
            vfvh.nameText = view.findViewById(R.id.tv_ssid);
            vfvh.sizeText = view.findViewById(R.id.tv_ip_adress);
            vfvh.dateText = view.findViewById(R.id.tv_cam_status);
            vfvh.thumbnail = view.findViewById(R.id.iv_cam_default);
            // Set once when the row is inflated; binding does not reset it.
            vfvh.thumbnail.setImageResource(R.drawable.cam);
            view.setTag(vfvh);
        } else {
            vfvh = (VideoFileViewHolder) view.getTag();
        }
        final File f = files.get(position);
        vfvh.nameText.setText(f.getName());
        vfvh.sizeText.setText(formatSize(f));
        // Uses the file's last-modified time in milliseconds.
        vfvh.dateText.setText(DateUtil.formatDate(f.lastModified(), "yyyy-MM-dd HH:mm:ss"));
        // The picture saved beside the recording, as RecordThread names it: every ".avi" in the
        // absolute path becomes ".png", so /v/a.avi gives /v/a.png.
        App.imageLoader.displayImage("file://" + f.getAbsolutePath().replace(".avi", ".png"), vfvh.thumbnail);
        return view;
    }
}
