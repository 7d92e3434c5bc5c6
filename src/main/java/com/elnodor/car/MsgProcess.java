package com.elnodor.car;

import java.io.InputStream;
import java.io.OutputStream;

/** Owner of one head-unit session. Declared with the members MainActivity calls. */
final class MsgProcess {
    interface InfoListener {
        void onVISSize(int width, int height);
        void onVISID(String id);
        void onProtocolEvent(String event);
    }

    MsgProcess(MainActivity activity, int fps, int bitrate, InfoListener listener) {}

    void startProjection(InputStream in, OutputStream out) {}

    void resetUsb() {}

    void shutdown() {}

    void youtubeInsertText(String text, boolean submit) {}

    void youtubePressEnter() {}
}
