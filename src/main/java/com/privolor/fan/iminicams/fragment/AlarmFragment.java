/*
 * Shows an alarm page whose header title names the camera filter chosen in the camera dialog. The
 * filter icon opens DialogHelper.showCameraDialog. The chosen position becomes the title, with
 * position 0 meaning all cameras and position p naming device p - 1, and then the shared dialog is
 * dismissed. onCreateView inflates and wires the view only once and keeps it in rootView, so later
 * calls reuse the same title view and listener.
 */
package com.privolor.fan.iminicams.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import alranix.ufo.sdk.StreamClient;
import alranix.ufo.sdk.device.DeviceManager;

import com.privolor.fan.iminicams.R;
import com.privolor.fan.iminicams.dialog.DialogHelper;

public class AlarmFragment extends Fragment {
    View rootView;

    TextView titleView;
    /**
     * Set in onCreateView before the filter icon is wired, so it is ready when the listener runs.
     */
    DeviceManager cameraManager;

    View.OnClickListener filterClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            DialogHelper.showCameraDialog(getActivity(), new DialogHelper.CameraSelectListener() {
                @Override
                public void onSelect(int idx) {
                    String title;
                    // Position 0 is the all-cameras row that showCameraDialog adds first; for
                    // example, idx 2 reads the device at list index 1.
                    if(idx > 0) {
                        StreamClient cam = cameraManager.getDevices().get(idx - 1);
                        title = cam.getName();
                    }else {
                        title = getString(R.string.str_AllCam);
                    }

                    titleView.setText(title);
                    // The dialog stays open after a row tap, so it is closed here once the title
                    // is set.
                    DialogHelper.dismiss();
                }
            });
        }
    };

    private void initViews(){
        titleView = rootView.findViewById(R.id.tv_mid);
        titleView.setText(R.string.str_AllCam);
        ImageView right = rootView.findViewById(R.id.iv_right);
        right.setImageResource(R.drawable.filter);
        right.setOnClickListener(filterClickListener);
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
            rootView = inflater.inflate(R.layout.fragment_alarm, container, false);
            cameraManager = DeviceManager.getInstance();
            initViews();
        }
        return rootView;
    }
}
