/*
 * Shows a foreground notification naming the device held in the static connectedDevice. When the
 * service is destroyed, it disconnects that device if it is still connected.
 */
package com.belmeno.tinycast.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belmeno.tinycast.functions.UiHelper;
import com.connectsdk.device.ConnectableDevice;

/**
 * Keeps the cast session while it runs, as a foreground service; when it stops, the connected
 * device is disconnected.
 */
public class CastCommunicationService extends Service {
    /**
     * Null gives an empty name in the notification and skips the disconnect in onDestroy.
     */
    public static ConnectableDevice connectedDevice;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String name = connectedDevice != null ? connectedDevice.getFriendlyName() : "";
        startForeground(3, UiHelper.buildNotification(this, name).build());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connectedDevice != null && connectedDevice.isConnected()) connectedDevice.disconnect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
