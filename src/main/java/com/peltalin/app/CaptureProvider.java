/*
 * Maps each content URI to a cache file by its last path segment: "update.apk" resolves to that
 * file in the cache root, and every other name resolves to the photo under the capture
 * subdirectory. openFile, query and getType all use this same test, so a URI gets a matching file,
 * display name and MIME type. Insert, delete and update change nothing.
 */
package com.peltalin.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// Serves two files from the cache dir over content:// URIs: the photo taken for a
// scan (writable, so a camera app can store it) and a downloaded update APK
// (read-only).
public class CaptureProvider extends ContentProvider {
    static final String AUTHORITY = "com.peltalin.app.capture";
    static final String NAME = "scan.jpg";
    static final Uri URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
    // Update APK, kept directly in the cache dir.
    static final String UPDATE = "update.apk";
    static final Uri UPDATE_URI = Uri.parse("content://" + AUTHORITY + "/" + UPDATE);

    /**
     * Creates the capture subdirectory on each call, but not the photo file itself; that appears
     * only when openFile opens it with the create flag.
     */
    static File file(Context context) {
        File dir = new File(context.getCacheDir(), "capture");
        dir.mkdirs();
        return new File(dir, NAME);
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The APK is opened read-only whatever mode the caller asks for.
        if (UPDATE.equals(uri.getLastPathSegment())) {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), UPDATE),
                ParcelFileDescriptor.MODE_READ_ONLY);
        }
        if (!NAME.equals(uri.getLastPathSegment())) throw new FileNotFoundException();
        // A mode such as "w" or "rw" creates the file and truncates it, so a new photo replaces
        // the previous one. "r" or a null mode opens it read-only.
        int m = mode != null && mode.contains("w")
            ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
            : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(file(getContext()), m);
    }

    // Reports display name and size of the requested file.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean isUpdate = UPDATE.equals(uri.getLastPathSegment());
        // Any segment other than update.apk reports the photo. If the file does not exist,
        // length() is 0, so the row still comes back with size 0.
        File f = isUpdate ? new File(getContext().getCacheDir(), UPDATE) : file(getContext());
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{isUpdate ? UPDATE : NAME, f.length()});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return UPDATE.equals(uri.getLastPathSegment())
            ? "application/vnd.android.package-archive"
            : "image/jpeg";
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
