package com.belmeno.tinycast.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ResultReceiver;

public class HLSRecordService extends Service {
    public static String mediaName = "";
    public static String description = "";
    private static ResultReceiver recordReceiver;

    public static void a(ResultReceiver receiver) {
        recordReceiver = receiver;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
