/*
 * Runs a phone-side projection to a car head unit over a USB accessory connection, allowed only on
 * an official build with either an offline license or a trial confirmed by the server. onCreate
 * builds the screen, registers the broadcast receiver and builds the trial manager on a background
 * thread, then refreshUiAndRuntime decides whether startProjectionRuntime or stopProjectionRuntime
 * runs. While the runtime is up, reconnectRunnable polls every 2 s and checkUsbDevice either asks
 * for USB permission or calls openAccessory, which hands the descriptor's input and output streams
 * to MsgProcess. Protocol events come back through the InfoListener to update status, schedule
 * reconnects and start the trial countdown. runtimeStarted, fileDescriptor, usbAccessory and
 * msgProcess are the shared state, and canProject gates every entry point.
 */
package com.elnodor.car;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Action of the PendingIntent passed to UsbManager.requestPermission; the receiver matches it
     * to learn the user's answer, and the intent is restricted to this package with setPackage.
     */
    private static final String ACTION_USB_PERMISSION = "com.example.pusicar.taxi.USB_PERMISSION";
    /**
     * Request codes separate the results in onActivityResult and onRequestPermissionsResult; the
     * phone-state request uses the literal 5619 instead of a constant.
     */
    private static final int REQ_TAXI_CAPTURE = 5616;
    private static final int REQ_BT_CONNECT = 4121;
    private static final int REQ_YOUTUBE_ACCOUNT = 5620;
    /**
     * Frame rate passed both to MsgProcess and to DisplayGeometry.of when the head unit reports
     * its screen size.
     */
    private static final int VIDEO_FPS = 30;
    private static final int VIDEO_BITRATE = 3000000;

    private UsbManager usbManager;
    private UsbAccessory usbAccessory;
    /**
     * Non-null means an accessory is open. openAccessory and checkUsbDevice refuse to run while it
     * is set, and closeAccessoryDescriptor is the only place that clears it.
     */
    private ParcelFileDescriptor fileDescriptor;
    /**
     * Created fresh on each startProjectionRuntime and nulled by stopProjectionRuntime, so every
     * UI action that forwards input checks it for null first.
     */
    private MsgProcess msgProcess;
    private PowerManager.WakeLock wakeLock;
    private boolean runtimeStarted;
    /**
     * True only after the protocol reports the video/audio bridge is active;
     * startProjectionRuntime and a USB detach reset it. startTrialCountdown does nothing while it
     * is false, so trial time is not consumed before the car actually shows video.
     */
    private volatile boolean headUnitProjectionActive;
    /**
     * Text built in onVISSize from the reported head-unit size and the computed source size; the
     * settings dialog and the status lines show it, and it stays empty until the first size
     * report.
     */
    private volatile String headUnitDisplay = "";
    /**
     * Stops registerUsbReceiver from registering twice and tells onDestroy whether unregistering
     * is needed.
     */
    private boolean receiverRegistered;

    private TextView statusView;
    private TextView detailView;
    private TextView deviceIdView;
    private EditText licenseCodeView;
    private TextView licenseMessageView;
    private TextView trialBannerView;
    private LinearLayout activationContainer;
    private LinearLayout runtimeContainer;
    private Button activateFullButton;

    private OfflineLicenseManager licenseManager;
    private TrialManager trialManager;
    private OnlineServices onlineServices;
    private BluetoothHfpResolver bluetoothResolver;

    /**
     * Separate handlers let the reconnect poll and the trial tick be cancelled on their own; both
     * run on the main looper, so their runnables may touch views.
     */
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper());
    private final Handler trialHandler = new Handler(Looper.getMainLooper());
    /**
     * Set first in onDestroy; every delayed runnable and server callback checks it before touching
     * views or starting work.
     */
    private boolean destroyed;
    /**
     * elapsedRealtime of the last trial refresh sent to the server, so trialTick refreshes at most
     * once every 30 s.
     */
    private long lastTrialServerCheckElapsed;

    /**
     * One-second self-rescheduling countdown for a started trial. Any early return ends the loop,
     * and only refreshUiAndRuntime or startTrialCountdown posts it again.
     */
    private final Runnable trialTick = new Runnable() {
        @Override public void run() {
            if (destroyed || licenseManager == null || trialManager == null) return;
            if (licenseManager.isLicensed()) {
                showLicensedUi();
                return;
            }
            if (!trialManager.hasStarted()) {
                trialBannerView.setText(tr("trial_ready"));
                return;
            }
            long left = trialManager.remainingMs();
            // Either the local remaining time or the manager's own expiry state ends the trial,
            // whichever comes first.
            if (left <= 0 || trialManager.isExpired()) {
                expireTrial();
                return;
            }
            long elapsed = android.os.SystemClock.elapsedRealtime();
            // Throttle example: with the last check at 100000 ms, a tick at 129999 skips the
            // refresh and a tick at 130000 sends it. The refresh runs asynchronously and the local
            // countdown continues meanwhile.
            if (elapsed - lastTrialServerCheckElapsed >= 30000L) {
                lastTrialServerCheckElapsed = elapsed;
                trialManager.refreshFromServer((ok, message) -> {
                    // A failed refresh is ignored here so that a brief network loss does not hide
                    // a trial that is already running.
                    if (destroyed || licenseManager.isLicensed() || !ok) return;
                    if (trialManager.isExpired()) expireTrial();
                    else showTrialUi();
                });
            }
            // Rounds up to whole seconds: 61001 ms gives 62 s, shown as 1:02, and 1 ms still shows
            // 0:01, so 0:00 only appears once the time is gone.
            long seconds = (left + 999) / 1000;
            trialBannerView.setText(String.format(Locale.US, tr("trial_left"), seconds / 60, seconds % 60));
            trialHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Keeps polling for the accessory every 2 s while the runtime is up and projection is allowed;
     * once either check fails it stops rescheduling itself.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override public void run() {
            if (destroyed || !runtimeStarted || !canProject()) return;
            // A rescan happens only when the descriptor or the accessory is missing; with both
            // present the tick just reschedules.
            if (fileDescriptor == null || usbAccessory == null) {
                checkUsbDevice();
            }
            reconnectHandler.postDelayed(this, 2000);
        }
    };

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast, screen events included, is ignored while the runtime is stopped or
            // projection is not allowed.
            if (!runtimeStarted || !canProject()) return;
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                // Permission is checked again with UsbManager instead of relying on the granted
                // extra alone before the accessory is opened.
                if (granted && accessory != null && usbManager != null && usbManager.hasPermission(accessory)) {
                    usbAccessory = accessory;
                    openAccessory(accessory);
                } else {
                    setStatus(tr("permission_required"), tr("usb_permission"));
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                // Clearing the active flag means the trial countdown will not restart until the
                // bridge reports video again.
                usbAccessory = null;
                headUnitProjectionActive = false;
                // The descriptor is closed before MsgProcess resets its USB side, so the reader
                // stops on a closed stream rather than holding a stale one.
                closeAccessoryDescriptor();
                if (msgProcess != null) msgProcess.resetUsb();
                try { stopService(new Intent(MainActivity.this, ProjectionKeepAliveService.class)); } catch (Throwable ignored) {}
                ensureWakeLock();
                setStatus(tr("reconnecting"), tr("car_disconnected"));
                // Removing the pending poll first keeps exactly one reconnect chain; the 500 ms
                // delay gives the system time to re-enumerate the accessory.
                reconnectHandler.removeCallbacks(reconnectRunnable);
                reconnectHandler.postDelayed(reconnectRunnable, 500);
            } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (accessory != null && usbManager != null && usbManager.hasPermission(accessory)) {
                    usbAccessory = accessory;
                    openAccessory(accessory);
                } else {
                    // Without permission, checkUsbDevice sends the permission request, and its
                    // answer comes back as ACTION_USB_PERMISSION.
                    checkUsbDevice();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                ensureWakeLock();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                ensureWakeLock();
                reconnectHandler.removeCallbacks(reconnectRunnable);
                reconnectHandler.postDelayed(reconnectRunnable, 250);
            }
        }
    };

    private String tr(String key) {
        return PusicarLanguage.t(this, key);
    }

    private String trf(String key, Object... args) {
        return PusicarLanguage.fmt(this, key, args);
    }

    /**
     * An empty value is accepted as no camera. Otherwise a host and an rtsp, http or https scheme
     * are required; a bare host name with no scheme fails because Uri.getHost returns null.
     */
    private boolean validCameraAddress(String value) {
        if (value.isEmpty()) return true;
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        return uri.getHost() != null
                && ("rtsp".equalsIgnoreCase(scheme)
                || "http".equalsIgnoreCase(scheme)
                || "https".equalsIgnoreCase(scheme));
    }

    /**
     * Builds the settings dialog in code from two preference files. Saving only writes the
     * preferences and refreshes the UI language; a running projection keeps its settings until the
     * user reconnects, as the final toast says.
     */
    void showDisplaySettings() {
        SharedPreferences prefs = getSharedPreferences("pusicar_display", MODE_PRIVATE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView screenInfo = new TextView(this);
        screenInfo.setText(trf("screen_info", headUnitDisplay));
        layout.addView(screenInfo);

        TextView languageLabel = new TextView(this);
        languageLabel.setText(tr("language"));
        layout.addView(languageLabel);
        Spinner languageSpinner = new Spinner(this);
        languageSpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, PusicarLanguage.languageNames()));
        languageSpinner.setSelection(PusicarLanguage.index(this));
        layout.addView(languageSpinner);

        TextView modeLabel = new TextView(this);
        modeLabel.setText(tr("aa_resolution"));
        layout.addView(modeLabel);
        Spinner modeSpinner = new Spinner(this);
        modeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{tr("auto_profile"), "800×480", "1280×720", "1920×1080", "2560×1440 — " + tr("experimental"), "3840×2160 — " + tr("experimental")}));
        // Maps each spinner position to the stored height, where 0 means automatic. A saved value
        // not in the list leaves position 0 selected, so a stored 900 shows as automatic and would
        // be saved back as 0.
        final int[] heights = {0, 480, 720, 1080, 1440, 2160};
        int saved = prefs.getInt("aa_resolution", 0);
        int checked = 0;
        for (int i = 0; i < heights.length; i++) if (heights[i] == saved) checked = i;
        modeSpinner.setSelection(checked);
        layout.addView(modeSpinner);

        TextView dpiLabel = new TextView(this);
        dpiLabel.setText(tr("ui_size"));
        layout.addView(dpiLabel);
        Spinner dpiSpinner = new Spinner(this);
        dpiSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{tr("compact") + " · 120 DPI при 720p", tr("standard") + " · 160 DPI при 720p", tr("large") + " · 200 DPI при 720p", tr("very_large") + " · 240 DPI при 720p"}));
        final int[] dpis = {120, 160, 200, 240};
        // The default of 160 matches position 1, and any unknown stored value also falls back to
        // position 1.
        int savedDpi = prefs.getInt("base_dpi", 160);
        int checkedDpi = 1;
        for (int i = 0; i < dpis.length; i++) if (dpis[i] == savedDpi) checkedDpi = i;
        dpiSpinner.setSelection(checkedDpi);
        layout.addView(dpiSpinner);

        TextView bitrateLabel = new TextView(this);
        bitrateLabel.setText(tr("bitrate"));
        layout.addView(bitrateLabel);
        Spinner bitrateSpinner = new Spinner(this);
        bitrateSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"3 Мбіт/с — " + tr("economy"), "8 Мбіт/с — " + tr("standard"), "12 Мбіт/с — " + tr("high_quality"), "16 Мбіт/с — " + tr("maximum_test")}));
        int savedBitrate = prefs.getInt("video_bitrate", 12_000_000);
        // Buckets the stored rate by thresholds: 10,000,000 reaches the 8 M bucket, position 1, so
        // saving without a change rewrites it as 8,000,000. The default of 12 M selects position
        // 2.
        int bitratePos = savedBitrate >= 16_000_000 ? 3 : savedBitrate >= 12_000_000 ? 2
                : savedBitrate >= 8_000_000 ? 1 : 0;
        bitrateSpinner.setSelection(bitratePos);
        layout.addView(bitrateSpinner);
        TextView quality = new TextView(this);
        quality.setText(tr("quality_hint"));
        layout.addView(quality);

        EditText frontCamera = new EditText(this);
        frontCamera.setHint(tr("camera_front_hint"));
        frontCamera.setSingleLine(true);
        frontCamera.setText(getSharedPreferences("pusicar_extras", MODE_PRIVATE).getString("front_camera_url", ""));
        layout.addView(frontCamera);
        EditText surroundCamera = new EditText(this);
        surroundCamera.setHint(tr("camera_360_hint"));
        surroundCamera.setSingleLine(true);
        surroundCamera.setText(getSharedPreferences("pusicar_extras", MODE_PRIVATE).getString("surround_camera_url", ""));
        layout.addView(surroundCamera);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(tr("display_settings"))
                .setView(scroll)
                .setPositiveButton(tr("save"), (d, w) -> {
                    String front = frontCamera.getText().toString().trim();
                    String surround = surroundCamera.getText().toString().trim();
                    // Validation runs before any write, so one bad camera address cancels the
                    // whole save, language and display values included, though the dialog still
                    // closes.
                    if (!validCameraAddress(front) || !validCameraAddress(surround)) {
                        Toast.makeText(this, tr("camera_bad_url"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    PusicarLanguage.set(this, PusicarLanguage.codeForIndex(languageSpinner.getSelectedItemPosition()));
                    getSharedPreferences("pusicar_extras", MODE_PRIVATE).edit()
                            .putString("front_camera_url", front)
                            .putString("surround_camera_url", surround)
                            .apply();
                    // This order must stay parallel to the bitrate spinner's labels, and heights
                    // and dpis must likewise match their spinners.
                    int[] rates = {3_000_000, 8_000_000, 12_000_000, 16_000_000};
                    prefs.edit().putInt("aa_resolution", heights[modeSpinner.getSelectedItemPosition()])
                            .putInt("base_dpi", dpis[dpiSpinner.getSelectedItemPosition()])
                            .putInt("video_bitrate", rates[bitrateSpinner.getSelectedItemPosition()])
                            .apply();
                    // Updates only the static views; strings already shown in open dialogs are not
                    // redrawn.
                    applyLanguageUi();
                    Toast.makeText(this, tr("saved_reconnect"), Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(tr("cancel"), null)
                .create();
        // Dialog buttons exist only after the dialog is shown, so styling waits for the show
        // listener.
        dialog.setOnShowListener(d -> {
            stylePhoneButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            stylePhoneButton(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        });
        dialog.show();
    }

    /**
     * runOnUiThread lets callers on any thread use this. It stops the runtime, forgets the
     * accessory, and after 700 ms starts again only if the activity is alive and projection is
     * still allowed, so new preferences are read at that start.
     */
    void reconnectAfterDisplaySave() {
        runOnUiThread(() -> {
            if (destroyed) return;
            setStatus(tr("reconnecting"), tr("apply_settings"));
            stopProjectionRuntime();
            usbAccessory = null;
            reconnectHandler.postDelayed(() -> {
                if (!destroyed && canProject()) startProjectionRuntime();
            }, 700);
        });
    }

    /**
     * Reads versionName from the package manager; any failure returns the fixed fallback string
     * instead.
     */
    private String appVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable ignored) {
            return "5.6.74";
        }
    }

    /**
     * Loads the splash bitmap from assets, using a drawable resource if the asset fails. After
     * layout it places the version label over a fixed spot in the image.
     */
    private void configureSplashImage() {
        ImageView splashImage = findViewById(R.id.splash_image);
        TextView splashVersion = findViewById(R.id.splash_version);
        if (splashImage == null) return;
        try (InputStream image = getAssets().open("pusicar_splash_64.png")) {
            Bitmap bitmap = BitmapFactory.decodeStream(image);
            if (bitmap != null) {
                splashImage.setImageBitmap(bitmap);
            }
        } catch (Throwable ignored) {
            try { splashImage.setImageResource(R.drawable.pusicar_splash_60); } catch (Throwable ignoredFallback) {}
        }
        if (splashVersion != null) splashVersion.setText(appVersionName());
        // post defers the math until after layout, when getWidth and getHeight are real; zero
        // sizes return early.
        splashImage.post(() -> {
            if (destroyed || splashVersion == null || splashImage.getDrawable() == null) return;
            int drawableWidth = splashImage.getDrawable().getIntrinsicWidth();
            int drawableHeight = splashImage.getDrawable().getIntrinsicHeight();
            int viewWidth = splashImage.getWidth();
            int viewHeight = splashImage.getHeight();
            if (drawableWidth <= 0 || drawableHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return;
            // Fit-centre placement. A 1024×1024 drawable in a 1080×1920 view gives scale ≈1.0547,
            // left 0 and top 420, so the label lands at about 849,1237 px.
            float scale = Math.min(viewWidth / (float) drawableWidth, viewHeight / (float) drawableHeight);
            float left = (viewWidth - drawableWidth * scale) * 0.5f;
            float top = (viewHeight - drawableHeight * scale) * 0.5f;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) splashVersion.getLayoutParams();
            params.width = Math.max(dp(105), Math.round(235 * scale));
            params.height = Math.max(dp(30), Math.round(48 * scale));
            params.leftMargin = Math.round(left + 805 * scale);
            params.topMargin = Math.round(top + 775 * scale);
            splashVersion.setLayoutParams(params);
            splashVersion.setGravity(Gravity.CENTER);
            splashVersion.bringToFront();
        });
    }

    /**
     * Pressed buttons get a brighter two-stop gradient and a lighter stroke; the stroke is at
     * least 2 px even on low-density screens.
     */
    private Drawable phoneButtonBackground(boolean pressed) {
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                pressed ? new int[]{0xFF1F8FD3, 0xFF0B3155} : new int[]{0xFF12385D, 0xFF081B30, 0xFF04101D});
        background.setCornerRadius(22 * getResources().getDisplayMetrics().density);
        background.setStroke(Math.max(2, Math.round(1.6f * getResources().getDisplayMetrics().density)),
                pressed ? 0xFFD4F7FF : 0xFF32BFFF);
        return background;
    }

    private void stylePhoneButton(Button button) {
        if (button == null) return;
        // StateListDrawable uses the first matching state, so the pressed entry must be added
        // before the empty state set, which matches everything.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, phoneButtonBackground(true));
        background.addState(new int[]{}, phoneButtonBackground(false));
        button.setBackground(background);
        button.setTextColor(0xFFE9F8FF);
        button.setAllCaps(false);
        button.setTextSize(14.5f);
        int horizontalPadding = Math.round(14 * getResources().getDisplayMetrics().density);
        button.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        button.setMinHeight(Math.round(50 * getResources().getDisplayMetrics().density));
    }

    /**
     * mutate keeps the bounds change off other users of the same drawable. setCompoundDrawables
     * draws at the bounds set here, not at the intrinsic size, and any failure leaves the button
     * unchanged.
     */
    private void setPhoneButtonIcon(Button button, int iconResId, int iconDp) {
        if (button == null) return;
        try {
            Drawable icon = ContextCompat.getDrawable(this, iconResId);
            if (icon == null) return;
            icon = icon.mutate();
            int px = dp(iconDp);
            icon.setBounds(0, 0, px, px);
            button.setCompoundDrawables(icon, null, null, null);
            button.setCompoundDrawablePadding(dp(8));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks the view tree depth-first and styles every Button it finds, including buttons added at
     * runtime.
     */
    private void stylePhoneButtonsRecursive(View root) {
        if (root == null) return;
        if (root instanceof Button) stylePhoneButton((Button) root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) stylePhoneButtonsRecursive(group.getChildAt(i));
        }
    }

    /**
     * Each lookup is null-checked so the method works with layouts missing some ids. The online
     * status text is replaced only when empty, so a live status message is kept.
     */
    private void applyLanguageUi() {
        TextView version = findViewById(R.id.app_version);
        if (version != null) version.setText(tr("version") + " " + appVersionName());
        TextView splash = findViewById(R.id.splash_version);
        if (splash != null) splash.setText(appVersionName());
        TextView product = findViewById(R.id.product_subtitle_view);
        if (product != null) product.setText(tr("product_subtitle"));
        TextView licenseTitle = findViewById(R.id.license_required_label);
        if (licenseTitle != null) licenseTitle.setText(tr("license_required"));
        TextView licenseHintLabel = findViewById(R.id.license_hint_label);
        if (licenseHintLabel != null) licenseHintLabel.setText(tr("license_hint"));
        TextView features = findViewById(R.id.features_label);
        if (features != null) features.setText(tr("features"));
        Button settings = findViewById(R.id.display_settings);
        if (settings != null) settings.setText(tr("display_settings"));
        Button reconnect = findViewById(R.id.reconnect);
        if (reconnect != null) reconnect.setText(tr("reconnect_button"));
        Button copy = findViewById(R.id.copy_device_id);
        if (copy != null) copy.setText(tr("copy_device"));
        Button activate = findViewById(R.id.activate);
        if (activate != null) activate.setText(tr("activate"));
        Button activateFull = findViewById(R.id.activate_full);
        if (activateFull != null) activateFull.setText(tr("activate_full"));
        EditText license = findViewById(R.id.license_code);
        if (license != null) license.setHint(tr("license_code_hint"));
        EditText email = findViewById(R.id.online_email);
        if (email != null) email.setHint(tr("email_hint"));
        Button register = findViewById(R.id.online_register);
        if (register != null) register.setText(tr("online_register"));
        Button update = findViewById(R.id.online_update);
        if (update != null) update.setText(tr("check_updates"));
        TextView onlineStatus = findViewById(R.id.online_status);
        if (onlineStatus != null && (onlineStatus.getText() == null || onlineStatus.getText().length() == 0)) {
            onlineStatus.setText(tr("online_status_default"));
        }
        applyNeonPhoneButtons();
    }

    private void applyNeonPhoneButtons() {
        stylePhoneButtonsRecursive(findViewById(android.R.id.content));
    }

    /**
     * Rounds dp to pixels: at density 2.75, dp(24) is 66 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Landscape uses wider side padding (54 dp instead of 24) and a smaller logo (240×72 dp
     * instead of 300×96) so the controls fit the shorter screen.
     */
    private void applyPhoneOrientationLayout(Configuration configuration) {
        if (configuration == null) return;
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        View scroll = findViewById(R.id.phone_scroll);
        LinearLayout content = findViewById(R.id.phone_content);
        ImageView logo = findViewById(R.id.phone_logo);
        TextView title = findViewById(R.id.product_title);

        if (content != null) {
            int sidePadding = dp(landscape ? 54 : 24);
            int topPadding = dp(landscape ? 10 : 18);
            int bottomPadding = dp(landscape ? 14 : 24);
            content.setPadding(sidePadding, topPadding, sidePadding, bottomPadding);
            content.setMinimumHeight(0);
        }
        if (logo != null) {
            ViewGroup.LayoutParams params = logo.getLayoutParams();
            params.width = dp(landscape ? 240 : 300);
            params.height = dp(landscape ? 72 : 96);
            logo.setLayoutParams(params);
        }
        if (title != null) {
            // Крупная надпись скрывается в любой ориентации.
            title.setVisibility(View.GONE);
        }
        if (scroll != null) scroll.requestLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the orientation layout and restyles buttons, since the activity keeps its
        // views across this change.
        applyPhoneOrientationLayout(newConfig);
        applyNeonPhoneButtons();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            // The migration runs before the layout is inflated, so the settings dialog and
            // DisplayGeometry only see the normalised value.
            SharedPreferences display = getSharedPreferences("pusicar_display", MODE_PRIVATE);
            int saved = display.getInt("aa_resolution", 0);
            // Устаревшие значения 721/1081/1441/2161 заменяются на 720.
            if (saved == 721 || saved == 1081 || saved == 1441 || saved == 2161)
                display.edit().putInt("aa_resolution", 720).apply();
        }
        setContentView(R.layout.activity_main);
        // Button styling is applied again after the YouTube and taxi buttons are added, and once
        // more after the first layout pass.
        applyNeonPhoneButtons();
        TextView appVersion = findViewById(R.id.app_version);
        appVersion.setText(tr("version") + " " + appVersionName());
        ((TextView) findViewById(R.id.splash_version)).setText(appVersionName());
        View splash = findViewById(R.id.brand_splash);
        if (splash != null) {
            splash.setVisibility(View.GONE);
        }
        findViewById(R.id.display_settings).setOnClickListener(v -> showDisplaySettings());
        activationContainer = findViewById(R.id.activation_container);
        runtimeContainer = findViewById(R.id.runtime_container);
        trialBannerView = findViewById(R.id.trial_banner);
        activateFullButton = findViewById(R.id.activate_full);
        deviceIdView = findViewById(R.id.device_id);
        licenseCodeView = findViewById(R.id.license_code);
        licenseMessageView = findViewById(R.id.license_message);
        statusView = findViewById(R.id.status);
        detailView = findViewById(R.id.detail);
        Button copy = findViewById(R.id.copy_device_id);
        Button activate = findViewById(R.id.activate);
        Button reconnect = findViewById(R.id.reconnect);

        licenseManager = new OfflineLicenseManager(this);
        // The change callback can fire before the background thread has built trialManager, so it
        // is ignored until then.
        onlineServices = new OnlineServices(this, licenseManager, () -> {
            if (trialManager != null) onOnlineLicenseChanged();
        });
        // The ID is read once and captured by the copy listener, so the clipboard always gets the
        // value shown at startup.
        String deviceId = licenseManager.getDeviceId();
        deviceIdView.setText(deviceId);

        copy.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("DriveRelay Device ID", deviceId));
                    Toast.makeText(MainActivity.this, tr("device_copied"), Toast.LENGTH_SHORT).show();
                }
            }
        });

        activateFullButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                activationContainer.setVisibility(activationContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                if (activationContainer.getVisibility() == View.VISIBLE) {
                    licenseMessageView.setText("Device ID: " + licenseManager.getDeviceId());
                }
            }
        });

        activate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Activation is checked locally by the license manager; on success the UI switches
                // to licensed and projection starts if it is not already running.
                OfflineLicenseManager.VerificationResult result = licenseManager.activate(licenseCodeView.getText().toString());
                licenseMessageView.setText(result.message);
                if (result.valid) {
                    showLicensedUi();
                    if (!runtimeStarted) startProjectionRuntime();
                }
            }
        });

        reconnect.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The reconnect button closes the descriptor and resets MsgProcess, then rescans
                // after 250 ms; reconnectRunnable returns without doing anything if the runtime is
                // not started.
                if (!canProject()) {
                    showExpiredUi();
                    return;
                }
                setStatus("Reconnecting", "Перезапускаем соединение с автомобилем...");
                closeAccessoryDescriptor();
                if (msgProcess != null) msgProcess.resetUsb();
                usbAccessory = null;
                reconnectHandler.removeCallbacks(reconnectRunnable);
                reconnectHandler.postDelayed(reconnectRunnable, 250);
            }
        });

        addYoutubePhoneControls();
        addTaxiControls();
        applyLanguageUi();
        runtimeContainer.post(this::applyNeonPhoneButtons);

        // The receiver and the Bluetooth lookup start before the license state is known; the
        // receiver does nothing until runtimeStarted becomes true.
        registerUsbReceiver();
        prepareBluetoothHfp();

        // Состояние лицензии и пробного периода проверяется в фоновом потоке, не на UI thread.
        runtimeContainer.setVisibility(View.VISIBLE);
        activationContainer.setVisibility(View.GONE);
        trialBannerView.setVisibility(View.VISIBLE);
        trialBannerView.setText(tr("checking"));
        activateFullButton.setVisibility(View.GONE);
        setStatus("Пусікар", tr("checking_license"));

        // Building TrialManager and restoring a backup license happen off the main thread. Any
        // exception leaves trialManager null, which the UI branch below reports as a start-up
        // error with the activation form open.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    trialManager = new TrialManager(MainActivity.this, licenseManager.getDeviceId(), licenseManager.getTrialClientToken());
                    // Если локальной лицензии нет, пробуем восстановить её из резервной копии.
                    if (licenseManager.isOfficialBuild() && !licenseManager.isLicensed()) {
                        licenseManager.restoreBackupLicense();
                    }
                } catch (Throwable ignored) {}
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (destroyed) return;
                        if (trialManager == null) {
                            trialBannerView.setText(tr("trial_init_error"));
                            setStatus("Пусікар", tr("restart_app"));
                            activateFullButton.setVisibility(View.VISIBLE);
                            activationContainer.setVisibility(View.VISIBLE);
                            licenseMessageView.setText("Device ID: " + licenseManager.getDeviceId());
                            return;
                        }
                        if (licenseManager.isLicensed()) {
                            refreshUiAndRuntime();
                            return;
                        }
                        trialBannerView.setText(tr("checking_trial"));
                        setStatus("Пусікар", tr("checking_trial_detail"));
                        runtimeContainer.setVisibility(View.GONE);
                        // A failed refresh with no server state at all blocks projection; a
                        // failure with earlier server state still lets refreshUiAndRuntime decide
                        // from that state.
                        trialManager.refreshFromServer((ok, reason) -> {
                            if (destroyed) return;
                            if (!ok && !trialManager.hasServerState()) showTrialUnavailableUi();
                            else refreshUiAndRuntime();
                        });
                    }
                });
            }
        }, "DriveRelayStartup").start();
    }

    /**
     * On API 31 and above, BLUETOOTH_CONNECT is a runtime permission. Without it the lookup waits
     * until onRequestPermissionsResult reports a grant.
     */
    private void prepareBluetoothHfp() {
        if (Build.VERSION.SDK_INT >= 31
                && checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, REQ_BT_CONNECT);
            return;
        }
        resolveBluetoothHfp();
    }

    private void resolveBluetoothHfp() {
        bluetoothResolver = new BluetoothHfpResolver(this);
        // The resolved MAC is trimmed and passed to the bridge; the detail line changes only
        // before the runtime starts so it does not overwrite projection status.
        bluetoothResolver.resolve(new BluetoothHfpResolver.Callback() {
            @Override public void onResolved(String mac, String name, String source) {
                if (mac == null || mac.trim().isEmpty()) return;
                AndroidAutoFullBridge.setBluetoothHeadUnit(mac.trim(), name == null ? "" : name);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (!destroyed && detailView != null && !runtimeStarted) {
                            detailView.setText("Honda HFP: " + (name == null || name.isEmpty() ? mac : name));
                        }
                    }
                });
            }
        });
    }

    /**
     * Handles both permission requests: Bluetooth resolution for REQ_BT_CONNECT, and call
     * listening for 5619, the phone-state request from the auto-return button.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_BT_CONNECT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) resolveBluetoothHfp();
            else Toast.makeText(this, "Для звонков через микрофон и динамики Honda разрешите доступ к устройствам поблизости", Toast.LENGTH_LONG).show();
        }
        if (requestCode == 5619 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) TaxiTouchService.listenForCalls();
    }

    /**
     * License first, then trial. A trial counts only with state confirmed by the server, so
     * canProject is true only if the build is official and either a license exists or trialManager
     * is non-null, which checkUsbDevice relies on.
     */
    private boolean canProject() {
        if (licenseManager == null || !licenseManager.isOfficialBuild()) return false;
        if (licenseManager.isLicensed()) return true;
        return trialManager != null && trialManager.hasServerState() && trialManager.canUseTrial();
    }

    /**
     * Adds the YouTube controls to the runtime container; each action needs a live MsgProcess, so
     * they work only while projection runs.
     */
    private void addYoutubePhoneControls() {
        TextView label = new TextView(this);
        label.setText("YouTube"); label.setTextColor(0xFFFFFFFF); label.setTextSize(18); label.setPadding(0,18,0,6);
        runtimeContainer.addView(label);
        Button keyboard = new Button(this); keyboard.setText(tr("youtube_keyboard")); runtimeContainer.addView(keyboard);
        keyboard.setOnClickListener(v -> showYoutubeKeyboardDialog());
        Button account = new Button(this); account.setText(tr("youtube_account")); runtimeContainer.addView(account);
        account.setOnClickListener(v -> chooseYoutubeGoogleAccount());
        Button enter = new Button(this); enter.setText(tr("youtube_next")); runtimeContainer.addView(enter);
        enter.setOnClickListener(v -> { if (msgProcess != null) msgProcess.youtubePressEnter(); else Toast.makeText(this, tr("connect_first"), Toast.LENGTH_SHORT).show(); });
    }

    private void showYoutubeKeyboardDialog() {
        EditText input = new EditText(this); input.setSingleLine(false);
        input.setMinLines(2); input.setMaxLines(4);
        input.setHint(tr("youtube_input_hint")); input.setTextColor(0xFFFFFFFF); input.setHintTextColor(0xFF8FA2B5); input.setPadding(24,16,24,16);
        // Both insert buttons send the typed text to MsgProcess, and they differ only in the flag:
        // false for the neutral button, true for the positive one.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(tr("youtube_input_title"))
                .setMessage(tr("youtube_input_message"))
                .setView(input)
                .setNegativeButton(tr("close"), null)
                .setNeutralButton(tr("paste"), (d,w)-> { if (msgProcess != null) msgProcess.youtubeInsertText(input.getText().toString(), false); })
                .setPositiveButton(tr("paste_next"), (d,w)-> { if (msgProcess != null) msgProcess.youtubeInsertText(input.getText().toString(), true); })
                .create();
        dialog.setOnShowListener(d -> {
            stylePhoneButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            stylePhoneButton(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
            stylePhoneButton(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
            input.requestFocus();
            // getWindow is non-null once the dialog is shown, and the keyboard is forced open so
            // typing can start at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        });
        dialog.show();
    }

    private void chooseYoutubeGoogleAccount() {
        try {
            // Limits the system chooser to accounts of type com.google; the chosen name comes back
            // in onActivityResult under REQ_YOUTUBE_ACCOUNT.
            Intent intent = AccountManager.newChooseAccountIntent(null, null,
                    new String[]{"com.google"}, tr("choose_google"), null, null, null);
            startActivityForResult(intent, REQ_YOUTUBE_ACCOUNT);
        } catch (Throwable e) {
            Toast.makeText(this, tr("google_failed"), Toast.LENGTH_LONG).show();
        }
    }

    private void addTaxiControls() {
        Button capture = new Button(this); capture.setText(tr("taxi_capture")); runtimeContainer.addView(capture);
        capture.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Пусикар")
                .setMessage("Расположение телефона переключается на магнитоле. Захватывается экран телефона: Uklon и окно звонка/выбора SIM; другие приложения скрываются. Телефон должен оставаться разблокированным. В системном запросе разрешите весь экран. Для управления включите службу Пусикар в специальных возможностях. Выбор одного приложения в системном запросе этой сборкой не поддерживается.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Разрешить", (d, w) -> {
                    // Any earlier capture is stopped before asking for new consent. On API 34 and
                    // above the default-display config makes the system prompt offer only
                    // full-screen capture.
                    TaxiCaptureService.stopCapture(this);
                    MediaProjectionManager m = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                    startActivityForResult(Build.VERSION.SDK_INT >= 34
                            ? m.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
                            : m.createScreenCaptureIntent(), REQ_TAXI_CAPTURE);
                }).show());
        Button touch = new Button(this); touch.setText(tr("taxi_touch")); runtimeContainer.addView(touch);
        // Opens the system accessibility settings by action string, where the user enables the
        // app's service for touch control.
        touch.setOnClickListener(v -> startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS")));
        Button autoReturn = new Button(this);
        autoReturn.setText(tr("taxi_return"));
        runtimeContainer.addView(autoReturn);
        // Запрашивает разрешение на состояние телефона для автовозврата в Uklon после звонка.
        autoReturn.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Возврат в Uklon")
                .setMessage("Разрешите состояние телефона, чтобы после завершения звонка вернуть Uklon на экран. Номер телефона и журнал вызовов не считываются.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Разрешить", (d, w) -> {
                    // When the permission is already granted only a toast is shown; otherwise
                    // onRequestPermissionsResult starts call listening after the grant.
                    if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 5619);
                    } else {
                        Toast.makeText(this, "Автовозврат после звонка включён", Toast.LENGTH_LONG).show();
                    }
                }).show());
        Button stop = new Button(this); stop.setText(tr("taxi_stop")); runtimeContainer.addView(stop);
        stop.setOnClickListener(v -> TaxiCaptureService.stopCapture(this));
        applyNeonPhoneButtons();

        // The update-check button from the layout is hidden for this build's UI.
        findViewById(R.id.online_update).setVisibility(View.GONE);
    }

    /**
     * The account name is sent with the flag set to true. For screen capture, the result code and
     * consent intent go to the foreground service as extras; API 26 and above require
     * startForegroundService.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_YOUTUBE_ACCOUNT) {
            if (resultCode == RESULT_OK && data != null) {
                String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (email != null && !email.trim().isEmpty()) {
                    if (msgProcess != null) {
                        msgProcess.youtubeInsertText(email.trim(), true);
                        Toast.makeText(this, "Email передан в YouTube: " + email, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, tr("connect_first"), Toast.LENGTH_LONG).show();
                    }
                }
            }
            return;
        }
        if (requestCode != REQ_TAXI_CAPTURE) return;
        if (resultCode == RESULT_OK && data != null) {
            Intent service = new Intent(this, TaxiCaptureService.class)
                    .putExtra("code", resultCode).putExtra("data", data).putExtra("audio_only", false);
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(service);
            else startService(service);
            Toast.makeText(this, "Включите касания Taxi, затем откройте Uklon кнопкой на магнитоле", Toast.LENGTH_LONG).show();
        } else Toast.makeText(this, tr("screen_capture_denied"), Toast.LENGTH_LONG).show();
    }

    /**
     * A revoked license throws away the old trial manager, closing it first, and builds a fresh
     * one, so the trial is judged again from server state alone.
     */
    private void onOnlineLicenseChanged() {
        if (licenseManager.isRevoked()) {
            // Ключ отозван — сразу закрываем проекцию и заново проверяем пробный период.
            stopProjectionRuntime();
            trialHandler.removeCallbacks(trialTick);
            if (trialManager != null) trialManager.close();
            trialManager = new TrialManager(this, licenseManager.getDeviceId(), licenseManager.getTrialClientToken());
            trialManager.refreshFromServer((ok, reason) -> {
                if (destroyed) return;
                if (!ok && !trialManager.hasServerState()) showTrialUnavailableUi();
                else refreshUiAndRuntime();
            });
            return;
        }
        refreshUiAndRuntime();
    }

    /**
     * Unofficial builds always stop. A license runs. A trial with server state runs unless
     * expired, and the tick starts only for a trial already started. A trial waiting to start
     * begins in startTrialCountdown once the car shows video. No server state stops projection.
     */
    private void refreshUiAndRuntime() {
        if (!licenseManager.isOfficialBuild()) {
            stopProjectionRuntime();
            runtimeContainer.setVisibility(View.GONE);
            trialBannerView.setVisibility(View.VISIBLE);
            trialBannerView.setText("Ошибка проверки приложения");
            activateFullButton.setVisibility(View.GONE);
            activationContainer.setVisibility(View.GONE);
            return;
        }
        if (licenseManager.isLicensed()) {
            showLicensedUi();
            if (!runtimeStarted) startProjectionRuntime();
        } else if (trialManager != null && trialManager.hasServerState()) {
            if (trialManager.isExpired()) {
                showExpiredUi();
                stopProjectionRuntime();
            } else {
                showTrialUi();
                if (!runtimeStarted) startProjectionRuntime();
                if (trialManager.hasStarted()) {
                    trialHandler.removeCallbacks(trialTick);
                    trialHandler.post(trialTick);
                }
            }
        } else {
            stopProjectionRuntime();
            showTrialUnavailableUi();
        }
    }

    /**
     * Hides the runtime controls and stops the tick; it does not stop the projection runtime
     * itself.
     */
    private void showTrialUnavailableUi() {
        runtimeContainer.setVisibility(View.GONE);
        activationContainer.setVisibility(View.GONE);
        trialBannerView.setVisibility(View.VISIBLE);
        trialBannerView.setText(tr("trial_internet"));
        activateFullButton.setVisibility(View.VISIBLE);
        setStatus("Пусикар", trialManager == null ? "Не удалось проверить пробный период." : trialManager.getCachedDescription());
        trialHandler.removeCallbacks(trialTick);
    }

    private void showLicensedUi() {
        runtimeContainer.setVisibility(View.VISIBLE);
        activationContainer.setVisibility(View.GONE);
        trialBannerView.setVisibility(View.GONE);
        activateFullButton.setVisibility(View.GONE);
        setStatus(tr("ready"), tr("connect_usb"));
        trialHandler.removeCallbacks(trialTick);
    }

    /**
     * The banner changes only for the not-started and started states; in any other state it keeps
     * its previous text. Math.max keeps an overdue trial at 0:00.
     */
    private void showTrialUi() {
        runtimeContainer.setVisibility(View.VISIBLE);
        activationContainer.setVisibility(View.GONE);
        trialBannerView.setVisibility(View.VISIBLE);
        activateFullButton.setVisibility(View.VISIBLE);
        if (trialManager.isNotStarted()) {
            trialBannerView.setText(tr("trial_ready"));
        } else if (trialManager.hasStarted()) {
            long leftMs = trialManager.remainingMs();
            long seconds = Math.max(0, (leftMs + 999) / 1000);
            trialBannerView.setText(String.format(Locale.US, tr("trial_left"), seconds / 60, seconds % 60));
        }
        setStatus("Пусікар", tr("connect_usb"));
    }

    /**
     * Shows the activation form with the device ID so the user can copy it and request a code.
     */
    private void showExpiredUi() {
        runtimeContainer.setVisibility(View.GONE);
        trialBannerView.setVisibility(View.VISIBLE);
        trialBannerView.setText(tr("trial_expired"));
        activateFullButton.setVisibility(View.GONE);
        activationContainer.setVisibility(View.VISIBLE);
        licenseMessageView.setText("30 минут демо использованы. Device ID: " + licenseManager.getDeviceId());
    }

    /**
     * The license is checked again first, so one that arrives during the countdown wins over
     * expiry.
     */
    private void expireTrial() {
        if (licenseManager.isLicensed()) {
            showLicensedUi();
            return;
        }
        stopProjectionRuntime();
        showExpiredUi();
    }

    /**
     * Runs only once the bridge is active, with no license and a non-expired trial. A trial not
     * yet started is started on the server; only after success does the tick begin, and the 30 s
     * refresh window is counted from now.
     */
    private void startTrialCountdown() {
        if (!headUnitProjectionActive) return;
        if (licenseManager.isLicensed()) return;
        if (trialManager == null) return;
        if (trialManager.isExpired()) {
            expireTrial();
            return;
        }
        if (trialManager.isNotStarted()) {
            trialBannerView.setText("Запускаем демо на сервере...");
            trialManager.startFromServer((ok, reason) -> {
                if (destroyed || licenseManager.isLicensed()) return;
                if (!ok) {
                    stopProjectionRuntime();
                    showTrialUnavailableUi();
                    return;
                }
                if (trialManager.isExpired()) {
                    expireTrial();
                    return;
                }
                showTrialUi();
                lastTrialServerCheckElapsed = android.os.SystemClock.elapsedRealtime();
                trialHandler.removeCallbacks(trialTick);
                trialHandler.post(trialTick);
            });
            return;
        }
        lastTrialServerCheckElapsed = android.os.SystemClock.elapsedRealtime();
        trialHandler.removeCallbacks(trialTick);
        trialHandler.post(trialTick);
    }

    /**
     * The filter covers the permission answer, attach/detach and screen events; ContextCompat
     * applies the not-exported flag on every API level.
     */
    private void registerUsbReceiver() {
        if (receiverRegistered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
    }

    /**
     * Synchronized with stopProjectionRuntime. The flag is set before MsgProcess exists, so the
     * early checks in checkUsbDevice pass, and the first poll runs 2 s later.
     */
    private synchronized void startProjectionRuntime() {
        if (runtimeStarted || !canProject()) return;
        headUnitProjectionActive = false;
        runtimeStarted = true;
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        // A lock kept from an earlier run (stopProjectionRuntime leaves it) is taken up again.
        if (wakeLock == null) wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DriveRelay:Projection");
        // Without reference counting, the repeated ensureWakeLock calls are all undone by the
        // single release in onDestroy.
        wakeLock.setReferenceCounted(false);
        ensureWakeLock();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The bitrate is read once here, so a changed setting takes effect only at the next
        // runtime start.
        msgProcess = new MsgProcess(this, VIDEO_FPS, getSharedPreferences("pusicar_display", MODE_PRIVATE).getInt("video_bitrate", 12_000_000), new MsgProcess.InfoListener() {
            @Override public void onVISSize(int width, int height) {
                // Combines the reported head-unit size with the saved resolution and DPI to get
                // the source size shown to the user.
                DisplayGeometry g = DisplayGeometry.of(width, height, VIDEO_FPS,
                        getSharedPreferences("pusicar_display", MODE_PRIVATE).getInt("aa_resolution", 0),
                        getSharedPreferences("pusicar_display", MODE_PRIVATE).getInt("base_dpi", 160));
                headUnitDisplay = width + "×" + height + " · AA " + g.sourceWidth + "×" + g.sourceHeight;
                runOnUiThread(() -> { if (!destroyed) detailView.setText("Экран CarLife: " + headUnitDisplay); });
            }
            @Override public void onVISID(String id) {}
            @Override public void onProtocolEvent(String event) {
                if (event == null) return;
                isSafeDiagnosticEvent(event);
                // Events are matched by text, in order: the direct-audio notice returns first,
                // then the bridge-active marker, then error, display and USB messages.
                if (event.equals("PUSICAR_YOUTUBE_DIRECT_AUDIO")) {
                    runOnUiThread(() -> {
                        if (!destroyed) setStatus("YouTube", "Звук: прямой Android Auto → CarLife, без захвата экрана");
                    });
                    return;
                }
                if (event.contains("HU video start -> Android Auto video/audio bridge active")) {
                    // This is the only place the active flag is set; the countdown is started on
                    // the UI thread because it touches views and the trial handler.
                    headUnitProjectionActive = true;
                    runOnUiThread(() -> {
                        if (destroyed) return;
                        // Без лицензии запускается обратный отсчёт демо.
                        if (!licenseManager.isLicensed()) startTrialCountdown();
                        else setStatus(tr("projection_active"), trf("projection_connected", headUnitDisplay));
                    });
                } else if (event.contains("Android Auto video started")) {
                    return;
                } else if (event.startsWith("AA_XCODE ERROR:")) {
                    setStatus(tr("output_error"), "PussyCar: " + headUnitDisplay + ". " + event);
                } else if (event.startsWith("Display changed:") || event.startsWith("Display unavailable:")) {
                    setStatus("Параметры экрана", event.startsWith("Display changed:")
                            ? "Размер экрана изменился. Переподключите USB."
                            : "CarLife не передал допустимый размер экрана. Резервный режим 1280×720.");
                } else if (event.contains("USB read error") || event.contains("USB write error")) {
                    // On a read or write error the descriptor is closed and the accessory
                    // forgotten, so a rescan 500 ms later can reopen it; MsgProcess is not reset
                    // here, unlike on detach.
                    setStatus("Reconnecting", "Восстанавливаем соединение...");
                    runOnUiThread(() -> {
                        if (destroyed || !runtimeStarted) return;
                        closeAccessoryDescriptor();
                        usbAccessory = null;
                        reconnectHandler.removeCallbacks(reconnectRunnable);
                        reconnectHandler.postDelayed(reconnectRunnable, 500);
                    });
                } else if (event.contains("USB opened")) {
                    setStatus(tr("connected"), tr("starting_projection"));
                }
            }
        });
        usbManager = (UsbManager) getSystemService(USB_SERVICE);
        checkUsbDevice();
        reconnectHandler.removeCallbacks(reconnectRunnable);
        reconnectHandler.postDelayed(reconnectRunnable, 2000);
    }

    /**
     * Stops capture, cancels polls and closes the descriptor before shutting down MsgProcess, so
     * its streams fail rather than block. With nothing running it only repeats the stop requests.
     */
    private synchronized void stopProjectionRuntime() {
        TaxiCaptureService.stopCapture(this);
        runtimeStarted = false;
        reconnectHandler.removeCallbacks(reconnectRunnable);
        closeAccessoryDescriptor();
        if (msgProcess != null) {
            try { msgProcess.shutdown(); } catch (Throwable ignored) {}
            msgProcess = null;
        }
        try { stopService(new Intent(this, ProjectionKeepAliveService.class)); } catch (Throwable ignored) {}
    }

    /**
     * runtimeStarted is read before the asynchronous refresh answers, so a running projection gets
     * its wake lock and a quick 250 ms rescan right away.
     */
    @Override protected void onResume() {
        super.onResume();
        if (onlineServices != null) onlineServices.resume();
        if (licenseManager != null && trialManager != null) {
            if (!licenseManager.isLicensed()) {
                trialManager.refreshFromServer((ok, reason) -> {
                    if (destroyed) return;
                    if (!ok && !trialManager.hasServerState()) showTrialUnavailableUi();
                    else refreshUiAndRuntime();
                });
            } else {
                refreshUiAndRuntime();
            }
            if (runtimeStarted) {
                ensureWakeLock();
                reconnectHandler.removeCallbacks(reconnectRunnable);
                reconnectHandler.postDelayed(reconnectRunnable, 250L);
            }
        }
    }

    @Override protected void onPause() {
        // The accessory descriptor and capture stay open while paused; only the wake lock is ensured.
        if (runtimeStarted) ensureWakeLock();
        super.onPause();
        if (onlineServices != null) onlineServices.pause();
    }

    @Override protected void onStop() {
        // As in onPause, stopping the activity leaves the projection running and only makes sure
        // the wake lock is held.
        if (runtimeStarted) ensureWakeLock();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Set before anything else so callbacks already queued return early; both handlers are
        // then emptied, and the wake lock is released only here.
        destroyed = true;
        reconnectHandler.removeCallbacksAndMessages(null);
        trialHandler.removeCallbacksAndMessages(null);
        stopProjectionRuntime();
        TaxiCaptureService.stopCapture(this);
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Throwable ignored) {}
        }
        if (receiverRegistered) {
            try { unregisterReceiver(usbReceiver); } catch (Throwable ignored) {}
        }
        if (onlineServices != null) onlineServices.close();
        if (trialManager != null) trialManager.close();
        super.onDestroy();
    }

    /**
     * Returns true for known diagnostic prefixes and substrings, and false for null or anything
     * else.
     */
    private boolean isSafeDiagnosticEvent(String event) {
        if (event == null) return false;
        return event.startsWith("RX CMD ")
                || event.startsWith("RX channel=")
                || event.startsWith("USB TX CMD ")
                || event.startsWith("TX ")
                || event.startsWith("HU protocol ")
                || event.startsWith("Video init:")
                || event.startsWith("AA:")
                || event.startsWith("AA ERROR:")
                || event.startsWith("Honda HFP")
                || event.startsWith("USB read error")
                || event.startsWith("USB RX outer")
                || event.contains("Android Auto video started")
                || event.contains("bridge active");
    }

    /**
     * Always posts to the UI thread, so protocol callbacks on other threads can use it; views not
     * yet bound are skipped.
     */
    private void setStatus(String status, String detail) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (statusView != null) statusView.setText(status);
                if (detailView != null) detailView.setText(detail);
            }
        });
    }

    /**
     * Started when an accessory opens so the app keeps running in the background; if the start
     * throws, only the status text shows it.
     */
    private void startKeepAliveService() {
        try {
            Intent intent = new Intent(this, ProjectionKeepAliveService.class);
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent);
            else startService(intent);
        } catch (Throwable t) {
            setStatus("Connected", "USB подключён; фоновый режим недоступен на этом Android.");
        }
    }

    /**
     * Acquires with no timeout; this does nothing before the first runtime start, when wakeLock is
     * null, or when the lock is already held.
     */
    private void ensureWakeLock() {
        try { if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(); } catch (Throwable ignored) {}
    }

    private void closeAccessoryDescriptor() {
        // The field is cleared before close, so later open and scan checks see no open accessory
        // even if close throws.
        ParcelFileDescriptor fd = fileDescriptor;
        fileDescriptor = null;
        if (fd != null) {
            try { fd.close(); } catch (Throwable ignored) {}
        }
    }

    private void openAccessory(UsbAccessory accessory) {
        if (!canProject()) {
            showExpiredUi();
            return;
        }
        // Refusing while a descriptor is open prevents a second pair of streams on the same
        // accessory.
        if (accessory == null || fileDescriptor != null || usbManager == null || msgProcess == null) return;
        ParcelFileDescriptor fd;
        try {
            fd = usbManager.openAccessory(accessory);
            // The descriptor is stored before the null check, so a null from openAccessory leaves
            // the field null as before.
            fileDescriptor = fd;
        } catch (SecurityException e) {
            setStatus(tr("permission_required"), tr("usb_permission"));
            return;
        }
        if (fd == null) {
            setStatus(tr("connection_failed"), tr("reconnect_usb"));
            return;
        }
        FileDescriptor descriptor = fd.getFileDescriptor();
        if (descriptor == null) {
            closeAccessoryDescriptor();
            setStatus(tr("connection_failed"), tr("reconnect_usb"));
            return;
        }
        startKeepAliveService();
        // Both streams wrap the same descriptor, one for reading and one for writing the accessory
        // protocol, and MsgProcess takes them over from here.
        FileInputStream in = new FileInputStream(descriptor);
        FileOutputStream out = new FileOutputStream(descriptor);
        msgProcess.startProjection(in, out);
        ensureWakeLock();
        setStatus(tr("connected"), tr("starting_projection"));
    }

    private void checkUsbDevice() {
        if (!runtimeStarted || !canProject() || usbManager == null || fileDescriptor != null) return;
        UsbAccessory[] accessories = usbManager.getAccessoryList();
        // Only the first accessory is used. With none attached, an unlicensed trial that has
        // started keeps its current status text.
        UsbAccessory accessory = accessories == null || accessories.length == 0 ? null : accessories[0];
        if (accessory == null) {
            if (licenseManager.isLicensed()) setStatus(tr("ready"), tr("connect_usb"));
            else if (!trialManager.hasStarted()) {
                setStatus("Пусикар", "Подключите телефон к USB автомобиля. 30 минут начнутся после запуска проекции.");
            }
            return;
        }
        if (usbManager.hasPermission(accessory)) {
            usbAccessory = accessory;
            openAccessory(accessory);
        } else {
            // FLAG_MUTABLE is needed on API 31 and above because the system adds the accessory and
            // the granted flag to this intent. Request code 0 with FLAG_UPDATE_CURRENT reuses one
            // PendingIntent for every request.
            int mutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
            PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, intent, mutableFlag | PendingIntent.FLAG_UPDATE_CURRENT);
            usbManager.requestPermission(accessory, permissionIntent);
        }
    }
}
