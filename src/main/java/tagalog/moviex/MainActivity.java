/*
 * Main screen. A ViewPager2 of pages from MainPagerAdapter is kept in step with a
 * BottomNavigationView, under a splash overlay that animates away. A nav tap moves the pager, and
 * a swipe checks the matching nav item. The isUserPageChange flag stops the page change caused by
 * a tap from echoing back into the menu. AdManager.init(this) runs in onCreate before the pager is
 * set up.
 */
package tagalog.moviex;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

public class MainActivity extends FragmentActivity {

    private ViewPager2 viewPager;
    private BottomNavigationView bottomNavigationView;
    private RelativeLayout splashOverlay;
    private ImageView imgSplashLogo;
    /**
     * true means the next onPageSelected comes from a swipe and should update the menu. false
     * means it comes from a nav tap and is skipped once.
     */
    private boolean isUserPageChange = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        splashOverlay = findViewById(R.id.splashOverlay);
        imgSplashLogo = findViewById(R.id.imgSplashLogo);


        AdManager.init(this);

        viewPager = findViewById(R.id.viewPager);
        bottomNavigationView = findViewById(R.id.bottomNavigation);


        MainPagerAdapter adapter = new MainPagerAdapter(this);
        viewPager.setAdapter(adapter);


        // With positions 0 to 3, a limit of 3 keeps every other page alive from any position, so
        // switching pages never rebuilds one.
        viewPager.setOffscreenPageLimit(3);


        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int itemId = item.getItemId();

                // Cleared before setCurrentItem so the resulting onPageSelected leaves the menu
                // alone; returning true already checks the tapped item. A tap on the item already
                // checked changes no page, so nothing would set it back: it stays set.
                isUserPageChange = itemId == bottomNavigationView.getSelectedItemId();

                if (itemId == R.id.nav_fragment) {
                    // Moving to a different page fires onPageSelected, which consumes the false
                    // flag set just above.
                    viewPager.setCurrentItem(0, true);
                    return true;
                } else if (itemId == R.id.nav_home) {
                    viewPager.setCurrentItem(1, true);
                    return true;
                } else if (itemId == R.id.nav_activity3) {
                    viewPager.setCurrentItem(2, true);
                    return true;
                } else if (itemId == R.id.nav_activity4) {
                    viewPager.setCurrentItem(3, true);
                    return true;
                }
                return false;
            }
        });


        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Resets the flag to true after one skip, so the next swipe updates the menu
                // again.
                if (!isUserPageChange) {
                    isUserPageChange = true;
                    return;
                }

                // A position outside 0 to 3 matches no case and leaves the menu as it is.
                switch (position) {
                    case 0:
                        bottomNavigationView.getMenu().findItem(R.id.nav_fragment).setChecked(true);
                        break;
                    case 1:
                        bottomNavigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
                        break;
                    case 2:
                        bottomNavigationView.getMenu().findItem(R.id.nav_activity3).setChecked(true);
                        break;
                    case 3:
                        bottomNavigationView.getMenu().findItem(R.id.nav_activity4).setChecked(true);
                        break;
                }
            }
        });


        // If the layout lacks either view, no animation runs and the overlay stays as laid out.
        if (splashOverlay != null && imgSplashLogo != null) {
            runYouTubeSplashAnimation();
        }
    }

    private void runYouTubeSplashAnimation() {

        imgSplashLogo.setScaleX(0.2f);
        imgSplashLogo.setScaleY(0.2f);
        imgSplashLogo.setAlpha(0.0f);


        // Timeline: 800 ms scaling from 0.2 to 0.8 with overshoot, then 250 ms settling to 0.55,
        // then a 2000 ms hold and a 700 ms fade. The overlay is gone about 3750 ms after onCreate.
        imgSplashLogo.animate()
                .scaleX(0.8f)
                .scaleY(0.8f)
                .alpha(1.0f)
                .setDuration(800)
                .setInterpolator(new OvershootInterpolator(1.2f))
                .withEndAction(() -> {

                    imgSplashLogo.animate()
                            .scaleX(0.55f)
                            .scaleY(0.55f)
                            .setDuration(250)
                            .withEndAction(() -> {


                                // Setting GONE after the fade takes the overlay out of layout and
                                // out of touch dispatch. At alpha 0 alone it would still sit over
                                // the pager.
                                splashOverlay.animate()
                                        .alpha(0.0f)
                                        .setStartDelay(2000)
                                        .setDuration(700)
                                        .withEndAction(() -> splashOverlay.setVisibility(View.GONE))
                                        .start();
                            })
                            .start();
                })
                .start();
    }
}
