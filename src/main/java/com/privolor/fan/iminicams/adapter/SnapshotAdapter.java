/*
 * Shows snapshot files as a RecyclerView strip, loading each image from its file through the app's
 * image loader and marking the entry at selectedIndex with a red background. Taps go back to an
 * optional listener as the tapped position. To move the highlight, the caller sets selectedIndex
 * and notifies the adapter.
 */
package com.privolor.fan.iminicams.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.privolor.fan.iminicams.App;
import com.privolor.fan.iminicams.R;

import java.io.File;
import java.util.List;

public class SnapshotAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<File> files;
    Context context;
    public int previousIndex;

    //当前选中
    public int selectedIndex;
    OnItemClickListener itemClickListener;

    public SnapshotAdapter(List<File> files, Context context) {
        this.files = files;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.recyclerview_item, parent, false);
        SnapshotHolder holder = new SnapshotHolder(view);
        holder.snapshot = view.findViewById(R.id.iv_snapshot);
        // The two-pixel padding lets the background show as a border around the image, which is
        // how the selected entry's red outline appears.
        holder.snapshot.setPadding(2, 2, 2, 2);
        Log.e("oncreteviewholder", "--");
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        Log.e("onBindViewHolder", "===" + position);
        // The listener captures the bound position, which stays right only as long as the adapter
        // is notified whenever files changes.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SnapshotAdapter.this.itemClickListener!=null) {
                    SnapshotAdapter.this.itemClickListener.onItemClick(position);
                }
            }
        });
        if (holder instanceof SnapshotHolder) {
            // Both branches set the background, so a recycled holder loses an earlier highlight.
            // With selectedIndex at its default of 0, the first entry is marked until it is
            // changed.
            if (selectedIndex == position) {
                ((SnapshotHolder) holder).snapshot.setBackgroundResource(R.drawable.rect_red_bg);
            } else {
                ((SnapshotHolder) holder).snapshot.setBackgroundColor(context.getResources().getColor(R.color.blackbg));
            }

            App.imageLoader.displayImage(Uri.fromFile(this.files.get(position)).toString(), ((SnapshotHolder) holder).snapshot, DisplayImageOptions.createSimple());
        }
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    private class SnapshotHolder extends RecyclerView.ViewHolder {
        ImageView snapshot;

        public SnapshotHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener{
        public void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.itemClickListener= listener;
    }

}
