/* Stand-in for ExoPlayer 2 (the served 2.19 lacks this API): a player that decodes nothing. */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * prepare() opens the media through its data source on a worker thread and reports READY, or
 * onPlayerError when it cannot be opened. The position runs while it is READY and set to play,
 * and the player goes to ENDED when it reaches a known duration.
 */
public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long duration = C.TIME_UNSET;
    private long basePosition;
    private long resumedAt;
    private int generation;
    /**
     * ENDED comes from a timer set to the remaining time, which re-arms if the clock falls short;
     * with no known duration, as for a live stream, it never fires.
     */
    private final Runnable end = new Runnable() {
        public void run() {
            if (getCurrentPosition() >= duration) setState(STATE_ENDED);
            else scheduleEnd();
        }
    };

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        // A stop or a newer prepare bumps generation, so this open's late result is dropped.
        final int prepared = ++generation;
        duration = C.TIME_UNSET;
        basePosition = 0;
        setState(STATE_BUFFERING);
        new Thread(new Runnable() {
            public void run() {
                try {
                    final long length = ((BaseMediaSource) mediaSource).open();
                    handler.post(new Runnable() {
                        public void run() {
                            if (prepared == generation) {
                                duration = length;
                                setState(STATE_READY);
                            }
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (prepared == generation) {
                                setState(STATE_IDLE);
                                for (EventListener listener : listeners) listener.onPlayerError(new ExoPlaybackException(e));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        basePosition = getCurrentPosition();
        resumedAt = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        notifyState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        long position = basePosition;
        // Position comes from the clock, not from media: a 5000 ms base, resumed 2000 ms ago while
        // READY and playing, gives 7000, capped at the duration.
        if (playWhenReady && state == STATE_READY) position += SystemClock.elapsedRealtime() - resumedAt;
        return duration > 0 ? Math.min(position, duration) : position;
    }

    public void seekTo(long positionMs) {
        basePosition = positionMs;
        resumedAt = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED) setState(STATE_READY);
        else scheduleEnd();
    }

    public void stop() {
        generation++;
        basePosition = 0;
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }

    private void setState(int state) {
        basePosition = getCurrentPosition();
        resumedAt = SystemClock.elapsedRealtime();
        this.state = state;
        notifyState();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(end);
        if (state == STATE_READY && playWhenReady && duration > 0) handler.postDelayed(end, duration - getCurrentPosition());
    }

    private void notifyState() {
        scheduleEnd();
        for (EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
    }
}
