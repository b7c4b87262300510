/*
 * Robolectric tests of the home tab in MainActivity. One test checks that each button starts the
 * expected screen, link or mail intent with its extras. The other checks that the WebView loads
 * the bundled home page and that its client turns the page's update: link into an intent for the
 * updater while holding back other links. Each click is paired with the next intent Served hands
 * back, so the checks must read intents in click order.
 */
package tagalog.moviex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private View home;

    @Before
    public void setUp() throws Exception {
        Served.reset();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        home = Served.fragment(activity, HomeWebViewFragment.class).getView();
    }

    /**
     * Clicks the view with this id and returns the next started intent; reading it at once keeps
     * each intent matched to its own button.
     */
    private Intent click(int id) {
        home.findViewById(id).performClick();
        return Served.nextStarted();
    }

    /**
     * Returns the class name of the intent's target component; it only works for explicit intents,
     * since a link or mail intent has no component.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void buttonsOpenTheirScreensWithTheirExtras() {
        Intent series = click(R.id.btnTagalogSeries);
        assertEquals(anime_list.class.getName(), screen(series));
        assertEquals("tagalog-series", series.getStringExtra("category"));
        assertEquals("Tagalog Series", series.getStringExtra("title"));
        // These buttons open the same list screen as the series button, so only their category
        // extra is checked.
        assertEquals("yt", click(R.id.btnTagalogRecap).getStringExtra("category"));
        assertEquals("non", click(R.id.btnnontagalog).getStringExtra("category"));
        assertEquals("tagalog-movies", click(R.id.btnTagalogMovies).getStringExtra("category"));
        assertEquals(whats_new.class.getName(), screen(click(R.id.btnwhatsnew)));
        assertEquals(mp3files.class.getName(), screen(click(R.id.btnMusic)));
        assertEquals(refresh_data.class.getName(), screen(click(R.id.btnReFetch)));
        assertEquals(main_download.class.getName(), screen(click(R.id.btnDownload)));
        assertEquals("https://app-site.example/", click(R.id.btnwebsite).getDataString());
        Intent contact = click(R.id.btncontact);
        assertEquals(Intent.ACTION_SENDTO, contact.getAction());
        assertEquals("mailto:contact@app-site.example", contact.getDataString());
        assertEquals("https://app-site.example/support.html", click(R.id.btnSupport).getDataString());
    }

    @Test
    public void homePageIsShownAndItsUpdateLinkOpensTheUpdater() throws Exception {
        WebView web = home.findViewById(R.id.fragment_webview_target);
        assertEquals("file:///android_asset/home.html", shadowOf(web).getLastLoadedUrl());

        String page;
        // The link is read from the same asset the WebView loaded, so the test follows whatever
        // update: URL the page holds rather than a fixed one.
        try (InputStream in = home.getContext().getAssets().open("home.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures the first href whose value starts with update:, up to the closing quote.
        Matcher link = Pattern.compile("href=\"(update:[^\"]+)\"").matcher(page);
        assertTrue(link.find());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        Intent update = Served.nextStarted();
        assertEquals(updatenow.class.getName(), screen(update));
        // The updater gets the link with the update: prefix cut off; for example, update:abc gives
        // a TARGET_URL of abc.
        assertEquals(link.group(1).substring("update:".length()), update.getStringExtra("TARGET_URL"));
        // Other links are kept from leaving the home page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
        // Returning true means the WebView does not load the page itself, and no intent is started
        // for it either.
        assertEquals(null, Served.nextStarted());
    }
}
