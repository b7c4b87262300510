package tagalog.moviex;

import android.content.Intent;
import android.os.Bundle;

/**
 * An internal category link: lists the catalogue items whose cat is TARGET_URL, under TITLE, as
 * anime_list lists a category.
 */
public class mylist extends anime_list {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        intent.putExtra("category", intent.getStringExtra("TARGET_URL"));
        intent.putExtra("title", intent.getStringExtra("TITLE"));
        super.onCreate(savedInstanceState);
    }
}
