/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): only what the app calls.
 */
package androidx.media3.exoplayer.mediacodec;

public final class MediaCodecInfo {
    public final String name;
    public final boolean softwareOnly;

    MediaCodecInfo(String name, boolean softwareOnly) { this.name = name; this.softwareOnly = softwareOnly; }
}
