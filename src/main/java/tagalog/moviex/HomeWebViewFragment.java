/*
 * Builds a home screen of shortcut buttons above a WebView that shows a bundled asset page. Most
 * buttons start an activity in this package with a "category" extra. The four anime_list buttons
 * also pass a "title" extra, and those four plus whats_new call AdManager.showAd. The website and
 * support buttons hand a fixed web address to whatever app handles ACTION_VIEW, and the contact
 * button opens an email app. The WebView client intercepts every link. update: links open
 * updatenow with the rest of the address, and every other link is cancelled.
 */
package tagalog.moviex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class HomeWebViewFragment extends Fragment {

    private WebView webinc;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        // Any lookup is null when the layout lacks that id. Each listener below is set only inside
        // a null check, so a missing button is skipped and the rest still work.
        View btnSeries = view.findViewById(R.id.btnTagalogSeries);
        View btnMovies = view.findViewById(R.id.btnTagalogMovies);
        View btnRecap = view.findViewById(R.id.btnTagalogRecap);
        View btnNonTagalog = view.findViewById(R.id.btnnontagalog);
        View btnWhatsNew = view.findViewById(R.id.btnwhatsnew);
        View btnWebsite = view.findViewById(R.id.btnwebsite);
        View btnContact = view.findViewById(R.id.btncontact);
        View btnSupport = view.findViewById(R.id.btnSupport);

        View btnMusic = view.findViewById(R.id.btnMusic);
        View btnFetch = view.findViewById(R.id.btnReFetch);
        View btnDownload = view.findViewById(R.id.btnDownload);

        if (btnSeries != null) {
            btnSeries.setOnClickListener(v -> {
                Intent intent = new Intent(requireContext(), anime_list.class);
                // The same anime_list class serves four buttons, which differ only in their
                // category and title extras.
                intent.putExtra("category", "tagalog-series");
                intent.putExtra("title", "Tagalog Series");
                startActivity(intent);
                // Here showAd runs after startActivity. The other three anime_list buttons and
                // whats_new call it before.
                AdManager.showAd(requireContext());
            });
        }

        if (btnMovies != null) {
            btnMovies.setOnClickListener(v -> {
                AdManager.showAd(requireContext());
                Intent intent = new Intent(requireContext(), anime_list.class);
                intent.putExtra("category", "tagalog-movies");
                intent.putExtra("title", "Tagalog Movies");
                startActivity(intent);
            });
        }

        if (btnRecap != null) {
            btnRecap.setOnClickListener(v -> {
                AdManager.showAd(requireContext());
                Intent intent = new Intent(requireContext(), anime_list.class);
                intent.putExtra("category", "yt");
                intent.putExtra("title", "Tagalog Recap");
                startActivity(intent);
            });
        }

        if (btnNonTagalog != null) {
            btnNonTagalog.setOnClickListener(v -> {
                AdManager.showAd(requireContext());
                Intent intent = new Intent(requireContext(), anime_list.class);
                intent.putExtra("category", "non");
                intent.putExtra("title", "Non-Tagalog Dub Series");
                startActivity(intent);
            });
        }

        if (btnWhatsNew != null) {
            btnWhatsNew.setOnClickListener(v -> {
                AdManager.showAd(requireContext());
                // whats_new gets a category extra but no title.
                Intent intent = new Intent(requireContext(), whats_new.class);
                intent.putExtra("category", "tagalog-movies");
                startActivity(intent);
            });
        }

        if (btnWebsite != null) {
            btnWebsite.setOnClickListener(v -> {
                String actualUrl = "https://app-site.example/";
                // Only the contact handler catches ActivityNotFoundException. This call depends on
                // some installed app handling ACTION_VIEW for an https address.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actualUrl));
                startActivity(browserIntent);
            });
        }

        if (btnContact != null) {
            btnContact.setOnClickListener(v -> {
                String url = "mailto:contact@app-site.example";
                // ACTION_SENDTO with a mailto: Uri matches only email apps; with none installed,
                // startActivity throws ActivityNotFoundException, which is told, not thrown.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(requireContext(), "No email app is installed", Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (btnSupport != null) {
            btnSupport.setOnClickListener(v -> {
                String actualUrl = "https://app-site.example/support.html";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actualUrl));
                startActivity(browserIntent);
            });
        }

        if (btnMusic != null) {
            btnMusic.setOnClickListener(v -> {
                // The music, re-fetch and download buttons pass the same category extra and make
                // no AdManager call.
                Intent intent = new Intent(requireContext(), mp3files.class);
                intent.putExtra("category", "tagalog-movies");
                startActivity(intent);
            });
        }
        if (btnFetch != null) {
            btnFetch.setOnClickListener(v -> {
                Intent intent = new Intent(requireContext(), refresh_data.class);
                intent.putExtra("category", "tagalog-movies");
                startActivity(intent);
            });
        }
        if (btnDownload != null) {
            btnDownload.setOnClickListener(v -> {
                Intent intent = new Intent(requireContext(), main_download.class);
                intent.putExtra("category", "tagalog-movies");
                startActivity(intent);
            });
        }

        // WebView logic
        webinc = view.findViewById(R.id.fragment_webview_target);
        if (webinc != null) {
            WebSettings webSettings = webinc.getSettings();
            // JavaScript and DOM storage are on so the bundled home.html can run its scripts and
            // keep localStorage. LOAD_DEFAULT uses cached resources while they are valid and
            // fetches them otherwise.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true); // Needed for localStorage
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowFileAccess(true);
            webinc.setWebViewClient(new WebViewClient() {
                // Both overloads go to one handler. The WebResourceRequest form is the one called
                // on API 24 and up, and the String form on older releases.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    return handleUrlClick(url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrlClick(url);
                }

                // Returning true cancels the WebView's own load. Every non-null URL returns true,
                // so links never move the WebView away from home.html, and update: links are the
                // only ones that do anything.
                private boolean handleUrlClick(String url) {
                    // A null URL returns false, which leaves the request to the WebView's default
                    // handling.
                    if (url == null)
                        return false;
                    if (url.startsWith("update:")) {
                        // Strips only the scheme prefix. For example, "update:abc" puts "abc" into
                        // TARGET_URL.
                        String actualUrl = url.substring("update:".length());
                        Intent intent = new Intent(requireContext(), updatenow.class);
                        intent.putExtra("TARGET_URL", actualUrl);
                        startActivity(intent);
                        return true;
                    }
                    return true; // Block all navigation for other links
                }
            });

            // A loadUrl call from the app does not go through shouldOverrideUrlLoading, so this
            // first page loads even though the client cancels every link.
            webinc.loadUrl("file:///android_asset/home.html");
        }

        return view;
    }
}
