/*
 * Content provider that the tests register under the media store authority. Every query, whatever
 * its uri, selection or sort, returns all entries of the shared rows list as a cursor with title,
 * data path and duration columns. Insert, update, delete and getType do nothing.
 */
package tagalog.moviex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** The device's media provider as the tests fill it: title, path and duration of each track. */
public class MediaRows extends ContentProvider {
    /**
     * Static and shared across tests, so each test must clear it before adding to it. Each array
     * must hold title, path and duration in that order to match the cursor's columns.
     */
    static final List<Object[]> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION});
        for (Object[] row : rows) cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
