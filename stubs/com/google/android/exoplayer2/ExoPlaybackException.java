/* Stand-in for ExoPlayer 2 (the served 2.19 lacks this API): a player that decodes nothing. */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
