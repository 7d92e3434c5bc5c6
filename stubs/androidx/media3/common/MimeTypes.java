/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): only what the app calls.
 */
package androidx.media3.common;

public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc";

    private MimeTypes() {}

    public static boolean isVideo(String mimeType) { return mimeType != null && mimeType.startsWith("video/"); }
}
