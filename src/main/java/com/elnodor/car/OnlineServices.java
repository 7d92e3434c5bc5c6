/*
 * Links an activity's licence and update controls to an HTTPS JSON service on one fixed host.
 * Tapping register stores a lowercased email and a random bearer token, then sync() runs on the
 * single worker thread: it checks any stored licence, or else registers the device once and polls
 * its status, passing results to OfflineLicenseManager and posting status text to the main thread.
 * resume() starts a 60-second poll and schedules update checks, and close() stops all of it.
 * Update checks validate a release manifest, and download() fetches the APK, checks it, then opens
 * the system installer. The volatile busy flag stops sync and download from overlapping.
 */
package com.elnodor.car;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class OnlineServices {
    static final String ROOT = "https://projection-service.example";
    // SHA-256 of the certificate that must sign both the installed app and any downloaded update
    static final String CERT = "65FE4630B9461B2FF3C1BDB705E31AE0B504FF34AC32F128C8BF1B64B152EA1D";
    private final Activity activity; private final OfflineLicenseManager licenses; private final SharedPreferences prefs;
    private final TextView status; private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * launchUpdateCheckDone makes the first resume() check with an offer, and later resumes check
     * only once a day.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(); private final Runnable activated; private boolean launchUpdateCheckDone;
    /**
     * sync and download set busy and clear it in their finally blocks. stopped and closed gate the
     * poll and UI posts. release holds the last validated manifest and is written only on the main
     * thread.
     */
    private volatile boolean busy = false, stopped = true, closed = false; private JSONObject release;
    /**
     * The poll reschedules itself every 60 000 ms until stopped or closed. Because sync returns at
     * once while busy, ticks that land during a request are dropped, not queued.
     */
    private final Runnable poll = new Runnable() { @Override public void run() { if (!stopped && !closed) { sync(); main.postDelayed(this, 60_000L); } } };

    public OnlineServices(Activity activity, OfflineLicenseManager licenses, Runnable activated) {
        this.activity = activity; this.licenses = licenses; this.activated = activated;
        prefs = activity.getSharedPreferences("pusicar_online", android.content.Context.MODE_PRIVATE); status = activity.findViewById(R.id.online_status);
        EditText email = activity.findViewById(R.id.online_email); email.setText(prefs.getString("email", ""));
        activity.findViewById(R.id.online_register).setOnClickListener(v -> { String mail = email.getText().toString().trim().toLowerCase(Locale.ROOT); if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) { email.setError(tr("email_invalid")); return; }
            // The stored request id is always cleared, so the next sync registers again. A changed
            // email also gets a new token. commit() writes synchronously, so the worker reads the
            // new values.
            new AlertDialog.Builder(activity).setTitle(tr("online_activation")).setMessage(tr("online_activation_message")).setNegativeButton(tr("cancel"), null).setPositiveButton(tr("send"), (d,w)-> { if (busy) { show(tr("wait_check")); return; } prefs.edit().remove("request").commit(); if (!prefs.getString("email", "").equals(mail)) prefs.edit().putString("email", mail).putString("token", newToken()).remove("request").commit(); sync(); }).show(); });
        // Opens the already validated release if one exists; otherwise it runs a manual check that
        // also offers the update.
        activity.findViewById(R.id.online_update).setOnClickListener(v -> { if (release != null) offerUpdate(); else checkUpdates(true, true); });
    }

    /**
     * removeCallbacks before post keeps a repeated resume from starting a second poll chain. The
     * first check is not manual, so "no updates" stays silent. Later checks run only when the last
     * one is older than 86 400 000 ms.
     */
    public void resume() { if (closed) return; stopped = false; main.removeCallbacks(poll); main.post(poll); if (!launchUpdateCheckDone) { launchUpdateCheckDone = true; checkUpdates(false, true); } else if (System.currentTimeMillis() - prefs.getLong("last_update_check", 0) > 86_400_000L) checkUpdates(false, false); }
    /**
     * close is final, because closed is never reset. shutdownNow interrupts the worker, and the
     * download loop tests for that interrupt.
     */
    public void pause() {} public void close() { closed = true; stopped = true; main.removeCallbacks(poll); worker.shutdownNow(); }

    private String tr(String key) { return PusicarLanguage.t(activity, key); } private String trf(String key, Object... args) { return PusicarLanguage.fmt(activity, key, args); }
    /**
     * Status text is always set on the main thread and is ignored after close.
     */
    private void show(final String text) { main.post(() -> { if (!closed) status.setText(text); }); }
    /**
     * x&255 turns a signed byte into 0..255, so -1 prints as FF.
     */
    static String hex(byte[] b) { StringBuilder s=new StringBuilder(); for(byte x:b) s.append(String.format(Locale.ROOT,"%02X", x&255)); return s.toString(); }
    /**
     * 32 random bytes give 64 lowercase hex characters.
     */
    private static String newToken() { byte[] b = new byte[32]; new SecureRandom().nextBytes(b); return hex(b).toLowerCase(Locale.ROOT); }
    /**
     * Only https to this host, on the default port or 443 and without user info, gets through. For
     * example, port 8443 throws.
     */
    static URL checkedServerUrl(String value) throws Exception { URL u = new URL(value); if (!"https".equalsIgnoreCase(u.getProtocol()) || !"projection-service.example".equalsIgnoreCase(u.getHost()) || (u.getPort() != -1 && u.getPort() != 443) || u.getUserInfo()!=null) throw new IOException("Unexpected server"); return u; }
    /**
     * Redirects are not followed, so a 3xx cannot move a request to another host. The callers then
     * fail because they require 200.
     */
    static HttpsURLConnection connection(String value) throws Exception { HttpsURLConnection c = (HttpsURLConnection) checkedServerUrl(value).openConnection(); c.setConnectTimeout(12_000); c.setReadTimeout(20_000); c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setRequestProperty("Accept","application/json, application/vnd.android.package-archive;q=0.9"); c.setRequestProperty("Cache-Control","no-store"); return c; }
    static int signingFlags() { return Build.VERSION.SDK_INT>=28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES; }
    /**
     * Never returns null. Missing signing data gives an empty array, which singleSignerSha256
     * rejects.
     */
    @SuppressWarnings("deprecation") static Signature[] currentSigners(PackageInfo pi) { if (pi==null) return new Signature[0]; if (Build.VERSION.SDK_INT>=28) { if (pi.signingInfo==null) return new Signature[0]; Signature[] signers=pi.signingInfo.getApkContentsSigners(); return signers==null ? new Signature[0] : signers; } return pi.signatures==null ? new Signature[0] : pi.signatures; }
    /**
     * Exactly one signer is required. Its certificate hash is returned in uppercase hex so it can
     * be compared with CERT.
     */
    static String singleSignerSha256(PackageInfo pi) throws Exception { Signature[] signatures=currentSigners(pi); if (signatures.length!=1) throw new IOException("Unexpected signer count"); return hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())); }
    /**
     * A null payload sends a bodiless GET. Otherwise it sends a JSON POST, with a bearer header
     * when a token is given. Any code other than 200 throws. A read that would push the body past
     * 65 536 bytes throws before it is written. The connection is closed in finally.
     */
    private JSONObject call(String path, JSONObject payload, String token) throws Exception { HttpsURLConnection c=connection(ROOT+path); try { if (payload!=null) { c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type","application/json"); if (token!=null) c.setRequestProperty("Authorization","Bearer "+token); try (OutputStream out=c.getOutputStream()) { out.write(payload.toString().getBytes("UTF-8")); } } if (c.getResponseCode()!=200) throw new IOException("Service unavailable"); try (InputStream in=c.getInputStream(); ByteArrayOutputStream out=new ByteArrayOutputStream()) { byte[] buf=new byte[4096]; int n; while ((n=in.read(buf))!=-1) { if (out.size()+n>65_536) throw new IOException("Response too large"); out.write(buf,0,n); } return new JSONObject(out.toString("UTF-8")); } } finally { c.disconnect(); } }

    /**
     * busy is set on the calling thread before queuing, so a second call returns at once.
     */
    private void sync() { if (closed || busy) return; busy = true; worker.execute(() -> { try {
        String saved = licenses.storedToken();
        // Verify sends the device id and licence, with no token. On revoked, the licence is
        // revoked and the callback runs only if revoke reported true. Without an email sync stops;
        // with one it falls through to registration. An active licence that is still pending must
        // be confirmed, or the attempt fails as unavailable.
        if (!saved.isEmpty()) { JSONObject r = call("/api/license.php", new JSONObject().put("action", "verify").put("device", licenses.getDeviceId()).put("license", saved), null); String verifiedStatus=r.optString("status"); if ("revoked".equals(verifiedStatus)) { boolean revoked=licenses.revoke(saved); show(tr("license_revoked_demo")); if (revoked) main.post(() -> { if (!closed) activated.run(); }); if (prefs.getString("email", "").isEmpty()) return; }
            else if ("active".equals(verifiedStatus) && licenses.isPendingServerValidation()) { if (!licenses.confirmServerLicense(saved)) throw new IOException("Licence confirmation failed"); main.post(() -> { if (!closed) activated.run(); }); }
            // A licensed device stops here, so it never reaches registration.
            if (licenses.isLicensed()) return; }
        if (prefs.getString("email", "").isEmpty()) return;
        // A missing token is created here and saved before first use.
        String token = prefs.getString("token", ""); if (token.isEmpty()) { token = newToken(); prefs.edit().putString("token", token).commit(); }
        // Registers only when no request id is stored. A reply without "id" makes getString throw,
        // nothing is saved, and the next sync retries.
        if (prefs.getString("request", "").isEmpty()) { JSONObject r = call("/api/license.php", new JSONObject().put("action", "register").put("email", prefs.getString("email", "")).put("device", licenses.getDeviceId()), token); prefs.edit().putString("request", r.getString("id")).commit(); }
        // The status query identifies the requester only by the bearer token.
        JSONObject s = call("/api/license.php", new JSONObject().put("action", "status"), token);
        // An active status installs the returned licence and throws if it is invalid. Any status
        // other than active or revoked shows payment pending with the request id.
        if ("active".equals(s.optString("status"))) { if (!licenses.activate(s.getString("license")).valid) throw new IOException("Licence rejected"); show(tr("license_received")); main.post(() -> { if (!closed) activated.run(); }); } else if ("revoked".equals(s.optString("status"))) show(tr("license_revoked")); else show(trf("payment_pending", prefs.getString("request", ""))); }
        catch (Exception ex) { show(tr("server_unavailable")); } finally { busy=false; }
    }); }

    /**
     * Not gated by busy, but it shares the single worker, so it runs after any queued sync or
     * download.
     */
    private void checkUpdates(boolean manual, boolean offer) { if (closed) return; worker.execute(() -> { try {
        // The timestamp is saved only after a successful fetch, even when no update is available.
        JSONObject update = call("/api/update.php", null, null); prefs.edit().putLong("last_update_check", System.currentTimeMillis()).apply();
        if (!update.optBoolean("available")) { if (manual) show(tr("no_updates")); return; }
        // Notes are kept for ru or en, and every other locale uses the "uk" entry, falling back to
        // the plain notes. Version codes are read as long on API 28 and above.
        JSONObject manifest = update.getJSONObject("release"); JSONObject localizedNotes = manifest.optJSONObject("notes_i18n"); String language=Locale.getDefault().getLanguage(); if (!"ru".equals(language)&&!"en".equals(language)) language="uk"; if (localizedNotes!=null) manifest.put("notes", localizedNotes.optString(language, manifest.optString("notes"))); PackageInfo info=activity.getPackageManager().getPackageInfo(activity.getPackageName(),0); long current=Build.VERSION.SDK_INT>=28 ? info.getLongVersionCode() : info.versionCode;
        // An equal or lower version code is not offered.
        if (manifest.getLong("version_code")<=current) { if (manual) show(tr("up_to_date")); return; }
        // The manifest needs an accepted package name, a 64-character hex sha256, a size in (0,
        // 150 000 000], a version_name of 1 to 64 characters, and a URL that passes the host
        // check. A failure is reported only for manual checks.
        String pack=manifest.optString("package_name",""); boolean trustedPack=activity.getPackageName().equals(pack)||"com.med999.driverelay".equals(pack); long size=manifest.optLong("size",0); String downloadUrl=manifest.optString("url",""); String manifestVersionName=manifest.optString("version_name",""); if (!(trustedPack && manifest.getString("sha256").matches("[a-fA-F0-9]{64}") && size>0 && size<=150_000_000L && !manifestVersionName.isEmpty() && manifestVersionName.length()<=64)) throw new IOException("Invalid manifest"); checkedServerUrl(downloadUrl); main.post(() -> { if (closed) return; release=manifest; TextView action=activity.findViewById(R.id.online_update); if (action!=null) action.setText(trf("update_available", manifest.optString("version_name"))); if (manual || offer) offerUpdate(); });
    } catch (Exception ex) { if (manual) show("Проверка обновлений пока недоступна"); } }); }

    /**
     * The release is copied to a local first, so the dialog and the download use the same
     * manifest.
     */
    private void offerUpdate() { JSONObject u=release; if (u==null) return; new AlertDialog.Builder(activity).setTitle(tr("update_title")).setMessage(tr("update_message")+"\n\n"+u.optString("version_name")+"\n"+u.optString("notes")).setNegativeButton(tr("later"),null).setPositiveButton(tr("download"),(d,w)->download(u)).show(); }

    /**
     * Fixed file names under cache/updates. Leftovers from an earlier attempt are removed before
     * downloading. On a mkdirs failure busy is reset here, because the finally block is not
     * reached yet.
     */
    private void download(JSONObject u) { if (closed || busy) { show(tr("wait_check")); return; } busy=true; show(tr("downloading")); worker.execute(() -> { boolean installerStarted=false; File dir=new File(activity.getCacheDir(),"updates"); if (!dir.exists() && !dir.mkdirs()) { busy=false; show(tr("update_failed")); return; } File part=new File(dir,"pusicar-update.part.apk"), file=new File(dir,"pusicar-update.apk"); try { if(part.exists()) part.delete(); if(file.exists()) file.delete();
            long expectedSize=u.getLong("size"); if(expectedSize<=0 || expectedSize>150_000_000L) throw new IOException("Size rejected"); HttpsURLConnection c=connection(u.getString("url")); MessageDigest hash=MessageDigest.getInstance("SHA-256");
            // Each chunk is written to .part and hashed. The download stops as soon as the total
            // exceeds the expected size, or when the thread is interrupted. The data is synced to
            // disk before the exact size and hash are compared.
            long total=0; try { if(c.getResponseCode()!=200) throw new IOException("Download failed"); try (InputStream in=c.getInputStream(); FileOutputStream out=new FileOutputStream(part)) { byte[] b=new byte[16384]; int n; while((n=in.read(b))!=-1) { if(Thread.currentThread().isInterrupted()) throw new IOException("Cancelled"); total+=n; if(total>expectedSize) throw new IOException("Size exceeded"); out.write(b,0,n); hash.update(b,0,n); } out.getFD().sync(); } } finally { c.disconnect(); } if(total!=expectedSize || !hex(hash.digest()).equalsIgnoreCase(u.getString("sha256"))) throw new IOException("Hash mismatch");
            // The archive must match this app's package, equal the manifest version, be newer than
            // the installed version, and both APKs must have a single signer whose hash equals
            // CERT.
            PackageManager manager=activity.getPackageManager(); PackageInfo downloaded=manager.getPackageArchiveInfo(part.getAbsolutePath(),signingFlags()); PackageInfo installed=manager.getPackageInfo(activity.getPackageName(),signingFlags()); long down=downloaded==null?0:(Build.VERSION.SDK_INT>=28?downloaded.getLongVersionCode():downloaded.versionCode), curr=Build.VERSION.SDK_INT>=28?installed.getLongVersionCode():installed.versionCode; if(downloaded==null || !activity.getPackageName().equals(downloaded.packageName) || down!=u.getLong("version_code") || down<=curr || !CERT.equals(singleSignerSha256(installed)) || !CERT.equals(singleSignerSha256(downloaded))) throw new IOException("APK signature or version mismatch");
            // If renameTo fails, the file is copied and synced, and the part file is then deleted.
            if(!part.renameTo(file)) { try (FileInputStream source=new FileInputStream(part); FileOutputStream target=new FileOutputStream(file)) { byte[] copy=new byte[16384]; int copied; while((copied=source.read(copy))!=-1) target.write(copy,0,copied); target.getFD().sync(); } if(!part.delete()) part.deleteOnExit(); }
            // The final file is parsed again, so the installer receives the content that passed
            // verification after the rename or copy.
            PackageInfo installable=manager.getPackageArchiveInfo(file.getAbsolutePath(),signingFlags()); if(installable==null || !activity.getPackageName().equals(installable.packageName) || (Build.VERSION.SDK_INT>=28?installable.getLongVersionCode():installable.versionCode)!=u.getLong("version_code") || !CERT.equals(singleSignerSha256(installable))) throw new IOException("Final APK verification failed");
            // installerStarted is set before posting, so finally keeps the file. If install
            // permission is missing on API 26 and above, settings open and the user must tap
            // download again.
            installerStarted=true; main.post(() -> { if(closed) return; if(Build.VERSION.SDK_INT>=26 && !manager.canRequestPackageInstalls()) { show(tr("allow_updates")); activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+activity.getPackageName()))); return; } try { Uri uri=FileProvider.getUriForFile(activity,activity.getPackageName()+".files",file); activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri,"application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); } catch(Exception ex) { show(tr("installer_failed")); } });
        } catch(Exception ex) { show(tr("update_failed")); } finally { if(!installerStarted) { part.delete(); file.delete(); } busy=false; } }); }
}
