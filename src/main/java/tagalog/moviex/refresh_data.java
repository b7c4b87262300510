package tagalog.moviex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

/**
 * Drops the cached catalogue, so the next catalogue screen downloads anime_v4.db anew.
 */
public class refresh_data extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new File(getFilesDir(), "anime_v4.db").delete();
        Toast.makeText(this, "The catalogue will be downloaded again.", Toast.LENGTH_SHORT).show();
        finish();
    }
}
