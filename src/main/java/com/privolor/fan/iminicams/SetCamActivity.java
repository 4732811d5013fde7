/*
 * Lets the user pick a Wi-Fi network from the phone's scan results and send its name and password
 * to a camera over UDP. onCreate wires the views and fills the spinner through loadWifiList, after
 * asking for location on Android 6.0 and later. A granted permission or the refresh button reloads
 * the list. The set button reads the chosen SSID and password on the main thread and sends them
 * from a worker thread in sendWifiConfig. The outcome comes back to the main thread as a dialog
 * whose button closes the activity.
 */
package com.privolor.fan.iminicams;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import alranix.ufo.sdk.util.PacketCodec;

import com.privolor.fan.iminicams.util.DateUtil;
import com.privolor.fan.iminicams.util.ToastUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class SetCamActivity extends AppCompatActivity {

    ImageButton refreshButton;
    Spinner ssidSpinner;
    EditText pwdEditText;
    CheckBox showPwdCheckBox;
    Button setWifiButton;
    /**
     * Backs ssidAdapter and is changed in place by loadWifiList, so setWifi can index it with the
     * spinner's selected position.
     */
    List<String> ssidList;
    ArrayAdapter<String> ssidAdapter;

    AlertDialog.Builder dialogBuilder;

    /**
     * One listener is shared by the refresh button, the show-password check box and the set
     * button, and it dispatches on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ibtn_refresh:
                    // The list is loaded here only when requestPermission returns true; otherwise
                    // the reload comes from onRequestPermissionsResult under the same request code
                    // 1.
                    if(DateUtil.requestPermission(SetCamActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION, 1)){
                        loadWifiList();
                    }
                    break;
                case R.id.cb_show_pwd:
                    if (showPwdCheckBox.isChecked()) {
                        // The two branches differ only in the password variation, which switches
                        // the field between shown and masked characters.
                        pwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        pwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    break;
                case R.id.btn_setwifi:
                    setWifi();
                    break;
            }
        }
    };


    /**
     * Sends the credentials as one encoded datagram to port 8897 and waits up to 3000 ms for a
     * reply. A reply counts as success only if it comes from the same host, holds more than 6
     * bytes and has 0 at index 6. A timeout or other IOException is caught and reported as
     * failure. Unless creating the socket or looking up the address throws, it ends in
     * showSetupResult.
     */
    private void sendWifiConfig(String ssid, String pwd) throws SocketException, UnknownHostException {
        boolean result = false;
        DatagramSocket socket = new DatagramSocket();
        // Without the timeout, receive would block the worker thread for good if the camera never
        // answers; with it, receive throws SocketTimeoutException, an IOException, after 3 s.
        socket.setSoTimeout(3000);
        // the camera's own address on its access point, unless the setting names another
        String host = System.getProperty("iminicams.camera.address", "192.179.8.1");
        InetAddress address = InetAddress.getByName(host);
        byte[] packet = PacketCodec.encodePacket((short) 3865, (byte) 0, PacketCodec.packCredentials(ssid, pwd));
        DatagramPacket datagramPacket = new DatagramPacket(packet, packet.length, address, 8897);

        try {
            socket.send(datagramPacket);
            //多发一次
            socket.send(datagramPacket);
            // the reply is written into the same buffer
            socket.receive(datagramPacket);
            // packet is the datagram's buffer, so after receive it holds the reply, and the length
            // check keeps index 6 inside the received bytes. For example, a 5-byte reply fails
            // here even if the old byte 6 of the buffer is 0.
            if (host.equals(datagramPacket.getAddress().getHostAddress()) && datagramPacket.getLength() > 6 && packet[6] == 0) {
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path that reaches the try, timeouts included.
            socket.close();
        }

        showSetupResult(result);
    }

    /**
     * Called from the worker thread, so the dialog is built inside runOnUiThread. Its OK button
     * finishes the activity whether setup worked or not.
     */
    private void showSetupResult(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String failed = getString(R.string.str_WIFI_SetupError);
                String ok = getString(R.string.str_OK);
                String message = success ? getString(R.string.str_WIFI_SetupOK) : failed;
                dialogBuilder = ToastUtil
                        .showDialog(SetCamActivity.this,
                                null,
                                message,
                                ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
            }
        });
    }

    /**
     * Replaces the spinner's entries with the SSIDs of the last scan, keeping their order and
     * duplicates. An empty scan leaves the spinner with no selection, which setWifi checks.
     */
    private void loadWifiList(){
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> lists = wifiManager.getScanResults();
        Log.e("SetCamActivity ", lists.size()+"");
        ssidList.clear();
        for (int i = 0; i< lists.size();i++){
            Log.e("SetCamActivity",lists.get(i).SSID);
            ssidList.add(lists.get(i).SSID);
        }
        // The adapter wraps ssidList itself, so it must be told that the list changed before the
        // spinner redraws.
        ssidAdapter.notifyDataSetChanged();

    }

    /**
     * Both values are read here on the main thread, since only that thread may touch the views.
     * The socket work runs on a new thread, because Android rejects network I/O on the main
     * thread.
     */
    private void setWifi() {

        // Nothing is selected while the scan list is empty.
        if (ssidSpinner.getSelectedItemPosition() < 0) {
            ToastUtil.showToast(this, R.string.stralm_InputSSID);
            return;
        }
        final String ssid = ssidList.get(ssidSpinner.getSelectedItemPosition());
        final String pwd = pwdEditText.getText().toString();

        new Thread() {
            @Override
            public void run() {
                try {
                    sendWifiConfig(ssid, pwd);
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_cam);
        ssidSpinner = findViewById(R.id.spinner_SSID);
        pwdEditText = findViewById(R.id.et_pwd);
        refreshButton = findViewById(R.id.ibtn_refresh);
        showPwdCheckBox = findViewById(R.id.cb_show_pwd);
        setWifiButton = findViewById(R.id.btn_setwifi);

        refreshButton.setOnClickListener(clickListener);
        showPwdCheckBox.setOnClickListener(clickListener);
        setWifiButton.setOnClickListener(clickListener);

        ssidList = new ArrayList<>();
        ssidAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, ssidList);
        ssidSpinner.setAdapter(ssidAdapter);

        //判断系统是否是6.0及以上版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On 6.0 and later, scan results need location turned on and the location permission.
            // The list is still loaded at once below, and it is loaded again when the permission
            // is granted.
            if (!DateUtil.isLocationEnabled(SetCamActivity.this)) {
                DateUtil.openLocationSettings(SetCamActivity.this);
            }
            DateUtil.requestPermission(SetCamActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION, 1);
        }

        loadWifiList();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request code 1 is the location request from onCreate and from the refresh button. An
        // interrupted request gives no results.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only code 1 reloads the list; a denial under any code shows the permission toast.
            if (requestCode == 1) {
                loadWifiList();
            }
        } else {
            Toast.makeText(this, R.string.permission_manager, Toast.LENGTH_LONG).show();
        }
    }
}
