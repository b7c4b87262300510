/*
 * Lists the catalogue entries of one category, named by the "category" extra, and opens the entry
 * the user taps. onCreate wires the views and adapter, then syncAndOpenDatabase works on a
 * background thread: it downloads the SQLite catalogue into app storage if the file is absent,
 * opens it read-only, takes the first user table it finds and calls loadCategoryItems.
 * loadCategoryItems queries that table and posts the rows to the UI thread. The database field is
 * shared by that thread and onDestroy, which coordinate through the activity's lock and the
 * destroyed flag.
 */
package tagalog.moviex;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class anime_list extends AppCompatActivity {

    private static final String DB_URL = "https://data.example/anime/main/anime_v4.db";
    
    private ImageView btnBack, btnSearch;
    private TextView tvCategoryTitle;
    private RelativeLayout tvStatus;
    private RecyclerView rvAnimeList;
    private SearchAdapter adapter;
    /**
     * The adapter holds this same list; the shown code changes it only inside the runOnUiThread
     * block of loadCategoryItems.
     */
    private final List<AnimeItem> itemsList = new ArrayList<>();
    private SQLiteDatabase database;
    /** Set by onDestroy, with database, under this activity's lock. */
    private boolean destroyed;
    /**
     * Stays empty until step 3 finds a table; loadCategoryItems treats empty as nothing to show.
     */
    private String detectedTableName = "";
    /**
     * Stays empty when the intent has no "category" extra, and then no query runs and the status
     * view appears.
     */
    private String selectedCategory = "";
    private String selectedTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.anime_list);

        btnBack = findViewById(R.id.btnBack);
        btnSearch = findViewById(R.id.btnSearch);
        tvCategoryTitle = findViewById(R.id.tvCategoryTitle);
        tvStatus = findViewById(R.id.tvStatus);
        rvAnimeList = findViewById(R.id.rvAnimeList);

        // Handle incoming category intent
        if (getIntent() != null && getIntent().hasExtra("category")) {
            // getStringExtra can still give null if the extra was put as null; loadCategoryItems
            // checks for that.
            selectedCategory = getIntent().getStringExtra("category");
        }

        // Handle incoming title intent
        if (getIntent() != null && getIntent().hasExtra("title")) {
            selectedTitle = getIntent().getStringExtra("title");
            // The header changes only for a non-empty title; otherwise the layout's own text
            // stays.
            if (selectedTitle != null && !selectedTitle.isEmpty()) {
                tvCategoryTitle.setText(selectedTitle);
            }
        }

        btnBack.setOnClickListener(v -> finish());

        btnSearch.setOnClickListener(v -> {
            SearchBottomSheetDialogFragment searchPopup = new SearchBottomSheetDialogFragment();
            searchPopup.show(getSupportFragmentManager(), "search_popup");
        });

        rvAnimeList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SearchAdapter(itemsList, item -> openItem(this, item));

        rvAnimeList.setAdapter(adapter);
        syncAndOpenDatabase();
    }

    /**
     * Opens a catalogue item by its link's prefix: "site:" links in the browser, http links in
     * play, anything else in mylist.
     */
    static void openItem(Activity activity, AnimeItem item) {
        // openItem is static and takes the activity as a parameter, so it reads no field of this
        // screen.
        if (item == null || item.url == null) return;
        String rawUrl = item.url.trim();

        if (rawUrl.startsWith("site:http://") || rawUrl.startsWith("site:https://")) {
            // External Website -> Open Browser
            String externalUrl = rawUrl.substring(5);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
            activity.startActivity(browserIntent);
        }
        else if (rawUrl.startsWith("http")) {
            // Internal Video -> Open Player
            Intent intent = new Intent(activity, play.class);
            intent.putExtra("TARGET_URL", rawUrl); 
            intent.putExtra("TITLE", item.title);
            intent.putExtra("IMG", item.img);
            activity.startActivity(intent);
        }
        else {
            // Internal Category -> Open mylist
            Intent intent = new Intent(activity, mylist.class);
            // Every other value goes to mylist, including an empty url after trimming.
            intent.putExtra("TARGET_URL", rawUrl);
            intent.putExtra("TITLE", item.title);
            intent.putExtra("IMG", item.img);
            activity.startActivity(intent);
        }
    }

    // ---------- SYNC & DB LOGIC ----------

    private void syncAndOpenDatabase() {
        // Download, open and query run off the main thread, and every view change is posted back
        // with runOnUiThread.
        new Thread(() -> {
            try {
                // 1. Download/Verify DB
                File dbFile = new File(getFilesDir(), "anime_v4.db");
                // The download runs only when the file is absent; an existing copy is never
                // refreshed here.
                if (!dbFile.exists()) {
                    URL url = new URL(DB_URL);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // Renamed once whole, so a dropped download leaves no file to be taken for it.
                    File part = new File(dbFile.getPath() + ".part");
                    try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(part)) {
                        // read returns -1 at end of stream and never 0 for a non-empty buffer, so
                        // "> 0" ends the loop exactly at the end.
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = is.read(buffer)) > 0) fos.write(buffer, 0, len);
                    } finally { conn.disconnect(); }
                    if (!part.renameTo(dbFile)) throw new IOException("Cannot save " + dbFile.getName());
                }

                // 2. Open DB; a screen already destroyed closes it at once.
                SQLiteDatabase opened = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                // Paired with the block in onDestroy: either onDestroy sees database set and
                // closes it, or this thread sees destroyed already true and closes it.
                synchronized (this) {
                    database = opened;
                    if (destroyed) opened.close();
                }

                // 3. Detect Table Name
                Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name!='android_metadata'", null);
                // Takes whichever table SQLite lists first; with no user table the name stays
                // empty and loading shows the status view.
                if (c.moveToFirst()) detectedTableName = c.getString(0);
                c.close();

                // 4. Load Items
                loadCategoryItems();

            } catch (Exception e) {
                e.printStackTrace();
                // A failed download, rename or open shows the status view and leaves the list
                // empty.
                runOnUiThread(() -> tvStatus.setVisibility(View.VISIBLE));
            }
        }).start();
    }

    private void loadCategoryItems() {
        // If any piece is missing, the status view is shown and no query runs.
        if (database == null || detectedTableName.isEmpty() || selectedCategory == null || selectedCategory.isEmpty()) {
            runOnUiThread(() -> tvStatus.setVisibility(View.VISIBLE));
            return;
        }

        // Filled here and swapped into itemsList on the UI thread, where the adapter reads it.
        List<AnimeItem> loaded = new ArrayList<>();
        Cursor cursor = null;

        try {
            // 5. Query by category ordered by title ascending
            String sql = "SELECT * FROM " + detectedTableName + " WHERE cat = ? ORDER BY title ASC";
            cursor = database.rawQuery(sql, new String[]{selectedCategory});

            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex returns -1 for a missing column, and such fields fall back to 0
                // or "" below.
                int iId = cursor.getColumnIndex("id");
                int iTitle = cursor.getColumnIndex("title");
                int iUrl = cursor.getColumnIndex("url");
                int iImg = cursor.getColumnIndex("img");
                int iCat = cursor.getColumnIndex("cat");

                do {
                    int id = (iId != -1) ? cursor.getInt(iId) : 0;
                    String title = (iTitle != -1) ? cursor.getString(iTitle) : "";
                    String url = (iUrl != -1) ? cursor.getString(iUrl) : "";
                    String img = (iImg != -1) ? cursor.getString(iImg) : "";
                    String cat = (iCat != -1) ? cursor.getString(iCat) : "";
                    loaded.add(new AnimeItem(id, title, url, img, cat));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) { e.printStackTrace(); } 
        finally { if (cursor != null) cursor.close(); }

        // 6. Update UI
        runOnUiThread(() -> {
            // The contents are replaced as a whole. If the query threw partway, loaded still holds
            // the rows read so far, and those are shown.
            itemsList.clear();
            itemsList.addAll(loaded);
            if (adapter != null) adapter.notifyDataSetChanged();
            // An empty result shows the status view and hides the list.
            if (itemsList.isEmpty()) {
                tvStatus.setVisibility(View.VISIBLE);
                rvAnimeList.setVisibility(View.GONE);
            } else {
                tvStatus.setVisibility(View.GONE);
                rvAnimeList.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            destroyed = true;
            // The isOpen check keeps this from closing twice after the sync thread has already
            // closed it.
            if (database != null && database.isOpen()) database.close();
        }
    }
}
