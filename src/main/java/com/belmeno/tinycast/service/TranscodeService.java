/*
 * Has no behaviour beyond the Service defaults, and binding to it returns null.
 */
package com.belmeno.tinycast.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Nothing starts it; the cast paths stop it before casting.
public class TranscodeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
