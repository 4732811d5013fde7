/*
 * Shows the snapshot pictures stored by each camera client in a full-size pager, with a horizontal
 * thumbnail strip below and a header label naming the camera filter. The files list is shared
 * state: the strip's adapter reads it, and imageViews holds one ImageView per file at the same
 * index for the pager, so the two lists are always changed together. loadSnapshots rebuilds both
 * lists from the device manager's clients. Selecting a pager page updates the time label and the
 * strip highlight, while tapping or scrolling the strip moves the pager. Long-pressing a page
 * offers to delete the snapshot or open it in another app. onCreateView sets up the views,
 * adapters and deviceManager before the first load, and every later load relies on them.
 */
package com.privolor.fan.iminicams.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.device.DeviceManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.privolor.fan.iminicams.App;
import com.privolor.fan.iminicams.R;
import com.privolor.fan.iminicams.adapter.ImagePagerAdapter;
import com.privolor.fan.iminicams.adapter.SnapshotAdapter;
import com.privolor.fan.iminicams.dialog.DialogHelper;
import com.privolor.fan.iminicams.util.DateUtil;
import com.privolor.fan.iminicams.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SnapShotFragment extends Fragment{

    ViewPager viewPager;
    TextView filterText,timeText;
    SnapshotAdapter snapshotAdapter;
    ImagePagerAdapter pagerAdapter;
    DeviceManager deviceManager;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    /**
     * One view per entry of files, at the same index; the pager adapter is built on this very
     * list, so clearing or removing here is what the pager sees after a notify.
     */
    List<ImageView> imageViews = new ArrayList<>();
    /**
     * Handed to SnapshotAdapter in initViews, so any change here must be followed by
     * snapshotAdapter.notifyDataSetChanged().
     */
    List<File>files = new ArrayList<>();
    /**
     * Filter index: 0 means all cameras, n means device n-1. Only onCreateView's first load reads
     * it.
     */
    int currentFilter = 0;
    View rootView;

    /**
     * Both adapters keep the list instances given here, so loadSnapshots can clear and refill
     * files and imageViews without creating new adapters.
     */
    private void initViews(View view){
        filterText = view.findViewById(R.id.tv_mid);
        filterText.setText(R.string.str_AllCam);
        ImageView rightView = view.findViewById(R.id.iv_right);
        rightView.setImageResource(R.drawable.filter);
        rightView.setOnClickListener(filterClickListener);

        timeText = view.findViewById(R.id.tv_snapshot_time);
        viewPager = view.findViewById(R.id.vp_snapshot);

        recyclerView = view.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        snapshotAdapter = new SnapshotAdapter(files,getContext());
        snapshotAdapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(snapshotAdapter);

        pagerAdapter = new ImagePagerAdapter(imageViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
    }


    View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogHelper.showCameraDialog(getActivity(), new DialogHelper.CameraSelectListener() {
                @Override
                public void onSelect(int index) {
                    // Dialog index 0 is "all cameras" and index n maps to device n-1, e.g. index 2
                    // shows the second device's name and loads only its pictures.
                    String title = (index > 0)?(deviceManager.getDevices().get(index-1).getName()):
                            getString(R.string.str_AllCam);
                    filterText.setText(title);
                    loadSnapshots(index);
                    DialogHelper.dismiss();
                }
            });
        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Item order matters: onSelect treats 0 as delete and anything else as open.
            String items[] = {getResources().getString(R.string.str_DelSnapshot),getResources().getString(R.string.str_OpenSnapshot)};
            // The dialog title is the modification time of the page that was long-pressed.
            String title = DateUtil.formatDate(files.get(viewPager.getCurrentItem()).lastModified(),"yyyy-MM-dd HH:mm:ss");
            DialogHelper.showListDialog(getActivity(), title, items, new DialogHelper.ItemClickListener() {
                @Override
                public void onSelect(int which) {
                    int current = viewPager.getCurrentItem();
                    //delete
                    if(which == 0){
                        // The file is deleted on disk, then the same index is removed from both
                        // lists so pages and thumbnails stay aligned, and only then are the
                        // adapters notified.
                        files.get(current).delete();
                        files.remove(current);
                        imageViews.remove(current);
                        pagerAdapter.notifyDataSetChanged();
                        snapshotAdapter.notifyDataSetChanged();
                        // Moves back one page after a removal. At index 0 the pager stays put and
                        // now shows the next snapshot, so the label and highlight follow it here.
                        if(current > 0){
                            viewPager.setCurrentItem(current - 1);
                        }else if(files.size() > 0){
                            pageChangeListener.onPageSelected(0);
                        }
                    }else{
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // A file Uri with the generic image type lets any installed image viewer
                        // take the intent.
                        intent.setDataAndType(Uri.fromFile(files.get(current)), "image/*");
                        startActivity(intent);
                    }
                }
            });
            // Returning true consumes the long press so no click follows it.
            return true;
        }
    };

    private void addSnapshots(StreamClient client){
        // Appends this client's pictures after any already collected; a null or empty list adds
        // nothing.
        List<File> snapshots = client.listPictures();
        if(snapshots != null && snapshots.size()>0){
            files.addAll(snapshots);
        }
    }

    /**
     * Rebuilds both lists from scratch and shows the first snapshot. Filter 0 takes every device
     * in device-list order; otherwise it takes device filter-1. With no files the time label is
     * blanked.
     */
    private void loadSnapshots(int filter){
        files.clear();
        imageViews.clear();
        if(filter == 0){
            for (StreamClient client: deviceManager.getDevices()) {
                addSnapshots(client);
            }
        }else{
            addSnapshots(deviceManager.getDevices().get(filter - 1));
        }
        // Builds one pager view per file, in file order; the image loader fills each view in the
        // background, so views may appear before their pictures.
        for(int i = 0; i < files.size(); i++){
            ImageView imageView = new ImageView(getContext());
            imageView.setOnLongClickListener(longClickListener);
            App.imageLoader.displayImage(Uri.fromFile(files.get(i)).toString(), imageView, DisplayImageOptions.createSimple());
            imageViews.add(imageView);
        }
        pagerAdapter.notifyDataSetChanged();
        snapshotAdapter.notifyDataSetChanged();
        // The pager and the strip's highlight start again at the first snapshot.
        viewPager.setCurrentItem(0);
        if(files.size()>0){
            timeText.setText(DateUtil.formatDate(files.get(0).lastModified(),"yyyy-MM-dd HH:mm:ss"));
        }else{
            timeText.setText("");
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The position must lie within files; this runs for pager moves and directly after a
            // delete at index 0.
            File file = files.get(position);
            timeText.setText(DateUtil.formatDate(file.lastModified(),"yyyy-MM-dd HH:mm:ss"));
            // Keeps the thumbnail of the shown page inside the strip's visible range.
            recyclerView.scrollToPosition(position);
            // previousIndex holds the previous selection so both the old and the new thumbnail get
            // redrawn. Selecting the same page again redraws nothing.
            if(snapshotAdapter.selectedIndex != position){
                snapshotAdapter.previousIndex = snapshotAdapter.selectedIndex;
                snapshotAdapter.selectedIndex = position;
                snapshotAdapter.notifyItemChanged(position);
                snapshotAdapter.notifyItemChanged(snapshotAdapter.previousIndex);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Only logs the scroll progress.
            LogUtil.log("SnapShotFragment", "onPageScrolled positionOffset=" + positionOffset + " positionOffsetPixels" + positionOffsetPixels);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if(state == ViewPager.SCROLL_STATE_IDLE) {
                // Only logs the first visible thumbnail once the pager settles.
                Log.e("SnapShotFragment", "positionF" + layoutManager.findFirstVisibleItemPosition());
            }
        }
    };

    /**
     * When the strip stops scrolling, the pager jumps to a visible thumbnail: the middle one
     * normally, but the first or last one when the strip sits at either end, so both end items can
     * still be reached. E.g. visible 4 to 8 gives (4+8)/2 = 6; visible 0 to 3 gives 0.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if(newState == RecyclerView.SCROLL_STATE_IDLE){
                int positionF = layoutManager.findFirstVisibleItemPosition();
                int positionE = layoutManager.findLastVisibleItemPosition();
                int position = (positionF + positionE) / 2;
                LogUtil.log("SnapShotFragment", "position=" + position+"F="+positionF);
                if(positionF == 0){
                    viewPager.setCurrentItem(positionF);
                }
                else if(positionE == files.size()-1){
                    viewPager.setCurrentItem(positionE);
                }
                else {
                    viewPager.setCurrentItem(position);
                }

            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    } ;

    /**
     * Moving the pager here leads to onPageSelected, which updates the time label and the
     * thumbnail highlight.
     */
    SnapshotAdapter.OnItemClickListener itemClickListener = new SnapshotAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            viewPager.setCurrentItem(position);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and loaded only once. Later calls return the same rootView, keeping
        // the loaded files and pager position, after removing it from its parent.
        if(rootView != null){
            ViewGroup parent = (ViewGroup) rootView.getParent();
            Log.e("SnapShotFragment", "onCreateView: parent="+parent);
            if(parent != null){
                parent.removeView(rootView);
            }
        }else {
            rootView = inflater.inflate(R.layout.fragment_snap_shot, container, false);

            // deviceManager must be set before loadSnapshots, which reads its device list.
            deviceManager = DeviceManager.getInstance();
            initViews(rootView);
            // The first load uses the stored filter, all cameras unless the field was changed.
            loadSnapshots(currentFilter);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing rootView makes the next onCreateView(...) call inflate, rebuild the views and reload the
        // snapshots.
        rootView = null;
    }



}
