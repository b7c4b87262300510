/*
 * Shows a vertical list of short videos, where each row builds at most one ExoPlayer when bound
 * and releases it when recycled or on request. The adapter keeps every live holder in an identity
 * set so a host can pause or release all players at once. It also keeps a shared map from video id
 * to playback position: pausing and releasing write to it, and a newly built player reads it to
 * resume. Single taps on the video toggle play, and double taps seek ten seconds depending on the
 * side tapped. A main-thread loop every 500 ms copies the position onto the seek bar and time
 * label.
 */
package tagalog.moviex;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ShortsAdapter extends RecyclerView.Adapter<ShortsAdapter.ShortViewHolder> {

    private final Context context;
    private final List<VideoItem> videoList;
    /**
     * Maps video id to the last position in milliseconds. pauseWithoutReset and
     * saveAndReleasePlayer write to it, and bind reads it only when it builds a new player, so a
     * video scrolled away and back resumes where it stopped. Entries are never removed here.
     */
    private final Map<Integer, Long> lastPositionMap = new HashMap<>();
    /**
     * Holders are compared by identity rather than equals. Adding is idempotent, so when
     * onCreateViewHolder and onBindViewHolder both add the same holder, the set keeps one entry.
     */
    private final Set<ShortViewHolder> holders =
            Collections.newSetFromMap(new IdentityHashMap<>());

    public ShortsAdapter(Context context, List<VideoItem> videoList) {
        this.context = context;
        this.videoList = videoList;
    }

    @NonNull
    @Override
    public ShortViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_short_video, parent, false);
        ShortViewHolder holder = new ShortViewHolder(view);
        holders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ShortViewHolder holder, int position) {
        // Re-adding matters after releaseAllPlayers has cleared the set: a holder still on screen
        // rejoins it the next time it is bound.
        holders.add(holder);
        holder.bind(videoList.get(position));
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    @Override
    public void onViewRecycled(@NonNull ShortViewHolder holder) {
        // The player is saved and released before the holder leaves the set; otherwise
        // pauseAllPlayers and releaseAllPlayers could no longer reach a player that is still
        // alive.
        holder.saveAndReleasePlayer();
        holders.remove(holder);
        super.onViewRecycled(holder);
    }

    /**
     * Pauses each tracked player and stores its position but keeps the player built, so play() can
     * continue it without preparing again.
     */
    public void pauseAllPlayers() {
        for (ShortViewHolder h : holders) {
            h.pauseWithoutReset();
        }
    }

    /**
     * Stores each tracked player's position in lastPositionMap, releases the player, then empties
     * the set. A later bind on a released holder builds a fresh player that seeks to the stored
     * position.
     */
    public void releaseAllPlayers() {
        for (ShortViewHolder h : holders) {
            h.saveAndReleasePlayer();
        }
        holders.clear();
    }

    @Nullable
    public ShortViewHolder findViewHolderForPosition(int position) {
        for (ShortViewHolder h : holders) {
            int bindingPosition = h.getBindingAdapterPosition();
            if (bindingPosition == position) {
                if (bindingPosition != RecyclerView.NO_POSITION) return h;
            }
        }
        return null;
    }

    /**
     * Non-static, so it can reach the adapter's context and lastPositionMap. player is null until
     * bind and again after saveAndReleasePlayer, and each method that uses it checks for that
     * first.
     */
    public class ShortViewHolder extends RecyclerView.ViewHolder {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final PlayerView playerView;
        private final TextView txtTitle, txtCategory, txtVideoDuration;
        private ExoPlayer player;
        private VideoItem currentVideo;

        private final ImageView imgPlayPauseState;
        final ProgressBar loadingSpinner;
        final SeekBar videoSeekBar;

        private final LinearLayout layoutRewindOverlay, layoutForwardOverlay;
        private Runnable animatedShowRunnable, updateProgressRunnable;
        private final LinearLayout llBook, llSupport, llShare, llDownload;
        /**
         * URL of the bound video that is passed to the download screen; it is empty until the
         * first bind.
         */
        String videoUrl = "";

        public ShortViewHolder(@NonNull View itemView) {
            super(itemView);

            playerView = itemView.findViewById(R.id.playerView);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtCategory = itemView.findViewById(R.id.txtCategory);
            txtVideoDuration = itemView.findViewById(R.id.txtVideoDuration);
            imgPlayPauseState = itemView.findViewById(R.id.imgPlayPauseState);
            loadingSpinner = itemView.findViewById(R.id.loadingSpinner);
            videoSeekBar = itemView.findViewById(R.id.videoSeekBar);

            layoutRewindOverlay = itemView.findViewById(R.id.layoutRewindOverlay);
            layoutForwardOverlay = itemView.findViewById(R.id.layoutForwardOverlay);
            llBook = itemView.findViewById(R.id.llBookmark);
            llSupport = itemView.findViewById(R.id.llSupport);
            llShare = itemView.findViewById(R.id.llShare);
            llDownload = itemView.findViewById(R.id.llDownload);
            // Stays hidden until bind makes it visible, so the download button is not shown before
            // the holder has a URL.
            llDownload.setVisibility(View.GONE);
            // The built-in controls are turned off; the gesture detector below and the custom seek
            // bar take their place.
            playerView.setUseController(false);
            GestureDetector playerGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // Returning true from onDown is what lets the detector keep receiving the rest of
                // the gesture and report taps at all.
                @Override public boolean onDown(MotionEvent e) { return true; }
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    togglePlayPause();
                    return true;
                }
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // The left half rewinds and the right half forwards. On a 1080-pixel-wide
                    // view, a tap at x = 400 is below 540 and calls seekBackward10s.
                    float width = playerView.getWidth();
                    float tapX = e.getX();
                    if (tapX < width / 2) seekBackward10s();
                    else seekForward10s();
                    return true;
                }
            });
            playerView.setOnTouchListener((v, event) -> playerGestureDetector.onTouchEvent(event));

            // Opens the search screen with the category text as shown, which may be the fallback
            // "Category" that bind sets.
            txtCategory.setOnClickListener(v -> {
                String categoryName = txtCategory.getText().toString().trim();
                Intent intent = new Intent(context, search.class);
                intent.putExtra("TARGET", categoryName);
                context.startActivity(intent);
            });

            llShare.setOnClickListener(v -> {
                String linkToShare = "https://shorts-app.example/";
                // The shared message uses the title and category read from the views, not from
                // currentVideo.
                String cTitle = txtTitle.getText().toString();
                String cCat = txtCategory.getText().toString();
                String shareMessage = "Watch " + cCat + " " + cTitle + "." +
                        "\n\nDirect link:\n" + linkToShare;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Tagalog Moviex Android App");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                Intent shareIntent = Intent.createChooser(sendIntent, "Share link via");
                context.startActivity(shareIntent);
            });

            llDownload.setOnClickListener(v -> {
                String categoryName = txtCategory.getText().toString().trim();
                String title = txtTitle.getText().toString().trim();
                Intent intent = new Intent(context, main_download.class);
                intent.putExtra("download_url", videoUrl);
                intent.putExtra("download_name", categoryName + " " + title);
                context.startActivity(intent);
            });

            videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser filters out the setProgress calls made by the progress loop, so
                    // only drags seek. The label is updated at once instead of waiting for the
                    // next 500 ms tick.
                    if (fromUser && player != null) {
                        player.seekTo(progress);
                        updateTimeLabel(progress, player.getDuration());
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // llSupport may be absent from the layout, so its listener is set only when the view
            // was found.
            if (llSupport != null) {
                llSupport.setOnClickListener(v -> {
                    String url = "https://shorts-app.example/support.html";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                });
            }

            // Each holder creates its own helper. A bookmark is named "category title" and stores
            // the bound video's URL, or an empty string when no video or URL is set.
            BookmarkDbHelper dbHelper = new BookmarkDbHelper(itemView.getContext());
            llBook.setOnClickListener(v -> {
                String category = txtCategory.getText().toString().trim();
                String title = txtTitle.getText().toString().trim();
                String targetUrl = "";
                if (currentVideo != null && currentVideo.getVideoUrl() != null) {
                    targetUrl = currentVideo.getVideoUrl();
                }
                dbHelper.saveBookmark(category + " " + title, targetUrl);
                Toast.makeText(itemView.getContext(), "Saved to Bookmarks!", Toast.LENGTH_SHORT).show();
            });
        }

        /**
         * Walks the ContextWrapper chain from the item view's context until it reaches an
         * AppCompatActivity, whose fragment manager the sheet needs. If the chain ends without
         * one, nothing is shown.
         */
        private void openCategorySearch() {
            String categoryName = txtCategory.getText().toString().trim();
            Context currentContext = itemView.getContext();
            while (currentContext instanceof ContextWrapper) {
                if (currentContext instanceof AppCompatActivity) {
                    AppCompatActivity activity = (AppCompatActivity) currentContext;
                    SearchBottomSheetDialogFragment catSheet =
                            SearchBottomSheetDialogFragment.newInstance(categoryName);
                    catSheet.show(activity.getSupportFragmentManager(), "search_popup");
                    return;
                }
                currentContext = ((ContextWrapper) currentContext).getBaseContext();
            }
        }

        /**
         * Keeps the holder's player when it is already bound to the same video id, so rebinding
         * the same item does not restart playback; a different id first saves and releases the old
         * player. A new player is built only when player is null: it gets the URL, loops the
         * single item and seeks to any stored position before prepare.
         */
        public void bind(VideoItem video) {
            if (currentVideo != null && player != null && currentVideo.getId() != video.getId()) {
                saveAndReleasePlayer();
            }
            currentVideo = video;

            txtTitle.setText(video.getTitle());
            // A null or empty category falls back to the literal label.
            txtCategory.setText(video.getCategory() != null && !video.getCategory().isEmpty() ? video.getCategory() : "Category");
            videoUrl = video.getVideoUrl();
            txtCategory.setVisibility(View.VISIBLE);
            txtCategory.setAlpha(1.0f);
            llDownload.setVisibility(View.VISIBLE);

            if (player == null) {
                player = new ExoPlayer.Builder(context).build();
                playerView.setPlayer(player);

                MediaItem mediaItem = MediaItem.fromUri(Uri.parse(video.getVideoUrl()));
                player.setMediaItem(mediaItem);

                player.setRepeatMode(Player.REPEAT_MODE_ONE);

                // Resume from where this video was left off
                Long saved = lastPositionMap.get(video.getId());
                // Seeking before prepare sets the start position, so loading begins at the saved
                // point.
                if (saved != null) player.seekTo(saved);

                player.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int state) {
                        // STATE_READY can be reached again after a buffering stall or a seek.
                        // startProgressTracker cancels the old loop each time, so only one loop
                        // stays posted.
                        if (state == Player.STATE_BUFFERING) {
                            loadingSpinner.setVisibility(View.VISIBLE);
                        } else if (state == Player.STATE_READY) {
                            loadingSpinner.setVisibility(View.GONE);

                            long duration = player.getDuration();
                            if (duration > 0) {
                                // Seek bar units are milliseconds, and the cap keeps the int cast
                                // from overflowing for durations above Integer.MAX_VALUE ms.
                                videoSeekBar.setMax((int) Math.min(duration, Integer.MAX_VALUE));
                            }
                            startProgressTracker();
                        }
                    }
                });

                player.prepare();
            }
        }

        /**
         * Example: at 4,000 ms the target is max(0, -6,000) = 0, so rewinding near the start goes
         * to the beginning.
         */
        private void seekBackward10s() {
            if (player == null) return;
            long current = player.getCurrentPosition();
            long newPos = Math.max(0, current - 10000);
            player.seekTo(newPos);
            showOverlayAnimation(layoutRewindOverlay);
        }

        /**
         * getDuration is negative while the length is unknown, and then nothing happens.
         * Otherwise, with a duration of 60,000 ms and a position of 55,000 ms, the target clamps
         * to 60,000.
         */
        private void seekForward10s() {
            if (player == null) return;
            long current = player.getCurrentPosition();
            long duration = player.getDuration();
            if (duration <= 0) return;
            long newPos = Math.min(duration, current + 10000);
            player.seekTo(newPos);
            showOverlayAnimation(layoutForwardOverlay);
        }

        /**
         * Alpha is reset first, so a second tap during a running fade restarts it from fully
         * visible; the end action hides the view after 700 ms.
         */
        private void showOverlayAnimation(View overlay) {
            overlay.setAlpha(1.0f);
            overlay.setVisibility(View.VISIBLE);
            overlay.bringToFront();
            overlay.animate().alpha(0.0f).setDuration(700).withEndAction(() -> overlay.setVisibility(View.GONE)).start();
        }

        /**
         * The icon shown is ic_pause after pausing and ic_play_arrow after starting.
         */
        public void togglePlayPause() {
            if (player == null) return;
            if (player.isPlaying()) {
                player.pause();
                showStateIcon(R.drawable.ic_pause);
            } else {
                player.play();
                showStateIcon(R.drawable.ic_play_arrow);
            }
        }

        private void showStateIcon(int iconRes) {
            imgPlayPauseState.setImageResource(iconRes);
            imgPlayPauseState.setAlpha(1.0f);
            imgPlayPauseState.setVisibility(View.VISIBLE);
            imgPlayPauseState.bringToFront();
            imgPlayPauseState.animate().alpha(0.0f).setDuration(700).withEndAction(() -> imgPlayPauseState.setVisibility(View.GONE)).start();
        }

        /**
         * Cancels any previous loop before posting a new one. The loop reposts itself every 500 ms
         * as long as player is non-null, even while paused, but updates the views only while
         * playing. It ends when saveAndReleasePlayer removes it or sets player to null.
         */
        final void startProgressTracker() {
            if (updateProgressRunnable != null) {
                mainHandler.removeCallbacks(updateProgressRunnable);
            }
            updateProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    if (player != null && player.isPlaying()) {
                        long current = player.getCurrentPosition();
                        long total = player.getDuration();
                        if (total > 0) {
                            videoSeekBar.setProgress((int) Math.min(current, Integer.MAX_VALUE));
                            updateTimeLabel(current, total);
                        }
                    }
                    if (player != null) mainHandler.postDelayed(this, 500);
                }
            };
            mainHandler.post(updateProgressRunnable);
        }

        private void updateTimeLabel(long current, long total) {
            if (total <= 0) return;
            txtVideoDuration.setText(String.format(Locale.getDefault(), "%s / %s", formatTime(current), formatTime(total)));
        }

        /**
         * Minutes are not carried into hours: 95,000 ms gives 95 s, shown as "01:35", and
         * 3,725,000 ms gives "62:05".
         */
        private String formatTime(long ms) {
            long s = ms / 1000;
            return String.format(Locale.getDefault(), "%02d:%02d", s / 60, s % 60);
        }

        public void play() {
            if (player != null) player.play();
        }

        /**
         * Keeps the player built and prepared. The stored position is used only if the player is
         * later released and bind builds a new one.
         */
        public void pauseWithoutReset() {
            if (player != null) {
                if (currentVideo != null) {
                    lastPositionMap.put(currentVideo.getId(), player.getCurrentPosition());
                }
                player.pause();
            }
        }

        /**
         * The order matters. The loops are removed first so no callback runs against a released
         * player, the position is read while the player is still valid, and the view is detached
         * before release. A second call does nothing, since each step checks for null.
         */
        public void saveAndReleasePlayer() {
            if (animatedShowRunnable != null) {
                mainHandler.removeCallbacks(animatedShowRunnable);
                animatedShowRunnable = null;
            }
            if (updateProgressRunnable != null) {
                mainHandler.removeCallbacks(updateProgressRunnable);
                updateProgressRunnable = null;
            }
            if (player != null) {
                if (currentVideo != null) {
                    lastPositionMap.put(currentVideo.getId(), player.getCurrentPosition());
                }
                player.pause();
                playerView.setPlayer(null);
                player.release();
                player = null;
            }
        }
    }
}
