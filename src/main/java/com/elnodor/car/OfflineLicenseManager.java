/*
 * Checks a signed licence code offline and keeps the accepted one in the "pusicar_license"
 * preferences. activate and restoreBackupLicense run a code through verify and, when it passes,
 * store it with a pending flag; activate also writes the per-device backup. isLicensed re-verifies
 * the stored code on every call, so expiry, device and the app's signer are checked each time.
 * Server answers come in through revoke and confirmServerLicense, which act only on the code
 * currently stored.
 */
package com.elnodor.car;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

/**
 * Offline licence check. A licence code is base64url(JSON payload) "." base64url(ECDSA P-256
 * signature of the payload bytes); the payload names the product, the device ID and the expiry
 * (epoch ms, 0 for none). Only the public half of the seller's key is here, so no code made by this
 * project can pass.
 */
final class OfflineLicenseManager {
    static final class VerificationResult {
        final boolean valid;
        final String message;

        VerificationResult(boolean valid, String message) { this.valid = valid; this.message = message; }
    }

    private static final String PRODUCT = "pusicar";
    /**
     * The verifying key as a standard-base64 X.509 SubjectPublicKeyInfo; publicKey() decodes it on
     * every verify.
     */
    private static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEpCd8clpXnhYfqTPvNIcOJmhgwI1YzBZGRZLVAMPrX4YnNLvWzMREghkuObHFqZ2m2ETkGL7errPHtatYgb/Awg==";
    /**
     * Decoding flags for the two token halves, which use the URL-safe alphabet without padding or
     * line breaks.
     */
    private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final Context context;
    private final SharedPreferences prefs;

    OfflineLicenseManager(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("pusicar_license", Context.MODE_PRIVATE);
    }

    /** Four groups of four hex digits from the Android ID and package, stable for this install. */
    String getDeviceId() {
        // ANDROID_ID may come back null, in which case the text "null" is what gets hashed.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String hex;
        try {
            // Only the first 16 hex digits of SHA-256("androidId:package") are used, grouped as
            // xxxx-xxxx-xxxx-xxxx; verify compares them ignoring case.
            hex = OnlineServices.hex(MessageDigest.getInstance("SHA-256")
                    .digest((androidId + ":" + context.getPackageName()).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so this is reached only on a broken
            // runtime.
            throw new IllegalStateException(e);
        }
        return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16);
    }

    /** A random secret made once per install, sent with trial calls. */
    String getTrialClientToken() {
        String token = prefs.getString("trial_client", "");
        // An empty value means no token was made yet; once saved, the same token is returned for
        // the life of the install.
        if (token.isEmpty()) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            // 32 random bytes give 64 lowercase hex characters.
            token = OnlineServices.hex(b).toLowerCase(Locale.ROOT);
            prefs.edit().putString("trial_client", token).apply();
        }
        return token;
    }

    /** The installed app has exactly one signer, the certificate OnlineServices names. */
    boolean isOfficialBuild() {
        try {
            // Any failure here, such as a lookup error, counts as not official rather than
            // throwing.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), OnlineServices.signingFlags());
            return OnlineServices.CERT.equals(OnlineServices.singleSignerSha256(info));
        } catch (Exception e) {
            return false;
        }
    }

    boolean isLicensed() {
        String token = storedToken();
        // Re-verifying instead of trusting the stored string makes this false once the code
        // expires or the app is re-signed.
        return !token.isEmpty() && verify(token).valid;
    }

    boolean isRevoked() { return prefs.getBoolean("revoked", false); }

    String storedToken() { return prefs.getString("token", ""); }

    boolean isPendingServerValidation() { return prefs.getBoolean("pending", false); }

    VerificationResult activate(String code) {
        // A null code becomes empty, which verify rejects with "license_enter".
        String token = code == null ? "" : code.trim();
        VerificationResult result = verify(token);
        if (!result.valid) return result;
        // pending stays true until confirmServerLicense; clearing revoked lets a new valid code
        // lift an earlier revocation.
        prefs.edit().putString("token", token).putBoolean("pending", true).putBoolean("revoked", false).apply();
        new LicenseBackupStore(context, getDeviceId()).write(token);
        return result;
    }

    /** Reads this device's backup back through the same verification. */
    void restoreBackupLicense() {
        String token = new LicenseBackupStore(context, getDeviceId()).read();
        // Unlike activate, this leaves the revoked flag as it is and writes no new backup.
        if (token != null && verify(token.trim()).valid) {
            prefs.edit().putString("token", token.trim()).putBoolean("pending", true).apply();
        }
    }

    /** Forgets the stored licence when it is the one revoked; true when it was. */
    boolean revoke(String token) {
        // A revocation naming any other code leaves the stored state untouched.
        if (token == null || !token.equals(storedToken())) return false;
        prefs.edit().remove("token").remove("pending").putBoolean("revoked", true).apply();
        return true;
    }

    boolean confirmServerLicense(String token) {
        // The stored code must also still verify, so an expired code stays pending.
        if (token == null || !token.equals(storedToken()) || !isLicensed()) return false;
        prefs.edit().putBoolean("pending", false).apply();
        return true;
    }

    private VerificationResult verify(String token) {
        // Checks run in order (format, signature, build, product, device, expiry) and the first
        // failure decides the message.
        if (token.isEmpty()) return reject("license_enter");
        try {
            // String.split drops trailing empty parts, so "abc." gives one part and is a wrong
            // format, as is any code with two dots.
            String[] parts = token.split("\\.");
            JSONObject payload;
            byte[] body, signature;
            try {
                if (parts.length != 2) return reject("license_wrong_format");
                body = Base64.decode(parts[0], B64);
                signature = Base64.decode(parts[1], B64);
                // Bad base64 and a body that is not a JSON object both end as a wrong format.
                payload = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                return reject("license_wrong_format");
            }
            Signature check = Signature.getInstance("SHA256withECDSA");
            check.initVerify(publicKey());
            check.update(body);
            boolean signed;
            // Malformed signature bytes throw SignatureException, which is reported as a bad
            // signature, not a failed check.
            try { signed = check.verify(signature); } catch (java.security.SignatureException e) { signed = false; }
            if (!signed) return reject("license_signature_invalid");
            // A correctly signed code still fails on a re-signed app.
            if (!isOfficialBuild()) return reject("app_signature_changed");
            if (!PRODUCT.equals(payload.optString("product"))) return reject("license_wrong_product");
            if (!getDeviceId().equalsIgnoreCase(payload.optString("device"))) return reject("license_wrong_device");
            long expires = payload.optLong("expires", -1);
            // A missing expires reads as -1 and is expired; 0 never expires; otherwise, for
            // example, expires 1000 with the clock at 2000 is expired.
            if (expires < 0 || (expires > 0 && expires <= System.currentTimeMillis())) return reject("license_expired");
            return new VerificationResult(true, PusicarLanguage.t(context, "license_activated"));
        } catch (Exception e) {
            // Any other exception, for example from key construction, ends here.
            return reject("license_check_failed");
        }
    }

    private static PublicKey publicKey() throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
    }

    private VerificationResult reject(String key) {
        return new VerificationResult(false, PusicarLanguage.t(context, key));
    }
}
