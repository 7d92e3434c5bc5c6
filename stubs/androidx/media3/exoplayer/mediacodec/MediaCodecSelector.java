/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): only what the app calls.
 */
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

public interface MediaCodecSelector {
    /** The platform's decoders for a MIME type, in the platform's order. */
    MediaCodecSelector DEFAULT = (mimeType, secure, tunneling) -> {
        List<MediaCodecInfo> found = new ArrayList<>();
        for (android.media.MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) { found.add(new MediaCodecInfo(info.getName(), info.isSoftwareOnly())); break; }
            }
        }
        return found;
    };

    List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder);
}
