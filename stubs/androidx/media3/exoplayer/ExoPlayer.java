/*
 * Stand-in for androidx.media3's ExoPlayer (no registry reachable here serves it). It decodes
 * nothing: prepare() opens the media item's source (asset:///, http(s), file or content) off the
 * main thread, then moves BUFFERING -> READY, reports the first frame when a surface is set, and
 * once playing reaches ENDED, since no frame or sample of the source can be decoded here. A source
 * that can't be opened is reported as a PlaybackException and the player goes back to IDLE.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer implements Player {
    public static final class Builder {
        private final Context context;

        public Builder(Context context, DefaultRenderersFactory renderersFactory) { this.context = context; }

        public ExoPlayer build() { return new ExoPlayer(context); }
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem item;
    private Surface surface;
    private TrackSelectionParameters parameters = TrackSelectionParameters.DEFAULT;
    private int state = STATE_IDLE;
    private boolean playWhenReady, released;
    /** Bumped by every prepare, stop and release, so a late open result of an older one is dropped. */
    private int generation;

    private ExoPlayer(Context context) { this.context = context; }

    public void addListener(Listener listener) { listeners.add(listener); }
    public void removeListener(Listener listener) { listeners.remove(listener); }
    public void setMediaItem(MediaItem mediaItem) { item = mediaItem; }
    public MediaItem getCurrentMediaItem() { return item; }
    public void clearMediaItems() { item = null; }
    public void setVideoSurface(Surface value) { surface = value; }
    public void clearVideoSurface() { surface = null; }
    public void setVolume(float volume) {}
    public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }
    public void setTrackSelectionParameters(TrackSelectionParameters value) { parameters = value; }
    public int getPlaybackState() { return state; }
    public void seekToDefaultPosition() {}
    public long getCurrentPosition() { return 0; }
    public long getBufferedPosition() { return 0; }
    public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    public void setPlayWhenReady(boolean value) {
        playWhenReady = value;
        if (value && state == STATE_READY) handler.post(this::playThrough);
    }

    public void play() { setPlayWhenReady(true); }
    public void pause() { playWhenReady = false; }
    public void stop() { generation++; setState(STATE_IDLE); }
    public void release() { released = true; generation++; listeners.clear(); }

    public void prepare() {
        if (released || item == null || state != STATE_IDLE) return;
        int current = ++generation;
        Uri uri = item.localConfiguration.uri;
        setState(STATE_BUFFERING);
        new Thread(() -> {
            PlaybackException error = null;
            try (InputStream in = open(uri)) {
                if (in.read() < 0) throw new FileNotFoundException("Empty source " + uri);
            } catch (FileNotFoundException e) {
                error = new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
            } catch (Exception e) {
                error = new PlaybackException(String.valueOf(e.getMessage()), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
            }
            PlaybackException failure = error;
            handler.post(() -> {
                if (released || current != generation) return;
                if (failure != null) {
                    setState(STATE_IDLE);
                    for (Listener l : listeners) l.onPlayerError(failure);
                    return;
                }
                setState(STATE_READY);
                if (surface != null) for (Listener l : listeners) l.onRenderedFirstFrame();
                if (playWhenReady) playThrough();
            });
        }, "media3-stand-in-open").start();
    }

    private InputStream open(Uri uri) throws Exception {
        String scheme = uri.getScheme() == null ? "file" : uri.getScheme();
        if ("asset".equals(scheme)) return context.getAssets().open(uri.getPath().substring(1));
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            if (c.getResponseCode() / 100 != 2) throw new java.io.IOException("HTTP " + c.getResponseCode());
            return c.getInputStream();
        }
        return context.getContentResolver().openInputStream(uri);
    }

    /** Nothing here can be decoded, so playback of a ready source ends straight away. */
    private void playThrough() {
        if (!released && playWhenReady && state == STATE_READY) setState(STATE_ENDED);
    }

    private void setState(int value) {
        if (state == value) return;
        state = value;
        for (Listener l : listeners) l.onPlaybackStateChanged(value);
    }
}
