/*
 * Drives a second, off-screen screen: a virtual display rendered into the supplied Surface hosts
 * one Presentation, and its single root FrameLayout is emptied and rebuilt for each requested mode
 * (startup clip, settings, IPTV, a YouTube web page or a camera stream). Public entry points such
 * as show, touch, onMediaKey and the YouTube text helpers post their work to the main-looper
 * Handler, and the view and player work runs there. The startup and TV ExoPlayers play at zero
 * volume, while TeeAudioProcessor sinks copy their decoded PCM out to listener callbacks.
 * Generation counters tag each startup and TV session so callbacks from a replaced player are
 * ignored. release tears everything down on the main thread, and a caller on another thread blocks
 * until that finishes.
 */
package com.elnodor.car;

import android.Manifest;
import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

final class PusicarExtraDisplay {
    /**
     * Frame size the startup layout assumes for the bundled clip; applyStartupCenterCrop and
     * startupVersionLayout both scale from these numbers.
     */
    private static final int STARTUP_VIDEO_WIDTH = 1920;
    private static final int STARTUP_VIDEO_HEIGHT = 1080;
    /**
     * The first rendered frame is held 2000 ms before play starts, the last frame is held 1000 ms
     * after STATE_ENDED, and the version label fades in 4000 ms after play starts.
     */
    private static final long STARTUP_FIRST_FRAME_HOLD_MS = 2000;
    private static final long STARTUP_LAST_FRAME_HOLD_MS = 1000;
    private static final long STARTUP_VERSION_AT_VIDEO_MS = 4000;

    /**
     * Receives copies of the TV player's PCM, with the rate, channel count and encoding last
     * reported by the tee's flush. Buffers are sent only in TV mode while unmuted.
     */
    interface TvAudioListener {
        void onTvAudio(int sampleRate, int channelCount, int encoding, byte[] pcm);
    }

    /**
     * Called 120 ms after TV content is replaced by another mode, with that mode, or 160 ms after
     * TV is suspended for projection, with 0.
     */
    interface TvLifecycleListener {
        void onTvReleased(int mode);
    }

    /**
     * Gets true or false from the page's video events through YoutubeBridge, and false whenever a
     * page starts loading or the content is cleared.
     */
    interface YoutubePlaybackListener {
        void onYoutubePlayback(boolean playing);
    }

    /**
     * onStartupAudio gets PCM copies only after the held first frame has been released into
     * playback. onStartupFinished fires when a splash ends for any reason, or when the display
     * root could not be created.
     */
    interface StartupListener {
        void onStartupAudio(int sampleRate, int channels, int encoding, byte[] pcm);
        void onStartupFinished();
    }

    private final Activity activity;
    /**
     * Target of the virtual display; release() releases it, so this object owns it once
     * constructed.
     */
    private final Surface surface;
    private final int width;
    private final int height;
    private final Runnable closeExtraScreen;
    private final TvAudioListener tvAudioListener;
    private final TvLifecycleListener tvLifecycleListener;
    private final YoutubePlaybackListener youtubePlaybackListener;
    private final StartupListener startupListener;
    /**
     * All view, player and listener work is posted here, so those fields are touched from the main
     * looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Created on demand by ensureDisplayRoot and kept across mode changes; only root's children
     * are swapped per mode. clearDisplay drops all three.
     */
    private VirtualDisplay display;
    private Presentation presentation;
    private FrameLayout root;
    private TextureView startupTexture;
    private TextView startupVersion;
    private Surface startupVideoSurface;
    private ExoPlayer startupPlayer;
    private Player.Listener startupPlayerListener;
    /**
     * Incremented on each splash open; every splash callback captures the value and bails out once
     * it no longer matches.
     */
    private int startupGeneration;
    /**
     * Volatile because startStartupSplash sets it on the caller's thread and the audio sink reads
     * it off the main thread.
     */
    private volatile boolean startupActive;
    private volatile boolean startupPlaybackStarted;
    private VideoView video;
    private WebView webView;
    private TextureView tvTexture;
    private Surface tvVideoSurface;
    private ExoPlayer tvPlayer;
    private Player.Listener tvPlayerListener;
    private Button youtubeBackButton;
    private Button youtubePageBackButton;
    private Button youtubeFullscreenButton;
    private Button cameraBackButton;
    private LinearLayout youtubeControlRail;
    /**
     * openTv uses this as the container for every TV layer. onShowCustomView attaches fullscreen
     * views to it when it is set and declines them when it is null.
     */
    private FrameLayout youtubeStage;
    private View youtubeCustomView;
    private WebChromeClient.CustomViewCallback youtubeCustomViewCallback;
    private TextView tvStatus;
    private TextView tvTitle;
    private TextView tvSideNow;
    private TextView message;
    private LinearLayout tvSide;
    /**
     * Holds one button per channel in TV_NAMES order, so list position i is channel i; emptied by
     * clearExtraContent.
     */
    private final List<Button> tvButtons = new ArrayList<>();
    /**
     * Current channel, persisted as last_channel in the pusicar_tv preferences and wrapped at both
     * ends by playTvChannel.
     */
    private int tvIndex;
    /**
     * Volatile because the tee sink reads it on the audio path; when set, buffers are dropped
     * instead of forwarded. It is not reset when TV is rebuilt, so the choice carries over.
     */
    private volatile boolean tvMuted;
    private Button tvMuteButton;
    private Button tvChannelsButton;
    private boolean tvChannelsVisible = true;
    /**
     * Once set by release it is never cleared; posted tasks and callbacks check it before touching
     * views or players.
     */
    private volatile boolean released;
    private volatile boolean nativeStarted;
    /**
     * Last mode asked for, including the projection mode. contentMode below is the mode whose
     * views are actually built, and during projection it keeps the previous value so a later
     * request can resume that content.
     */
    private volatile int mode;
    private int contentMode = 0;
    /**
     * Set when the virtual display is created and reset to INVALID_DISPLAY by clearDisplay.
     */
    private volatile int displayId = Display.INVALID_DISPLAY;
    /**
     * Read through status(): empty when nothing is wrong, an error string from ensureDisplayRoot
     * or buildSelectedMode, or the startup marker while the clip is showing.
     */
    private volatile String status = "";
    /**
     * Indexes into profiles, densities and rates, changed by the settings buttons and written to
     * preferences only on Save.
     */
    private int selectedProfile;
    private int selectedDensity;
    private int selectedRate;
    /**
     * Pixel width of the YouTube side rail; both the WebView and any fullscreen custom view are
     * offset from the left edge by this amount.
     */
    private int youtubeRailWidth;
    /**
     * Down time of the gesture in progress, reused for each later event so DOWN, MOVE and UP form
     * one gesture.
     */
    private long touchDownAt;

    private String tr(String key) { return PusicarLanguage.t(activity, key); }
    private String trf(String key, Object... params) { return PusicarLanguage.fmt(activity, key, params); }
    /**
     * Index-aligned with the resolution labels in openSettings. 0 stands for the automatic choice
     * and the others are heights. Densities are DPI values and rates are bits per second, shown
     * divided by one million, so 12_000_000 shows as 12.
     */
    private final int[] profiles = {0, 480, 720, 1080, 1440, 2160};
    private final int[] densities = {120, 160, 200, 240};
    private final int[] rates = {3_000_000, 8_000_000, 12_000_000, 16_000_000};
    // TV_URLS has the same order as TV_NAMES.
    private static final String[] TV_NAMES = {"24 Канал", "Еспресо", "5 Канал", "FREEДОМ", "Армія ТБ", "Z Запоріжжя", "Рудана", "Simon", "РАІ", "НТК", "Sirius", "7 Канал Одеса", "Перший Міський Кривий Ріг", "ITV", "Сфера-ТВ", "PTV Полтава"};
    /**
     * playTvChannel reads this with tvIndex, which is bounded by TV_NAMES.length. Both arrays hold
     * 16 entries, so a new channel must be appended to both; TV_COLORS is read modulo its length.
     */
    private static final String[] TV_URLS = {"https://streamvideol1.luxnet.ua/news24/smil:news24.stream.smil/playlist.m3u8", "https://api-tv.ipnet.ua/api/v1/manifest/2118742594.m3u8", "https://api-tv.ipnet.ua/api/v1/manifest/2118742539.m3u8", "https://freedom.cdn-01.cosmonova.net.ua/mobile-app/main/freedom/master.m3u8", "https://api-tv.ipnet.ua/api/v1/manifest/2118742632.m3u8", "https://stream.ztv.zp.ua/hls/live.m3u8", "https://live.rudana.com.ua/hls/stream_FHD.m3u8", "https://hls.simon.ua/live-HD/live/playlist.m3u8", "https://stream.rai.ua/rai/stream.m3u8", "https://stream.ntktv.ua/s/ntk/ntk.m3u8", "https://str.kanalsirius.tv/live/livestream/playlist.m3u8", "https://cdn10.live-tv.cloud/7tvod/7tvod-abr-lq/7tvod/7tvod-sub/chunks.m3u8", "https://cdn1.live-tv.cloud/1tvkr/1tvkr-abr-lq/1tvkr/1tvkr-sub/chunks.m3u8", "https://cdn10.live-tv.cloud/itvrv/abr-lq/playlist.m3u8", "https://cdn10.live-tv.cloud/sferarv/sferarv-abr/playlist.m3u8", "https://cdn15.live-tv.cloud/ua_infinitas_tv/hrpl-abr/playlist.m3u8"};
    // Цвет номерной плашки канала в списке.
    private static final int[] TV_COLORS = {0xFFFF4D67, 0xFFFF8A4C, 0xFF4F8CFF, 0xFF8B5CF6, 0xFF32D583, 0xFF49D8FF, 0xFFF2C94C, 0xFF56CCF2, 0xFF6FCF97, 0xFFBB6BD9, 0xFF2D9CDB, 0xFFFF6B9A, 0xFFFFA94D, 0xFF45C4B0, 0xFF9B8AFB, 0xFF7EE787};
    private boolean tvSuspended;
    /**
     * Bumped at the start of every channel load and by releaseTvPlayer; player listeners and the
     * 18 s watchdog compare their captured value to it.
     */
    private int tvGeneration;

