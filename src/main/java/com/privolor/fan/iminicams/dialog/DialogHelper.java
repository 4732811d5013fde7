/*
 * Builds and shows the app's list dialogs and keeps the one shown last in a shared static field,
 * so callers can close it through dismiss(). showCameraDialog puts an all-cameras row at position
 * 0, followed by each device's name in DeviceManager order, so a chosen position p above 0 stands
 * for device p - 1. showListDialog passes the tapped index of the given items straight through.
 * Both add a cancel button with no handler and report positions to a listener only when one is
 * given.
 */
package com.privolor.fan.iminicams.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privolor.fan.iminicams.R;
import com.privolor.fan.iminicams.adapter.RecordListAdapter;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.device.DeviceManager;

import java.util.ArrayList;
import java.util.List;

public final class DialogHelper {
    /**
     * Overwritten by each show call, so dismiss() acts only on the dialog shown last.
     */
    private static AlertDialog currentDialog;

    public interface ItemClickListener {
        void onSelect(int idx);
    }
    public interface CameraSelectListener{
        void onSelect(int idx);
    }

    public static AlertDialog showCameraDialog(Context context, final CameraSelectListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        List<String> name = new ArrayList<>();
        name.add(context.getString(R.string.str_AllCam));
        List<StreamClient> cameras = DeviceManager.getInstance().getDevices();
        for (StreamClient cam : cameras) {
            name.add(cam.getName());
        }

        RecordListAdapter adapter = new RecordListAdapter(name, context);
        ListView lv = new ListView(context);
        lv.setAdapter(adapter);
        // Tapping a row in this custom view does not close the dialog, so callers close it with
        // dismiss() in their listener.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener != null) {
                    listener.onSelect(position);
                }
            }
        });
        builder.setTitle(context.getString(R.string.str_Cam));
        builder.setView(lv);
        builder.setNegativeButton(R.string.str_Cancel, null);

        currentDialog = builder.show();
        return currentDialog;
    }

    public static AlertDialog showListDialog(Context context, String title, String[] items, final ItemClickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        // Items set with setItems close the dialog after the click, so this path needs no
        // dismiss() call.
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    listener.onSelect(which);
                }
            }
        });
        dialog.setNegativeButton(R.string.str_Cancel, null);
        currentDialog = dialog.show();
        return currentDialog;
    }
    public static void dismiss(){
        currentDialog.dismiss();
    }
}
