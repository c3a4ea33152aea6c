/* Stand-in for Connect SDK (not served): no network discovery; the renderers that the stand-in's setting lists are found, and they fetch what they are told to play or open over HTTP, as a TV would. */
package com.connectsdk.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.connectsdk.discovery.DiscoveryManager;

/** A dialog that lists the devices found so far. */
public class DevicePicker {
    private final Activity activity;
    private AlertDialog dialog;
    private ConnectableDevice pickedDevice;

    public DevicePicker(Activity activity) {
        this.activity = activity;
    }

    public AlertDialog getPickerDialog(String title, final AdapterView.OnItemClickListener listener) {
        final ArrayAdapter<ConnectableDevice> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        dialog = new AlertDialog.Builder(activity).setTitle(title).setView(list).setNegativeButton(android.R.string.cancel, null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface d) {
                adapter.clear();
                if (DiscoveryManager.getInstance() != null) adapter.addAll(DiscoveryManager.getInstance().getAllDevices().values());
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                listener.onItemClick(parent, view, position, id);
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public void pickDevice(ConnectableDevice device) {
        pickedDevice = device;
    }

    public void cancelPicker() {
        if (pickedDevice != null && !pickedDevice.isConnected()) pickedDevice.disconnect();
        pickedDevice = null;
        if (dialog != null) dialog.dismiss();
    }
}