    /**
     * Only stores collaborators and decodes the menu icons; no display, view or player exists
     * until a splash or mode is requested.
     */
    PusicarExtraDisplay(Activity activity, Surface surface, int width, int height,
                        Runnable closeExtraScreen, TvAudioListener tvAudioListener,
                        TvLifecycleListener tvLifecycleListener,
                        YoutubePlaybackListener youtubePlaybackListener,
                        StartupListener startupListener) {
        this.activity = activity;
        this.surface = surface;
        this.width = width;
        this.height = height;
        this.closeExtraScreen = closeExtraScreen;
        this.tvAudioListener = tvAudioListener;
        this.tvLifecycleListener = tvLifecycleListener;
        this.youtubePlaybackListener = youtubePlaybackListener;
        this.startupListener = startupListener;
        // Иконки меню декодируются один раз.
        try {
            // If any decode throws, the whole array stays null and menuArtAsset shows empty
            // images; a decode that returns null blanks only that slot.
            menuArtIcons = new Bitmap[] {
                    BitmapFactory.decodeResource(activity.getResources(), R.drawable.pusicar_art_tv),
                    BitmapFactory.decodeResource(activity.getResources(), R.drawable.pusicar_art_youtube),
                    BitmapFactory.decodeResource(activity.getResources(), R.drawable.pusicar_art_surround),
                    BitmapFactory.decodeResource(activity.getResources(), R.drawable.pusicar_art_front),
                    BitmapFactory.decodeResource(activity.getResources(), R.drawable.pusicar_art_settings),
                    BitmapFactory.decodeResource(activity.getResources(), R.drawable.pusicar_art_taxi)
            };
        } catch (Throwable ignored) {}
    }

    /**
     * These accessors only read volatile fields and do no posting.
     */
    String status() { return status; }
    boolean nativeStarted() { return nativeStarted; }
    boolean startupActive() { return startupActive; }

    /**
     * startupActive is set on the caller's thread before posting, so a second call made before the
     * post runs returns here. openStartupSplash checks the flag again.
     */
    void startStartupSplash() {
        if (released || startupActive) return;
        startupActive = true;
        main.post(this::openStartupSplash);
    }

    /**
     * A null text is treated as empty. JSONObject.quote turns the value into a quoted string
     * literal with quotes and backslashes escaped, so a value such as a"b is embedded as "a\"b"
     * and cannot end the script early.
     */
    void youtubeInsertText(String text, boolean submit) {
        final String value = text == null ? "" : text;
        main.post(() -> {
            if (released || webView == null) return;
            try {
                String literal = JSONObject.quote(value);
                // When the focused element is not an input or textarea, the script takes the first
                // matching field. For inputs it calls the prototype's native value setter so page
                // frameworks that track the property notice the change, then fires input and
                // change events. With submit it also sends Enter keydown and keyup and submits the
                // form.
                String js = "(function(){var e=document.activeElement;if(!e||!(/^(INPUT|TEXTAREA)$/).test(e.tagName)){e=document.querySelector('input[type=email],input[name=identifier],input[autocomplete=username],input[type=search],input[type=text],textarea');}if(!e)return 'no-field';e.focus();var setter=Object.getOwnPropertyDescriptor(window.HTMLInputElement.prototype,'value');if(setter&&setter.set&&e.tagName==='INPUT')setter.set.call(e," + literal + ");else e.value=" + literal + ";e.dispatchEvent(new Event('input',{bubbles:true}));e.dispatchEvent(new Event('change',{bubbles:true}));" + (submit ? "e.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true}));e.dispatchEvent(new KeyboardEvent('keyup',{key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true}));if(e.form){try{e.form.requestSubmit?e.form.requestSubmit():e.form.submit();}catch(x){}}" : "") + "return 'ok';})();";
                webView.evaluateJavascript(js, null);
            } catch (Throwable ignored) {}
        });
    }

