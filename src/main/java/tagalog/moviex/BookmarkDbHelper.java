/*
 * Stores bookmarks as title and link rows in one SQLite table and returns them newest first, by
 * descending AUTOINCREMENT id. saveBookmark checks for an existing row with the link before
 * inserting, and deleteBookmark removes by link. The link therefore acts as the key, though the
 * table has no unique constraint.
 */
package tagalog.moviex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved bookmarks (title and link) in a local SQLite table, listed newest first.
 */
public class BookmarkDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "bookmarks.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "bookmarks";

    public static class BookmarkItem {
        public String title;
        public String url;

        public BookmarkItem(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    public BookmarkDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and its bookmarks, then creates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void saveBookmark(String title, String url) {
        // One bookmark per link, as the web pages' store keeps: saving a link again keeps the first.
        if (DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "url = ?", new String[]{url}) > 0) return;
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        getWritableDatabase().insert(TABLE, null, values);
    }

    public List<BookmarkItem> getAllBookmarks() {
        List<BookmarkItem> list = new ArrayList<>();
        // Only the two columns are fetched, in that order, so index 0 is the title and 1 the link;
        // the cursor closes when the block ends.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"title", "url"},
                null, null, null, null, "id DESC")) {
            while (cursor.moveToNext()) {
                list.add(new BookmarkItem(cursor.getString(0), cursor.getString(1)));
            }
        }
        return list;
    }

    public void deleteBookmark(String url) {
        // Deletes every row with this link; a link that is not stored changes nothing.
        getWritableDatabase().delete(TABLE, "url = ?", new String[]{url});
    }
}
