/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): only what the app calls.
 */
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

public class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {}

    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        return new DefaultAudioSink.Builder(context).build();
    }

    /**
     * Both setters ignore their argument and return this, unlike media3, which keeps the values
     * for building renderers.
     */
    public DefaultRenderersFactory setEnableDecoderFallback(boolean value) { return this; }

    public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector selector) { return this; }
}
