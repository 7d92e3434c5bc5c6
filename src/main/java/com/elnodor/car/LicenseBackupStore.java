/*
 * Saves and loads a license token as the first line of a file in a DriveRelay folder under the
 * shared Downloads directory. Each license key gets its own file name from a short SHA-256 prefix,
 * so the key itself does not appear in the name. On API 29 and later both read and write go
 * through the MediaStore Downloads collection; earlier versions use the public directory as plain
 * files. All failures are swallowed, so read returns null and write does nothing.
 */
package com.elnodor.car;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Keeps a small backup of the license token in the public Downloads folder.
 */
final class LicenseBackupStore {
    /**
     * Relative path given to MediaStore on insert; the older file branch builds the same folder by
     * hand.
     */
    private static final String PATH = Environment.DIRECTORY_DOWNLOADS
            + "/DriveRelay";

    private final Context context;
    private final String fileName;

    LicenseBackupStore(Context context, String licenseKey) {
        // Keeps the application context so the store does not retain a shorter-lived context
        // passed in.
        this.context = context.getApplicationContext();
        this.fileName = "driverelay_license_" + shortHash(licenseKey) + ".lic";
    }

    String read() {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver resolver = context.getContentResolver();
                Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                // Matches rows by display name, newest first, so the most recent write wins when
                // several copies exist.
                try (Cursor cursor = resolver.query(collection,
                        new String[]{MediaStore.Downloads._ID},
                        MediaStore.Downloads.DISPLAY_NAME + "=?",
                        new String[]{fileName},
                        MediaStore.Downloads.DATE_ADDED + " DESC")) {
                    if (cursor == null) return null;
                    while (cursor.moveToNext()) {
                        Uri item = Uri.withAppendedPath(collection,
                                String.valueOf(cursor.getLong(0)));
                        try (InputStream in = resolver.openInputStream(item)) {
                            String token = readLine(in);
                            // Blank or unreadable entries are skipped so an older valid copy can
                            // still be returned.
                            if (token != null && !token.trim().isEmpty()) {
                                return token.trim();
                            }
                        } catch (Throwable ignored) {
                            // Skip entries that cannot be read and try the next one.
                        }
                    }
                }
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "DriveRelay");
                File file = new File(dir, fileName);
                if (!file.exists()) return null;
                try (InputStream in = new FileInputStream(file)) {
                    // Unlike the MediaStore branch, this returns the first line untrimmed and does
                    // not skip a blank one.
                    return readLine(in);
                }
            }
        } catch (Throwable ignored) {
            // A missing or unreadable backup is treated as absent.
        }
        return null;
    }

    void write(String token) {
        // Null or blank tokens are never written; the stored value is trimmed UTF-8 with no
        // trailing newline.
        if (token == null || token.trim().isEmpty()) return;
        byte[] bytes = token.trim().getBytes(StandardCharsets.UTF_8);
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver resolver = context.getContentResolver();
                Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
                values.put(MediaStore.Downloads.RELATIVE_PATH, PATH);
                // Each call inserts a new row rather than updating an existing one, which is why
                // read orders by date added.
                Uri item = resolver.insert(collection, values);
                if (item != null) {
                    try (OutputStream out = resolver.openOutputStream(item, "w")) {
                        if (out != null) out.write(bytes);
                    }
                }
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "DriveRelay");
                // The mkdirs result is not checked; a failure surfaces as an exception from the
                // stream and is ignored below.
                if (!dir.exists()) dir.mkdirs();
                File file = new File(dir, fileName);
                // Passing false truncates any previous backup rather than appending.
                try (OutputStream out = new FileOutputStream(file, false)) {
                    out.write(bytes);
                }
            }
        } catch (Throwable ignored) {
            // Failing to write the backup is ignored.
        }
    }

    /**
     * Reads only up to the first line break; a null stream or read error gives null.
     */
    private static String readLine(InputStream in) {
        if (in == null) return null;
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            return reader.readLine();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Produces the first 20 hex characters, 10 bytes, of the SHA-256 digest of the UTF-8 value; a
     * null key throws inside the try and yields "unknown".
     */
    private static String shortHash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : digest) out.append(String.format(Locale.US, "%02x", b & 0xff));
            return out.substring(0, 20);
        } catch (Throwable ignored) {
            return "unknown";
        }
    }
}
