/*
 * Shows a list of strings in a dialog row layout, one text label per entry, in the order of the
 * list given at construction.
 */
package com.privolor.fan.iminicams.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privolor.fan.iminicams.R;

import java.util.List;

public class RecordListAdapter extends BaseAdapter {
    private class RecordViewHolder {
        TextView label;
    }

    List<String> items;
    Context context;

    /**
     * The list is held by reference, so the caller can change it and then call
     * notifyDataSetChanged to refresh.
     */
    public RecordListAdapter(List<String> dataitems, Context context) {
        super();
        this.items = dataitems;
        this.context = context;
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
        RecordViewHolder rvh;
        if (view == null) {
            rvh = new RecordViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.record_dialog_list_item, null);
            rvh.label = view.findViewById(R.id.tv_dialog_record);
            view.setTag(rvh);
        } else {
            rvh = (RecordViewHolder) view.getTag();
        }

        // A recycled row's old text is replaced here, so nothing from an earlier entry stays on
        // screen.
        rvh.label.setText(items.get(position));

        return view;
    }
}
