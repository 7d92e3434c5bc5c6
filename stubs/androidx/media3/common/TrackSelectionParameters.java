/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): only what the app calls.
 */
package androidx.media3.common;

/** Video track limits; the stand-in player keeps them but decodes no tracks. */
public final class TrackSelectionParameters {
    /**
     * Only these five video settings are kept; media3's class also holds audio, text and other
     * track preferences.
     */
    public final String preferredVideoMimeType;
    public final int maxVideoWidth, maxVideoHeight, maxVideoBitrate, maxVideoFrameRate;

    private TrackSelectionParameters(Builder b) {
        preferredVideoMimeType = b.mimeType; maxVideoWidth = b.width; maxVideoHeight = b.height;
        maxVideoBitrate = b.bitrate; maxVideoFrameRate = b.frameRate;
    }

    public static final TrackSelectionParameters DEFAULT = new Builder().build();

    public Builder buildUpon() {
        Builder b = new Builder();
        b.mimeType = preferredVideoMimeType; b.width = maxVideoWidth; b.height = maxVideoHeight;
        b.bitrate = maxVideoBitrate; b.frameRate = maxVideoFrameRate;
        return b;
    }

    public static final class Builder {
        private String mimeType;
        private int width = Integer.MAX_VALUE, height = Integer.MAX_VALUE, bitrate = Integer.MAX_VALUE, frameRate = Integer.MAX_VALUE;

        public Builder setPreferredVideoMimeType(String value) { mimeType = value; return this; }
        public Builder setMaxVideoSize(int maxWidth, int maxHeight) { width = maxWidth; height = maxHeight; return this; }
        public Builder setMaxVideoBitrate(int value) { bitrate = value; return this; }
        public Builder setMaxVideoFrameRate(int value) { frameRate = value; return this; }
        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
