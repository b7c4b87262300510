/*
 * Robolectric tests of the music screens: the list screen with its local and online tabs, the
 * mp3player activity, and the MusicService behind it. setUp registers MediaRows as the media
 * provider, creates a fresh temp folder, creates the service and hands its binder to bindService,
 * so the player works with this same service object and the tests can read its state directly.
 * track writes a file, lists it in MediaRows and gives ShadowMediaPlayer its length. mp3 builds
 * the file bytes, optionally with an ID3 tag carrying lyrics and an album. Served supplies the
 * online song list and the lyrics lookup.
 */
package tagalog.moviex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    private Application app;
    private MusicService service;
    private File folder;

    @Before
    public void setUp() throws Exception {
        Served.reset();
        app = RuntimeEnvironment.getApplication();
        // The audio read permission is granted before any screen is built, so the screens can
        // query the provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        // rows is static, so it is cleared here; otherwise tracks added by earlier tests would
        // still be listed.
        MediaRows.rows.clear();
        folder = Files.createTempDirectory("music").toFile();
        service = Robolectric.buildService(MusicService.class).create().get();
        // Binding to MusicService from the app returns this instance's binder, so the activities
        // and the test share one player state.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(null));
    }

    /** A track the provider lists and the player can play; bytes may hold its ID3 tag. */
    private String track(String name, String title, byte[] bytes) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), bytes);
        // The provider's duration is fixed at 185000 ms, which the list shows as 03:05. The title
        // may be empty, which leaves the player to take it from tags or the file name.
        MediaRows.rows.add(new Object[]{title, file.getPath(), "185000"});
        // The file is registered with the shadow player too; otherwise the shadow player has no
        // info for the path and cannot prepare it.
        playable(file.getPath());
        return file.getPath();
    }

    private static void playable(String path) {
        // Registers a length of 185000 ms, matching the provider row, so a track ends after 185 s
        // of looper time; the second argument sets a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(185000, 0));
    }

    /** An ID3v2.3 tag holding a described USLT frame and an album frame, then silent MPEG frames. */
    private static byte[] mp3(String lyrics) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With null lyrics no tag is written, and the file holds only the MPEG frames.
        if (lyrics != null) {
            // ISO-8859-1 gives one byte per character, which matches the text-encoding byte 0
            // written at the start of the USLT body.
            byte[] text = lyrics.getBytes(StandardCharsets.ISO_8859_1);
            byte[] album = {'T', 'A', 'L', 'B', 0, 0, 0, 6, 0, 0, 0, 'A', 'l', 'b', 'u', 'm'};
            // The USLT body is 1 encoding byte, 3 language bytes, a 4-byte descriptor and 1
            // terminator, which makes 9, plus the lyric bytes. It is written into a single byte,
            // so lyrics must stay at or under 246 bytes.
            int frame = 9 + text.length;
            // The tag size counts USLT's own 10-byte header, its body and the 16-byte album frame.
            // For example, "Tagged words" gives a frame of 21 and a size of 47.
            int size = 10 + frame + album.length;
            // The size is written syncsafe, 7 bits per byte, in the last two of four bytes, which
            // covers sizes below 16384.
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7F)});
            out.write(new byte[]{'U', 'S', 'L', 'T', 0, 0, 0, (byte) frame, 0, 0, 0, 'e', 'n', 'g', 'A', 'w', 'i', 't', 0});
            out.write(text);
            out.write(album);
        }
        // Twenty 417-byte frames follow any tag; each starts with the same four header bytes and
        // is zero after them.
        for (int i = 0; i < 20; i++) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            out.write(frame);
        }
        return out.toByteArray();
    }

    /**
     * Builds the player activity from the intent and returns once the service reports playing, so
     * callers can read the service's path straight away.
     */
    private mp3player open(Intent intent) {
        mp3player player = Robolectric.buildActivity(mp3player.class, intent).setup().get();
        Served.await(() -> service.isPlaying());
        return player;
    }

    private static String text(mp3player player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * Returns the fragment view itself if it is the list, otherwise its first direct RecyclerView
     * child; deeper nesting is not searched.
     */
    private static RecyclerView listOf(ViewGroup view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof RecyclerView) return (RecyclerView) view.getChildAt(i);
        }
        throw new AssertionError("No list");
    }

    @Test
    public void musicListsShowLocalAndOnlineTracksAndOneSearchFiltersBoth() throws Exception {
        track("love.mp3", "Love Song", mp3(null));
        track("rain.mp3", "Rain", mp3(null));
        // The memo is in the provider but must not reach the local list, which stays at two; its
        // file is never written.
        MediaRows.rows.add(new Object[]{"Voice memo", new File(folder, "memo.m4a").getPath(), "1000"});
        Served.serve("https://cdn.jsdelivr.net/gh/example-user/jjjj@main/mymusic.db", Served.sqlite(
                "CREATE TABLE songs (title TEXT, url TEXT)",
                "INSERT INTO songs VALUES ('Lovely Day', 'https://music.example/lovely.mp3')",
                "INSERT INTO songs VALUES ('Sunrise', 'https://music.example/sunrise.mp3')"));
        mp3files screen = Robolectric.setupActivity(mp3files.class);
        RecyclerView local = listOf((ViewGroup) screen.getSupportFragmentManager().findFragmentByTag("local").getView());
        RecyclerView online = listOf((ViewGroup) screen.getSupportFragmentManager().findFragmentByTag("online").getView());
        Served.await(() -> online.getAdapter().getItemCount() == 2);
        assertEquals(2, local.getAdapter().getItemCount());
        // 185000 ms is shown as minutes and seconds, 03:05.
        assertEquals("03:05", ((TextView) Served.row(local, 0).findViewById(R.id.tvMp3Duration)).getText().toString());

        ((EditText) screen.findViewById(R.id.etSearchMusic)).setText("LOVE");
        assertEquals(1, local.getAdapter().getItemCount());
        assertEquals(1, online.getAdapter().getItemCount());
        assertEquals("Lovely Day", ((TextView) Served.row(online, 0).findViewById(R.id.tvMp3Title)).getText().toString());

        Served.row(local, 0).performClick();
        Intent opened = Served.nextStarted();
        assertEquals(mp3player.class.getName(), opened.getComponent().getClassName());
        // The local row passes the file path, not the title, as url.
        assertEquals(new File(folder, "love.mp3").getPath(), opened.getStringExtra("url"));
    }

    @Test
    public void aDroppedOnlineListDownloadIsFetchedWholeNextTime() throws Exception {
        String db = "https://cdn.jsdelivr.net/gh/example-user/jjjj@main/mymusic.db";
        Served.serve(db, Served.sqlite("CREATE TABLE songs (title TEXT, url TEXT)",
                "INSERT INTO songs VALUES ('Sunrise', 'https://music.example/sunrise.mp3')"));
        // The first screen meets the dropped download and shows the failure toast. The second
        // screen must then fetch the list whole and show its one song, rather than reuse what the
        // dropped attempt left.
        Served.drop(db);
        Robolectric.setupActivity(mp3files.class);
        Served.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to refresh online music"));
        mp3files screen = Robolectric.setupActivity(mp3files.class);
        RecyclerView online = listOf((ViewGroup) screen.getSupportFragmentManager().findFragmentByTag("online").getView());
        Served.await(() -> online.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aTrackOpenedFromAListPlaysAndTheControlsActOnTheService() throws Exception {
        String first = track("a.mp3", "A", mp3(null));
        String second = track("b.mp3", "B", mp3(null));
        String third = track("c.mp3", "C", mp3(null));
        // Opening the middle track lets next and previous be checked wrapping around both ends of
        // the three-track list.
        mp3player player = open(new Intent().putExtra("url", second).putExtra("title", "B"));
        assertEquals(second, service.getCurrentPath());

        // The waves follow the sound: silence (every sample 128) leaves them still, a loud wave swells them.
        MusicService.OnAudioDataListener waves = ReflectionHelpers.getField(service, "audioDataListener");
        byte[] sound = new byte[128];
        Arrays.fill(sound, (byte) 128);
        waves.onAudioData(sound);
        // Each buffer is followed by 100 ms of looper time, so the view's scale has updated before
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1.0f, player.findViewById(R.id.circularWaveView).getScaleX(), 0.01f);
        // Even samples of 0 and odd samples of 255 give the widest swing a byte can hold, and the
        // scale must reach 1.25.
        for (int i = 0; i < sound.length; i++) sound[i] = (byte) (i % 2 == 0 ? 0 : 255);
        waves.onAudioData(sound);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1.25f, player.findViewById(R.id.circularWaveView).getScaleX(), 0.01f);

        // Play/pause acts on the service at once, so its state is read without waiting.
        player.findViewById(R.id.btnPlayPause).performClick();
        assertFalse(service.isPlaying());
        player.findViewById(R.id.btnPlayPause).performClick();
        assertTrue(service.isPlaying());

        // Order of steps: from B, next gives C, next wraps to A, and previous wraps back to C.
        player.findViewById(R.id.btnNext).performClick();
        Served.await(() -> service.isPlaying());
        assertEquals(third, service.getCurrentPath());
        player.findViewById(R.id.btnNext).performClick();
        Served.await(() -> service.isPlaying());
        assertEquals(first, service.getCurrentPath());
        player.findViewById(R.id.btnPrevious).performClick();
        Served.await(() -> service.isPlaying());
        assertEquals(third, service.getCurrentPath());
        // A track that ends plays the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(186));
        Served.await(() -> service.isPlaying());
        assertEquals(first, service.getCurrentPath());

        player.findViewById(R.id.btnRandom).performClick();
        assertTrue(service.isShuffle());
        // seekTo is called on the service directly, and the position is read back after the looper
        // runs.
        service.seekTo(60000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, service.getCurrentPosition());
    }

    @Test
    public void titleComesFromTagsOrTheFileNameAndEmbeddedLyricsShow() throws Exception {
        // With an empty provider title and no tag title, the title falls back to the file name
        // without .mp3. The lyrics come from the USLT frame with the newline kept.
        String named = track("Juan Dela Cruz - Awit.mp3", "", mp3("Unang linya\nIkalawang linya"));
        mp3player player = open(new Intent().putExtra("url", named));
        Served.await(() -> text(player, R.id.tvLyrics).startsWith("Unang"));
        assertEquals("Juan Dela Cruz - Awit", text(player, R.id.tvAudioTitle));
        assertEquals("Unang linya\nIkalawang linya", text(player, R.id.tvLyrics));

        String tagged = track("track01.mp3", "", mp3("Tagged words"));
        // With title and artist in the metadata, the shown title reads artist - title, here Maria
        // - Bituin, instead of the file name.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bituin");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maria");
        mp3player second = open(new Intent().putExtra("url", tagged));
        Served.await(() -> text(second, R.id.tvLyrics).equals("Tagged words"));
        assertEquals("Maria - Bituin", text(second, R.id.tvAudioTitle));
    }

    @Test
    public void anEditedTitleAndArtistAreKeptAndWrittenToTheFile() throws Exception {
        String path = track("untitled.mp3", "untitled", mp3(null));
        mp3player player = open(new Intent().putExtra("url", path).putExtra("title", "untitled"));
        // Clicking the title opens a dialog whose view is a LinearLayout holding the title field,
        // then the artist field.
        player.findViewById(R.id.tvAudioTitle).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("Tadhana");
        ((EditText) fields.getChildAt(1)).setText("Up Dharma Down");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Up Dharma Down - Tadhana", text(player, R.id.tvAudioTitle));
        // The edited title is kept in MusicMetaPrefs under the path followed by _title.
        assertEquals("Tadhana", app.getSharedPreferences("MusicMetaPrefs", Context.MODE_PRIVATE)
                .getString(path + "_title", null));
        // The tag write may finish later, and reading the file mid-write can throw, so an
        // exception counts as not yet written.
        Served.await(() -> {
            try {
                return "Tadhana".equals(AudioFileIO.read(new File(path)).getTag().getFirst(FieldKey.TITLE));
            } catch (Exception e) {
                return false;
            }
        });
        // The artist is read only after the title has been seen in the file.
        assertEquals("Up Dharma Down", AudioFileIO.read(new File(path)).getTag().getFirst(FieldKey.ARTIST));

        // The edit is shown again when the track is opened later.
        mp3player again = open(new Intent().putExtra("url", path));
        assertEquals("Up Dharma Down - Tadhana", text(again, R.id.tvAudioTitle));
    }

    @Test
    public void lyricsAreLookedUpOnlineAndCached() throws Exception {
        String url = "https://music.example/stream.mp3";
        // A streamed url has no file or tag; it is only made playable, so its lyrics must come
        // from the online lookup.
        playable(url);
        Served.serve("https://lrclib.net/api/get", "{\"plainLyrics\":\"Online words\"}".getBytes(StandardCharsets.UTF_8));
        mp3player player = open(new Intent().putExtra("url", url).putExtra("title", "Sana"));
        Served.await(() -> text(player, R.id.tvLyrics).equals("Online words"));
        // The query carries an empty artist and the intent's title as the track name.
        assertTrue(Served.requests.contains("lrclib.net/api/get?artist_name=&track_name=Sana"));

        mp3player again = open(new Intent().putExtra("url", url).putExtra("title", "Sana"));
        Served.await(() -> text(again, R.id.tvLyrics).equals("Online words"));
        // The second open must use the cached lyrics, so only one lrclib request is recorded
        // across both opens.
        assertEquals(1, Served.requests.stream().filter(r -> r.startsWith("lrclib.net")).count());
    }
}
