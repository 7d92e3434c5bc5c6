/*
 * Produces the H.264 stream for the head unit by drawing, on a single HandlerThread with its own
 * EGL context, into a MediaCodec encoder's input Surface. Three Input objects each own an external
 * texture and its SurfaceTexture: aa is filled by a decoder that feedAndroidAuto feeds, extra is
 * handed out through extraSurface, and taxi is attached to TaxiCaptureService. start posts setUp,
 * which builds EGL, the encoder, the overlay and the inputs, then starts frame, a
 * self-rescheduling tick that drains the encoder and, while running, latches new frames and draws
 * them under the overlay. Public methods only post to the GL Handler, so all GL and codec work
 * happens on that thread, and fail or release end in tearDown there. drainEncoder prefixes key
 * frames with the stored codec config before handing units to the Sink.
 */
package com.elnodor.car;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Composes what the car shows and encodes it as H.264 at the head unit's size. On its own GL
 * thread it draws the selected source (Android Auto's decoded video, cropped to DisplayGeometry's
 * content area, or the extra screens' Surface) to fill the picture, then PusicarOverlay, into the
 * encoder's input Surface; encoded access units go to the Sink in Annex-B form, SPS/PPS before each
 * key frame.
 */
final class AndroidAutoVideoTranscoder {
    /** Where the session's encoded units and a failure go. */
    interface Sink {
        /**
         * keyFrame comes from the encoder's flag, and such units already carry the codec config in
         * front of them.
         */
        void onVideoUnit(byte[] annexB, boolean keyFrame);
        /**
         * Called at most once, from fail, with an "AA_XCODE ERROR:" prefix.
         */
        void onError(String message);
    }

    /** What each frame shows: the chosen panel source, whether the extra screens are shown, the status line. */
    interface Scene {
        /**
         * draw compares this value with PusicarPanel.UKLON to decide whether the taxi layout
         * applies.
         */
        int source();
        boolean showExtra();
        String status();
    }

    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Asked for in the EGL config so that the window surface can feed a video encoder.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /**
     * Passes each vertex through unchanged and transforms its texture coordinate by the
     * SurfaceTexture's matrix.
     */
    private static final String VERTEX = "attribute vec4 aPosition;attribute vec4 aTextureCoord;uniform mat4 uTextureMatrix;"
            + "varying vec2 vTextureCoord;void main(){gl_Position=aPosition;vTextureCoord=(uTextureMatrix*aTextureCoord).xy;}";
    /**
     * Samples the external OES texture that a SurfaceTexture fills.
     */
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;"
            + "varying vec2 vTextureCoord;uniform samplerExternalOES sTexture;void main(){gl_FragColor=texture2D(sTexture,vTextureCoord);}";

    private final Context context;
    private final DisplayGeometry geometry;
    private final int bitrate;
    private final PusicarPanel panel;
    private final Scene scene;
    private final Sink sink;
    private final HandlerThread thread = new HandlerThread("aa-transcoder");
    /**
     * Stays null until start runs; until then the public methods that post return without doing
     * anything.
     */
    private Handler gl;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * The encoder is made in setUp; the decoder is made lazily on the first Android Auto unit.
     */
    private MediaCodec encoder, decoder;
    private Surface encoderInput;
    private PusicarOverlay overlay;
    private int program;
    private final Input aa = new Input(), extra = new Input(), taxi = new Input();
    /**
     * Read and written only on the GL thread.
     */
    private TaxiLayout taxiLayout;
    /**
     * A full-viewport triangle strip whose corners run bottom-left, bottom-right, top-left,
     * top-right, matching the order of the texture coordinates.
     */
    private final FloatBuffer quad = floats(-1, -1, 1, -1, -1, 1, 1, 1);
    /**
     * aaCoords crops the margins away; fullCoords samples the whole texture.
     */
    private FloatBuffer aaCoords, fullCoords;
    /**
     * Shared by both drains, which is possible only because both run on the GL thread.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * The latest codec-config buffer (SPS/PPS), kept to be placed in front of each key frame.
     */
    private byte[] codecConfig;
    /**
     * Volatile because callers' threads set these flags while the GL thread reads them.
     */
    private volatile boolean running, released, failed;
    private final Object ready = new Object();
    /**
     * Guarded by ready; setUp sets it whether it succeeded or not.
     */
    private boolean setUpDone;

    /** One external-texture input: a SurfaceTexture a producer draws into. */
    private static final class Input {
        int texture;
        SurfaceTexture surfaceTexture;
        Surface surface;
        final float[] matrix = new float[16];
        /**
         * Set on the producer's callback and cleared on the GL thread.
         */
        volatile boolean pending;
        /**
         * Stays false until the first frame is latched, so an empty texture is never drawn.
         */
        boolean hasFrame;

        void create(int width, int height) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            texture = ids[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            surfaceTexture = new SurfaceTexture(texture);
            // Sets the size producers draw at; the decoder and the extra screens each get their
            // own size in setUp.
            surfaceTexture.setDefaultBufferSize(width, height);
            // The listener only raises a flag; the next frame tick latches the image on the GL
            // thread.
            surfaceTexture.setOnFrameAvailableListener(t -> pending = true);
            surface = new Surface(surfaceTexture);
        }

        /** Latches the newest frame; must run on the GL thread. */
        void update() {
            if (!pending || surfaceTexture == null) return;
            // Cleared before latching, so a frame that arrives during the update raises the flag
            // again for the next tick.
            pending = false;
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(matrix);
            hasFrame = true;
        }

        void release() {
            if (surface != null) surface.release();
            if (surfaceTexture != null) surfaceTexture.release();
            // The GL texture is deleted here, which relies on tearDown calling this on the GL
            // thread.
            if (texture != 0) GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            surface = null;
            surfaceTexture = null;
            texture = 0;
        }
    }

    AndroidAutoVideoTranscoder(Context context, DisplayGeometry geometry, int bitrate, PusicarPanel panel, Scene scene, Sink sink) {
        this.context = context;
        this.geometry = geometry;
        this.bitrate = bitrate;
        this.panel = panel;
        this.scene = scene;
        this.sink = sink;
    }

    /** Starts the GL thread, the encoder and the frame loop; frames flow at once. */
    void start() {
        // Set before the thread starts, so the first tick already draws.
        running = true;
        thread.start();
        // getLooper waits until the started thread has prepared its looper.
        gl = new Handler(thread.getLooper());
        gl.post(this::setUp);
    }

    /** Frames stop while false; true again asks for a key frame. */
    void setRunning(boolean value) {
        // When false, frame still drains the encoder but draws nothing. When true, the next output
        // is asked to be a key frame, so the stream can resume cleanly.
        running = value;
        if (value) requestKeyFrame();
    }

    /** The extra screens' Surface at the head unit's size, once the GL thread has made it; null on failure. */
    Surface extraSurface() {
        synchronized (ready) {
            // Waits up to 3 s for setUp, in steps of 100 ms; after a timeout it falls through and
            // may return a null surface.
            long end = SystemClock.uptimeMillis() + 3000;
            while (!setUpDone && SystemClock.uptimeMillis() < end) {
                try { ready.wait(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
            }
        }
        // A failure in setUp sets failed before setUpDone, so the caller gets null.
        return failed ? null : extra.surface;
    }

    void requestKeyFrame() {
        Handler handler = gl;
        if (handler == null) return;
        // Runs on the GL thread, so it cannot race with tearDown releasing the encoder.
        handler.post(() -> {
            if (encoder == null || released) return;
            Bundle sync = new Bundle();
            sync.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            // Asks for a sync frame; drainEncoder puts codecConfig in front of it when it comes
            // out.
            encoder.setParameters(sync);
        });
    }

    /**
     * Taxi mode's picture: the phone capture and Android Auto per the layout, with the overlay's
     * taxi chrome; null leaves taxi mode and detaches the capture.
     */
    void setTaxiLayout(TaxiLayout layout) {
        Handler handler = gl;
        if (handler == null) return;
        handler.post(() -> {
            // overlay is null before setUp has completed or after tearDown, and in both cases the
            // layout is not applied.
            if (released || failed || overlay == null) return;
            taxiLayout = layout;
            overlay.setTaxiLayout(layout);
            // The capture draws into the taxi input, which setUp sized from the capture size known
            // at that time.
            if (layout != null) TaxiCaptureService.attach(taxi.surface, taxi.surfaceTexture);
            else TaxiCaptureService.attach(null, null);
        });
    }

    /** One H.264 access unit of Android Auto's video, decoded into the Android Auto input. */
    void feedAndroidAuto(byte[] unit, long presentationUs) {
        Handler handler = gl;
        if (handler == null) return;
        handler.post(() -> {
            if (released || failed || aa.surface == null) return;
            try {
                // Made on the first unit at the source size, and renders into the aa input's
                // Surface.
                if (decoder == null) {
                    decoder = MediaCodec.createDecoderByType(MIME);
                    decoder.configure(MediaFormat.createVideoFormat(MIME, geometry.sourceWidth, geometry.sourceHeight), aa.surface, null, 0);
                    decoder.start();
                }
                // Waits up to 10 ms for an input buffer; if none frees up, this unit is dropped.
                int index = decoder.dequeueInputBuffer(10_000);
                if (index >= 0) {
                    ByteBuffer input = decoder.getInputBuffer(index);
                    input.clear();
                    input.put(unit);
                    decoder.queueInputBuffer(index, 0, unit.length, presentationUs, 0);
                }
                // Each decoded frame is rendered straight to the aa Surface; the next tick latches
                // it.
                drainDecoder();
            } catch (Exception e) {
                // Any codec error ends the whole transcoder through fail.
                fail("decoder " + e);
            }
        });
    }

    /** Frees GL, codecs and surfaces in order on the GL thread, then ends the thread. */
    void release() {
        // Only the first call acts. Tasks posted earlier see released and do nothing.
        if (released) return;
        released = true;
        running = false;
        Handler handler = gl;
        // Before start there is no thread and nothing to free.
        if (handler == null) return;
        handler.post(() -> {
            tearDown();
            // quitSafely lets tasks already queued run first, and they return early because
            // released is set.
            thread.quitSafely();
        });
    }

    private void setUp() {
        try {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // Fills the EGL major and minor version into version[0] and version[1].
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) throw new IllegalStateException("eglInitialize failed");
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            EGL14.eglChooseConfig(eglDisplay, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE},
                    0, configs, 0, 1, count, 0);
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);

            // The encoder works at the head unit's size, while the decoder uses the larger source
            // size.
            MediaFormat format = MediaFormat.createVideoFormat(MIME, geometry.width, geometry.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, geometry.fps);
            // One I-frame per second, on top of those asked for through requestKeyFrame.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(MIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be created between configure and start.
            encoderInput = encoder.createInputSurface();
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], encoderInput, new int[]{EGL14.EGL_NONE}, 0);
            // From here on, every GL draw on this thread targets the encoder's surface.
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

            program = createProgram(VERTEX, FRAGMENT);
            overlay = new PusicarOverlay(context, geometry.width, geometry.height);
            // aa matches the decoder's output size, extra the head unit's size, and taxi the
            // capture size, at least 1×1 if the capture size is still 0.
            aa.create(geometry.sourceWidth, geometry.sourceHeight);
            extra.create(geometry.width, geometry.height);
            taxi.create(Math.max(1, TaxiCaptureService.captureWidth), Math.max(1, TaxiCaptureService.captureHeight));
            // Android Auto draws its content centred in the source with the margins split evenly;
            // only the content area is shown.
            float u = geometry.marginWidth / 2f / geometry.sourceWidth, v = geometry.marginHeight / 2f / geometry.sourceHeight;
            aaCoords = floats(u, v, 1 - u, v, u, 1 - v, 1 - u, 1 - v);
            fullCoords = floats(0, 0, 1, 0, 0, 1, 1, 1);
            encoder.start();
            requestKeyFrame();
            // Starts the frame loop; every tick reschedules itself from then on.
            gl.post(this::frame);
        } catch (Exception e) {
            fail("encoder " + geometry.width + "x" + geometry.height + ": " + e);
        } finally {
            // This sits in finally, so extraSurface's waiters wake on failure as well as on
            // success.
            synchronized (ready) {
                setUpDone = true;
                ready.notifyAll();
            }
        }
    }

    /** One tick: drain the encoder, draw a frame while running, and come back after 1/fps s. */
    private void frame() {
        // A failure or release ends the loop, because nothing reschedules after this return.
        if (released || failed) return;
        long start = SystemClock.uptimeMillis();
        try {
            drainEncoder();
            if (running) draw();
        } catch (Exception e) {
            fail("frame " + e);
            return;
        }
        // Scheduled from the tick's start, so draw time does not add up: at 30 fps the next tick
        // comes 33 ms after this one began.
        gl.postAtTime(this::frame, start + 1000L / geometry.fps);
    }

    private void draw() {
        // All three inputs are latched every tick, even when not shown, so a hidden producer
        // always has its newest frame ready.
        aa.update();
        extra.update();
        taxi.update();
        boolean showExtra = scene.showExtra();
        Input input = showExtra ? extra : aa;
        GLES20.glViewport(0, 0, geometry.width, geometry.height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        TaxiLayout layout = taxiLayout;
        // Taxi layout applies only when a layout is set and the scene's source is that panel.
        // Android Auto and the phone capture are then each drawn into their own rectangle.
        if (layout != null && scene.source() == PusicarPanel.UKLON) {
            if (aa.hasFrame) drawExternal(aa, aaCoords, layout.aa);
            // The phone picture is drawn only while TaxiTouchService reports it shown.
            if (taxi.hasFrame && TaxiTouchService.phoneShown()) drawExternal(taxi, fullCoords, layout.phone);
            // The viewport is restored so the overlay covers the whole picture.
            GLES20.glViewport(0, 0, geometry.width, geometry.height);
        } else if (input.hasFrame) {
            // The extra screens fill the picture as they are; Android Auto is shown cropped to its
            // content area.
            drawExternal(input, showExtra ? fullCoords : aaCoords, null);
        }
        // The overlay is drawn last, on top of the video.
        overlay.draw(panel.progress(SystemClock.uptimeMillis()), scene.source(), scene.status());
        // Stamps the frame with the current monotonic time, which the encoder uses as the frame's
        // timestamp.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, System.nanoTime());
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /** Draws an input over the whole picture, or into a rectangle of the overlay's 720-high space. */
    private void drawExternal(Input input, FloatBuffer coords, TaxiGeometry area) {
        if (area != null) {
            // Layout rectangles are scaled by the ratio of picture height to TaxiLayout.HEIGHT. GL
            // counts y from the bottom, so y = height − (top + height of the area) × scale.
            float scale = geometry.height / TaxiLayout.HEIGHT;
            GLES20.glViewport(Math.round(area.left * scale), Math.round(geometry.height - (area.top + area.height) * scale),
                    Math.round(area.width * scale), Math.round(area.height * scale));
        }
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        // Both buffers are read from their current position, so they are rewound before each draw.
        quad.position(0);
        coords.position(0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, coords);
        // Each input's own SurfaceTexture matrix corrects that input's orientation and crop.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTextureMatrix"), 1, false, input.matrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, input.texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
    }

    private void drainEncoder() {
        int index;
        // A timeout of 0 means no waiting. Negative results other than TRY_AGAIN_LATER (format or
        // buffer changes) are skipped.
        while ((index = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index < 0) continue;
            ByteBuffer output = encoder.getOutputBuffer(index);
            byte[] bytes = new byte[info.size];
            if (output != null) {
                output.position(info.offset);
                output.get(bytes);
            }
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            // The bytes have already been copied, so the buffer goes back to the codec before the
            // sink runs.
            encoder.releaseOutputBuffer(index, false);
            if (config) {
                // The config buffer is kept but not sent on its own.
                codecConfig = bytes;
            } else if (bytes.length > 0) {
                // Putting the config in front of each key frame lets a decoder start from any key
                // frame.
                if (key && codecConfig != null) {
                    byte[] unit = new byte[codecConfig.length + bytes.length];
                    System.arraycopy(codecConfig, 0, unit, 0, codecConfig.length);
                    System.arraycopy(bytes, 0, unit, codecConfig.length, bytes.length);
                    bytes = unit;
                }
                sink.onVideoUnit(bytes, key);
            }
        }
    }

    private void drainDecoder() {
        int index;
        while ((index = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            // true renders each decoded frame to the aa Surface instead of just discarding it.
            if (index >= 0) decoder.releaseOutputBuffer(index, true);
        }
    }

    /** The first failure is reported once and everything is released. */
    private void fail(String message) {
        // Only the first failure is reported; later calls return at once.
        if (failed) return;
        failed = true;
        running = false;
        sink.onError("AA_XCODE ERROR: " + message);
        // fail is called from setUp, frame and decoder tasks, all on the GL thread, so tearDown
        // can free GL objects here.
        tearDown();
    }

    private void tearDown() {
        // Each step checks for null, so tearDown works after a setUp that only partly succeeded.
        if (overlay != null) { try { overlay.release(); } catch (Exception ignored) {} overlay = null; }
        // The capture is detached only if a taxi layout has been set.
        if (taxiLayout != null) TaxiCaptureService.attach(null, null);
        aa.release();
        extra.release();
        taxi.release();
        if (program != 0) { GLES20.glDeleteProgram(program); program = 0; }
        // stop may throw if the codec never started; release still runs.
        if (decoder != null) { try { decoder.stop(); } catch (Exception ignored) {} decoder.release(); decoder = null; }
        if (encoder != null) { try { encoder.stop(); } catch (Exception ignored) {} encoder.release(); encoder = null; }
        if (encoderInput != null) { encoderInput.release(); encoderInput = null; }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound from this thread before its surface and context are
            // destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface);
            if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglContext = EGL14.EGL_NO_CONTEXT;
    }

    private static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // A direct buffer in native order, which GL can read as vertex data.
        buffer.put(values).position(0);
        return buffer;
    }

    /** Compiles and links a GL program on the current context; a failure throws with GL's log. */
    static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = shader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = shader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // The shaders can be deleted once linked, because the program keeps what it needs.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        if (linked[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new IllegalStateException("GL program link failed: " + log);
        }
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A compile failure frees the shader and throws with GL's log.
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("GL shader compile failed: " + log);
        }
        return shader;
    }
}
