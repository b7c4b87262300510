/*
 * Runs the audio player screen: it starts and binds a MusicService, hands it a stream URL or a
 * viewed content URI from the launching intent, and mirrors its state into the seek bar, time
 * labels, play icon and a pulsing wave view. A 500 ms main-thread loop polls the service and, when
 * the reported path changes, loads the title and lyrics for the new track. Titles come from the
 * MusicMetaPrefs store keyed by path, then the file's tags, the service's title or the file name.
 * Lyrics come from the store, then the file's embedded ID3v2 frame, then an online request on a
 * worker thread. Edits from the metadata dialog go to the store and, for local files, into the
 * file's tags.
 */
package tagalog.moviex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONObject;

public class mp3player extends Activity {

    /**
     * Request codes that tell the two permission answers apart in onRequestPermissionsResult; only
     * the storage code is acted on there.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 102;
    private static final int PERMISSION_REQUEST_RECORD_AUDIO = 103;

    private ImageView btnThumb, btnPlayPause, btnNext, btnPrevious, btnRandom, btnFolder;
    private TextView tvAudioTitle, tvCurrentTime, tvMaxTime, tvLyrics;
    private ScrollView scrollViewLyrics;
    private SeekBar seekBar;
    private DrawerLayout drawerLayout;
    private RecyclerView rvDrawerPlaylist;

    private View waveView;

    /**
     * Set only once the service connection reports in; until then every button handler and the
     * progress loop skip their work because isBound is false.
     */
    private MusicService musicService;
    /**
     * isCustomMetadata marks the shown title as user-edited or restored from the store, so a
     * metadata extraction that finishes later does not overwrite it.
     */
    private boolean isBound = false, isCustomMetadata = false;
    /**
     * currentPlayingPath is both the MusicMetaPrefs key prefix (path plus _title, _artist or
     * _lyrics) and what the progress loop compares against the service's path to spot a track
     * change; an empty string means no track is known yet.
     */
    private String streamUrl, displayTitle, currentPlayingPath = "";

    private Uri audioUri;

