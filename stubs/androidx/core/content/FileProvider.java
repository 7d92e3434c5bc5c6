/*
 * Stand-in for androidx.core's FileProvider: no registry reachable here serves androidx AARs.
 * It maps files under the <cache-path> roots named in the provider's
 * android.support.FILE_PROVIDER_PATHS meta-data to content://authority/name/relative-path Uris and
 * serves them read-only.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only <cache-path> roots are read, unlike androidx's FileProvider, which also maps files-path,
 * external-path and the other root tags. Nor does it check on attach, as androidx does, that the
 * provider is not exported and grants Uri permissions.
 */
public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
                String rootPath = root.getValue().getCanonicalPath();
                if (path.startsWith(rootPath + File.separator)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(root.getKey()).appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/")).build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    /** Reads the named roots from the provider's paths resource. */
    private static Map<String, File> roots(Context context, String authority) throws IOException {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Unknown authority " + authority);
        Map<String, File> roots = new LinkedHashMap<>();
        try (XmlResourceParser parser = info.loadXmlMetaData(pm, META_DATA)) {
            if (parser == null) throw new IllegalArgumentException("Missing " + META_DATA + " meta-data");
            int type;
            while ((type = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                if (type != XmlResourceParser.START_TAG || !"cache-path".equals(parser.getName())) continue;
                String path = parser.getAttributeValue(null, "path");
                roots.put(parser.getAttributeValue(null, "name"), new File(context.getCacheDir(), path == null ? "" : path));
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException(e);
        }
        return roots;
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        try {
            File root = uri.getPathSegments().isEmpty() ? null : roots(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
            if (root == null) throw new FileNotFoundException("No root for " + uri);
            java.util.List<String> segments = uri.getPathSegments();
            File file = new File(root, String.join(File.separator, segments.subList(1, segments.size()))).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator)) throw new FileNotFoundException("Outside root: " + uri);
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode but "r" is refused, unlike androidx, which also opens files for writing.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read-only provider");
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try { file = fileFor(uri); } catch (FileNotFoundException e) { return null; }
        // The projection is ignored and both columns are always returned, unlike androidx, which
        // returns only the requested ones.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
        if (type == null && name != null && name.endsWith(".apk")) type = "application/vnd.android.package-archive";
        return type == null ? "application/octet-stream" : type;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("No external inserts"); }
    /**
     * Delete throws here, unlike androidx, which deletes the file and returns 1 or 0.
     */
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("No external deletes"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("No external updates"); }
}
