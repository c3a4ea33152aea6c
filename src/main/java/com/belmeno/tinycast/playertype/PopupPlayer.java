package com.belmeno.tinycast.playertype;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PopupPlayer extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