    private Runnable updateProgressRunnable;
    /**
     * Bound to the main looper because the progress runnable it posts updates views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mp3player); 

        AdManager.init(this);

   

        drawerLayout = findViewById(R.id.drawerLayout);
        rvDrawerPlaylist = findViewById(R.id.rvDrawerPlaylist);
        rvDrawerPlaylist.setLayoutManager(new LinearLayoutManager(this));

        seekBar = findViewById(R.id.audioSeekBar);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnNext = findViewById(R.id.btnNext);
        btnRandom = findViewById(R.id.btnRandom);
        btnFolder = findViewById(R.id.btnFolder);

        tvAudioTitle = findViewById(R.id.tvAudioTitle);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        tvMaxTime = findViewById(R.id.tvMaxTime);
        tvLyrics = findViewById(R.id.tvLyrics);
        scrollViewLyrics = findViewById(R.id.scrollViewLyrics);
        btnThumb = findViewById(R.id.imgMusicIcon);
        waveView = findViewById(R.id.circularWaveView);

        checkAudioRecordPermission();

        tvAudioTitle.setOnClickListener(v -> showEditMetadataDialog());
        btnThumb.setOnClickListener(v -> showEditMetadataDialog());

        setupWebViews();

        // Connect to MusicService using standard background Intent
        Intent serviceIntent = new Intent(this, MusicService.class);
        // Starting the service as well as binding it means unbinding in onDestroy does not by
        // itself stop it.
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        btnPlayPause.setOnClickListener(v -> {
            if (isBound && musicService != null) {
                musicService.togglePlayPause();
                // The icon is refreshed right away rather than waiting up to 500 ms for the
                // progress loop.
                updatePlayPauseIcon();
            }
        });

        btnNext.setOnClickListener(v -> {
            if (isBound && musicService != null) {
                resetLyricsDisplay();
                isCustomMetadata = false;
                // Clearing the path makes the next progress tick treat whatever the service
                // reports as a new track, so title and lyrics reload even when the path is
                // unchanged.
                currentPlayingPath = "";
                musicService.playNext();
            }
        });

        btnPrevious.setOnClickListener(v -> {
            if (isBound && musicService != null) {
                resetLyricsDisplay();
                isCustomMetadata = false;
                currentPlayingPath = "";
                musicService.playPrevious();
            }
        });

        btnRandom.setOnClickListener(v -> {
            if (isBound && musicService != null) {
                musicService.toggleShuffle();
                // Blue tint marks shuffle on, white marks it off.
                btnRandom.setColorFilter(musicService.isShuffle() ? Color.parseColor("#1E88E5") : Color.WHITE);
                Toast.makeText(this, musicService.isShuffle() ? "Shuffle On" : "Shuffle Off", Toast.LENGTH_SHORT).show();
            }
        });

        btnFolder.setOnClickListener(v -> {
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
            } else {
                // The drawer opens at once; if permission still has to be asked for, the list is
                // filled later by onRequestPermissionsResult.
                checkPermissionAndLoadDrawerSongs();
                drawerLayout.openDrawer(Gravity.END);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the progress loop's own setProgress calls also fire this
                // callback with fromUser false, and seeking on those would fight playback.
                if (fromUser && isBound && musicService != null) {
                    musicService.seekTo(progress);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    /**
     * Binding completes asynchronously, so everything that needs the service, including the first
     * intent and the progress loop, is started from onServiceConnected rather than onCreate.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicService = binder.getService();
            isBound = true;

            musicService.loadLocalPlaylist();

            musicService.setOnAudioDataListener(waveform -> {
                // Safely run UI wave updates on the main thread
                runOnUiThread(() -> animateWaveView(waveform));
            });

            // getIntent returns the latest intent here, since onNewIntent calls setIntent even
            // when it arrives before the binding.
            processIncomingIntent(getIntent());
            startProgressUpdater();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
        }
    };

    /**
     * Called on the main thread for each waveform buffer; each call scales waveView toward a new
     * size over 50 ms, so the view pulses with loudness.
     */
    private void animateWaveView(byte[] waveForm) {
        if (waveView == null || waveForm == null || waveForm.length == 0) return;
        double sum = 0;
        for (byte b : waveForm) sum += ((b & 0xFF) - 128) * ((b & 0xFF) - 128);
        // The samples are unsigned 8-bit with silence at 128. This is their RMS divided by 128,
        // giving about 0 to 1, then scaled by 0.25 and capped, so the scale stays within 1.0 to
        // 1.25. For example, an RMS of 64 gives 1 + 0.5 * 0.25 = 1.125.
        float scale = 1.0f + (float) Math.min(0.25f, Math.sqrt(sum / waveForm.length) / 128.0f * 0.25f);
        waveView.animate().scaleX(scale).scaleY(scale).setDuration(50).start();
    }

