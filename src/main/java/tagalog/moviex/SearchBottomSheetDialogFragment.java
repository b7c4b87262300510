package tagalog.moviex;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet that searches a SQLite file downloaded once into app storage and opens the chosen
 * row's link in a screen chosen by its prefix.
 */
public class SearchBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private static final String DB_URL = "https://files.example/anime_v4.db";

    private EditText etSearch;
    private ImageView btnClear;
    private TextView tvDbStatus;
    private RecyclerView rvSearchResults;

    private SearchAdapter adapter;
    private List<AnimeItem> resultsList = new ArrayList<>();
    private SQLiteDatabase database;
    /** Set by onDestroy, with database, under this fragment's lock. */
    private boolean destroyed;
    private String detectedTableName = "";
    private String initialQuery = "";

    // Factory method na tumatanggap ng data mula sa kategorya para sa search text
    public static SearchBottomSheetDialogFragment newInstance(String category) {
        // The category is not used as a filter. It becomes the text typed into the search box once
        // the database is ready.
        SearchBottomSheetDialogFragment fragment = new SearchBottomSheetDialogFragment();
        Bundle args = new Bundle();
        args.putString("category_key", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_dialog, container, false);

        etSearch = view.findViewById(R.id.etSearch);
        btnClear = view.findViewById(R.id.btnClear);
        tvDbStatus = view.findViewById(R.id.tvDbStatus);
        rvSearchResults = view.findViewById(R.id.rvSearchResults);

        // Kukunin ang paunang search text na ipinasa sa newInstance
        if (getArguments() != null) {
            // The "" default keeps initialQuery non-null when the key is missing, so the isEmpty
            // check later needs no null guard.
            initialQuery = getArguments().getString("category_key", "");
        }

        rvSearchResults.setLayoutManager(new LinearLayoutManager(getContext()));
        // The sheet is dismissed before any activity starts. The prefix checks run in order, so
        // "site:" links are caught before the plain http branch. Both "/" links and anything
        // unmatched, including an empty string after trimming, go to mylist.
        adapter = new SearchAdapter(resultsList, item -> {
                    if (item != null && item.url != null) {
                        // LINIS: Alisin ang mga sapot na spaces sa magkabilang dulo
                        String rawUrl = item.url.trim();

                        // Isasara ang Bottom Sheet Dialog pagkatapos makapili ng anime
                        dismiss();

                        // 1. ABANG PANLABAS NA WEBSITE (Kapag nagsisimula sa "site:http:" o "site:https:")
                        if (rawUrl.startsWith("site:http://") || rawUrl.startsWith("site:https://")) {
                            // Kunin ang totoong link sa pamamagitan ng pagputol ng unang 5 titik na "site:"
                            String externalUrl = rawUrl.substring(5);
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                            startActivity(browserIntent);
                        }
                        // 2. KUNG NAGSISIMULA SA "/" (dadalhin sa mylist)
                        else if (rawUrl.startsWith("/")) {
                            Intent intent = new Intent(getContext(), mylist.class);
                            intent.putExtra("TARGET_URL", rawUrl);
                            intent.putExtra("TITLE", item.title);
                            intent.putExtra("IMG", item.img);
                            startActivity(intent);
                        }
                        // 3. KUNG DIREKTANG LINK NA NAGSISIMULA SA http o https (dadalhin sa play)
                        else if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) {
                            Intent intent = new Intent(getContext(), play.class);
                            intent.putExtra("TARGET_URL", rawUrl);
                            intent.putExtra("TITLE", item.title);
                            intent.putExtra("IMG", item.img);
                            startActivity(intent);
                        }
                        // 4. IBA PANG URI NG LINK
                        else {
                            // Dadalhin din natin ito sa mylist.
                            Intent intent = new Intent(getContext(), mylist.class);
                            intent.putExtra("TARGET_URL", rawUrl);
                            intent.putExtra("TITLE", item.title);
                            intent.putExtra("IMG", item.img);
                            startActivity(intent);
                        }
                    }
                }
        );
        rvSearchResults.setAdapter(adapter);

        // Ang X button sa search box para mabilis na i-clear ang texts
        btnClear.setOnClickListener(v -> etSearch.setText(""));

        // Awtomatikong maghanap habang nagta-type sa aktual na database
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means whitespace-only input hides the clear button and empties the
                // results. Every change runs a query on the UI thread.
                String query = s.toString().trim();
                btnClear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                searchDatabase(query);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Simulan ang pagda-download at pagbabasa ng database file
        syncAndOpenDatabase();

        return view;
    }

    private void syncAndOpenDatabase() {
        new Thread(() -> {
            try {
                // If the fragment is detached before the thread runs, nothing is loaded and the
                // status text stays as it is.
                if (getContext() == null) return;

                File dbFile = new File(requireContext().getFilesDir(), "anime_v4.db");

                // I-download muna ang database file mula sa server kung wala pa dito sa phone storage
                if (!dbFile.exists()) {
                    // The download only happens when the file is absent. An existing file is
                    // reused as-is on every later open.
                    URL url = new URL(DB_URL);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();

                    // It is written to a part file and renamed once whole, so a dropped download
                    // leaves no file that a later open would reuse.
                    File part = new File(dbFile.getPath() + ".part");
                    try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(part)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        // read returns -1 at end of stream, so the loop stops there. A read of 0
                        // would also end it.
                        while ((len = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    } finally {
                        conn.disconnect();
                    }
                    if (!part.renameTo(dbFile)) throw new IOException("Cannot save " + dbFile.getName());
                }

                // Buksan ang downloaded SQLite database file nang read-only. A sheet already
                // destroyed closes it at once.
                SQLiteDatabase opened = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                synchronized (this) {
                    database = opened;
                    if (destroyed) opened.close();
                }

                // Automatikong alamin ang pangalan ng unang table sa loob ng SQLite file
                Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name!='android_metadata'", null);
                // Only the first row returned is used. If the file has no other table,
                // detectedTableName stays "" and every search returns nothing.
                if (c.moveToFirst()) {
                    detectedTableName = c.getString(0);
                }
                c.close();

                // Setting the text fires onTextChanged, which runs the first search. That is why
                // this is posted only after database and detectedTableName are assigned.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        tvDbStatus.setVisibility(View.GONE); // Itago ang status text kapag handa na ang database
                        if (!initialQuery.isEmpty()) {
                            etSearch.setText(initialQuery);
                            etSearch.setSelection(initialQuery.length());
                        }
                    });
                }

            } catch (Exception e) {
                // On failure the status text stays visible with the message, and searches keep
                // returning empty because the guard below stops them.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        tvDbStatus.setText("Database error: " + e.getMessage());
                    });
                }
            }
        }).start();
    }

    // Metodong maghahanap ng hahanapin sa loob mismong database engine ng SQLite
    private void searchDatabase(String query) {
        // With no database, no table, or an empty query, the list is cleared and redrawn, so old
        // results never linger.
        if (database == null || detectedTableName.isEmpty() || query.isEmpty()) {
            resultsList.clear();
            adapter.notifyDataSetChanged();
            return;
        }

        resultsList.clear();
        Cursor cursor = null;
        try {
            // Limitado sa 50 na resulta
            String searchQuery = "SELECT * FROM " + detectedTableName + " WHERE title LIKE ? OR cat LIKE ? LIMIT 50";
            cursor = database.rawQuery(searchQuery, new String[]{"%" + query + "%", "%" + query + "%"});

            if (cursor != null && cursor.moveToFirst()) {
                // Kuha ang mga index columns para maiwasan ang mga crash kapag nagmali ng pangalan sa SQL file
                int idIdx = cursor.getColumnIndex("id");
                int titleIdx = cursor.getColumnIndex("title");
                int urlIdx = cursor.getColumnIndex("url");
                int imgIdx = cursor.getColumnIndex("img");
                int catIdx = cursor.getColumnIndex("cat");

                do {
                    int id = (idIdx != -1) ? cursor.getInt(idIdx) : 0;
                    String title = (titleIdx != -1) ? cursor.getString(titleIdx) : "";
                    String url = (urlIdx != -1) ? cursor.getString(urlIdx) : "";
                    String img = (imgIdx != -1) ? cursor.getString(imgIdx) : "";
                    String cat = (catIdx != -1) ? cursor.getString(catIdx) : "";

                    resultsList.add(new AnimeItem(id, title, url, img, cat));

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // If a row fails part way, the rows read so far stay in the list and are still shown.
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        // Itulak ang updated na datos pabalik sa RecyclerView screen
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // The file was opened read-only, so closing it here drops only the connection.
        super.onDestroy();
        // Isara ang database connection pagkasara ng sheet
        synchronized (this) {
            destroyed = true;
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
    }
}
