/*
 * Feeds a ListView with one row per RecordItem, showing its name and whether it has been
 * downloaded. The list arrives through setItems, which also asks the view to redraw. getView then
 * fills rows from that list by position, reusing each row's child views through a holder stored as
 * the row's tag.
 */
package com.privolor.fan.iminicams.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privolor.fan.iminicams.R;
import com.privolor.fan.iminicams.model.RecordItem;

import java.util.List;

public class CamDownloadAdapter extends BaseAdapter {

    /**
     * Stays null until setItems runs, and getCount reads its size, so setItems must come before
     * the list first asks for rows.
     */
    List<RecordItem> items;
    Context context;

    public CamDownloadAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<RecordItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private static class DownloadViewHolder {
        TextView nameText;
        TextView stateText;
        TextView statusText;
        ImageView thumbnail;
    }

    @Override
    public int getCount() {
        return items.size();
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
        DownloadViewHolder dvh;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.line_cams_list_item, null);
            dvh = new DownloadViewHolder();
            dvh.nameText = view.findViewById(R.id.tv_ssid);
            dvh.stateText = view.findViewById(R.id.tv_ip_adress);
            dvh.statusText = view.findViewById(R.id.tv_cam_status);
            dvh.thumbnail = view.findViewById(R.id.iv_cam_default);
            // Set only when a row is first inflated; binding never changes the picture, so
            // recycled rows keep it.
            dvh.thumbnail.setImageResource(R.drawable.cam);
            view.setTag(dvh);
        } else {
            dvh = (DownloadViewHolder) view.getTag();
        }
        final RecordItem ri = items.get(position);
        dvh.nameText.setText(ri.name);
        // The second line reads downloaded or not downloaded from the item's exists flag.
        dvh.stateText.setText(ri.exists ? context.getString(R.string.str_Downloaded) : context.getString(R.string.str_unDownload));
        // Cleared so the third text field of the row layout shows nothing for a download row.
        dvh.statusText.setText("");
        return view;
    }
}
