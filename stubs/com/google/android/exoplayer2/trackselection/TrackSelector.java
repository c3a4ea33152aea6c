/* Stand-in for ExoPlayer 2 (the served 2.19 lacks this API): a player that decodes nothing. */
package com.google.android.exoplayer2.trackselection;

public class TrackSelector {
}