    void youtubePressEnter() {
        main.post(() -> {
            if (released || webView == null) return;
            try {
                // Acts only on the focused element, so it follows an earlier youtubeInsertText.
                // The script's return value is ignored.
                String js = "(function(){var e=document.activeElement;if(!e)return 'no-focus';e.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true}));e.dispatchEvent(new KeyboardEvent('keyup',{key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true}));if(e.form){try{e.form.requestSubmit?e.form.requestSubmit():e.form.submit();}catch(x){}}return 'ok';})();";
                webView.evaluateJavascript(js, null);
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Returns true at once for the four media keys in TV mode, so the caller treats them as
     * consumed even though the action runs later. Mode is checked again on the main thread.
     * Previous from channel 0 asks for -1, and playTvChannel wraps that to the last channel.
     */
    boolean onMediaKey(int keyCode) {
        if (mode != PusicarPanel.TV) return false;
        if (keyCode != KeyEvent.KEYCODE_MEDIA_NEXT && keyCode != KeyEvent.KEYCODE_MEDIA_PREVIOUS
                && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY && keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE) return false;
        main.post(() -> {
            if (released || mode != PusicarPanel.TV) return;
            if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) playTvChannel(tvIndex + 1);
            else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) playTvChannel(tvIndex - 1);
            else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && tvPlayer != null) {
                try { tvPlayer.play(); } catch (Throwable ignored) {}
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE && tvPlayer != null) {
                try { tvPlayer.pause(); } catch (Throwable ignored) {}
            }
        });
        return true;
    }

    /**
     * Only posts the request, so calls from any thread are applied in order on the main looper.
     */
    void show(int newMode) { main.post(() -> requestShow(newMode)); }

    /**
     * Projection mode keeps the built views and contentMode and only pauses them. Asking for the
     * mode that is already built resumes it. Any other mode clears the content first and builds
     * the new one, and contentMode is updated only after the build.
     */
    private void requestShow(int newMode) {
        if (released) return;
        mode = newMode;
        status = "";
        if (newMode == PusicarPanel.AA) { suspendExtraForProjection(contentMode); return; }
        int previous = contentMode;
        // Тот же режим уже построен: только возобновляем его.
        if (previous == newMode && presentation != null && root != null) { resumeExtraContent(newMode); return; }
        clearExtraContent();
        buildSelectedMode(newMode);
        contentMode = newMode;
        // Об освобождении ТВ сообщаем с небольшой задержкой.
        if (previous == PusicarPanel.TV && tvLifecycleListener != null) {
            main.postDelayed(() -> { if (!released) { try { tvLifecycleListener.onTvReleased(newMode); } catch (Throwable ignored) {} } }, 120);
        }
    }

    /**
     * Pauses without destroying anything so resumeExtraContent can pick up the same content. The
     * TV player is paused but kept and reported as released after 160 ms. YouTube videos are
     * paused in script before the WebView itself pauses. Camera streams pause only when playing.
     */
    private void suspendExtraForProjection(int oldMode) {
        if (oldMode == PusicarPanel.TV) {
            tvSuspended = true;
            ExoPlayer p = tvPlayer;
            if (p != null) {
                try { p.setPlayWhenReady(false); } catch (Throwable ignored) {}
                try { p.pause(); } catch (Throwable ignored) {}
            }
            main.postDelayed(() -> {
                if (!released && tvLifecycleListener != null) {
                    try { tvLifecycleListener.onTvReleased(0); } catch (Throwable ignored) {}
                }
            }, 160);
        } else {
            try {
                if (oldMode == PusicarPanel.YOUTUBE) {
                    if (webView != null) {
                        webView.evaluateJavascript("(function(){document.querySelectorAll('video').forEach(function(v){try{v.pause();}catch(e){}});})()", null);
                        webView.onPause();
                    }
                } else if ((oldMode == PusicarPanel.FRONT || oldMode == PusicarPanel.SURROUND)
                        && video != null && video.isPlaying()) video.pause();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * root is made visible and re-laid out first, then each mode's media restarts. A TV player
     * that was released meanwhile, for example by a surface-destroyed callback outside TV mode, is
     * rebuilt from scratch.
     */
    private void resumeExtraContent(int resumeMode) {
        contentMode = resumeMode;
        if (root != null) {
            root.setVisibility(View.VISIBLE);
            root.requestLayout();
            root.invalidate();
        }
        if (resumeMode == PusicarPanel.TV) {
            tvSuspended = false;
            ExoPlayer p = tvPlayer;
            if (p != null) {
                try {
                    // For a live stream the default position is the live edge, so playback rejoins
                    // the broadcast instead of continuing from where it paused.
                    p.seekToDefaultPosition();
                    p.setPlayWhenReady(true);
                    p.play();
                } catch (Throwable ignored) {}
            } else {
                clearExtraContent();
                buildSelectedMode(PusicarPanel.TV);
                contentMode = PusicarPanel.TV;
            }
        } else if (resumeMode == PusicarPanel.YOUTUBE) {
            try {
                if (webView != null) {
                    webView.onResume();
                    webView.resumeTimers();
                }
            } catch (Throwable ignored) {}
        } else if (resumeMode == PusicarPanel.FRONT || resumeMode == PusicarPanel.SURROUND) {
            // The camera's VideoView can cover the back button, so the button is raised again
            // after restarting.
            try { if (video != null) video.start(); } catch (Throwable ignored) {}
            if (cameraBackButton != null) cameraBackButton.bringToFront();
        }
    }

    /**
     * The view is detached and the field cleared before the WebView callback runs, so an
     * onHideCustomView that the callback triggers returns at the null check above.
     */
    private void hideYoutubeCustomView() {
        if (youtubeCustomView == null) return;
        try { if (youtubeStage != null) youtubeStage.removeView(youtubeCustomView); } catch (Throwable ignored) {}
        youtubeCustomView = null;
        if (webView != null) webView.setVisibility(View.VISIBLE);
        if (youtubeControlRail != null) { youtubeControlRail.setVisibility(View.VISIBLE); youtubeControlRail.bringToFront(); }
        WebChromeClient.CustomViewCallback cb = youtubeCustomViewCallback;
        youtubeCustomViewCallback = null;
        if (cb != null) { try { cb.onCustomViewHidden(); } catch (Throwable ignored) {} }
    }

    /**
     * Tears down every mode's views and players but keeps the display, presentation and root,
     * which is only emptied. An active splash is finished first. All view references are nulled so
     * posted callbacks that compare against them stop.
     */
    private void clearExtraContent() {
        if (startupActive) finishStartupSplash(startupGeneration, "clear-extra");
        if (youtubePlaybackListener != null) { try { youtubePlaybackListener.onYoutubePlayback(false); } catch (Throwable ignored) {} }
        hideYoutubeCustomView();
        if (video != null) { try { video.stopPlayback(); } catch (Throwable ignored) {} video = null; }
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.onPause();
                // Loading a blank page before destroy unloads the current page so its media and
                // scripts stop.
                webView.loadUrl("about:blank");
                webView.clearHistory();
                webView.destroy();
            } catch (Throwable ignored) {}
            webView = null;
        }
        youtubeStage = null;
        youtubeBackButton = null;
        youtubePageBackButton = null;
        youtubeFullscreenButton = null;
        youtubeControlRail = null;
        youtubeRailWidth = 0;
        cameraBackButton = null;
        // Detached before the views are removed so the surface-destroyed callback fired by
        // removeAllViews below does not run against this teardown.
        if (tvTexture != null) { try { tvTexture.setSurfaceTextureListener(null); } catch (Throwable ignored) {} }
        releaseTvPlayer();
        releaseTvVideoSurface();
        tvButtons.clear();
        tvSideNow = null;
        tvStatus = null;
        tvTitle = null;
        tvChannelsButton = null;
        tvMuteButton = null;
        tvTexture = null;
        tvSide = null;
        if (root != null) { try { root.removeAllViews(); } catch (Throwable ignored) {} root.setVisibility(View.VISIBLE); }
        message = null;
    }

    /**
     * Idempotent: creates the 160 dpi virtual display at width by height only once, and the
     * Presentation and black root only when they are missing. Returns false and fills status on
     * failure, for example a localized output error plus ": SecurityException · " and the message.
     */
    private boolean ensureDisplayRoot() {
        if (released) return false;
        try {
            if (display == null) {
                DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
                display = dm.createVirtualDisplay("Pusicar extras", width, height, 160, surface,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
                // A null return is treated like a thrown error so the catch below reports it.
                if (display == null) throw new IllegalStateException("Virtual display unavailable");
                displayId = display.getDisplay().getDisplayId();
            }
            if (presentation == null) {
                presentation = new Presentation(activity, display.getDisplay());
                root = new FrameLayout(presentation.getContext());
                root.setBackgroundColor(0xff000000);
                presentation.setContentView(root);
                presentation.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                presentation.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                presentation.show();
            } else if (root == null) { root = new FrameLayout(presentation.getContext()); root.setBackgroundColor(0xff000000); presentation.setContentView(root); }
            root.setVisibility(View.VISIBLE);
            return true;
        } catch (Exception error) {
            status = tr("output_error") + ": " + error.getClass().getSimpleName() + (error.getMessage() == null ? "" : " · " + error.getMessage());
            return false;
        }
    }

    /**
     * Any mode that is not settings, TV or YouTube is built as a camera view, and camera views get
     * the floating back button. Errors are written to status, not thrown.
     */
    private void buildSelectedMode(int newMode) {
        if (released || newMode == PusicarPanel.AA) return;
        if (!ensureDisplayRoot()) return;

        try {
            root.removeAllViews();
            if (newMode == PusicarPanel.SETTINGS) openSettings();
            else if (newMode == PusicarPanel.TV) openTv();
            else if (newMode == PusicarPanel.YOUTUBE) openYoutube();
            else { openCamera(newMode); addCameraBackButton(); }
            root.requestLayout();
            root.invalidate();
        } catch (Exception error) {
            status = tr("output_error") + ": " + error.getClass().getSimpleName() + (error.getMessage() == null ? "" : " · " + error.getMessage());
        }
    }

    /**
     * TextureView stretches the video to its own bounds, so one axis is scaled up about the centre
     * to restore 16:9 and crop the other. A 1024×768 surface has aspect 1.333 against 1.778,
     * giving scaleX 1.333 with the sides cropped. A 1280×480 surface has aspect 2.667, giving
     * scaleY 1.5 with top and bottom cropped.
     */
    private void applyStartupCenterCrop(TextureView texture) {
        if (texture == null) return;
        texture.setPivotX(width / 2f);
        texture.setPivotY(height / 2f);
        float surfaceAspect = (float) width / Math.max(1, height);
        float videoAspect = (float) STARTUP_VIDEO_WIDTH / STARTUP_VIDEO_HEIGHT;
        if (videoAspect > surfaceAspect) {
            texture.setScaleX(videoAspect / surfaceAspect);
            texture.setScaleY(1f);
        } else {
            texture.setScaleX(1f);
            texture.setScaleY(surfaceAspect / videoAspect);
        }
    }

    private FrameLayout.LayoutParams startupVersionLayout() {
        // Uses the same cover scale as the center crop, so frame coordinates map to screen pixels.
        // For 1024×768 the scale is 0.711, offsetX is -170.7 and offsetY is 0, giving a 220×51
        // label with leftMargin 469 and topMargin 656 plus 10, that is 666.
        float scale = Math.max(width / (float) STARTUP_VIDEO_WIDTH, height / (float) STARTUP_VIDEO_HEIGHT);
        float offsetX = (width - STARTUP_VIDEO_WIDTH * scale) / 2f;
        float offsetY = (height - STARTUP_VIDEO_HEIGHT * scale) / 2f;
        // Позиция надписи задана в координатах кадра 1920×1080 с учётом center-crop.
        int labelW = Math.max(80, Math.round(310 * scale));
        int labelH = Math.max(32, Math.round(72 * scale));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(labelW, labelH);
        params.leftMargin = Math.round(offsetX + 900 * scale);
        params.topMargin = Math.round(offsetY + 922 * scale) + 10;
        return params;
    }

    /**
     * Builds the splash and drives it by callbacks: the surface becomes available and the player
     * prepares, the first frame is held, play starts, the label fades in, and the end or an error
     * finishes the splash. Audio reaches the listener only through the tee, since the player
     * itself is silent.
     */
    private void openStartupSplash() {
        // A non-null startupPlayer means a splash is already built, so a repeated post cannot open
        // a second player.
        if (released || !startupActive || startupPlayer != null) return;
        startupPlaybackStarted = false;
        final int generation = ++startupGeneration;
        // Without a display the splash cannot run, so it is marked inactive and reported finished
        // at once rather than leaving the caller waiting.
        if (!ensureDisplayRoot()) {
            startupActive = false;
            if (startupListener != null) { try { startupListener.onStartupFinished(); } catch (Throwable ignored) {} }
            return;
        }
        root.removeAllViews();
        root.setBackgroundColor(0xff000000);
        Context context = presentation.getContext();
        TextureView texture = new TextureView(context);
        startupTexture = texture;
        texture.setOpaque(true);
        texture.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        applyStartupCenterCrop(texture);
        root.addView(texture, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        TextView version = new TextView(context);
        startupVersion = version;
        version.setText(appVersionName());
        version.setTextColor(0xffdff9ff);
        version.setGravity(Gravity.CENTER);
        // Версия скрыта и плавно проявляется через 4 с после старта воспроизведения.
        version.setAlpha(0f);
        version.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        FrameLayout.LayoutParams versionParams = startupVersionLayout();
        float scale = Math.max(width / (float) STARTUP_VIDEO_WIDTH, height / (float) STARTUP_VIDEO_HEIGHT);
        version.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(18f, 34f * scale));
        version.setLetterSpacing(0.08f);
        version.setShadowLayer(Math.max(4f, 8f * scale), 0f, 0f, 0xff25cfff);
        root.addView(version, versionParams);
        version.bringToFront();

        TeeAudioProcessor audio = new TeeAudioProcessor(new TeeAudioProcessor.AudioBufferSink() {
            // Defaults hold until the first flush reports the real format: 48 kHz, stereo, 16-bit.
            private volatile int rate = 48_000, ch = 2, pcmEncoding = C.ENCODING_PCM_16BIT;
            @Override public void flush(int sampleRate, int channels, int encoding) { rate = sampleRate; ch = channels; pcmEncoding = encoding; }
            @Override public void handleBuffer(ByteBuffer buffer) {
                if (released || !startupActive || !startupPlaybackStarted || generation != startupGeneration
                        || startupListener == null || buffer == null) return;
                // The read-only duplicate has its own position, so copying the bytes does not
                // consume the buffer the audio chain still uses.
                ByteBuffer copy = buffer.asReadOnlyBuffer();
                if (!copy.hasRemaining()) return;
                byte[] bytes = new byte[copy.remaining()];
                copy.get(bytes);
                try { startupListener.onStartupAudio(rate, ch, pcmEncoding, bytes); } catch (Throwable ignored) {}
            }
        });
        // Float output is turned off and the tee is the only audio processor, so the listener
        // receives the sink's integer PCM.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(context) {
            @Override protected AudioSink buildAudioSink(Context c, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                DefaultAudioSink.Builder b = new DefaultAudioSink.Builder(c);
                b.setEnableFloatOutput(false);
                b.setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams);
                b.setAudioProcessors(new AudioProcessor[] {audio});
                return b.build();
            }
        };
        rf.setEnableDecoderFallback(true);
        ExoPlayer player = new ExoPlayer.Builder(context, rf).build();
        startupPlayer = player;
        // Volume is applied after the processor chain, so the tee still gets full-level samples
        // while the device plays nothing from this player.
        player.setVolume(0f);
        player.setPlayWhenReady(false); // воспроизведение стартует после показа первого кадра
        player.setMediaItem(MediaItem.fromUri(Uri.parse("asset:///pusicar_startup.mp4")));

        // One-element array used as a mutable flag inside the listener, so only the first rendered
        // frame schedules playback.
        final boolean[] firstFrame = {false};
        startupPlayerListener = new Player.Listener() {
            @Override public void onRenderedFirstFrame() {
                if (firstFrame[0] || released || !startupActive || generation != startupGeneration) return;
                firstFrame[0] = true;
                // Держим первый кадр, затем запускаем воспроизведение.
                main.postDelayed(() -> {
                    // Besides the generation, the player must still be the current one; a player
                    // released by finishStartupSplash is never started.
                    if (released || !startupActive || generation != startupGeneration || startupPlayer != player) return;
                    try {
                        long position = player.getCurrentPosition();
                        long buffered = player.getBufferedPosition();
                        int state = player.getPlaybackState();
                        Log.i("PusicarStartup", "warm start pos=" + position + " buffered=" + buffered + " state=" + state);
                        // Set before play so the audio sink starts forwarding from the first
                        // played buffer, not from decoding during the hold.
                        startupPlaybackStarted = true;
                        player.setPlayWhenReady(true);
                        player.play();
                    } catch (Throwable t) { finishStartupSplash(generation, "play-error"); return; }
                    main.postDelayed(() -> {
                        if (released || !startupActive || generation != startupGeneration || startupVersion == null) return;
                        startupVersion.animate().alpha(1f).setDuration(500).start();
                    }, STARTUP_VERSION_AT_VIDEO_MS);
                }, STARTUP_FIRST_FRAME_HOLD_MS);
            }
            @Override public void onPlaybackStateChanged(int state) {
                // The splash ends only after the last frame has been held for
                // STARTUP_LAST_FRAME_HOLD_MS.
                if (state == Player.STATE_ENDED && startupActive && generation == startupGeneration) {
                    main.postDelayed(() -> finishStartupSplash(generation, "ended"), STARTUP_LAST_FRAME_HOLD_MS);
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                // Any playback error ends the splash at once; the error code only tags the result
                // string.
                finishStartupSplash(generation, "error-" + error.errorCode);
            }
        };
        player.addListener(startupPlayerListener);

        // prepare must run once, but a surface can arrive both from the listener and from the
        // isAvailable branch below.
        final boolean[] prepared = {false};
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture tex, int w, int h) {
                if (released || !startupActive || generation != startupGeneration) return;
                releaseStartupVideoSurface();
                startupVideoSurface = new Surface(tex);
                try {
                    player.setVideoSurface(startupVideoSurface);
                    if (!prepared[0]) {
                        prepared[0] = true;
                        player.prepare();
                    }
                    Log.i("PusicarStartup", "surface available " + w + "x" + h + " -> prepare=" + prepared[0]);
                } catch (Throwable t) { finishStartupSplash(generation, "surface-prepare-" + t.getClass().getSimpleName()); }
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture tex, int w, int h) {
                applyStartupCenterCrop(texture);
            }
            // Returning true lets the TextureView release the SurfaceTexture itself once the
            // player has let go of it.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture tex) {
                try { player.clearVideoSurface(); } catch (Throwable ignored) {}
                releaseStartupVideoSurface();
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture tex) { }
        });
        if (texture.isAvailable()) {
            // Текстура может быть готова ещё до установки listener-а.
            SurfaceTexture tex = texture.getSurfaceTexture();
            if (tex != null) {
                releaseStartupVideoSurface();
                startupVideoSurface = new Surface(tex);
                try { player.setVideoSurface(startupVideoSurface); if (!prepared[0]) { prepared[0] = true; player.prepare(); } }
                catch (Throwable t) { finishStartupSplash(generation, "surface-ready-" + t.getClass().getSimpleName()); }
            }
        }
        root.requestLayout();
        root.invalidate();
        // Marks the splash in status() until finishStartupSplash clears it.
        status = "Startup video";
    }

    private void releaseStartupVideoSurface() {
        // The field is cleared before release so a nested call cannot release the same Surface
        // twice.
        Surface s = startupVideoSurface;
        startupVideoSurface = null;
        if (s != null) { try { s.release(); } catch (Throwable ignored) {} }
    }

    /**
     * Runs once per splash: a stale generation or an already finished splash returns. The listener
     * is removed before release so player callbacks cannot re-enter. root is left empty, so the
     * next mode must be built from scratch. The listener is notified last, after all state is
     * reset.
     */
    private void finishStartupSplash(int generation, String result) {
        if (generation != startupGeneration || !startupActive) return;
        startupActive = false;
        startupPlaybackStarted = false;
        ExoPlayer player = startupPlayer;
        startupPlayer = null;
        if (player != null) {
            try { if (startupPlayerListener != null) player.removeListener(startupPlayerListener); } catch (Throwable ignored) {}
            try { player.clearVideoSurface(); } catch (Throwable ignored) {}
            try { player.release(); } catch (Throwable ignored) {}
        }
        releaseStartupVideoSurface();
        if (startupTexture != null) { try { startupTexture.setSurfaceTextureListener(null); } catch (Throwable ignored) {} }
        startupPlayerListener = null;
        startupTexture = null;
        startupVersion = null;
        if (root != null) { try { root.removeAllViews(); root.setBackgroundColor(0xff000000); } catch (Throwable ignored) {} }
        status = "";
        if (startupListener != null) { try { startupListener.onStartupFinished(); } catch (Throwable ignored) {} }
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    private String appVersionName() {
        try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
        catch (Throwable ignored) { return ""; }
    }

    private GradientDrawable rounded(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private GradientDrawable gradient(int start, int end, float radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {start, end});
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private GradientDrawable glassPanel(int topColor, int bottomColor, float radius, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {topColor, bottomColor});
        drawable.setCornerRadius(radius);
        drawable.setStroke(2, strokeColor);
        return drawable;
    }

    private GradientDrawable neonBackground(boolean active, boolean pressed) {
        // Pressed takes priority over active. Active buttons also get a thicker, lighter border, 3
        // px instead of 2.
        int[] colors = pressed ? new int[] {0xff1f82c6, 0xff0b2d4b}
                : active ? new int[] {0xff0f4f86, 0xff06182b} : new int[] {0xff0b2744, 0xff04101d};
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        drawable.setCornerRadius(18);
        drawable.setStroke(active ? 3 : 2, active ? 0xffb6f5ff : 0xff159bea);
        return drawable;
    }

    /**
     * The first matching state wins, so the pressed entry must come before the empty state set,
     * which matches everything.
     */
    private StateListDrawable neonStates(boolean active) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, neonBackground(active, true));
        states.addState(new int[] {}, neonBackground(active, false));
        return states;
    }

    /**
     * Also used to restyle existing buttons, as updateTvButtons does when the selected channel
     * changes.
     */
    private void styleNeonButton(Button button, boolean active) {
        if (button == null) return;
        button.setBackground(neonStates(active));
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);
        button.setPadding(12, 0, 12, 0);
        button.setMinHeight(48);
    }

    /**
     * Needs root, so it may be called only after ensureDisplayRoot has succeeded.
     */
    private ImageView neonAsset(int resId, int sizePx) {
        ImageView image = new ImageView(root.getContext());
        image.setImageResource(resId);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        image.setPadding(2, 2, 2, 2);
        image.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
        return image;
    }

    // Индексы иконок: 0 TV, 1 YouTube, 2 360°, 3 передняя камера, 4 настройки, 5 такси.
    private Bitmap[] menuArtIcons;
    /**
     * A bad index or a missing or recycled bitmap yields an empty ImageView of the same size, so
     * layouts keep their shape. The bitmaps are shared between views and recycled only in release.
     */
    private ImageView menuArtAsset(int index, int sizePx) {
        ImageView image = new ImageView(root.getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        image.setPadding(2, 2, 2, 2);
        if (menuArtIcons != null && index >= 0 && index < menuArtIcons.length
                && menuArtIcons[index] != null && !menuArtIcons[index].isRecycled()) {
            image.setImageBitmap(menuArtIcons[index]);
        }
        image.setLayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
        return image;
    }

    private void buttonAsset(Button button, int resId, int sizePx) {
        try {
            Drawable drawable = ContextCompat.getDrawable(activity, resId);
            if (drawable == null) return;
            // mutate gives this button its own drawable state, so setting bounds does not affect
            // other users of the same resource.
            drawable = drawable.mutate();
            drawable.setBounds(0, 0, sizePx, sizePx);
            button.setCompoundDrawables(drawable, null, null, null);
            // The gap grows with the icon: 34 px gives max(6, 6), that is 6; 60 px gives 12.
            button.setCompoundDrawablePadding(Math.max(6, sizePx / 5));
        } catch (Throwable ignored) {}
    }

    private TextView label(String text, float sp, int color, boolean bold) {
        TextView view = new TextView(root.getContext());
        view.setText(text);
        // Size is in scaled pixels, the TextView default unit.
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private Button tvControl(String text) {
        Button button = new Button(root.getContext());
        button.setText(text);
        button.setTextSize(12.5f);
        styleNeonButton(button, false);
        // Zero width with weight 1 makes the bottom-bar buttons share the bar width equally.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        p.setMargins(4, 5, 4, 5);
        button.setLayoutParams(p);
        return button;
    }

    private void releaseTvVideoSurface() {
        Surface surface = tvVideoSurface;
        tvVideoSurface = null;
        if (surface != null) { try { surface.release(); } catch (Throwable ignored) {} }
    }

    /**
     * Layers added later draw on top: video texture, header, status overlay, channel list, then
     * the bottom bar. No player is created here; playback starts from playTvChannel once the
     * texture's surface exists.
     */
    private void openTv() {
        Context context = root.getContext();
        tvSuspended = false;
        tvChannelsVisible = true;
        // The YouTube stage field is reused as the TV container, so clearExtraContent drops it
        // with the other views.
        youtubeStage = new FrameLayout(context);
        youtubeStage.setBackgroundColor(0xff020712);
        root.addView(youtubeStage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Видео IPTV выводится в TextureView под панелями.
        tvTexture = new TextureView(context);
        tvTexture.setOpaque(true);
        tvTexture.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        youtubeStage.addView(tvTexture, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(18, 7, 18, 7);
        header.setBackground(glassPanel(0xd0122942, 0xc9061424, 18, 0xff2fc7ff));
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 62, Gravity.TOP);
        hp.setMargins(12, 10, 12, 0);
        youtubeStage.addView(header, hp);
        ImageView tvLogo = menuArtAsset(0, 42);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(42, 42);
        lp.setMargins(0, 0, 8, 0);
        header.addView(tvLogo, lp);
        header.addView(label("en".equals(PusicarLanguage.get(activity)) ? "PussyCar" : "Пусікар", 17, 0xff65e4ff, true), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        header.addView(label("  TV", 17, 0xffffffff, true), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView live = label("  LIVE  ", 10.5f, 0xffffffff, true);
        live.setGravity(Gravity.CENTER);
        live.setBackground(gradient(0xddff405f, 0xddd91f42, 18));
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 32);
        lp2.setMargins(14, 0, 14, 0);
        header.addView(live, lp2);
        tvTitle = label("", 16, 0xfff3f7fb, true);
        header.addView(tvTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        tvStatus = label(tr("tv_connecting"), 17, 0xffe9f5ff, true);
        tvStatus.setGravity(Gravity.CENTER);
        tvStatus.setBackground(glassPanel(0xd0132940, 0xc7071421, 18, 0xff2fc7ff));
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 84, Gravity.CENTER);
        sp.setMargins(70, 0, 70, 0);
        youtubeStage.addView(tvStatus, sp);

        // Боковая панель со списком каналов у правого края.
        int sideW = Math.max(285, Math.min(375, width / 3));
        tvSide = new LinearLayout(context);
        tvSide.setOrientation(LinearLayout.VERTICAL);
        tvSide.setPadding(12, 12, 12, 12);
        tvSide.setBackground(glassPanel(0xd00a1d31, 0xc505101e, 22, 0xff2aafff));
        FrameLayout.LayoutParams side = new FrameLayout.LayoutParams(sideW, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        side.setMargins(0, 82, 12, 92);
        youtubeStage.addView(tvSide, side);

        LinearLayout sideHeader = new LinearLayout(context);
        sideHeader.setOrientation(LinearLayout.VERTICAL);
        sideHeader.setPadding(4, 2, 4, 8);
        tvSide.addView(sideHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sideHeader.addView(label(tr("ukrainian_tv"), 18, 0xffffffff, true), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30));
        sideHeader.addView(label(tr("steering_hint"), 10.5f, 0xffa9bdcb, false), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 25));
        tvSideNow = label("", 12.5f, 0xff83ecff, true);
        tvSideNow.setPadding(0, 3, 0, 7);
        sideHeader.addView(tvSideNow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30));

        ScrollView listScroll = new ScrollView(context);
        listScroll.setFillViewport(true);
        LinearLayout channelList = new LinearLayout(context);
        channelList.setOrientation(LinearLayout.VERTICAL);
        listScroll.addView(channelList);
        tvSide.addView(listScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        for (int i = 0; i < TV_NAMES.length; i++) {
            final int channel = i;
            LinearLayout channelRow = new LinearLayout(context);
            channelRow.setOrientation(LinearLayout.HORIZONTAL);
            channelRow.setGravity(Gravity.CENTER_VERTICAL);
            channelRow.setPadding(7, 4, 7, 4);

            // Номер канала на плашке цвета канала.
            int color = TV_COLORS[i % TV_COLORS.length];
            TextView number = label(String.valueOf(i + 1), 10.5f, 0xffffffff, true);
            number.setGravity(Gravity.CENTER);
            // & binds tighter than |, so the channel's RGB is kept and its alpha forced to 0xCC:
            // 0xFFFF4D67 becomes 0xCCFF4D67.
            number.setBackground(gradient(0xffffff & color | 0xcc000000, 0xaa263748, 15));
            LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(32, 32);
            numberParams.setMargins(0, 0, 7, 0);
            channelRow.addView(number, numberParams);

            Button channelButton = new Button(context);
            channelButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            channelButton.setTextSize(11.5f);
            channelButton.setMinHeight(46);
            channelButton.setText(TV_NAMES[i]);
            styleNeonButton(channelButton, false);
            // channel is a per-iteration copy, so each button plays its own index.
            channelButton.setOnClickListener(v -> playTvChannel(channel));
            tvButtons.add(channelButton);
            channelRow.addView(channelButton, new LinearLayout.LayoutParams(0, 47, 1f));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 55);
            rowParams.setMargins(0, 2, 0, 2);
            channelList.addView(channelRow, rowParams);
        }

        // Нижняя панель управления.
        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER);
        bottom.setPadding(6, 3, 6, 3);
        bottom.setBackground(glassPanel(0xd0112840, 0xc7071421, 18, 0xff2fc7ff));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 70, Gravity.BOTTOM);
        bp.setMargins(12, 0, 12, 12);
        youtubeStage.addView(bottom, bp);
        Button androidAutoButton = tvControl("‹ Android Auto");
        androidAutoButton.setOnClickListener(v -> closeExtraScreen.run());
        bottom.addView(androidAutoButton);
        Button prev = tvControl(tr("channel_prev"));
        prev.setOnClickListener(v -> playTvChannel(tvIndex - 1));
        bottom.addView(prev);
        // Label comes from the current tvMuted, which survives rebuilds of the TV screen.
        tvMuteButton = tvControl(tr(tvMuted ? "muted" : "sound"));
        tvMuteButton.setOnClickListener(v -> {
            // Muting only stops the tee from forwarding PCM; applyTvVolume keeps the player at
            // zero volume either way.
            tvMuted = !tvMuted;
            tvMuteButton.setText(tr(tvMuted ? "muted" : "sound"));
            applyTvVolume();
        });
        bottom.addView(tvMuteButton);
        tvChannelsButton = tvControl(tr("hide_channels"));
        tvChannelsButton.setOnClickListener(v -> setTvChannelsVisible(!tvChannelsVisible));
        bottom.addView(tvChannelsButton);
        Button next = tvControl(tr("channel_next"));
        next.setOnClickListener(v -> playTvChannel(tvIndex + 1));
        bottom.addView(next);

        // A new SurfaceTexture creates a new Surface, attaches it to any existing player and
        // reloads the current channel. When the texture is destroyed the player is released only
        // while mode is still TV; in the projection mode it is kept, paused, for
        // resumeExtraContent.
        tvTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
                releaseTvVideoSurface();
                tvVideoSurface = new Surface(texture);
                Log.i("PusicarTV", "TV surface available " + w + "x" + h);
                if (tvPlayer != null) {
                    try { tvPlayer.setVideoSurface(tvVideoSurface); } catch (Throwable ignored) {}
                }
                playTvChannel(tvIndex);
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) {
                Log.i("PusicarTV", "TV surface size " + w + "x" + h);
            }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                Log.i("PusicarTV", "TV surface destroyed mode=" + mode);
                if (tvPlayer != null) { try { tvPlayer.clearVideoSurface(); } catch (Throwable ignored) {} }
                releaseTvVideoSurface();
                if (mode == PusicarPanel.TV) releaseTvPlayer();
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                if (mode == PusicarPanel.TV && tvStatus != null && tvStatus.getVisibility() == View.VISIBLE) {
                    CharSequence text = tvStatus.getText();
                    String value = text == null ? "" : text.toString();
                    // The overlay hides on new frames only when it shows one of the transitional
                    // texts, compared without the ellipsis, so error and no-picture messages stay
                    // up.
                    if (value.startsWith(tr("waiting_frame").replace("…", "")) || value.startsWith(tr("buffering").replace("…", "")) || value.startsWith(tr("tv_connecting").replace("…", ""))) {
                        tvStatus.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Out-of-range stored values, for example after the list shrinks, fall back to channel 0.
        tvIndex = activity.getSharedPreferences("pusicar_tv", Context.MODE_PRIVATE).getInt("last_channel", 0);
        if (tvIndex < 0 || tvIndex >= TV_NAMES.length) tvIndex = 0;
        updateTvButtons();
        // If the texture is already available the listener's callback may not come, so the surface
        // is wrapped and playback started here.
        if (tvTexture.isAvailable()) {
            SurfaceTexture current = tvTexture.getSurfaceTexture();
            if (current != null) { releaseTvVideoSurface(); tvVideoSurface = new Surface(current); }
            playTvChannel(tvIndex);
        }
    }

    /**
     * Hiding the list only changes visibility; the stored channel and the player are untouched.
     */
    private void setTvChannelsVisible(boolean visible) {
        tvChannelsVisible = visible;
        if (tvSide != null) tvSide.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (tvChannelsButton != null) tvChannelsButton.setText(tr(visible ? "hide_channels" : "show_channels"));
        if (root != null) {
            root.requestLayout();
            root.invalidate();
        }
    }

    /**
     * Restyles every button so exactly one, at tvIndex, is drawn active.
     */
    private void updateTvButtons() {
        for (int i = 0; i < tvButtons.size(); i++) {
            Button button = tvButtons.get(i);
            boolean selected = i == tvIndex;
            styleNeonButton(button, selected);
            button.setTextColor(selected ? 0xffffffff : 0xffdce8f2);
        }
        if (tvSideNow != null && tvIndex >= 0 && tvIndex < TV_NAMES.length) tvSideNow.setText(tr("now") + TV_NAMES[tvIndex]);
    }

    /**
     * The generation is bumped first so pending listeners and the watchdog become stale. Fields
     * are cleared before the player calls so re-entrant callbacks see no player. Each call has its
     * own try so one failure does not skip release.
     */
    private void releaseTvPlayer() {
        tvSuspended = false;
        tvGeneration++;
        ExoPlayer player = tvPlayer;
        tvPlayer = null;
        Player.Listener listener = tvPlayerListener;
        tvPlayerListener = null;
        if (player != null) {
            if (listener != null) { try { player.removeListener(listener); } catch (Throwable ignored) {} }
            try { player.pause(); } catch (Throwable ignored) {}
            try { player.clearVideoSurface(); } catch (Throwable ignored) {}
            try { player.clearMediaItems(); } catch (Throwable ignored) {}
            try { player.stop(); } catch (Throwable ignored) {}
            try { player.release(); } catch (Throwable ignored) {}
        }
        releaseTvVideoSurface();
    }

    // Звук ТВ идёт через TeeAudioProcessor; собственная громкость плеера всегда нулевая.
    private void applyTvVolume() { if (tvPlayer != null) { try { tvPlayer.setVolume(0f); } catch (Throwable ignored) {} } }

    /**
     * Builds a player whose audio goes only to tvAudioListener through the tee, and whose video
     * decoders are narrowed by the selector below.
     */
    private ExoPlayer createTvPlayer(Context context) {
        TeeAudioProcessor tee = new TeeAudioProcessor(new TeeAudioProcessor.AudioBufferSink() {
            private volatile int rate = 48_000, ch = 2, pcmEncoding = C.ENCODING_PCM_16BIT;
            @Override public void flush(int sampleRate, int channels, int encoding) { rate = sampleRate; ch = channels; pcmEncoding = encoding; }
            @Override public void handleBuffer(ByteBuffer buffer) {
                // Buffers are dropped unless in TV mode, unmuted and with a listener, so PCM stops
                // as soon as mode changes.
                if (released || mode != PusicarPanel.TV || tvMuted || tvAudioListener == null || buffer == null) return;
                ByteBuffer copy = buffer.asReadOnlyBuffer();
                if (!copy.hasRemaining()) return;
                byte[] bytes = new byte[copy.remaining()];
                copy.get(bytes);
                try { tvAudioListener.onTvAudio(rate, ch, pcmEncoding, bytes); } catch (Throwable ignored) {}
            }
        });
        // Для видео оставляем только программные декодеры.
        MediaCodecSelector selector = (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
            List<MediaCodecInfo> codecs = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
            // Audio decoder lists are returned unchanged; only video is filtered.
            if (!MimeTypes.isVideo(mimeType)) return codecs;
            ArrayList<MediaCodecInfo> filtered = new ArrayList<>();
            for (MediaCodecInfo codec : codecs) {
                // Locale.US keeps the lower-casing independent of the device locale, so the prefix
                // tests below match.
                String name = codec.name == null ? "" : codec.name.toLowerCase(Locale.US);
                boolean software = codec.softwareOnly || name.startsWith("c2.android.") || name.startsWith("omx.google.");
                if (software) filtered.add(codec);
            }
            return filtered;
        };
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context) {
            @Override protected AudioSink buildAudioSink(Context c, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                DefaultAudioSink.Builder b = new DefaultAudioSink.Builder(c);
                b.setEnableFloatOutput(false);
                b.setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams);
                b.setAudioProcessors(new AudioProcessor[] {tee});
                return b.build();
            }
        };
        // Decoder fallback lets the player try the next listed decoder when one fails to
        // initialise.
        renderersFactory.setMediaCodecSelector(selector);
        renderersFactory.setEnableDecoderFallback(true);
        return new ExoPlayer.Builder(context, renderersFactory).build();
    }

    /**
     * Requires the TV views and a video Surface. Wraps the index, persists and shows the channel,
     * then reuses or creates the player, limits track selection, installs a fresh listener, starts
     * the stream and arms an 18 s no-picture check.
     */
    private void playTvChannel(int newIndex) {
        // Without a Surface nothing happens; the surface-available callback calls again with
        // tvIndex.
        if (TV_NAMES.length == 0 || tvTexture == null || tvVideoSurface == null) return;
        if (newIndex < 0) newIndex = TV_NAMES.length - 1;
        if (newIndex >= TV_NAMES.length) newIndex = 0;
        tvIndex = newIndex;
        // apply writes in the background, so a channel change does not block the main thread on
        // storage.
        activity.getSharedPreferences("pusicar_tv", Context.MODE_PRIVATE).edit().putInt("last_channel", tvIndex).apply();
        updateTvButtons();
        if (tvTitle != null) tvTitle.setText(TV_NAMES[tvIndex]);
        if (tvStatus != null) {
            tvStatus.setText(tr("tv_connecting") + " " + TV_NAMES[tvIndex]);
            tvStatus.setVisibility(View.VISIBLE);
        }
        if (!tvTexture.isAvailable()) return;
        // Captured by the listener and the watchdog; any later channel change or release makes
        // this session stale.
        int generation = ++tvGeneration;
        try {
            ExoPlayer player = tvPlayer;
            if (player == null) {
                player = createTvPlayer(root.getContext());
                tvPlayer = player;
                player.setVideoSurface(tvVideoSurface);
                player.setVolume(0f);
            } else {
                // An existing player is reused; stop and clearMediaItems drop the previous stream
                // before the new item is set.
                try { player.stop(); } catch (Throwable ignored) {}
                try { player.clearMediaItems(); } catch (Throwable ignored) {}
            }
            try { player.setVideoSurface(tvVideoSurface); } catch (Throwable ignored) {}
            // Ограничиваем поток: AVC, не больше 854×480, 1,4 Мбит/с и 30 кадров/с.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setPreferredVideoMimeType(MimeTypes.VIDEO_H264)
                    .setMaxVideoSize(854, 480)
                    .setMaxVideoBitrate(1_400_000)
                    .setMaxVideoFrameRate(30)
                    .build());
            // The previous channel's listener is removed so the player keeps a single listener.
            if (tvPlayerListener != null) { try { player.removeListener(tvPlayerListener); } catch (Throwable ignored) {} }
            final ExoPlayer current = player;
            tvPlayerListener = new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) {
                    // Only the listener of the current generation and player may update the
                    // overlay. READY shows the waiting text until a frame hides it.
                    if (released || generation != tvGeneration || tvPlayer != current) return;
                    if (state == Player.STATE_BUFFERING && tvStatus != null) { tvStatus.setText(tr("buffering")); tvStatus.setVisibility(View.VISIBLE); }
                    else if (state == Player.STATE_READY && tvStatus != null) { tvStatus.setText(tr("waiting_frame")); tvStatus.setVisibility(View.VISIBLE); }
                    else if (state == Player.STATE_ENDED && tvStatus != null) { tvStatus.setText(tr("broadcast_ended")); tvStatus.setVisibility(View.VISIBLE); }
                }
                @Override public void onRenderedFirstFrame() {
                    Log.i("PusicarTV", "TV first video frame channel=" + tvIndex);
                    if (tvStatus != null) tvStatus.setVisibility(View.GONE);
                }
                @Override public void onVideoSizeChanged(VideoSize videoSize) {
                    Log.i("PusicarTV", "TV video size " + videoSize.width + "x" + videoSize.height);
                }
                // Shows the error's code name, such as ERROR_CODE_IO_BAD_HTTP_STATUS, between two
                // localized lines. The player is kept for the next channel.
                @Override public void onPlayerError(PlaybackException error) {
                    if (generation != tvGeneration || tvPlayer != current || tvStatus == null) return;
                    String code = error.getErrorCodeName();
                    tvStatus.setText(tr("channel_open_failed") + "\n" + code + "\n" + tr("try_other_channel"));
                    tvStatus.setVisibility(View.VISIBLE);
                }
            };
            player.addListener(tvPlayerListener);
            player.setMediaItem(MediaItem.fromUri(TV_URLS[tvIndex]));
            player.prepare();
            player.play();
        } catch (Throwable error) {
            if (tvStatus != null) { tvStatus.setText("Канал не поддерживается\n" + error.getClass().getSimpleName() + "\nПопробуйте другой канал"); tvStatus.setVisibility(View.VISIBLE); }
        }
        // After 18 s, if this session is still current and not playing, the no-picture text is
        // shown, but only when the overlay is hidden, so a visible error or buffering text is
        // kept.
        main.postDelayed(() -> {
            ExoPlayer player = tvPlayer;
            boolean playing;
            if (player != null && generation == tvGeneration) {
                try { playing = player.isPlaying(); } catch (Throwable error) { playing = false; }
            } else {
                playing = false;
            }
            if (released || generation != tvGeneration || playing) return;
            if (tvStatus != null && tvStatus.getVisibility() != View.VISIBLE) {
                tvStatus.setText(tr("no_picture"));
                tvStatus.setVisibility(View.VISIBLE);
            }
        }, 18_000);
    }

    /**
     * A stored value missing from the array maps to index 0; an unknown base_dpi such as 300
     * becomes 120.
     */
    private int index(int[] values, int selected) {
        for (int i = 0; i < values.length; i++) if (values[i] == selected) return i;
        return 0;
    }

    private Button settingsButton(LinearLayout parent, String text) {
        Button button = new Button(root.getContext());
        button.setText(text);
        button.setTextSize(16f);
        styleNeonButton(button, false);
        // Fixed 58 px height with vertical margins of 7, so each settings row takes 72 px.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 58);
        p.setMargins(0, 7, 0, 7);
        parent.addView(button, p);
        return button;
    }

    /**
     * Each build re-reads the stored values. The defaults, Auto, 160 DPI and 12 Mbps, resolve to
     * indexes 0, 1 and 2. The cycle buttons change only the selected indexes, and Save writes
     * them.
     */
    private void openSettings() {
        SharedPreferences prefs = activity.getSharedPreferences("pusicar_display", Context.MODE_PRIVATE);
        selectedProfile = index(profiles, prefs.getInt("aa_resolution", 0));
        selectedDensity = index(densities, prefs.getInt("base_dpi", 160));
        selectedRate = index(rates, prefs.getInt("video_bitrate", 12_000_000));

        ScrollView scroll = new ScrollView(root.getContext());
        LinearLayout layout = new LinearLayout(root.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(26, 20, 60, 22);
        layout.setBackground(glassPanel(0xff071523, 0xff020914, 24, 0xff1faeff));
        scroll.addView(layout);
        root.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout titleLine = new LinearLayout(root.getContext());
        titleLine.setOrientation(LinearLayout.HORIZONTAL);
        titleLine.setGravity(Gravity.CENTER_VERTICAL);
        titleLine.addView(menuArtAsset(4, 56), new LinearLayout.LayoutParams(56, 56));
        TextView title = new TextView(root.getContext());
        title.setText(tr("settings_title"));
        title.setTextSize(24f);
        title.setTextColor(0xff70e7ff);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, 56, 1f);
        tp.setMargins(12, 0, 0, 0);
        titleLine.addView(title, tp);
        layout.addView(titleLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 64));

        TextView carlifeArea = new TextView(root.getContext());
        carlifeArea.setText(trf("carlife_area", width, height));
        carlifeArea.setTextColor(0xffa9c8da);
        carlifeArea.setTextSize(13f);
        layout.addView(carlifeArea);

        int currentLanguage = PusicarLanguage.index(activity);
        Button language = settingsButton(layout, tr("language") + ": " + PusicarLanguage.languageNames()[currentLanguage]);
        language.setOnClickListener(v -> {
            // Cycles through three languages, so index 2 goes back to 0. Rebuilding re-reads
            // preferences, so unsaved changes on the other buttons revert.
            int next = (PusicarLanguage.index(activity) + 1) % 3;
            PusicarLanguage.set(activity, PusicarLanguage.codeForIndex(next));
            root.removeAllViews();
            openSettings();
        });

        String autoWord = "en".equals(PusicarLanguage.get(activity)) ? "Auto" : "Авто";
        String testWord = "en".equals(PusicarLanguage.get(activity)) ? "test" : "тест";

        // Labels are index-aligned with profiles; the two largest sizes are marked as test
        // options.
        String[] resolutions = {autoWord, "800×480", "1280×720", "1920×1080",
                "2560×1440 · " + testWord, "3840×2160 · " + testWord};
        Button resolution = settingsButton(layout, tr("aa_resolution") + ": " + resolutions[selectedProfile]);
        // Wraps with modulo, so pressing at the last entry returns to the automatic choice.
        resolution.setOnClickListener(v -> { selectedProfile = (selectedProfile + 1) % profiles.length; resolution.setText(tr("aa_resolution") + ": " + resolutions[selectedProfile]); });

        Button dpi = settingsButton(layout, tr("ui_size") + ": " + densities[selectedDensity] + " DPI @ 720p");
        dpi.setOnClickListener(v -> { selectedDensity = (selectedDensity + 1) % densities.length; dpi.setText(tr("ui_size") + ": " + densities[selectedDensity] + " DPI @ 720p"); });

        Button rate = settingsButton(layout, tr("stream") + ": " + (rates[selectedRate] / 1_000_000) + " Mbps");
        rate.setOnClickListener(v -> { selectedRate = (selectedRate + 1) % rates.length; rate.setText(tr("stream") + ": " + (rates[selectedRate] / 1_000_000) + " Mbps"); });

        Button apply = settingsButton(layout, tr("save"));
        apply.setTextColor(0xffd6fb63);
        buttonAsset(apply, R.drawable.pusicar_icon_settings, 34);
        // All three values are written in one edit. The extra screen is then closed, and a
        // reconnect is requested only when the activity is MainActivity.
        apply.setOnClickListener(v -> {
            prefs.edit().putInt("aa_resolution", profiles[selectedProfile])
                    .putInt("base_dpi", densities[selectedDensity])
                    .putInt("video_bitrate", rates[selectedRate]).apply();
            closeExtraScreen.run();
            if (activity instanceof MainActivity) ((MainActivity) activity).reconnectAfterDisplaySave();
        });

        Button back = settingsButton(layout, tr("return_aa"));
        back.setOnClickListener(v -> closeExtraScreen.run());
    }

    /**
     * Accepts about: pages, such as the blank page loaded on teardown, and https URLs whose host
     * equals an allowed domain or ends with a dot plus that domain. m.youtube.com passes, while
     * notyoutube.com and plain-http URLs fail. Null or unparsable input returns false.
     */
    private boolean allowedYoutubeUrl(String url) {
        if (url == null) return false;
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if ("about".equalsIgnoreCase(scheme)) return true;
            if (!"https".equalsIgnoreCase(scheme) || host == null) return false;
            host = host.toLowerCase(Locale.US);
            return host.equals("youtube.com") || host.endsWith(".youtube.com")
                    || host.equals("youtu.be")
                    // Домены Google нужны для входа в аккаунт; прочие сайты запрещены.
                    || host.equals("accounts.google.com") || host.endsWith(".accounts.google.com")
                    || host.equals("google.com") || host.endsWith(".google.com")
                    || host.equals("gstatic.com") || host.endsWith(".gstatic.com")
                    || host.equals("googleusercontent.com") || host.endsWith(".googleusercontent.com")
                    || host.equals("googleapis.com") || host.endsWith(".googleapis.com")
                    || host.equals("myaccount.google.com") || host.endsWith(".myaccount.google.com");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Injects a style once, found by its id, that keeps the watch page's related column beside the
     * player. It binds play, pause, end and wait events on each video element to the PusicarAudio
     * bridge, marked per element so nothing binds twice. One MutationObserver per page binds
     * videos added later.
     */
    private void installYoutubePageHooks(WebView view) {
        if (view == null || view != webView) return;
        String script = "(function(){" +
                "try{var st=document.getElementById('pusicar-watch-layout');" +
                "if(!st){st=document.createElement('style');st.id='pusicar-watch-layout';" +
                "st.textContent='#columns.ytd-watch-flexy{display:flex!important;flex-direction:row!important;align-items:flex-start!important;}#primary.ytd-watch-flexy{min-width:0!important;flex:1 1 auto!important;}#secondary.ytd-watch-flexy{display:block!important;visibility:visible!important;flex:0 0 310px!important;min-width:285px!important;max-width:330px!important;}ytd-watch-next-secondary-results-renderer{display:block!important;}';" +
                "(document.head||document.documentElement).appendChild(st);}" +
                "function bind(v){if(!v||v.dataset.pusicarBound)return;v.dataset.pusicarBound='1';" +
                "var p=function(){try{PusicarAudio.playback((!v.paused&&!v.ended)?1:0);}catch(e){}};" +
                "v.addEventListener('play',p,true);v.addEventListener('playing',p,true);" +
                "v.addEventListener('pause',p,true);v.addEventListener('ended',p,true);v.addEventListener('waiting',p,true);p();}" +
                "document.querySelectorAll('video').forEach(bind);" +
                "if(!window.__pusicarVideoObserver){window.__pusicarVideoObserver=new MutationObserver(function(){document.querySelectorAll('video').forEach(bind);});" +
                "window.__pusicarVideoObserver.observe(document.documentElement,{childList:true,subtree:true});}" +
                "return true;}catch(e){return false;}})()";
        try {
            view.evaluateJavascript(script, null);
        } catch (Throwable ignored) {}
        // The same script runs again at 350 and 1200 ms for elements inserted after load; its own
        // guards keep the repeats harmless, and a replaced WebView is skipped.
        main.postDelayed(() -> {
            if (released || webView != view) return;
            try {
                view.evaluateJavascript(script, null);
            } catch (Throwable ignored) {}
        }, 350);
        main.postDelayed(() -> {
            if (released || webView != view) return;
            try {
                view.evaluateJavascript(script, null);
            } catch (Throwable ignored) {}
        }, 1200);
    }

    /**
     * Script returns the fullscreen button's centre as fractions of the viewport, and Java scales
     * them to view pixels: [0.95, 0.9] in a 1100×600 view gives (1045, 540). A synthetic DOWN and,
     * 45 ms later, an UP with the same down time follow. A null result does nothing, and a parse
     * failure falls back to a script click.
     */
    private void dispatchYoutubeNativeFullscreen() {
        WebView view = webView;
        if (view == null) return;
        String point = "(function(){var b=document.querySelector('.ytp-fullscreen-button');if(!b)return null;" +
                "var r=b.getBoundingClientRect();if(!r||r.width<1||r.height<1)return null;" +
                "return [(r.left+r.width/2)/Math.max(1,window.innerWidth),(r.top+r.height/2)/Math.max(1,window.innerHeight)];})()";
        try {
            view.evaluateJavascript(point, value -> {
                if (released || webView != view || value == null || "null".equals(value)) return;
                try {
                    JSONArray a = new JSONArray(value);
                    float x = (float) (a.getDouble(0) * view.getWidth());
                    float y = (float) (a.getDouble(1) * view.getHeight());
                    long downAt = SystemClock.uptimeMillis();
                    MotionEvent down = MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, x, y, 0);
                    try { view.dispatchTouchEvent(down); } finally { down.recycle(); }
                    main.postDelayed(() -> {
                        if (released || webView != view) return;
                        MotionEvent up = MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
                        try { view.dispatchTouchEvent(up); } finally { up.recycle(); }
                    }, 45);
                } catch (Throwable ignored) {
                    try { view.evaluateJavascript("(function(){var b=document.querySelector('.ytp-fullscreen-button');if(b){b.click();return true;}return false;})()", null); }
                    catch (Throwable ignored2) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * While a fullscreen custom view is shown the button exits it; otherwise it presses the page's
     * own fullscreen control.
     */
    private void toggleYoutubeFullscreen() {
        if (youtubeCustomView != null) { hideYoutubeCustomView(); return; }
        // Нажимаем родную кнопку полноэкранного режима плеера YouTube.
        dispatchYoutubeNativeFullscreen();
    }

    /**
     * Builds a rail plus WebView. Script and DOM storage are on; file and content access, popups,
     * extra windows and geolocation are off; media may play without a gesture. A desktop user
     * agent is set and mixed content is never allowed. Safe Browsing is turned on from API 26.
     */
    private void openYoutube() {
        Context context = root.getContext();
        FrameLayout container = new FrameLayout(context);
        container.setBackgroundColor(0xff020407);
        root.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Process-wide static setting, so it also applies to any other WebView in the app.
        WebView.setWebContentsDebuggingEnabled(false);
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(false);
        try { settings.setSavePassword(false); } catch (Throwable ignored) {}
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/152.0.0.0 Safari/537.36");
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= 26) { try { settings.setSafeBrowsingEnabled(true); } catch (Throwable ignored) {} }

        // Cookies, including third-party ones, are accepted so account sign-in pages can keep
        // their session.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
        webView.setBackgroundColor(0xff020407);
        // The name must match the PusicarAudio object used by the injected script in
        // installYoutubePageHooks.
        webView.addJavascriptInterface(new YoutubeBridge(), "PusicarAudio");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // Calling onCustomViewHidden at once tells the WebView that no fullscreen view is
                // being shown. This happens without a stage and when one is already displayed.
                if (view == null || youtubeStage == null) {
                    if (callback != null) callback.onCustomViewHidden();
                    return;
                }
                // Полноэкранное видео встраивается справа от панели кнопок; панель остаётся видимой.
                if (youtubeCustomView != null) {
                    if (callback != null) callback.onCustomViewHidden();
                    return;
                }
                youtubeCustomView = view;
                youtubeCustomViewCallback = callback;
                webView.setVisibility(View.GONE);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // Offset by the rail width so the rail stays visible and usable on the left.
                params.leftMargin = Math.max(0, youtubeRailWidth);
                youtubeStage.addView(view, params);
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                view.bringToFront();
                if (youtubeControlRail != null) {
                    youtubeControlRail.setVisibility(View.VISIBLE);
                    youtubeControlRail.bringToFront();
                }
            }
            @Override public void onHideCustomView() { hideYoutubeCustomView(); }
            // Decided on the main thread. Only audio capture is granted, and only for an origin
            // that passes allowedYoutubeUrl while the app holds RECORD_AUDIO. A request for audio
            // and video from such an origin gets audio alone; anything else is denied.
            @Override public void onPermissionRequest(PermissionRequest request) {
                if (request == null) return;
                main.post(() -> {
                    try {
                        String origin = request.getOrigin() == null ? "" : request.getOrigin().toString();
                        boolean trustedOrigin = allowedYoutubeUrl(origin);
                        boolean micReady = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                        // Разрешается только захват микрофона и только для разрешённых источников.
                        if (trustedOrigin && micReady) {
                            ArrayList<String> allowed = new ArrayList<>();
                            for (String resource : request.getResources()) {
                                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) allowed.add(resource);
                            }
                            if (!allowed.isEmpty()) { request.grant(allowed.toArray(new String[0])); return; }
                        }
                    } catch (Throwable ignored) {}
                    try { request.deny(); } catch (Throwable ignored) {}
                });
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // Each navigation reports not playing; the re-installed hooks report the real state
            // again once the page finishes.
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                if (youtubePlaybackListener != null) { try { youtubePlaybackListener.onYoutubePlayback(false); } catch (Throwable ignored) {} }
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Hooks go only into allowed pages on the current WebView.
                if (v != webView || !allowedYoutubeUrl(url)) return;
                installYoutubePageHooks(v);
            }
            // Returning false lets the WebView load the URL; true blocks it and shows a short
            // notice. The String overload serves older platform versions.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                String url = request == null || request.getUrl() == null ? "" : request.getUrl().toString();
                if (allowedYoutubeUrl(url)) return false;
                Toast.makeText(context, tr("youtube_only"), Toast.LENGTH_SHORT).show();
                return true;
            }
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                if (allowedYoutubeUrl(url)) return false;
                Toast.makeText(context, tr("youtube_only"), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // One tenth of the width clamped to 84..112 px: 1280 px gives 128, clamped to 112; 800 px
        // gives 80, raised to 84.
        youtubeRailWidth = Math.max(84, Math.min(112, width / 10));
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webParams.leftMargin = youtubeRailWidth;
        container.addView(webView, webParams);

        LinearLayout rail = new LinearLayout(context);
        youtubeControlRail = rail;
        rail.setOrientation(LinearLayout.VERTICAL);
        rail.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        rail.setPadding(6, 12, 6, 12);
        rail.setBackground(glassPanel(0xee07182a, 0xee020914, 16, 0xff2fc7ff));
        container.addView(rail, new FrameLayout.LayoutParams(youtubeRailWidth,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        ImageView youtubeLogo = menuArtAsset(1, 54);
        LinearLayout.LayoutParams youtubeLogoParams = new LinearLayout.LayoutParams(54, 54);
        youtubeLogoParams.setMargins(0, 2, 0, 12);
        rail.addView(youtubeLogo, youtubeLogoParams);

        youtubePageBackButton = new Button(context);
        youtubePageBackButton.setText("‹\n" + tr("back"));
        youtubePageBackButton.setTextSize(13f);
        styleNeonButton(youtubePageBackButton, false);
        // mutate keeps the alpha change, 175 of 255, on this button's own drawable.
        if (youtubePageBackButton.getBackground() != null) youtubePageBackButton.getBackground().mutate().setAlpha(175);
        LinearLayout.LayoutParams pageBackParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 70);
        pageBackParams.setMargins(0, 0, 0, 10);
        youtubePageBackButton.setOnClickListener(v -> {
            WebView view = webView;
            if (view == null) return;
            // В полноэкранном режиме «Назад» сначала выходит из него.
            if (youtubeCustomView != null) { hideYoutubeCustomView(); return; }
            // Without history the start page is loaded again, so Back never leaves the WebView
            // empty.
            if (view.canGoBack()) view.goBack();
            else view.loadUrl("https://www.youtube.com/?persist_app=1&app=desktop");
        });
        rail.addView(youtubePageBackButton, pageBackParams);

        youtubeBackButton = new Button(context);
        youtubeBackButton.setText("×\n" + tr("exit"));
        youtubeBackButton.setTextSize(13f);
        styleNeonButton(youtubeBackButton, false);
        if (youtubeBackButton.getBackground() != null) youtubeBackButton.getBackground().mutate().setAlpha(175);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 76);
        backParams.setMargins(0, 0, 0, 10);
        youtubeBackButton.setOnClickListener(v -> closeExtraScreen.run());
        rail.addView(youtubeBackButton, backParams);

        youtubeFullscreenButton = new Button(context);
        youtubeFullscreenButton.setText("⛶\n" + tr("fullscreen"));
        youtubeFullscreenButton.setTextSize(12f);
        styleNeonButton(youtubeFullscreenButton, false);
        if (youtubeFullscreenButton.getBackground() != null) youtubeFullscreenButton.getBackground().mutate().setAlpha(175);
        LinearLayout.LayoutParams fullparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 76);
        youtubeFullscreenButton.setOnClickListener(v -> toggleYoutubeFullscreen());
        rail.addView(youtubeFullscreenButton, fullparams);
        rail.bringToFront();
        webView.loadUrl("https://www.youtube.com/?persist_app=1&app=desktop");
    }

    /**
     * High elevation and bringToFront keep the button above the camera VideoView and title bar. It
     * is raised again after 300 ms, unless the button has been replaced or the object released.
     * Width is a sixth of the screen but at least 210 px: 1280 gives 213.
     */
    private void addCameraBackButton() {
        cameraBackButton = new Button(root.getContext());
        cameraBackButton.setText("‹ Android Auto");
        cameraBackButton.setTextSize(16f);
        styleNeonButton(cameraBackButton, false);
        cameraBackButton.setElevation(1000f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(210, width / 6), 60, Gravity.TOP | Gravity.LEFT);
        params.setMargins(8, 8, 8, 8);
        cameraBackButton.setOnClickListener(v -> closeExtraScreen.run());
        root.addView(cameraBackButton, params);
        cameraBackButton.bringToFront();
        // Повторно поднимаем кнопку над VideoView камеры.
        final Button backButton = cameraBackButton;
        main.postDelayed(() -> {
            if (released || cameraBackButton != backButton) return;
            backButton.bringToFront();
        }, 300);
    }

    /**
     * Created on first use and reused; clearExtraContent nulls it because root's children are
     * removed there.
     */
    private void showMessage(String text) {
        if (message == null) {
            message = new TextView(root.getContext());
            message.setTextColor(0xffdff9ff);
            message.setTextSize(22f);
            message.setGravity(Gravity.CENTER);
            message.setPadding(44, 52, 44, 52);
            message.setBackground(glassPanel(0xe20a1d31, 0xdd030a13, 22, 0xff2fc7ff));
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            p.setMargins(70, 100, 70, 80);
            root.addView(message, p);
        }
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the stream URL for the chosen camera from the pusicar_extras preferences. An empty
     * value shows only a hint, and buildSelectedMode still adds the back button.
     */
    private void openCamera(final int newMode) {
        final String key = newMode == PusicarPanel.FRONT ? "front_camera_url" : "surround_camera_url";
        String url = activity.getSharedPreferences("pusicar_extras", Context.MODE_PRIVATE).getString(key, "");
        if (url.isEmpty()) {
            showMessage(newMode == PusicarPanel.FRONT
                    ? tr("front_camera") + "\n" + tr("camera_set_phone") : tr("camera_360") + "\n" + tr("camera_set_phone"));
            return;
        }
        LinearLayout titleBar = new LinearLayout(root.getContext());
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        // Left padding leaves room for the floating back button: at 1280 px it is max(236, 276),
        // that is 276, past the 213 px button and its 8 px margin.
        titleBar.setPadding(Math.max(236, width / 5 + 20), 8, 18, 8);
        titleBar.setBackground(glassPanel(0xf0091a2c, 0xf0030b15, 0, 0xff2fc7ff));
        titleBar.addView(menuArtAsset(newMode == PusicarPanel.FRONT ? 3 : 2, 54), new LinearLayout.LayoutParams(54, 54));
        TextView text = label(newMode == PusicarPanel.FRONT ? tr("front_camera") : tr("camera_360"), 20f, 0xffdff9ff, true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        tp.setMargins(12, 0, 0, 0);
        titleBar.addView(text, tp);
        root.addView(titleBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 76, Gravity.TOP));

        final VideoView videoView = new VideoView(root.getContext());
        video = videoView;
        // Both flags false keep the VideoView's surface below the window, so the title bar and
        // back button can draw over it.
        try { video.setZOrderOnTop(false); video.setZOrderMediaOverlay(false); } catch (Throwable ignored) {}
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        p.topMargin = 76;
        root.addView(video, p);
        showMessage(tr("camera_connecting"));
        video.setOnPreparedListener(player -> {
            // The identity check drops callbacks from a VideoView that a rebuild has already
            // replaced, which also ensures message still exists here.
            if (released || video != videoView) return;
            player.setVolume(0f, 0f);
            message.setVisibility(View.GONE);
            videoView.start();
            if (cameraBackButton != null) cameraBackButton.bringToFront();
        });
        video.setOnErrorListener((player, what, extra) -> {
            if (video == videoView) showMessage(tr("camera_unavailable"));
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog.
            return true;
        });
        video.setVideoURI(Uri.parse(url));
        // Если через 15 с картинки нет, сообщаем об этом.
        main.postDelayed(() -> {
            if (!released && video == videoView && !videoView.isPlaying()) showMessage(tr("camera_no_image"));
            // Whatever the outcome, the back button is raised again.
            if (cameraBackButton != null) cameraBackButton.bringToFront();
        }, 15_000);
    }

    /**
     * Coordinates are in the virtual display's pixel space. Events before the first DOWN reuse the
     * previous down time. The event is recycled after dispatch because obtain takes it from a
     * shared pool.
     */
    void touch(int action, float x, float y) {
        main.post(() -> {
            if (released || root == null) return;
            long now = SystemClock.uptimeMillis();
            if (action == MotionEvent.ACTION_DOWN) touchDownAt = now;
            MotionEvent event = MotionEvent.obtain(touchDownAt, now, action, x, y, 0);
            try { root.dispatchTouchEvent(event); } finally { event.recycle(); }
        });
    }

    /**
     * Content is cleared before the Presentation is dismissed and the virtual display released, so
     * views and players go first.
     */
    private void clearDisplay() {
        nativeStarted = false;
        displayId = Display.INVALID_DISPLAY;
        tvSuspended = false;
        contentMode = 0;
        clearExtraContent();
        if (presentation != null) { try { presentation.dismiss(); } catch (Throwable ignored) {} presentation = null; }
        if (display != null) { try { display.release(); } catch (Throwable ignored) {} display = null; }
        root = null;
        message = null;
    }

    void release() {
        // Освобождение выполняется на главном потоке; вызывающий поток ждёт его завершения.
        if (released) return;
        // Set before anything is queued, so tasks already posted and still running see it and
        // stop.
        released = true;
        // Drops pending watchdogs, fades and delayed callbacks; the teardown is posted after this
        // so it is not removed.
        main.removeCallbacksAndMessages(null);
        Runnable teardown = () -> {
            try { clearDisplay(); }
            finally {
                if (menuArtIcons != null) {
                    // Recycled only after the views that show these bitmaps have been removed.
                    for (Bitmap b : menuArtIcons) { if (b != null && !b.isRecycled()) { try { b.recycle(); } catch (Throwable ignored) {} } }
                    menuArtIcons = null;
                }
                try { surface.release(); } catch (Throwable ignored) {}
            }
        };
        // On the main thread the teardown runs inline; posting it and then waiting would block the
        // only thread that can run it.
        if (Looper.myLooper() == Looper.getMainLooper()) { teardown.run(); return; }
        CountDownLatch done = new CountDownLatch(1);
        main.post(() -> { try { teardown.run(); } finally { done.countDown(); } });
        boolean interrupted = false;
        // await is retried until the teardown finishes, and an interrupt is remembered and
        // restored on the thread afterwards.
        while (done.getCount() != 0L) {
            try { done.await(); }
            catch (InterruptedException ex) { interrupted = true; }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * Exposed to the page as PusicarAudio. Bridge calls arrive on a WebView background thread, so
     * the report is posted to the main looper, where it is dropped unless YouTube mode is still
     * current.
     */
    private final class YoutubeBridge {
        @JavascriptInterface public void playback(int flag) {
            final boolean playing = flag != 0;
            main.post(() -> {
                if (released || mode != PusicarPanel.YOUTUBE) return;
                if (youtubePlaybackListener != null) { try { youtubePlaybackListener.onYoutubePlayback(playing); } catch (Throwable ignored) {} }
            });
        }
    }
}
