/*
 * Lists recorded videos from two sources and lets the user play, share, download or delete them.
 * Local videos come from the phone, gathered per camera through listVideos; the other list is
 * fetched from one camera's card over its message channel. The spinner switches between the two
 * lists by visibility, and selectCamera uses that visibility to decide which list to refill, for
 * the chosen camera or for all. Camera replies arrive in onMessage: name lists are parsed and then
 * shown through the handler, and download data goes to one open file while handler messages drive
 * the progress dialog.
 */
package com.privolor.fan.iminicams.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.device.DeviceManager;
import alranix.ufo.sdk.util.PacketCodec;

import com.privolor.fan.iminicams.R;
import com.privolor.fan.iminicams.VideoActivity;
import com.privolor.fan.iminicams.adapter.CamDownloadAdapter;
import com.privolor.fan.iminicams.adapter.VideoFileAdapter;
import com.privolor.fan.iminicams.model.RecordItem;
import com.privolor.fan.iminicams.dialog.DialogHelper;
import com.privolor.fan.iminicams.util.DateUtil;
import com.privolor.fan.iminicams.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordFragment extends Fragment implements StreamClient.MessageListener {
    View rootView;
    Spinner typeSpinner;
    List<String> typeLabels = new ArrayList<>();
    /**
     * 0 for the local list, 1 for the camera-card list; it starts at 0, so an early selection of
     * spinner position 0 changes nothing.
     */
    int currentType;
    TextView titleView;
    DeviceManager cameraManager;

    // 本地录像
    ListView localRecordList;
    VideoFileAdapter localRecordAdapter;
    List<File> recordFiles;

    // 远程录像
    ListView remoteRecordList;
    CamDownloadAdapter remoteRecordAdapter;
    List<RecordItem> remoteRecordFiles;

    /**
     * Dialog position of the last camera choice: 0 for all, p for device p - 1. It starts at 0, so
     * the first onResume runs the all-cameras branch.
     */
    int cameraIdx;
    /**
     * Set only when a single camera is chosen. Choosing all keeps the previous value, and it stays
     * null until a single camera has been picked.
     */
    StreamClient camera;

    View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogHelper.showCameraDialog(getActivity(), new DialogHelper.CameraSelectListener() {
                @Override
                public void onSelect(int which) {
                    String title;
                    if (which > 0) {
                        StreamClient cam = cameraManager.getDevices().get(which - 1);
                        title = cam.getName();
                    } else {
                        title = getString(R.string.str_AllCam);
                    }
                    titleView.setText(title);
                    // Stored so onResume() can re-run the same selection later.
                    cameraIdx = which;
                    selectCamera(cameraIdx);
                    DialogHelper.dismiss();
                }
            });
        }
    };

    /**
     * Refills whichever list is visible. For all cameras, the card list is only emptied, while the
     * local list collects every device's files. For a single camera, camera is updated first, so
     * later downloads, deletes and playback use it.
     */
    private void selectCamera(final int which) {
        if (which == 0) { // 全部
            if (remoteRecordList.getVisibility() == View.VISIBLE) { // 来自摄像头sdcard,不查看所有摄像头
                remoteRecordFiles.clear();
                remoteRecordAdapter.notifyDataSetChanged();
            } else { // 来自手机自己的SDcard
                recordFiles.clear();
                List<StreamClient> cams = cameraManager.getDevices();
                for (StreamClient c : cams) {
                    addCameraRecords(c);
                }
            }

        } else {
            camera = cameraManager.getDevices().get(which - 1);
            if (remoteRecordList.getVisibility() == View.VISIBLE) { // 来自摄像头sdcard
                startRecordQuery(camera);
            } else {
                recordFiles.clear();
                addCameraRecords(camera);
            }
        }
    }

    /**
     * Registers this fragment as the camera's listener before sending command 3904, so replies
     * reach onMessage. A null or disconnected camera sends nothing and leaves the list as it was.
     */
    private void startRecordQuery(StreamClient camera) {
        if (camera != null && camera.isConnected()) {
            camera.setMessageListener(this);
            camera.sendCommand(3904, 0);
        }
    }

    /**
     * Replaces the remote list. A piece between ".avi" separators is kept only when it is 14
     * characters long, and ".avi" is put back; shorter or longer pieces are dropped. exists marks
     * records already present at the path buildPath gives for this camera.
     */
    private void parseRemoteRecords(String names) {
        remoteRecordFiles.clear();
        // For "ABCDEFGHIJKLMN.aviXY.avi" the pieces are "ABCDEFGHIJKLMN" and "XY", and only the
        // 14-character first piece becomes a record.
        String[] items = names.split(".avi");
        for (String item : items) {
            if (item.length() == 14) {//正常,文件名14长
                RecordItem r = new RecordItem();
                r.name = item + ".avi";
                r.path = cameraManager.buildPath(camera.getUid(), r.name);
                r.exists = new File(r.path).exists();
                remoteRecordFiles.add(r);
            }
        }
        // The adapter is not touched here; handler case 4 sets the items and reattaches the
        // adapter.
        handler.sendEmptyMessage(4);
    }

    /**
     * Appends and never clears, so callers clear recordFiles first. A null or empty result still
     * refreshes the adapter with the current list.
     */
    private void addCameraRecords(StreamClient client) {
        List<File> files = client.listVideos();
        if (files != null && files.size() > 0) {
            recordFiles.addAll(files);
        }
        localRecordAdapter.setFiles(recordFiles);
    }

    ListView.OnItemClickListener localItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position indexes recordFiles, the list handed to the adapter through
            // setFiles.
            playVideo(Uri.fromFile(recordFiles.get(position)));
        }
    };

    AdapterView.OnItemClickListener remoteItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Kept in a field because the download, delete and handler steps that follow all read
            // selectedRecord.
            selectedRecord = remoteRecordFiles.get(position);
            String[] options = new String[]{getString(R.string.str_Rec_Playback), getString(R.string.str_Download), getString(R.string.str_DelRec), getString(R.string.str_Cancel)};
            DialogHelper.showListDialog(getActivity(), selectedRecord.name, options, new DialogHelper.ItemClickListener() {
                @Override
                public void onSelect(int which) {
                    if (which == 0) {// 在线回放
                        Intent intent = new Intent(getActivity(), VideoActivity.class);
                        // VideoActivity gets the device list position of the camera whose records
                        // are listed, which "all" leaves as it was.
                        intent.putExtra("index", cameraManager.getDevices().indexOf(camera));   // 摄像头索引号
                        intent.putExtra("TF_FILE_NAME", selectedRecord.name);
                        startActivityForResult(intent, 0);
                    } else if (which == 1) {//下载
                        // A record marked as existing, by parseRemoteRecords or by a finished
                        // download, is played from its local path instead of being fetched again.
                        if (selectedRecord.exists) {
                            playVideo(Uri.fromFile(new File(selectedRecord.path)));
                        } else {
                            // The progress dialog is built once and reused for later downloads.
                            if (progressDialog == null) {
                                prepareProgressDialog();
                            }
                            requestDownload();
                            // Message 6 titles the progress dialog with the record name, shows it
                            // and resets the bar to 0.
                            handler.sendEmptyMessage(6);
                        }
                    } else if (which == 2) {//删除
                        deleteRemoteRecord();
                    }
                }
            });
        }
    };

    AdapterView.OnItemLongClickListener remoteItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            selectedRecord = remoteRecordFiles.get(position);
            String[] options = new String[]{getString(R.string.str_Rec_Playback), getString(R.string.str_Download), getString(R.string.str_DelRec), getString(R.string.str_Cancel)};
            DialogHelper.showListDialog(getActivity(), selectedRecord.name, options, new DialogHelper.ItemClickListener() {
                @Override
                public void onSelect(int which) {
                    if (which == 0) {
                        // 长按菜单不处理回放
                    } else if (which == 1) {//下载
                        if (selectedRecord.exists) {
                            playVideo(Uri.fromFile(new File(selectedRecord.path)));
                        } else {
                            if (progressDialog == null) {
                                prepareProgressDialog();
                            }
                            requestDownload();
                            handler.sendEmptyMessage(6);
                        }
                    } else if (which == 2) {
                        // 删除
                        deleteRemoteRecord();
                    }
                }
            });
            // Returning true consumes the long click, so the plain click listener does not also
            // fire for the same touch.
            return true;
        }
    };

    AdapterView.OnItemLongClickListener localItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            String[] options = new String[]{getResources().getString(R.string.str_DelRec), getResources().getString(R.string.str_OpenFiles), getResources().getString(R.string.str_sendTo)};
            // The menu title shows the file's modification time rather than its name.
            String name = DateUtil.formatDate(recordFiles.get(position).lastModified(), "yyyy-MM-dd HH:mm:ss");

            DialogHelper.showListDialog(getActivity(), name, options, new DialogHelper.ItemClickListener() {
                @Override
                public void onSelect(int which) {
                    if (which == 0) { //删除
                        // Also deletes the picture saved beside it (the video path with ".avi"
                        // replaced by ".png", as RecordThread names it), then drops the entry.
                        File file = recordFiles.get(position);
                        file.delete();
                        new File(file.getAbsolutePath().replace(".avi", ".png")).delete();
                        recordFiles.remove(position);
                        localRecordAdapter.notifyDataSetChanged();
                    } else if (which == 1) { // 播放
                        playVideo(Uri.fromFile(recordFiles.get(position)));
                    } else { // 分享
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(recordFiles.get(position)));
                        intent.setType("video/*");
                        startActivity(Intent.createChooser(intent, "share"));
                    }
                }
            });

            return true;
        }
    };

    private void playVideo(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        startActivity(intent);
    }

    //##############################################################
    // 下载

    RecordItem selectedRecord;
    FileOutputStream outputStream = null;
    ProgressDialog progressDialog = null;
    /**
     * totalSize comes from the file header and bytesReceived grows with each chunk. Both are reset
     * in openOutputFile and feed the percentage in handler case 2.
     */
    int totalSize, bytesReceived;
    /**
     * Cleared when a download is requested or a file header arrives, and set by cancelDownload.
     * While it is true, chunks and the end message are ignored.
     */
    boolean cancelled;

    /**
     * Resets the counters before each download. The stream replaces anything already at that
     * path, such as the part of an interrupted download. Returns false when the file cannot be
     * created or opened.
     */
    private boolean openOutputFile() {
        bytesReceived = 0;
        totalSize = 0;
        try {
            File file = new File(selectedRecord.path);
            file.createNewFile();
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            outputStream = null;
        } catch (IOException e) {
            e.printStackTrace();
            outputStream = null;
        }
        return outputStream != null;
    }

    private void closeOutputFile(){
        if(outputStream != null){
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        outputStream = null;
    }

    /**
     * Nothing is sent when the file cannot be opened, so cancelled keeps its previous value.
     */
    private void requestDownload() {
        if(openOutputFile()) {
            cancelled = false;
            // The name is sent as bytes in the platform default charset. cancelDownload sends the
            // same command with argument 1 for this name.
            camera.sendCommandWithData(3906, 0, selectedRecord.name.getBytes());
        }
    }

    /**
     * 删除服务器录像
     */
    private void deleteRemoteRecord(){
        // 删除本地文件
        File local = new File(selectedRecord.path);
        // The local copy and the list entry go right away; the list does not wait for any reply to
        // command 3905.
        local.delete();
        remoteRecordFiles.remove(selectedRecord);
        remoteRecordAdapter.notifyDataSetChanged();
        //删除服务器文件
        camera.sendCommandWithData(3905, 0, selectedRecord.name.getBytes());
    }

    /**
     * 取消下载
     */
    private void cancelDownload(){
        // Set first, so chunks and the end message that arrive afterwards are ignored until the
        // next download is requested.
        cancelled = true;
        // When the progress dialog is not showing, only the flag changes, and no message or
        // command is sent.
        if(progressDialog.isShowing()){
            // Case 5 on the handler closes the stream, deletes the partial file and cancels the
            // dialog.
            handler.sendEmptyMessage(5);
            if(selectedRecord != null){
                camera.sendCommandWithData(3906, 1, selectedRecord.name.getBytes());
            }
        }
    }

    @Override
    public void onMessage(StreamClient client, final Message msg) {
        byte[] data;
        switch (msg.what) {
            // Messages with this code carry either a file header (arg1 == 2) or, for any other
            // arg1, the end of the transfer.
            case -28862:
                if (msg.arg1 == 2) { // file header
                    byte[] header = (byte[]) msg.obj;
                    if (header != null && header.length == 14) {
                        cancelled = false;
                        // Only a header of exactly 14 bytes is used. The total size read at offset
                        // 8 serves only as the divisor for the progress percentage.
                        totalSize = PacketCodec.readInt(header, 8);
                    }
                    break;
                }
                // Skipped after a cancel, because case 5 has already closed and removed the file.
                if (!cancelled) { // 下载结束
                    closeOutputFile();
                    handler.sendEmptyMessage(1);
                }
                break;
            case 120: // 远程录像文件名列表
                data = (byte[]) msg.obj;
                if (data != null) {
                    // The bytes are decoded with the platform default charset before being split
                    // into names.
                    parseRemoteRecords(new String(data));
                }
                break;
            case 121: // 下载的文件数据
                if (!cancelled) {
                    data = (byte[]) msg.obj;
                    if (data != null) {
                        writeChunk(data);
                    }
                }
                break;
        }
    }

    /**
     * Counts every chunk and posts a progress update before writing. With no open stream, or when
     * the write fails, the download is cancelled instead.
     */
    private void writeChunk(byte[] chunk){
        // The count is raised and the progress message posted even when the write below then
        // fails.
        bytesReceived += chunk.length;
        handler.sendEmptyMessage(2);

        try {
            if(outputStream != null) {
                outputStream.write(chunk);
            }else{
                cancelDownload();
            }
        } catch (IOException e) {
            e.printStackTrace();
            cancelDownload();
        }
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1: //下载结束
                    // exists is recomputed from disk, so the row reflects whether the file is
                    // there, and the adapter refresh redraws it.
                    selectedRecord.exists = new File(selectedRecord.path).exists();
                    progressDialog.dismiss();
                    remoteRecordAdapter.notifyDataSetChanged();
                    break;
                case 2: //设置进度
                    // Before a header arrives, totalSize is 0, so the bar is left unchanged rather
                    // than dividing by zero.
                    if(totalSize > 0) {
                        // The 100L makes the multiplication long, so large byte counts do not
                        // overflow int. For example, 500 of 2000 bytes gives 50000 / 2000 = 25
                        // percent.
                        int progress = (int) (bytesReceived * 100L / totalSize);
                        progressDialog.setProgress(progress);
                    }
                    break;
                case 4: // load remote records
                    remoteRecordAdapter.setItems(remoteRecordFiles);
                    // The adapter is reattached to the list each time a parsed name list arrives.
                    remoteRecordList.setAdapter(remoteRecordAdapter);
                    break;
                case 5:
                    closeOutputFile();
                    if(selectedRecord != null) {
                        File file = new File(selectedRecord.path);
                        file.delete();
                    }
                    progressDialog.cancel();
                    break;
                case 6: // start download video
                    progressDialog.setTitle(selectedRecord.name);
                    progressDialog.show();
                    progressDialog.setProgress(0);
                    break;
            }
        }
    };

    //##################################################
    // spinner select callback

    AdapterView.OnItemSelectedListener typeChangeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Only position 0 shows the local list. Positions 1 to 3 all map to type 1, so moving
            // among them after the first does nothing.
            int type = position == 0 ? 0 : 1;
            if (currentType != type) {
                currentType = type;
                if (type == 0) {
                    remoteRecordList.setVisibility(View.GONE);
                } else {// show remote
                    remoteRecordList.setVisibility(View.VISIBLE);
                    // The query goes to the camera chosen last; with no single camera chosen yet,
                    // nothing is sent.
                    startRecordQuery(camera);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };


    private void initData() {
        cameraManager = DeviceManager.getInstance();
        recordFiles = new ArrayList<>();
    }

    /**
     * Must run after initData, because the local adapter is handed recordFiles here. The remote
     * adapter is attached only later, by handler case 4.
     */
    private void initViews(View v) {
        // ========title
        titleView = v.findViewById(R.id.tv_mid);
        titleView.setText(R.string.str_AllCam);
        ImageView right = v.findViewById(R.id.iv_right);
        right.setImageResource(R.drawable.filter);
        right.setOnClickListener(filterClickListener);

        typeLabels.clear();
        typeLabels.add(getString(R.string.str_rec_local));
        typeLabels.add(getString(R.string.str_rec_rmtsdcard));
        typeLabels.add(getString(R.string.str_Downloaded));
        typeLabels.add(getString(R.string.str_Downloading));

        typeSpinner = v.findViewById(R.id.spinner_record);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, typeLabels);
        typeSpinner.setAdapter(typeAdapter);

        typeSpinner.setOnItemSelectedListener(typeChangeListener);

        //local
        localRecordList = v.findViewById(R.id.lv_record);
        localRecordList.setOnItemClickListener(localItemClickListener);
        localRecordList.setOnItemLongClickListener(localItemLongClickListener);
        localRecordAdapter = new VideoFileAdapter(getActivity());
        localRecordAdapter.setFiles(recordFiles);
        localRecordList.setAdapter(localRecordAdapter);

        //remote
        remoteRecordList = v.findViewById(R.id.lv_remote_record);
        remoteRecordList.setOnItemClickListener(remoteItemClickListener);
        remoteRecordList.setOnItemLongClickListener(remoteItemLongClickListener);
        remoteRecordAdapter = new CamDownloadAdapter(getActivity());
        remoteRecordFiles = new ArrayList<>();
    }

    /**
     * 创建进度条对话框
     */
    public void prepareProgressDialog(){
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A maximum of 100 matches the percentage computed in handler case 2.
        progressDialog.setMax(100);
        progressDialog.setTitle(getString(R.string.prossess));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Every key is consumed, so back cannot close the dialog by itself. A first back
                // press cancels the download, and repeated presses are ignored.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
                    cancelDownload();
                }
                return true;
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The Cancel button runs the same cancel path as the back key.
                cancelDownload();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and set up only once. Later calls return the same instance after
        // removing it from its parent.
        if(rootView != null){
            ViewGroup p = (ViewGroup)rootView.getParent();
            if(p != null){
                p.removeView(rootView);
            }
        }else {
            rootView = inflater.inflate(R.layout.fragment_record, container, false);
            // initData must run before initViews, which reads cameraManager's list holder
            // recordFiles.
            initData();
            initViews(rootView);
        }
        LogUtil.log("Fragment", "OncreateView");

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.log("Fragment", "onResume"+cameraIdx);
        // Reloads the stored selection each time the fragment resumes, for example on return from
        // VideoActivity or a video player.
        selectCamera(cameraIdx);
    }
}
