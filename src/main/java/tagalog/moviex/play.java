package tagalog.moviex;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a video link that is not a direct file in a web view. The page's script reaches the app
 * through WebAppInterface as "Android".
 */
public class play extends AppCompatActivity {

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        String title = getIntent().getStringExtra("TITLE");
        String url = getIntent().getStringExtra("TARGET_URL");

        TextView tvTitle = findViewById(R.id.tvPlayTitle);
        if (title != null) tvTitle.setText(title);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        WebView webView = findViewById(R.id.webPlayer);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain client keeps every link inside this view.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        if (url != null) webView.loadUrl(url);
    }
}
