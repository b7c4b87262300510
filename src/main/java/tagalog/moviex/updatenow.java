/*
 * Forwards the TARGET_URL extra, trimmed, to main_download as download_url, or shows a toast when
 * the extra is missing or blank. Either way, the activity finishes at once and never shows a
 * screen of its own.
 */
package tagalog.moviex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Hands an update: link's address to the app's download manager.
 */
public class updatenow extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("TARGET_URL");
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(this, "No update link was given.", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, main_download.class);
            intent.putExtra("download_url", url.trim());
            startActivity(intent);
        }
        finish();
    }
}