    private void checkAudioRecordPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_RECORD_AUDIO);
        }
    }

    /**
     * Puts the lyrics panel back to its placeholder text and top scroll position; called before
     * each track change or new lyrics lookup.
     */
    private void resetLyricsDisplay() {
        if (tvLyrics != null) tvLyrics.setText("Loading lyrics...");
        if (scrollViewLyrics != null) scrollViewLyrics.scrollTo(0, 0);
    }

    /**
     * Prefills the fields by splitting the shown title at the first " - " into artist and title,
     * so "Artist - Song - Live" gives artist "Artist" and title "Song - Live"; without the
     * separator the whole text becomes the title and the artist stays blank.
     */
    private void showEditMetadataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Edit Track Info & Save Tags");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);

        EditText etTitle = new EditText(this);
        etTitle.setHint("Song Title");
        String currentTitleText = tvAudioTitle.getText().toString();
        if (currentTitleText.contains(" - ")) {
            String[] parts = currentTitleText.split(" - ", 2);
            etTitle.setText(parts[1]);
        } else {
            etTitle.setText(currentTitleText);
        }
        layout.addView(etTitle);

        EditText etArtist = new EditText(this);
        etArtist.setHint("Artist Name");
        if (currentTitleText.contains(" - ")) {
            String[] parts = currentTitleText.split(" - ", 2);
            etArtist.setText(parts[0]);
        }
        layout.addView(etArtist);

        builder.setView(layout);

        builder.setPositiveButton("Save & Search Lyrics", (dialog, which) -> {
            String newTitle = etTitle.getText().toString().trim();
            String newArtist = etArtist.getText().toString().trim();

            // An empty title makes Save do nothing at all; an empty artist is allowed and stored
            // as an empty string.
            if (!newTitle.isEmpty()) {
                String fullDisplay = newArtist.isEmpty() ? newTitle : newArtist + " - " + newTitle;
                // Set before any background work so a pending metadata extraction will not replace
                // the edited title.
                isCustomMetadata = true;
                tvAudioTitle.setText(fullDisplay);

                String saveKey = currentPlayingPath;
                // With no known path there is no key, so the edit is only shown, not stored or
                // written to a file.
                if (!saveKey.isEmpty()) {
                    SharedPreferences prefs = getSharedPreferences("MusicMetaPrefs", MODE_PRIVATE);
                    prefs.edit()
                            .putString(saveKey + "_title", newTitle)
                            .putString(saveKey + "_artist", newArtist)
                            .apply();
                }

                saveMetadataToMp3File(currentPlayingPath, newTitle, newArtist);

                resetLyricsDisplay();
                // Lyrics are looked up again with the edited names, even if some were cached, and
                // the result is cached under the same path key.
                fetchOnlineLyrics(newTitle, newArtist, saveKey);
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });

        builder.show();
    }

    /**
     * Writes title and artist tags into a local file on a worker thread; stream URLs and an empty
     * path are skipped, and a content URI is first mapped to a file path through MediaStore. Every
     * failure, including an unresolved path or a read-only file, ends in the "Saved metadata
     * internally" toast, since the dialog has already written the edit to MusicMetaPrefs.
     */
    private void saveMetadataToMp3File(String filePath, String title, String artist) {
        if (filePath == null || filePath.isEmpty() || filePath.startsWith("http")) return;

        new Thread(() -> {
            String realPath = filePath;
            try {
                if (filePath.startsWith("content://")) {
                    realPath = getRealPathFromURI(Uri.parse(filePath));
                }

                if (realPath == null || realPath.isEmpty()) {
                    runOnUiThread(() -> Toast.makeText(mp3player.this, "Saved metadata internally!", Toast.LENGTH_SHORT).show());
                    return;
                }

                File mp3File = new File(realPath);
                if (!mp3File.exists() || !mp3File.canWrite()) {
                    runOnUiThread(() -> Toast.makeText(mp3player.this, "Saved metadata internally!", Toast.LENGTH_SHORT).show());
                    return;
                }

                AudioFile audioFile = AudioFileIO.read(mp3File);
                // A default tag is created when the file has none, so the fields can be set either
                // way; commit writes the change back to the file.
                Tag tag = audioFile.getTagOrCreateAndSetDefault();
                tag.setField(FieldKey.TITLE, title);
                tag.setField(FieldKey.ARTIST, artist);
                audioFile.commit(); 

                runOnUiThread(() -> Toast.makeText(mp3player.this, "Saved tags to MP3 file!", Toast.LENGTH_SHORT).show());

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(mp3player.this, "Saved metadata internally!", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Returns the DATA column of the first row for the URI, or null when the query gives no
     * cursor, the column is missing or there are no rows; the cursor is closed on each of these
     * paths.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] projection = { MediaStore.Audio.Media.DATA };
        android.database.Cursor cursor = getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            if (columnIndex != -1 && cursor.moveToFirst()) {
                String path = cursor.getString(columnIndex);
                cursor.close();
                return path;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * Must be called on the main thread, as it sets the status text directly before starting its
     * worker thread. The worker asks the lyrics web API by artist and track name, with 5 second
     * connect and read limits.
     */
    private void fetchOnlineLyrics(String title, String artist, String cacheKey) {
        tvLyrics.setText("Searching lyrics online...");

        new Thread(() -> {
            try {
                // A null artist or title makes encode throw, which lands in the catch and shows
                // the "Unable to fetch" message.
                String query = "https://lrclib.net/api/get?artist_name=" + URLEncoder.encode(artist, "UTF-8") +
                        "&track_name=" + URLEncoder.encode(title, "UTF-8");

                URL url = new URL(query);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                // Any status other than 200, or a body whose plainLyrics is missing or empty,
                // falls through to the "No online lyrics" message; network and JSON errors show
                // the "Unable to fetch" message instead.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    JSONObject jsonResponse = new JSONObject(response.toString());
                    String plainLyrics = jsonResponse.optString("plainLyrics", "");

                    if (!plainLyrics.isEmpty()) {
                        // Lyrics are cached under the path key only when one exists, so the next
                        // visit to this track reads them from MusicMetaPrefs without a request.
                        if (cacheKey != null && !cacheKey.isEmpty()) {
                            SharedPreferences prefs = getSharedPreferences("MusicMetaPrefs", MODE_PRIVATE);
                            prefs.edit().putString(cacheKey + "_lyrics", plainLyrics).apply();
                        }
                        runOnUiThread(() -> tvLyrics.setText(plainLyrics));
                        return;
                    }
                }
                runOnUiThread(() -> tvLyrics.setText("No online lyrics found for this track."));
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> tvLyrics.setText("Unable to fetch lyrics online."));
            }
        }).start();
    }

    /**
     * From TIRAMISU on, audio access uses READ_MEDIA_AUDIO instead of READ_EXTERNAL_STORAGE.
     */
    private void checkPermissionAndLoadDrawerSongs() {
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_AUDIO;
        }

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST_STORAGE);
        } else {
            loadDrawerSongs();
        }
    }

    /**
     * Queries MediaStore on the calling thread for rows flagged as music, sorted by title, and
     * keeps only rows whose DATA path ends in ".mp3"; the check is case-sensitive, so ".MP3" is
     * left out.
     */
    private void loadDrawerSongs() {
        List<AudioModel> audioList = new ArrayList<>();
        android.database.Cursor cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Audio.Media.IS_MUSIC + "!= 0",
                null,
                MediaStore.Audio.Media.TITLE + " ASC"
        );

        if (cursor != null && cursor.moveToFirst()) {
            int titleCol = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int pathCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int durationCol = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

            do {
                String path = pathCol != -1 ? cursor.getString(pathCol) : null;
                if (path != null && path.endsWith(".mp3")) {
                    // A missing title column gives "Unknown Title" and a missing duration column
                    // gives "0"; a missing path column drops every row.
                    String title = titleCol != -1 ? cursor.getString(titleCol) : "Unknown Title";
                    String duration = durationCol != -1 ? cursor.getString(durationCol) : "0";
                    audioList.add(new AudioModel(title, path, duration));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        // A new adapter replaces the old one on each load, so the list reflects the latest query.
        Mp3FilesAdapter adapter = new Mp3FilesAdapter(this, audioList);
        rvDrawerPlaylist.setAdapter(adapter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the intent first matters when the service is not bound yet: onServiceConnected
        // then reads it through getIntent.
        setIntent(intent);
        if (isBound && musicService != null) {
            processIncomingIntent(intent);
        }
    }

    /**
     * A "url" extra takes precedence over an ACTION_VIEW data URI; an intent with neither only
     * resets the lyrics panel and the custom-title flag. Requires musicService to be set, which
     * both callers ensure.
     */
    private void processIncomingIntent(Intent intent) {
        if (intent == null) return;

        resetLyricsDisplay();
        isCustomMetadata = false;

        streamUrl = intent.getStringExtra("url");
        displayTitle = intent.getStringExtra("title");
        String action = intent.getAction();

        if (streamUrl != null && !streamUrl.isEmpty()) {
            // Recording the path here means the progress loop only reloads metadata if the service
            // reports a different path.
            currentPlayingPath = streamUrl;
            musicService.playMedia(streamUrl, displayTitle);
            checkSavedMetadataAndLyrics(currentPlayingPath);
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            audioUri = intent.getData();
            currentPlayingPath = audioUri.toString();
            musicService.playUri(this, audioUri);
            checkSavedMetadataAndLyrics(currentPlayingPath);
        }
    }

    /**
     * Every 500 ms, while bound, copies position and duration into the seek bar and labels and
     * checks for a track change; the runnable reposts itself even when unbound, until onDestroy
     * removes it.
     */
    private void startProgressUpdater() {
        updateProgressRunnable = new Runnable() {
            @Override
            public void run() {
                if (isBound && musicService != null) {
                    int position = musicService.getCurrentPosition();
                    int max = musicService.getDuration();

                    // Position and duration share units, which formatDuration treats as
                    // milliseconds.
                    seekBar.setMax(max);
                    seekBar.setProgress(position);
                    tvCurrentTime.setText(formatDuration(position));
                    tvMaxTime.setText(formatDuration(max));

                    String servicePath = musicService.getCurrentPath();
                    // With no path, the service's title is used as the track key instead, so
                    // streams still get change detection and a MusicMetaPrefs entry.
                    if (servicePath == null || servicePath.isEmpty()) {
                        servicePath = musicService.getCurrentTitle();
                    }

                    if (servicePath != null && !servicePath.isEmpty() && !servicePath.equals(currentPlayingPath)) {
                        currentPlayingPath = servicePath;
                        isCustomMetadata = false;
                        resetLyricsDisplay();
                        checkSavedMetadataAndLyrics(currentPlayingPath);
                    }
                    updatePlayPauseIcon();
                }
                handler.postDelayed(this, 500);
            }
        };
        handler.post(updateProgressRunnable);
    }

    /**
     * A stored title wins: it is shown as "artist - title", or the title alone when no artist is
     * stored, and lyrics come from the store or, if none, online. Without a stored title, the
     * file's own metadata is read, passing along any lyrics cached by an earlier online or
     * embedded lookup.
     */
    private void checkSavedMetadataAndLyrics(String path) {
        if (path == null || path.isEmpty()) return;

        SharedPreferences prefs = getSharedPreferences("MusicMetaPrefs", MODE_PRIVATE);
        String savedTitle = prefs.getString(path + "_title", null);
        String savedArtist = prefs.getString(path + "_artist", null);
        String savedLyrics = prefs.getString(path + "_lyrics", null);

        if (savedTitle != null) {
            isCustomMetadata = true;
            String fullDisplay = (savedArtist != null && !savedArtist.isEmpty()) ? savedArtist + " - " + savedTitle : savedTitle;
            tvAudioTitle.setText(fullDisplay);

            if (savedLyrics != null && !savedLyrics.isEmpty()) {
                tvLyrics.setText(savedLyrics);
            } else {
                fetchOnlineLyrics(savedTitle, savedArtist != null ? savedArtist : "", path);
            }
            return;
        }

        extractMetadataAndLoadLyrics(path, savedLyrics);
    }

    /**
     * Reads tags on a worker thread, then shows the result and loads lyrics back on the main
     * thread.
     */
    private void extractMetadataAndLoadLyrics(String path, String cachedLyrics) {
        tvAudioTitle.setText("Loading metadata...");

        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String extractedTitle = null;
            String extractedArtist = null;

            try {
                // The data source is chosen by scheme: http and https URLs with an empty header
                // map, content URIs through the content resolver, anything else as a file path. A
                // failure leaves both values null and falls to the fallbacks below.
                if (path.startsWith("http://") || path.startsWith("https://")) {
                    retriever.setDataSource(path, new HashMap<>());
                } else if (path.startsWith("content://")) {
                    retriever.setDataSource(this, Uri.parse(path));
                } else {
                    retriever.setDataSource(path);
                }

                extractedTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                extractedArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try { retriever.release(); } catch (Exception ignored) { }
            }

            // Title fallback: the service's current title if it has one, otherwise the file name
            // without its extension, split at the first "-" into artist and title. For example,
            // "/music/Band-Track.mp3" gives artist "Band" and title "Track".
            if (extractedTitle == null || extractedTitle.trim().isEmpty()) {
                if (musicService != null && musicService.getCurrentTitle() != null && !musicService.getCurrentTitle().isEmpty()) {
                    extractedTitle = musicService.getCurrentTitle();
                } else {
                    String rawName = path.substring(path.lastIndexOf('/') + 1);
                    if (rawName.contains(".")) rawName = rawName.substring(0, rawName.lastIndexOf('.'));
                    if (rawName.contains("-")) {
                        String[] parts = rawName.split("-", 2);
                        extractedArtist = parts[0].trim();
                        extractedTitle = parts[1].trim();
                    } else {
                        extractedTitle = rawName;
                        extractedArtist = "";
                    }
                }
            }

            String finalTitle = extractedTitle;
            String finalArtist = extractedArtist != null ? extractedArtist.trim() : "";

            runOnUiThread(() -> {
                // Skipped when the user edited the title or a stored one was shown while this
                // thread ran.
                if (!isCustomMetadata) {
                    String fullDisp = finalArtist.isEmpty() ? finalTitle : finalArtist + " - " + finalTitle;
                    tvAudioTitle.setText(fullDisp);
                }

                if (cachedLyrics != null && !cachedLyrics.isEmpty()) {
                    tvLyrics.setText(cachedLyrics);
                } else {
                    // Only non-HTTP paths are checked for an embedded lyrics frame; found lyrics
                    // are cached under the path and the online request is skipped.
                    if (!path.startsWith("http://") && !path.startsWith("https://")) {
                        String localLyrics = extractID3v2Lyrics(path);
                        if (!"No embedded lyrics".equals(localLyrics)) {
                            SharedPreferences prefs = getSharedPreferences("MusicMetaPrefs", MODE_PRIVATE);
                            prefs.edit().putString(path + "_lyrics", localLyrics).apply();
                            tvLyrics.setText(localLyrics);
                            return;
                        }
                    }
                    fetchOnlineLyrics(finalTitle, finalArtist, path);
                }
            });
        }).start();
    }

    private void updatePlayPauseIcon() {
        if (!isBound || musicService == null) return;
        if (musicService.isPlaying()) {
            btnPlayPause.setImageResource(R.drawable.ic_pause);
        } else {
            btnPlayPause.setImageResource(R.drawable.ic_play_arrow);
        }
    }

    /**
     * Formats as mm:ss with hours left out: 125000 gives 02:05, and 3725000 (1 h 2 min 5 s) also
     * gives 02:05.
     */
    private String formatDuration(int millis) {
        int seconds = (millis / 1000) % 60;
        int minutes = (millis / (1000 * 60)) % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Sets up two WebViews, one loading a remote page and one a bundled HTML asset, both with
     * JavaScript and DOM storage on.
     */
    private void setupWebViews() {
        WebView incWebView = findViewById(R.id.webinc);
        WebSettings incSettings = incWebView.getSettings();

        WebView backgroundWebView = findViewById(R.id.background_webview);
        WebSettings backgroundSettings = backgroundWebView.getSettings();

        // JavaScript enabled
        incSettings.setJavaScriptEnabled(true);
        incSettings.setDomStorageEnabled(true);

        incWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets each link load inside the same WebView rather than being
                // handed to another app.
                return false;
            }
        });

        // Load the desired web page
        incWebView.loadUrl("https://media-portal.example/");

        // JavaScript enabled
        backgroundSettings.setJavaScriptEnabled(true);
        backgroundSettings.setDomStorageEnabled(true);

        backgroundWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }
        });

        // Load the desired web page
        backgroundWebView.loadUrl("file:///android_asset/mp3.html");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted storage request fills the drawer; a denial leaves it empty, and the
        // RECORD_AUDIO answer is not acted on.
        if (requestCode == PERMISSION_REQUEST_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadDrawerSongs();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loop is removed first so it stops reposting itself once the activity is gone.
        if (handler != null && updateProgressRunnable != null) {
            handler.removeCallbacks(updateProgressRunnable);
        }
        if (isBound) {
            // The wave listener is cleared before unbinding, since it captures this activity.
            if (musicService != null) musicService.setOnAudioDataListener(null);
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is shut.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reads the whole ID3v2 tag from the start of a local file or content URI and returns the text
     * of the first lyrics frame, or the sentinel "No embedded lyrics", which the caller compares
     * against, for a stream URL, a missing file, no ID3 header, a short read, no lyrics frame,
     * empty text or any error.
     */
    private String extractID3v2Lyrics(String filePath) {
        if (filePath == null || filePath.isEmpty()) return "No embedded lyrics";

        InputStream is = null;
        try {
            if (filePath.startsWith("content://")) {
                is = getContentResolver().openInputStream(Uri.parse(filePath));
            } else if (filePath.startsWith("http://") || filePath.startsWith("https://")) {
                return "No embedded lyrics";
            } else {
                File file = new File(filePath);
                if (file.exists()) is = new FileInputStream(file);
            }

            if (is == null) return "No embedded lyrics";

            byte[] header = new byte[10];
            // The 10-byte header is "ID3", two version bytes (header[3] is the major version), a
            // flags byte and a 4-byte size.
            if (is.read(header) < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                is.close();
                return "No embedded lyrics";
            }

            // The tag size is synchsafe, 7 bits per byte with the high bit ignored, and excludes
            // the 10-byte header. Bytes 00 00 02 01 give (2 << 7) | 1 = 257.
            int size = ((header[6] & 0x7F) << 21) | ((header[7] & 0x7F) << 14) |
                    ((header[8] & 0x7F) << 7) | (header[9] & 0x7F);

            byte[] tagData = new byte[size];
            // A stream may return the tag in pieces, so reading goes on until it is whole or ends.
            int bytesRead = 0;
            for (int n; bytesRead < size && (n = is.read(tagData, bytesRead, size - bytesRead)) > 0; ) bytesRead += n;
            is.close();

            if (bytesRead < size) return "No embedded lyrics";

            // ISO-8859-1 maps each byte to one char, so string indexes match tagData indexes,
            // which the frame arithmetic below relies on.
            String tagString = new String(tagData, StandardCharsets.ISO_8859_1);
            // USLT is tried first, then ULT; the first occurrence anywhere in the tag is used.
            int lyricsIndex = tagString.indexOf("USLT");
            if (lyricsIndex == -1) lyricsIndex = tagString.indexOf("ULT");
            if (lyricsIndex == -1) return "No embedded lyrics";

            // A USLT frame's header is the 4-byte frame ID, the 4-byte frame size (synchsafe in
            // ID3v2.4) and the 2 flag bytes; a ULT frame (ID3v2.2) has a 3-byte ID and a 3-byte
            // size. The body is the encoding byte, the 3-byte language code, a content
            // descriptor ended by a NUL (two in UTF-16, encodings 1 and 2), then the lyrics up to
            // the frame's end.
            boolean uslt = tagString.startsWith("USLT", lyricsIndex);
            int bodyStart = lyricsIndex + (uslt ? 10 : 6);
            int frameSize = 0;
            // Reads the 4-byte (USLT) or 3-byte (ULT) size field big-endian, with 7 bits per byte
            // when header[3] is 4. For example, size bytes 00 00 01 00 give 256, or 128 in
            // ID3v2.4.
            for (int i = lyricsIndex + (uslt ? 4 : 3); i < bodyStart - (uslt ? 2 : 0); i++) {
                frameSize = (frameSize << (uslt && header[3] == 4 ? 7 : 8)) | (tagData[i] & 0xFF);
            }
            // Clamped to the tag's end so a size past the read data cannot overrun the substring.
            int frameEnd = Math.min(tagString.length(), bodyStart + frameSize);
            boolean wide = bodyStart < frameEnd && (tagData[bodyStart] == 1 || tagData[bodyStart] == 2);
            // The terminator search begins after the encoding byte and language code; if none is
            // found before the frame ends, the text is empty and the sentinel is returned.
            int descriptorEnd = tagString.indexOf(wide ? "\0\0" : "\0", bodyStart + 4);
            int textStart = descriptorEnd < 0 || descriptorEnd >= frameEnd ? frameEnd : Math.min(frameEnd, descriptorEnd + (wide ? 2 : 1));
            String rawLyrics = tagString.substring(textStart, frameEnd);
            StringBuilder builder = new StringBuilder();
            for (char c : rawLyrics.toCharArray()) {
                // Keeps line breaks, printable ASCII and chars above 128. It drops NULs and other
                // control bytes, such as the zero halves of UTF-16 text.
                if (c == '\n' || c == '\r' || (c >= 32 && c <= 126) || c > 128) {
                    builder.append(c);
                }
            }

            String cleaned = builder.toString().trim();
            return cleaned.isEmpty() ? "No embedded lyrics" : cleaned;
        } catch (Exception e) {
            e.printStackTrace();
            return "No embedded lyrics";
        } finally {
            // Closing again here covers the early returns and exceptions that skip the closes
            // above.
            if (is != null) {
                try { is.close(); } catch (Exception ignored) { }
            }
        }
    }
}
