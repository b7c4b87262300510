/*
 * Plays audio through one MediaPlayer, which start rebuilds for each track; it opens the track
 * asynchronously and starts it, with a waveform Visualizer, once prepared. Callers bind to get the
 * service, may load the device's playlist, then play a path, URL or content Uri. playMedia and
 * step record the track's playlist index so next and previous continue from it. The prepared flag
 * guards the controls until the player is ready, so calls before then do nothing or return 0.
 */
package tagalog.moviex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays one track at a time with a MediaPlayer: a local path, an http(s) URL or a content Uri.
 * Next and previous walk the device's .mp3 playlist, wrapping at the ends, or take a random track
 * while shuffle is on; a track that ends plays the next.
 */
public class MusicService extends Service {

    public interface OnAudioDataListener {
        void onAudioData(byte[] waveform);
    }

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    private interface Source {
        void applyTo(MediaPlayer player) throws Exception;
    }

    private final IBinder binder = new MusicBinder();
    private final List<AudioModel> playlist = new ArrayList<>();
    private final Random random = new Random();
    /**
     * Null before the first track; replaced, not reused, for each track.
     */
    private MediaPlayer player;
    /**
     * False from each new start until onPrepared; pause, seek and position calls are made only on
     * a prepared player.
     */
    private boolean prepared;
    private Visualizer visualizer;
    private OnAudioDataListener audioDataListener;
    /**
     * Index of the current track in playlist, or -1 when it is not from the list; step uses -1 to
     * begin at one end.
     */
    private int currentIndex = -1;
    private boolean shuffle;
    private String currentPath = "";
    private String currentTitle = "";

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system does not restart the service for this start.
        return START_NOT_STICKY;
    }

    /** Reads the device's .mp3 music from MediaStore, as LocalMusicFragment does. */
    public void loadLocalPlaylist() {
        // Clearing first means a reload replaces the list instead of appending duplicates.
        playlist.clear();
        try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Audio.Media.IS_MUSIC + "!= 0", null,
                MediaStore.Audio.Media.TITLE + " ASC")) {
            // The provider may return no cursor; the playlist then stays empty.
            if (cursor == null) return;
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColumn);
                // The suffix check is case sensitive, so a path ending in ".MP3" is skipped, as
                // are rows without a path.
                if (path != null && path.endsWith(".mp3")) {
                    playlist.add(new AudioModel(cursor.getString(titleColumn), path,
                            cursor.getString(durationColumn)));
                }
            }
        } catch (SecurityException e) {
            // Without the audio-read permission the playlist stays empty.
            Log.w("MusicService", "Cannot read the device's music", e);
        }
    }

    public void setOnAudioDataListener(OnAudioDataListener listener) {
        audioDataListener = listener;
    }

    public void playMedia(String url, String title) {
        currentIndex = -1;
        // When the same path is listed twice, the last index wins; a path not in the list leaves
        // -1.
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.get(i).getPath().equals(url)) currentIndex = i;
        }
        start(url, title, player -> player.setDataSource(url));
    }

    public void playUri(Context context, Uri uri) {
        currentIndex = -1;
        // Replaced below by the provider's display name when the query returns a non-null one.
        String title = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                title = cursor.getString(0);
            }
        } catch (Exception ignored) {
            // The Uri's last segment stands in for a name the provider does not give.
        }
        start(uri.toString(), title, player -> player.setDataSource(context, uri));
    }

    private void start(String path, String title, Source source) {
        // Releasing first keeps one player and one visualizer alive at a time and resets prepared.
        releasePlayer();
        currentPath = path;
        currentTitle = title == null ? "" : title;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // prepareAsync returns at once, so playback and the visualizer begin in this callback.
        player.setOnPreparedListener(mp -> {
            prepared = true;
            mp.start();
            attachVisualizer(mp.getAudioSessionId());
        });
        // At the end of a track, playNext follows the same rules as the next button: the list
        // loops, or goes random under shuffle, and a track not from the list goes to the first
        // entry.
        player.setOnCompletionListener(mp -> playNext());
        player.setOnErrorListener((mp, what, extra) -> {
            Log.w("MusicService", "Cannot play " + currentPath + " (" + what + ", " + extra + ")");
            // Handled: no completion follows, so a broken track does not skip through the list.
            return true;
        });
        // If the source cannot be set, the failure is only logged; the player stays unprepared and
        // the controls ignore it.
        try {
            source.applyTo(player);
            player.prepareAsync();
        } catch (Exception e) {
            Log.w("MusicService", "Cannot open " + path, e);
        }
    }

    private void attachVisualizer(int audioSessionId) {
        try {
            visualizer = new Visualizer(audioSessionId);
            // Uses the smallest capture size the device allows, delivered at half the maximum
            // rate, waveform only.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                    // Reading the field once makes the null check and the call use the same
                    // listener, even if it is replaced meanwhile.
                    OnAudioDataListener listener = audioDataListener;
                    if (listener != null) listener.onAudioData(waveform);
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            // Without RECORD_AUDIO there is no waveform; playback goes on.
            visualizer = null;
        }
    }

    public void togglePlayPause() {
        // Before preparation, start or pause would be invalid, so the toggle does nothing.
        if (player == null || !prepared) return;
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public void playNext() {
        step(1);
    }

    public void playPrevious() {
        step(-1);
    }

    private void step(int direction) {
        // Example with five tracks: from currentIndex 0, next gives 1 and previous gives
        // floorMod(-1, 5) = 4; from -1, next gives 0 and previous 4. Shuffle draws any index, the
        // current one included. An empty list does nothing.
        if (playlist.isEmpty()) return;
        int size = playlist.size();
        int index;
        if (shuffle) {
            index = random.nextInt(size);
        } else if (currentIndex < 0) {
            index = direction > 0 ? 0 : size - 1;
        } else {
            index = Math.floorMod(currentIndex + direction, size);
        }
        AudioModel track = playlist.get(index);
        start(track.getPath(), track.getTitle(), player -> player.setDataSource(track.getPath()));
        // start leaves currentIndex alone, so the chosen index is recorded here.
        currentIndex = index;
    }

    public void toggleShuffle() {
        shuffle = !shuffle;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void seekTo(int position) {
        if (player != null && prepared) player.seekTo(position);
    }

    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    private void releasePlayer() {
        // The visualizer, bound to this player's audio session, is released first; prepared is
        // reset so the controls ignore the gap until the next prepare.
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
