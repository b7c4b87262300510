/*
 * Plays one video with ExoPlayer: either content handed in by an ACTION_VIEW intent or a URL
 * passed in the VIDEO_URL extra. It also offers a bottom sheet of the newest catalogue entries.
 * onCreate resolves videoUri through handleIncomingIntent and finishes at once if none was found;
 * otherwise it sets up the top bar and builds the player. onStop releases the player and onStart
 * rebuilds it from videoUri. The sheet opens from the folder button or when playback ends, and
 * fetchDatabaseItems fills it on its own thread from the catalogue file that anime_list also uses.
 */
package tagalog.moviex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class exoplay extends AppCompatActivity {

    private static final String DB_URL = "https://data.example/anime/main/anime_v4.db";
    
    private PlayerView playerView;
    private ExoPlayer player;
    private TextView txtVideoTitle;
    private ProgressBar loadingSpinner;
    private ImageView btnBack, btnFolder, btnDownload;
    private LinearLayout topBar;
    /**
     * Set by handleIncomingIntent or by a video chosen in the sheet; onStart rebuilds the player
     * from it, so a choice made in the sheet survives a stop and start.
     */
    private Uri videoUri;
    /**
     * Can become null when the VIDEO_TITLE extra is missing; onCreate checks for that before
     * showing it.
     */
    private String videoTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exoplay);

        playerView = findViewById(R.id.playerView);
        txtVideoTitle = findViewById(R.id.txtVideoTitle);
        loadingSpinner = findViewById(R.id.loadingSpinner);
        btnBack = findViewById(R.id.btnBack);
        topBar = findViewById(R.id.topBar);
        btnFolder = findViewById(R.id.btnFolder);
        btnDownload = findViewById(R.id.btnDownload);
        // Hidden by default; handleIncomingIntent shows it only on the extra-based path, not for
        // ACTION_VIEW.
        btnDownload.setVisibility(View.GONE);

        btnBack.setOnClickListener(v -> finish());

        if (btnFolder != null) {
            btnFolder.setOnClickListener(v -> showWhatsNewDialog());
        }

        handleIncomingIntent();

        // Null when an ACTION_VIEW intent carries no data or the VIDEO_URL extra is missing or
        // blank, so the screen closes before any player exists; onStart's videoUri check also
        // keeps it from building one.
        if (videoUri == null) {
            Toast.makeText(this, "Invalid or unreadable video target.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (videoTitle != null && !videoTitle.isEmpty()) {
            txtVideoTitle.setText(videoTitle);
        }

        setupControllerVisibility();
        initializePlayer();
    }

    private void showWhatsNewDialog() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        // The inflated list layout has a search button that this sheet hides below.
        View dialogView = getLayoutInflater().inflate(R.layout.whats_new, null);
        
        ImageView dialogBack = dialogView.findViewById(R.id.btnBack);
        ImageView btnSearch = dialogView.findViewById(R.id.btnSearch);
        TextView tvStatus = dialogView.findViewById(R.id.tvStatus);
        RecyclerView rvWhatsNewList = dialogView.findViewById(R.id.rvWhatsNewList);

        if (dialogBack != null) {
            dialogBack.setOnClickListener(v -> bottomSheetDialog.dismiss());
        }
        if (btnSearch != null) {
            btnSearch.setVisibility(View.GONE);
        }

        if (rvWhatsNewList != null) {
            rvWhatsNewList.setLayoutManager(new LinearLayoutManager(this));
        }

        bottomSheetDialog.setContentView(dialogView);
        // The sheet appears before any data arrives; the list or the status text fills in when the
        // callback runs.
        bottomSheetDialog.show();

        // Both callbacks run on the worker thread that fetchDatabaseItems starts, so each one
        // posts its view changes with runOnUiThread.
        fetchDatabaseItems(this, new WhatsNewDataCallback() {
            @Override
            public void onSuccess(List<AnimeItem> items) {
                runOnUiThread(() -> {
                    // A null or empty result shows "No items found." and hides the list.
                    if (items == null || items.isEmpty()) {
                        if (tvStatus != null) {
                            tvStatus.setText("No items found.");
                            tvStatus.setVisibility(View.VISIBLE);
                        }
                        if (rvWhatsNewList != null) rvWhatsNewList.setVisibility(View.GONE);
                    } else {
                        if (tvStatus != null) tvStatus.setVisibility(View.GONE);
                        if (rvWhatsNewList != null) {
                            rvWhatsNewList.setVisibility(View.VISIBLE);
                            // A new adapter is built over the worker's list each time results
                            // arrive.
                            SearchAdapter adapter = new SearchAdapter(items, item -> {
                                if (item == null || item.url == null) return;
                                
                                // The sheet is dismissed before routing, whichever branch follows.
                                bottomSheetDialog.dismiss();
                                
                                String rawUrl = item.url.trim();
                                
                                // Uses the same site: rule as anime_list.openItem: substring(5)
                                // removes "site:".
                                if (rawUrl.startsWith("site:http://") || rawUrl.startsWith("site:https://")) {
                                    // External Website -> Open Browser
                                    String externalUrl = rawUrl.substring(5);
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                                    startActivity(browserIntent);
                                }
                                else if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) {
                                    // Check if the URL is a video stream (contains .mp4, .mkv, or a Google Drive download link)
                                    boolean isVideo = rawUrl.contains(".mp4") || rawUrl.contains(".mkv") || rawUrl.contains("https://drive.google.com/uc?export=download&id=");

                                    if (isVideo) {
                                        // Play it in this player
                                        videoUri = Uri.parse(rawUrl);
                                        videoTitle = item.title;
                                        txtVideoTitle.setText(videoTitle);
                                        // With no live player, for example after onStop, the
                                        // choice is only stored in videoUri and onStart builds a
                                        // player from it.
                                        if (player != null) {
                                            player.setMediaItem(MediaItem.fromUri(videoUri));
                                            player.prepare();
                                            player.play();
                                        }
                                    } else {
                                        // Otherwise open it in play
                                        Intent intent = new Intent(exoplay.this, play.class);
                                        // Unlike openItem, no IMG extra is sent to play.
                                        intent.putExtra("TARGET_URL", rawUrl); 
                                        intent.putExtra("TITLE", item.title);
                                        startActivity(intent);
                                    }
                                }
                                else {
                                    // Internal Category -> Open mylist
                                    Intent intent = new Intent(exoplay.this, mylist.class);
                                    intent.putExtra("TARGET_URL", rawUrl);
                                    intent.putExtra("TITLE", item.title);
                                    intent.putExtra("IMG", item.img);
                                    startActivity(intent);
                                }
                            });
                            rvWhatsNewList.setAdapter(adapter);
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    if (tvStatus != null) {
                        // A Java string joined with a null message reads "Error: null".
                        tvStatus.setText("Error: " + error);
                        tvStatus.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Results come back through this interface because the work runs on a background thread and
     * returns nothing directly.
     */
    interface WhatsNewDataCallback {
        void onSuccess(List<AnimeItem> items);
        void onError(String error);
    }

    /**
     * Static, and uses the context only for getFilesDir, so it touches no views. The file name and
     * URL match anime_list, so both screens share one downloaded file.
     */
    static void fetchDatabaseItems(Context context, WhatsNewDataCallback callback) {
        new Thread(() -> {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            List<AnimeItem> itemsList = new ArrayList<>();
            try {
                File dbFile = new File(context.getFilesDir(), "anime_v4.db");
                // This is the same fetch-once step as in anime_list: it downloads to a .part file
                // and renames it only after the copy completes.
                if (!dbFile.exists()) {
                    URL url = new URL(DB_URL);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // Renamed once whole, so a dropped download leaves no file to be taken for it.
                    File part = new File(dbFile.getPath() + ".part");
                    try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(part)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = is.read(buffer)) > 0) fos.write(buffer, 0, len);
                    } finally { conn.disconnect(); }
                    if (!part.renameTo(dbFile)) throw new IOException("Cannot save " + dbFile.getName());
                }

                // Unlike anime_list, this opens its own connection for each call and closes it in
                // finally.
                db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                
                String detectedTableName = "";
                Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name!='android_metadata'", null);
                if (c.moveToFirst()) detectedTableName = c.getString(0);
                c.close();

                // With no user table, onSuccess gets an empty list and the sheet shows "No items
                // found."
                if (!detectedTableName.isEmpty()) {
                    // Newest ids first, at most 200 rows.
                    String sql = "SELECT * FROM " + detectedTableName + " ORDER BY id DESC LIMIT 200";
                    cursor = db.rawQuery(sql, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // A missing column gives -1 here, and its field falls back to 0 or ""
                        // below.
                        int iId = cursor.getColumnIndex("id");
                        int iTitle = cursor.getColumnIndex("title");
                        int iUrl = cursor.getColumnIndex("url");
                        int iImg = cursor.getColumnIndex("img");
                        int iCat = cursor.getColumnIndex("cat");

                        do {
                            int id = (iId != -1) ? cursor.getInt(iId) : 0;
                            String title = (iTitle != -1) ? cursor.getString(iTitle) : "";
                            String urlStr = (iUrl != -1) ? cursor.getString(iUrl) : "";
                            String img = (iImg != -1) ? cursor.getString(iImg) : "";
                            String cat = (iCat != -1) ? cursor.getString(iCat) : "";
                            itemsList.add(new AnimeItem(id, title, urlStr, img, cat));
                        } while (cursor.moveToNext());
                    }
                }
                // This call sits inside the try, so if onSuccess itself threw, the catch would
                // call onError as well.
                callback.onSuccess(itemsList);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onError(e.getMessage());
            } finally {
                // Runs on every path, including errors, so the cursor and the connection never
                // outlive the thread.
                if (cursor != null) cursor.close();
                if (db != null && db.isOpen()) db.close();
            }
        }).start();
    }

    private void handleIncomingIntent() {
        if (getIntent() == null) return;
        
        String action = getIntent().getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            // getData may return null, which leaves videoUri null and makes onCreate finish.
            videoUri = getIntent().getData();
            if (videoUri != null) {
                videoTitle = getFileNameFromUri(videoUri);
            }
        } else {
            // The download button is offered only for the extra-based path.
            btnDownload.setVisibility(View.VISIBLE);
            String rawUrl = getIntent().getStringExtra("VIDEO_URL");
            videoTitle = getIntent().getStringExtra("VIDEO_TITLE");

            // A null or whitespace-only URL leaves videoUri null.
            if (rawUrl != null && !rawUrl.trim().isEmpty()) {
                videoUri = Uri.parse(rawUrl);
            }

            btnDownload.setOnClickListener(v -> {
                Intent intent = new Intent(this, main_download.class);
                // Passes the same untrimmed extra string that was parsed into videoUri.
                intent.putExtra("download_url", rawUrl);
                startActivity(intent);
            });
         }
    }

    /**
     * Used for ACTION_VIEW titles: the content provider's DISPLAY_NAME for content URIs, otherwise
     * the last path segment.
     */
    private String getFileNameFromUri(Uri uri) {
            String result = null;
            String scheme = uri.getScheme();

            if ("content".equals(scheme)) {
                // try-with-resources closes the cursor; a failing query is ignored and the path
                // fallback below takes over.
                try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (index != -1) {
                            result = cursor.getString(index);
                        }
                    }
                } catch (Exception ignored) {}
            }

            if (result == null) {
                result = uri.getPath();
                if (result != null) {
                    // For example the path "/Movies/ep1.mp4" gives "ep1.mp4"; a path with no slash
                    // is kept whole.
                    int cut = result.lastIndexOf('/');
                    if (cut != -1) {
                        result = result.substring(cut + 1);
                    }
                }
            }
            // Falls back to "Storage Video" when neither a display name nor a path is available.
            return result != null ? result : "Storage Video";
        }

    private void setupControllerVisibility() {
        playerView.setControllerVisibilityListener(new PlayerView.ControllerVisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                if (visibility == View.VISIBLE) {
                    // withStartAction makes the bar visible before it fades in. The fade-out path
                    // sets it to GONE only after the fade ends, so the hidden bar takes no taps.
                    topBar.animate().alpha(1.0f).setDuration(300).withStartAction(() -> {
                        topBar.setVisibility(View.VISIBLE);
                    }).start();
                } else {
                    topBar.animate().alpha(0.0f).setDuration(300).withEndAction(() -> {
                        topBar.setVisibility(View.GONE);
                    }).start();
                }
            }
        });
    }

    @SuppressLint("UnsafeOptInUsageError")
    private void initializePlayer() {
        // Called from onCreate, and from onStart only when player is null, so one player at most
        // is live.
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        MediaItem mediaItem = MediaItem.fromUri(videoUri);
        player.setMediaItem(mediaItem);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // The spinner shows only while buffering and is hidden in every other state.
                if (playbackState == Player.STATE_BUFFERING) {
                    loadingSpinner.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_ENDED) {
                    loadingSpinner.setVisibility(View.GONE);
                    // The controller's fade may have left the bar at alpha 0, so it is restored to
                    // full here. Each ended playback also opens another sheet.
                    topBar.setVisibility(View.VISIBLE);
                                    topBar.setAlpha(1.0f);
                                    
                                    // Show the list of new items when playback ends
                                    showWhatsNewDialog(); 
                } else {
                    loadingSpinner.setVisibility(View.GONE);
                }
            }
        });

        player.prepare();
        // Playback starts by itself once preparation finishes.
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start onCreate has already built the player, so this only rebuilds after
        // onStop has released it.
        if (player == null && videoUri != null) {
            initializePlayer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releasing on stop frees the decoder while the screen is hidden; no position is saved, so
        // the rebuilt player starts the item from the beginning.
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers a destroy without a prior onStop; releasePlayer is harmless to call twice.
        releasePlayer();
    }

    private void releasePlayer() {
        // The null check and reset make repeated calls a no-op.
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
