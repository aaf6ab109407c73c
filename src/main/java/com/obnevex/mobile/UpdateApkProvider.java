/*
 * Read-only content provider that exposes exactly one file, updates/update.apk in the app's files
 * directory, at a single content URI under the package name plus ".updates". Every read first
 * checks that the requested URI equals that one URI and that the file exists. openFile returns a
 * read-only descriptor, query reports a fixed display name and the current size, and insert,
 * update and delete always throw.
 */
package com.obnevex.mobile;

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

public final class UpdateApkProvider extends ContentProvider {
    static final String MIME = "application/vnd.android.package-archive";
    static File file(Context context) { return new File(new File(context.getFilesDir(), "updates"), "update.apk"); }
    static Uri uri(Context context) { return Uri.parse("content://" + context.getPackageName() + ".updates/apk/update.apk"); }

    /**
     * Only an exact match with the single URI is accepted, so no other path under the authority
     * can reach a file.
     */
    private File allowed(Uri value) throws FileNotFoundException {
        if (!value.equals(uri(getContext()))) throw new FileNotFoundException("Unknown update URI");
        File file = file(getContext()); if (!file.isFile()) throw new FileNotFoundException("Update missing"); return file;
    }
    /**
     * Nothing is set up here because the file and URI are rebuilt from the context on each call.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri value) { if (!value.equals(uri(getContext()))) throw new IllegalArgumentException("Unknown update URI"); return MIME; }
    @Override public ParcelFileDescriptor openFile(Uri value, String mode) throws FileNotFoundException {
        // Only mode "r" is allowed; "w", "rw" or "rwt" are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(allowed(value), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * An unknown URI or a missing file yields null rather than an exception.
     */
    @Override public Cursor query(Uri value, String[] projection, String selection, String[] arguments, String sort) {
        try {
            // A null projection defaults to the display name and size columns.
            File file = allowed(value); if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection); Object[] row = new Object[projection.length];
            // Columns other than display name and size get null. The display name is fixed and
            // does not follow the file's name on disk.
            for (int index = 0; index < projection.length; index++) row[index] = OpenableColumns.DISPLAY_NAME.equals(projection[index]) ? "ObneVex-update.apk" : OpenableColumns.SIZE.equals(projection[index]) ? Long.valueOf(file.length()) : null;
            cursor.addRow(row); return cursor;
        } catch (FileNotFoundException error) { return null; }
    }
    @Override public Uri insert(Uri value, ContentValues values) { throw new UnsupportedOperationException("Read only"); }
    @Override public int update(Uri value, ContentValues values, String where, String[] arguments) { throw new UnsupportedOperationException("Read only"); }
    @Override public int delete(Uri value, String where, String[] arguments) { throw new UnsupportedOperationException("Read only"); }
}
