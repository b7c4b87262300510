/*
 * Robolectric tests that start the exoplay activity with different intents and check what its
 * PlayerView plays, the title it shows and what its download button does. Before each test,
 * Served.reset clears the bodies and requests recorded by earlier tests, and on first use starts
 * the local server that every http(s) URL is routed to.
 */
package tagalog.moviex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Before
    public void setUp() throws Exception {
        Served.reset();
    }

    /**
     * Reads the URI of the player's current media item, so it throws a NullPointerException if the
     * view has no player or nothing is loaded.
     */
    private static String playing(exoplay activity) {
        PlayerView view = activity.findViewById(R.id.playerView);
        return view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test
    public void playsAGivenLinkAndOffersItsDownload() {
        Intent intent = new Intent().putExtra("VIDEO_URL", "https://videos.example/ep1.mp4").putExtra("VIDEO_TITLE", "Episode 1");
        exoplay activity = Robolectric.buildActivity(exoplay.class, intent).setup().get();
        assertEquals("https://videos.example/ep1.mp4", playing(activity));
        assertEquals("Episode 1", ((TextView) activity.findViewById(R.id.txtVideoTitle)).getText().toString());
        PlayerView view = activity.findViewById(R.id.playerView);
        // Playback is expected to start without any tap.
        assertEquals(true, view.getPlayer().getPlayWhenReady());

        // The click should start main_download with the playing URL under "download_url", and
        // nextStarted takes that recorded intent.
        activity.findViewById(R.id.btnDownload).performClick();
        Intent download = Served.nextStarted();
        assertEquals(main_download.class.getName(), download.getComponent().getClassName());
        assertEquals("https://videos.example/ep1.mp4", download.getStringExtra("download_url"));
    }

    @Test
    public void playsAFileOpenedFromAnotherApp() {
        // An ACTION_VIEW intent with a file URI, as another app sends to open a video; the
        // expected title is the last path segment, "clip.mp4".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Movies/clip.mp4"));
        exoplay activity = Robolectric.buildActivity(exoplay.class, intent).setup().get();
        assertEquals("file:///sdcard/Movies/clip.mp4", playing(activity));
        assertEquals("clip.mp4", ((TextView) activity.findViewById(R.id.txtVideoTitle)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btnDownload).getVisibility());
    }

    @Test
    public void noTargetClosesThePlayer() {
        // The intent carries neither a URL extra nor data, so setup should leave the activity
        // finishing.
        exoplay activity = Robolectric.buildActivity(exoplay.class, new Intent()).setup().get();
        assertEquals(true, activity.isFinishing());
    }
}
