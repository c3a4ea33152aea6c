/*
 * Shows a small overlay window holding an ExoPlayer view, run as a foreground service. Each start
 * command takes its six values either all from the intent or all from the PopupPlayer_*
 * preferences, depending only on whether the intent has MediaUrl. It then tears down any earlier
 * window and player with removePopup and builds new ones. popup and player are always set and
 * cleared together, and removePopup, called on every new start and from onDestroy, is the one
 * place that removes the window and releases the player.
 */
package com.belmeno.tinycast.playertype;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.MediaUtils;
import com.belmeno.tinycast.functions.UiHelper;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/**
 * Plays in a floating window over other apps. The media comes from the launch extras, or, when it
 * is started without them (as MainPlayer does), from the PopupPlayer_* preferences. The play
 * button shows when PlayerControl is "true"; the close button stops it.
 */
public class PopupPlayer extends Service {
    SimpleExoPlayer player;
    View popup;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
        // Only MediaUrl decides: an intent with other extras but no MediaUrl still takes every
        // value from the preferences.
        boolean extras = intent != null && intent.getStringExtra("MediaUrl") != null;
        String mediaName = extras ? intent.getStringExtra("MediaName") : prefs.getString("PopupPlayer_MediaName", "");
        String mediaUrl = extras ? intent.getStringExtra("MediaUrl") : prefs.getString("PopupPlayer_MediaUrl", null);
        String mediaType = extras ? intent.getStringExtra("MediaType") : prefs.getString("PopupPlayer_MediaType", null);
        // Defaults to "true", so the play button shows when nothing was saved.
        String playerControl = extras ? intent.getStringExtra("PlayerControl") : prefs.getString("PopupPlayer_PlayerControl", "true");
        String headers = extras ? intent.getStringExtra("Headers") : prefs.getString("PopupPlayer_Headers", null);
        String userAgent = extras ? intent.getStringExtra("UserAgent") : prefs.getString("PopupPlayer_UserAgent", null);
        // startForeground is called before the URL check, so even a start with nothing to play
        // enters the foreground before it stops.
        startForeground(2, UiHelper.buildNotification(this, mediaName).build());
        // No URL in either the extras or the preferences ends the service.
        if (mediaUrl == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Removes the earlier window and player so only one popup ever shows.
        removePopup();
        // Inflated with no parent because the view becomes the window's root.
        popup = LayoutInflater.from(this).inflate(R.layout.popup_player, null);
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter())));
        ((PlayerView) popup.findViewById(R.id.popupPlayerView)).setPlayer(player);
        final ImageButton playButton = popup.findViewById(R.id.popupPlayButton);
        // Any value other than "true", null included, hides the button.
        playButton.setVisibility("true".equals(playerControl) ? View.VISIBLE : View.GONE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between playing and paused.
                player.setPlayWhenReady(!player.getPlayWhenReady());
            }
        });
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The icon follows playWhenReady, not the actual state, so buffering with
                // playWhenReady true shows the pause icon.
                playButton.setImageResource(playWhenReady ? R.drawable.ic_pause_circle_outline_white_48dp : R.drawable.ic_play_circle_outline_white_48dp);
            }
        });
        popup.findViewById(R.id.popupCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stopSelf leads to onDestroy, which removes the window.
                stopSelf();
            }
        });
        // TYPE_APPLICATION_OVERLAY from Android O, TYPE_PHONE before; both need the overlay grant
        // that PlayerLauncher checks.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, while touches on the popup
        // still reach its buttons.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Placed at the top end corner, which is the top left in right-to-left layouts.
        params.gravity = Gravity.TOP | Gravity.END;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(popup, params);
        // Playback is set up only after the window holding its view is attached.
        MediaUtils.prepareMediaPlayer(this, player, mediaUrl, mediaType, headers, userAgent, "true");
        return START_NOT_STICKY;
    }

    private void removePopup() {
        // The window is removed before the player is released, and both fields are cleared so a
        // second call does nothing.
        if (popup != null) ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(popup);
        if (player != null) player.release();
        popup = null;
        player = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removePopup();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
