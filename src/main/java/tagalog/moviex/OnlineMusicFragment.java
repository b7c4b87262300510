/*
 * Shows a list of online audio entries read from an SQLite file that is downloaded once into the
 * app's files directory and reused on later loads. onCreateView builds a swipe-to-refresh wrapper
 * around a RecyclerView in code and starts a load, and a swipe starts a load that forces a fresh
 * download. Each load runs on a new thread that fetches the file when it is absent, reads rows
 * from one table and hands them to the UI thread. There the rows replace allOnlineAudio and the
 * last search is reapplied through filter. The adapter is bound to filteredOnlineAudio, so
 * filter's in-place changes plus notifyDataSetChanged are what update the screen.
 */
package tagalog.moviex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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

public class OnlineMusicFragment extends Fragment {

    /**
     * Remote database; its local copy is kept as "mymusic.db" in the app's files directory.
     */
    private static final String ONLINE_DB_URL = "https://cdn.jsdelivr.net/gh/example-user/jjjj@main/mymusic.db";
    private RecyclerView recyclerView;
    private Mp3FilesAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Every row from the last successful load; it is only replaced on the UI thread.
     */
    private final List<AudioModel> allOnlineAudio = new ArrayList<>();
    /**
     * The same list instance is handed to the adapter, so it must be changed in place and never
     * reassigned.
     */
    private final List<AudioModel> filteredOnlineAudio = new ArrayList<>();
    /**
     * Last query given to filter, reapplied after every reload so a refresh keeps the current
     * search; empty means show everything.
     */
    private String currentSearchQuery = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built in code rather than inflated from a layout.
        swipeRefreshLayout = new SwipeRefreshLayout(requireContext());
        swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        swipeRefreshLayout.setColorSchemeColors(0xFF00E5FF);

        recyclerView = new RecyclerView(requireContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        
        adapter = new Mp3FilesAdapter(requireContext(), filteredOnlineAudio);
        recyclerView.setAdapter(adapter);
        
        swipeRefreshLayout.addView(recyclerView);
        swipeRefreshLayout.setOnRefreshListener(() -> syncAndLoadOnlineDb(true));

        // The first load reuses an existing local copy, so the network is only used when no copy
        // exists.
        syncAndLoadOnlineDb(false);

        return swipeRefreshLayout;
    }

    /**
     * With forceRefresh true the local copy is deleted and downloaded again; with false an
     * existing copy is read as is.
     */
    private void syncAndLoadOnlineDb(boolean forceRefresh) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        
        new Thread(() -> {
            try {
                File localDbFile = new File(requireContext().getFilesDir(), "mymusic.db");
                
                // Deleting before the download means a failed refresh leaves no copy, so the next
                // non-forced load tries the network again.
                if (forceRefresh && localDbFile.exists()) {
                    localDbFile.delete();
                }

                if (!localDbFile.exists()) {
                    URL url = new URL(ONLINE_DB_URL);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Ten seconds for the connection and ten for each read; a timeout ends up in
                    // the catch below.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.connect();

                    // Written to a part file and renamed once whole, so a dropped download leaves
                    // no file that a later load would take for the list.
                    File part = new File(localDbFile.getPath() + ".part");
                    try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
                        byte[] buffer = new byte[1024];
                        int count;
                        while ((count = input.read(buffer)) > 0) {
                            output.write(buffer, 0, count);
                        }
                    } finally {
                        connection.disconnect();
                    }
                    // A failed rename becomes an IOException and is reported through the same
                    // toast as a failed download.
                    if (!part.renameTo(localDbFile)) throw new IOException("Cannot save " + localDbFile.getName());
                }

                // Read into this thread's own list; the UI thread swaps it in before it filters.
                List<AudioModel> loaded = new ArrayList<>();
                try (SQLiteDatabase db = SQLiteDatabase.openDatabase(localDbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY)) {
                    String tableName = "";
                    // Takes whichever table the query returns first, skipping Android's own
                    // metadata table.
                    Cursor tCursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name!='android_metadata'", null);
                    if (tCursor.moveToFirst()) tableName = tCursor.getString(0);
                    tCursor.close();

                    // With no such table the loaded list stays empty, and the UI thread then
                    // clears what is shown.
                    if (!tableName.isEmpty()) {
                        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            // A missing column gives -1, so rows fall back to "Unknown Title" and
                            // an empty URL instead of failing.
                            int titleIdx = cursor.getColumnIndex("title");
                            int urlIdx = cursor.getColumnIndex("url");
                            do {
                                String title = titleIdx != -1 ? cursor.getString(titleIdx) : "Unknown Title";
                                String url = urlIdx != -1 ? cursor.getString(urlIdx) : "";
                                loaded.add(new AudioModel(title, url, "Online"));
                            } while (cursor.moveToNext());
                        }
                        if (cursor != null) cursor.close();
                    }
                }

                // Once the fragment is detached getActivity is null and the result is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        allOnlineAudio.clear();
                        allOnlineAudio.addAll(loaded);
                        filter(currentSearchQuery);
                        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                    });
                }

            } catch (Exception e) {
                // Download, rename and database errors all arrive here; the spinner is stopped and
                // the message shown as a toast.
                e.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(getContext(), "Failed to refresh online music: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                }
            }
        }).start();
    }

    /**
     * Rebuilds the shown list from allOnlineAudio; it changes the adapter's list, so it must run
     * on the main thread. An empty query copies everything; otherwise a title matches when its
     * lowercase form contains the query, e.g. "Bahay Kubo" matches "kubo". Null titles never
     * match.
     */
    public void filter(String text) {
        currentSearchQuery = text;
        filteredOnlineAudio.clear();
        
        if (!text.isEmpty()) {
            for (AudioModel item : allOnlineAudio) {
                if (item.getTitle() != null && item.getTitle().toLowerCase().contains(text)) {
                    filteredOnlineAudio.add(item);
                }
            }
        } else {
            filteredOnlineAudio.addAll(allOnlineAudio);
        }
        
        // adapter is null until onCreateView runs; an earlier call still records the query for the
        // first load.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
