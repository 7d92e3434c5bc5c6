/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): only what the app calls.
 */
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Player events; all arrive on the player's application thread. */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onRenderedFirstFrame() {}
        default void onVideoSizeChanged(VideoSize videoSize) {}
        default void onPlayerError(PlaybackException error) {}
    }
}
