/*
 * Downloads a SQLite file of announcements, caches it in app storage, and lists its posts through
 * NewsAdapter. Loading runs on a background thread when the view is created and again on each
 * swipe refresh, which forces a fresh download; otherwise an existing cached file is reused. The
 * database field is opened and closed on that thread, while newsList is changed only on the UI
 * thread, which also refreshes the adapter. A tap on a row opens the first link found in its
 * description.
 */
package tagalog.moviex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment {

    private RecyclerView rvNewsList;
    /**
     * A status layout that shows on a load error or an empty list, and hides when tapped.
     */
    private LinearLayout tvStatus;       
    private SwipeRefreshLayout swipeRefreshLayout;

    private SQLiteDatabase database;
    private final List<NewsItem> newsList = new ArrayList<>();
    private NewsAdapter adapter;

    private static final String DB_URL = "https://cdn.example/announcements/announcement-v2.db";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.news_tab, container, false);

        rvNewsList = view.findViewById(R.id.rvNewsList);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);


        tvStatus = view.findViewById(R.id.tvStatus);

        if (rvNewsList != null) {
            rvNewsList.setLayoutManager(new LinearLayoutManager(requireContext()));

            // Item click opens the first link found in the description
            adapter = new NewsAdapter(newsList, item -> {
                if (item == null) return;
                String rawUrl = extractUrl(item.description);

                if (!rawUrl.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(requireContext(), "No app can open this link", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            rvNewsList.setAdapter(adapter);
        }

        // Click to hide status
        tvStatus.setOnClickListener(v -> tvStatus.setVisibility(View.GONE));

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(() -> syncAndLoadDatabase(true));
        }

        syncAndLoadDatabase(false);
        return view;
    }

    private String extractUrl(String text) {
        if (text == null || text.trim().isEmpty()) return "";
        String[] parts = text.split("\\s+");
        for (String part : parts) {
            if (part.startsWith("http://") || part.startsWith("https://") || part.startsWith("site:") || part.startsWith("/")) {
                return part.trim();
            }
        }
        return "";
    }

    /**
     * The spinner is started here on the calling UI thread, and the outcome stops it:
     * loadLatestPosts on success, the catch block on failure.
     */
    private void syncAndLoadDatabase(boolean forceDownload) {
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);

        new Thread(() -> {
            try {
                // If the fragment is detached, requireContext throws here, and the catch below
                // skips the UI work because isAdded is false.
                File dbFile = new File(requireContext().getFilesDir(), "announcement.db");

                // Any open handle is closed before the file may be replaced and reopened, so one
                // connection is never left open over a file that has been swapped.
                if (database != null && database.isOpen()) database.close();

                if (forceDownload || !dbFile.exists()) {
                    URL url = new URL(DB_URL);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.connect();

                    // Written beside the cached file and renamed over it once whole, so a dropped
                    // download keeps the last good copy. false truncates a part left by one.
                    File part = new File(dbFile.getPath() + ".part");
                    try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(part, false)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = is.read(buffer)) > 0) fos.write(buffer, 0, len);
                    } finally {
                        conn.disconnect();
                    }
                    if (!part.renameTo(dbFile)) throw new IOException("Cannot save " + dbFile.getName());
                }

                // Opened read-only; loadLatestPosts must run only after this assignment, since it
                // returns at once while database is null.
                database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                loadLatestPosts();

            } catch (Exception e) {
                e.printStackTrace();
                // If failed, hide loading and show Error Message
                if (isAdded()) requireActivity().runOnUiThread(() -> {
                    if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                    if (tvStatus != null) tvStatus.setVisibility(View.VISIBLE);
                });
            }
        }).start();
    }

    /**
     * Runs on the worker thread. It reads the posts there, then switches to the UI thread to
     * refill newsList, which the adapter reads, update the views and notify the adapter.
     */
    private void loadLatestPosts() {
        if (database == null) return;

        List<NewsItem> posts = new ArrayList<>();
        Cursor cursor = null;

        try {
            // Sorted by id in descending order, so the highest id comes first in the list.
            String query = "SELECT id, type, description, img, date FROM post ORDER BY id DESC";
            cursor = database.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst()) {
                int idIdx = cursor.getColumnIndex("id");
                int typeIdx = cursor.getColumnIndex("type");
                int descIdx = cursor.getColumnIndex("description");
                int imgIdx = cursor.getColumnIndex("img");
                int dateIdx = cursor.getColumnIndex("date");

                do {
                    // A missing column gives 0 or "" instead of throwing; a SQL NULL value comes
                    // through as null, and the adapter handles that.
                    int id = (idIdx != -1) ? cursor.getInt(idIdx) : 0;
                    String type = (typeIdx != -1) ? cursor.getString(typeIdx) : "";
                    String description = (descIdx != -1) ? cursor.getString(descIdx) : "";
                    String img = (imgIdx != -1) ? cursor.getString(imgIdx) : "";
                    String date = (dateIdx != -1) ? cursor.getString(dateIdx) : "";

                    posts.add(new NewsItem(id, type, description, img, date));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        // Go back to Main Thread to update the UI
        if (isAdded()) requireActivity().runOnUiThread(() -> {
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            newsList.clear();
            newsList.addAll(posts);
            if (adapter != null) adapter.notifyDataSetChanged();

            // Handle Status Visibility
            if (newsList.isEmpty()) {
                if (tvStatus != null) tvStatus.setVisibility(View.VISIBLE);
                if (rvNewsList != null) rvNewsList.setVisibility(View.GONE);
            } else {
                if (tvStatus != null) tvStatus.setVisibility(View.GONE);
                if (rvNewsList != null) rvNewsList.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the read-only handle opened by the last load.
        if (database != null && database.isOpen()) database.close();
    }
}
