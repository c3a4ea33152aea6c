/*
 * Runs playback as a started foreground service. Each start command either stops the service or
 * replaces the current player with a new ExoPlayer for the media in the launch extras. Both the
 * notification's body and its action carry a stop PendingIntent back to this service, which
 * onStartCommand treats as a stop request. player is the only state: it is released before each
 * replacement and in onDestroy, and a playback error stops the service, which leads to onDestroy
 * and that release.
 */
package com.belmeno.tinycast.playertype;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.MediaUtils;
import com.belmeno.tinycast.functions.UiHelper;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/**
 * Plays the media of the launch extras with no video, as a foreground service whose notification
 * can stop it. It stops by itself when the media cannot be played.
 */
public class BackgroundPlayer extends Service {
    /**
     * Action of the stop intent that the notification sends back to this service.
     */
    static final String ACTION_STOP = "stop";
    SimpleExoPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or the stop action from the notification, ends the service without
        // touching the notification.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String mediaName = intent.getStringExtra("MediaName");
        Intent stop = new Intent(this, BackgroundPlayer.class).setAction(ACTION_STOP);
        // Request code 0 with the same intent each time, so every start reuses one PendingIntent.
        PendingIntent stopIntent = PendingIntent.getService(this, 0, stop, PendingIntent.FLAG_IMMUTABLE);
        // Foreground id 1, while PopupPlayer uses 2, so both can run, each with its own
        // notification; it is called before any player work.
        startForeground(1, UiHelper.buildNotification(this, mediaName).setContentIntent(stopIntent).addAction(R.drawable.ic_close_white_24dp, getString(R.string.consent_Back), stopIntent).build());
        // A new start while playing replaces the media instead of adding a second player.
        if (player != null) player.release();
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter())));
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Toast.makeText(BackgroundPlayer.this, getString(R.string.player_Error), Toast.LENGTH_LONG).show();
                // Stopping leads to onDestroy, which releases the player.
                stopSelf();
            }
        });
        // The URL, type, headers and user agent all come from the launch extras.
        MediaUtils.prepareMediaPlayer(this, player, intent.getStringExtra("MediaUrl"), intent.getStringExtra("MediaType"), intent.getStringExtra("Headers"), intent.getStringExtra("UserAgent"), "true");
        // Not restarted after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) player.release();
        // Set to null so a later release is not repeated on a released player.
        player = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
