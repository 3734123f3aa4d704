/*
 * Serves app files read-only through content URIs. getFileCategory turns the URI path prefix into
 * a category number, UnitSettings.kindOf turns that number into a kind, and the kind chooses the
 * MIME type, the file to open and the name and size that query reports. For kind 0, the last path
 * segment is a memo id, and the file path comes from that memo's record in the campaign database.
 * For the other kinds, the last segment names a file in the app's files directory. Insert, update
 * and delete change nothing.
 */
package com.belnebex.android.tabletmeasure.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.belnebex.android.tabletmeasure.app.TabletMeasure;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.data.Memo;
import app.data.UnitSettings;

public class FileProvider extends ContentProvider {

    public static final Uri contentUri = Uri.parse("content://com.belnebex.android.tabletmeasure.files");

    public FileProvider() {
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Prefixes are tested in order, so /campaign/dataset/x gives 4 before the broader /campaign/
     * test can give 3, and any other path, such as /exports/a.csv, gives 2.
     */
    public static int getFileCategory(Uri uri) {
        if(uri.getPath().startsWith("/memo/audio/"))
            return 1;
        else if(uri.getPath().startsWith("/campaign/dataset/"))
            return 4;
        else if(uri.getPath().startsWith("/campaign/"))
            return 3;
        else
            return 2;
    }

    @Override
    public final String getType(Uri uri) {
        // A kind outside 0 to 3 falls through to a null type.
        switch(UnitSettings.kindOf(getFileCategory(uri))) {
            case 0:
                return "audio/3gpp";
            case 1:
                return "text/csv";
            case 2:
            case 3:
                return "application/zip";
        }
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final boolean onCreate() {
        return false;
    }

    /**
     * Resolves name under the files directory and returns it only if its canonical path stays
     * inside that directory. A name such as ../x, or a link that leads outside, gives null, and so
     * does an IOException.
     */
    private File filesDirFile(String name) {
        File base = getContext().getFilesDir();
        File file = new File(base, name);
        try {
            // The trailing separator stops a sibling directory whose name starts with the same
            // text from passing the prefix test.
            String basePath = base.getCanonicalPath() + File.separator;
            if(file.getCanonicalPath().startsWith(basePath))
                return file;
        } catch (IOException ignored) { }
        return null;
    }

    @Override
    public final ParcelFileDescriptor openFile (Uri uri, String mode) throws FileNotFoundException {
        File file = null;
        switch(UnitSettings.kindOf(getFileCategory(uri))) {
            case 0:
                // audio memo recordings are stored at the path kept in the memo
                Memo memo = TabletMeasure.getDatabase(getContext()).getMemo(Integer.parseInt(uri.getLastPathSegment()));
                file = new File(memo.data);
                break;
            case 1:
            case 2:
            case 3:
                file = filesDirFile(uri.getLastPathSegment());
                break;
        }

         // A null file, from an escaping name or an unknown kind, or a file that does not exist,
         // ends in FileNotFoundException. Files are opened read-only whatever mode was asked for.
         if(file != null && file.exists())
             return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

        throw new FileNotFoundException(uri.getPath());
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Always exactly one row, with only the columns the caller asked for; no projection asks
        // for the default name and size columns.
        if (projection == null)
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor result = new MatrixCursor(projection,1);
        Object[] entry = new Object[projection.length];

        final int fileCat = getFileCategory(uri);
        // The memo is fetched only for category 1, and only the kind-0 branches below read it.
        Memo memo = null;

        if (fileCat == 1)
            memo = TabletMeasure.getDatabase(getContext()).getMemo(Integer.parseInt(uri.getLastPathSegment()));

        for(int i = 0; i < entry.length; ++i) {
            if(OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                switch(UnitSettings.kindOf(fileCat)) {
                    case 0:
                        // Slashes in the memo name become underscores so the display name cannot
                        // look like a path, for example "a/b" becomes "a_b.3gp".
                        entry[i] = memo.name.replace('/', '_') + ".3gp";
                        break;
                    case 1:
                    case 2:
                    case 3:
                        entry[i] = uri.getLastPathSegment();
                        break;
                }
            } else if(OpenableColumns.SIZE.equals(projection[i])) {
                switch(UnitSettings.kindOf(fileCat)) {
                    case 0:
                        // The size is reported as the file's byte count in string form.
                        entry[i] = String.valueOf(new File(memo.data).length());
                        break;
                    case 1:
                    case 2:
                    case 3:
                        File sizeFile = filesDirFile(uri.getLastPathSegment());
                        // A name that resolves outside the files directory reports a size of 0.
                        entry[i] = String.valueOf(sizeFile != null ? sizeFile.length() : 0L);
                        break;
                }
            }
        }

        result.addRow(entry);

        return result;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
