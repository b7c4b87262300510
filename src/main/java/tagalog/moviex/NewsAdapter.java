/*
 * Shows news posts in a RecyclerView. Each row gets its type, date and description text, with web
 * links made clickable. It also gets a media area chosen by how many comma-separated URLs are in
 * the post's img field: none hides the area, one fills a single image view, and two or more build
 * a horizontal gallery of frames. A tap on any media goes through handleMediaClick, which picks a
 * player activity or a full-screen image dialog from the URL's extension. A tap elsewhere on the
 * row goes to the listener supplied by the owner.
 */
package tagalog.moviex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

    /**
     * The list is stored as given, not copied, so whoever changes it must then call one of the
     * adapter's notify methods.
     */
    private final List<NewsItem> list;
    /**
     * May be null; the row click checks for that before calling it.
     */
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(NewsItem item);
    }

    public NewsAdapter(List<NewsItem> list, OnItemClickListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_news, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Holders are reused, so every branch below sets the visibility of all media views it does
        // not use, or a recycled row would show the previous post's media.
        NewsItem item = list.get(position);

        // Bind Text
        holder.tvType.setText(item.type != null ? item.type : "Announcement");
        // Null text falls back to an empty string, so a recycled row never keeps the old post's
        // date or description.
        holder.tvDate.setText(item.date != null ? item.date : ""); 
        holder.tvDescription.setText(item.description != null ? item.description : "");
        
        holder.tvDescription.setLinkTextColor(Color.parseColor("#1E88E5"));
        // Linkify must run before makeLinksClickable, because that method only replaces the
        // URLSpans that Linkify has just added.
        Linkify.addLinks(holder.tvDescription, Linkify.WEB_URLS);
        makeLinksClickable(holder.tvDescription, item);

        // An empty or blank img field gives an empty list, which selects the no-media branch.
        List<String> imageUrls = parseImageUrls(item.img);

        if (imageUrls.isEmpty()) {
            // The single-media container may be missing from the row layout; in that case only the
            // image view itself is hidden.
            if (holder.layoutSingleMediaContainer != null) {
                holder.layoutSingleMediaContainer.setVisibility(View.GONE);
            } else {
                holder.imgNews.setVisibility(View.GONE);
            }
            holder.scrollImageContainer.setVisibility(View.GONE);
            
        } else if (imageUrls.size() == 1) {
            // **STANDARD MODE (Single Image)**
            holder.scrollImageContainer.setVisibility(View.GONE);
            
            // Visibility toggle
            if (holder.layoutSingleMediaContainer != null) {
                holder.layoutSingleMediaContainer.setVisibility(View.VISIBLE);
            }
            holder.imgNews.setVisibility(View.VISIBLE);

            String url = imageUrls.get(0);
            // The original url is what gets loaded and passed on; cleanUrl is used only to test
            // the extension.
            String cleanUrl = cleanMediaUrl(url);
            // Audio swaps this for a different placeholder and error drawable, and video keeps the
            // news thumbnail.
            int defaultBg = R.drawable.news_thumbnail;

            if (holder.imgMediaOverlay != null) {
                if (cleanUrl.endsWith(".mp3")) {
                    holder.imgMediaOverlay.setVisibility(View.VISIBLE);
                    holder.imgMediaOverlay.setImageResource(R.drawable.ic_music_note); 
                    defaultBg = R.drawable.spotibai_background; 
                } 
                else if (cleanUrl.endsWith(".mp4") || cleanUrl.endsWith(".mkv")) {
                    holder.imgMediaOverlay.setVisibility(View.VISIBLE);
                    holder.imgMediaOverlay.setImageResource(R.drawable.ic_play_arrow);
                } 
                else {
                    holder.imgMediaOverlay.setVisibility(View.GONE);
                }
            }

            // The same drawable serves as placeholder and error image, so a media URL that is not
            // a picture still shows a background.
            Glide.with(holder.itemView.getContext())
                .load(url) 
                .transform(new CenterCrop(), new RoundedCorners(20)) 
                .placeholder(defaultBg) 
                .error(defaultBg)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.imgNews);

            // Set on both the image and its container, so a tap on either one opens the media.
            View.OnClickListener mediaClickListener = v -> 
                handleMediaClick(v.getContext(), url, item.type);

            holder.imgNews.setOnClickListener(mediaClickListener);
            
            if (holder.layoutSingleMediaContainer != null) {
                holder.layoutSingleMediaContainer.setOnClickListener(mediaClickListener);
            }

        } else {
            // **GALLERY MODE**
            if (holder.layoutSingleMediaContainer != null) {
                holder.layoutSingleMediaContainer.setVisibility(View.GONE);
            }
            holder.imgNews.setVisibility(View.GONE);
            
            holder.scrollImageContainer.setVisibility(View.VISIBLE);
            // The recycled holder may still contain frames from an earlier post, so they are
            // cleared before new ones are added.
            holder.layoutImageContainer.removeAllViews();

            Context context = holder.itemView.getContext();
            // These are dp values turned into pixels. At density 2.0 a frame is 400 by 540 px,
            // with a 16 px right margin and a 96 px overlay icon.
            int widthPx = (int) (200 * context.getResources().getDisplayMetrics().density);
            int heightPx = (int) (270 * context.getResources().getDisplayMetrics().density);
            int marginPx = (int) (8 * context.getResources().getDisplayMetrics().density);
            int overlaySize = (int) (48 * context.getResources().getDisplayMetrics().density);

            for (String url : imageUrls) {
                String cleanUrl = cleanMediaUrl(url);

                FrameLayout mediaFrame = new FrameLayout(context);
                LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(widthPx, heightPx);
                frameParams.setMargins(0, 0, marginPx, 0);
                mediaFrame.setLayoutParams(frameParams);
                
                ImageView imageView = new ImageView(context);
                FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                imageView.setLayoutParams(imgParams);

                // Only audio gets the alternate placeholder, which matches the single-image
                // branch.
                int defaultBg = cleanUrl.endsWith(".mp3") ? R.drawable.spotibai_background : R.drawable.news_thumbnail;

                Glide.with(context).load(url)
                        .transform(new CenterCrop(), new RoundedCorners(20))
                        .placeholder(defaultBg)
                        .error(defaultBg)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imageView);

                mediaFrame.addView(imageView);

                // Video and audio frames get a centred icon layered over the thumbnail. Plain
                // images get no overlay.
                if (cleanUrl.endsWith(".mp3") || cleanUrl.endsWith(".mp4") || cleanUrl.endsWith(".mkv")) {
                    ImageView overlayIcon = new ImageView(context);
                    FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(overlaySize, overlaySize);
                    overlayParams.gravity = android.view.Gravity.CENTER;
                    overlayIcon.setLayoutParams(overlayParams);
                    
                    if (cleanUrl.endsWith(".mp3")) {
                        overlayIcon.setImageResource(R.drawable.ic_music_note);
                    } else {
                        overlayIcon.setImageResource(R.drawable.ic_play_arrow);
                    }
                    mediaFrame.addView(overlayIcon);
                }

                // Each frame's lambda captures its own url, so every frame opens its own media.
                mediaFrame.setOnClickListener(v -> handleMediaClick(context, url, item.type));

                holder.layoutImageContainer.addView(mediaFrame);
            }
        }

        // Set on every bind, so the callback always receives the item bound at this moment, not an
        // earlier one.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
    }

    private String cleanMediaUrl(String url) {
        if (url == null) return "";
        String clean = url.toLowerCase(Locale.ROOT);
        if (clean.contains("?")) {
            clean = clean.substring(0, clean.indexOf("?"));
        }
        return clean;
    }

    /**
     * The title is the post's type, falling back to "Playing Media" when it is null or blank. Each
     * target activity reads its own extra keys, and anything not ending in .mp3, .mp4 or .mkv is
     * treated as an image.
     */
    private void handleMediaClick(Context context, String url, String title) {
        if (url == null || url.isEmpty()) return;
        
        String cleanUrl = cleanMediaUrl(url);
        String displayTitle = (title != null && !title.trim().isEmpty()) ? title : "Playing Media";

        if (cleanUrl.endsWith(".mp3")) {
            Intent intent = new Intent(context, mp3player.class);
            intent.putExtra("title", displayTitle);
            intent.putExtra("url", url); // Send original URL
            context.startActivity(intent);
            
        } else if (cleanUrl.endsWith(".mp4") || cleanUrl.endsWith(".mkv")) {
            Intent intent = new Intent(context, exoplay.class);
            intent.putExtra("VIDEO_TITLE", displayTitle);
            intent.putExtra("VIDEO_URL", url);
            context.startActivity(intent);
            
        } else {
            // Images open in dialog
            showFullScreenImage(context, url);
        }
    }

    /**
     * Replaces every URLSpan with a ClickableSpan that has the same range, fires an ACTION_VIEW
     * intent and draws in the link colour with an underline. If the text is not Spannable there
     * are no spans to replace, so it returns early.
     */
    private void makeLinksClickable(TextView textView, NewsItem item) {
        CharSequence text = textView.getText();
        if (!(text instanceof Spannable)) return;

        Spannable spannable = (Spannable) text;
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

        for (URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);

            // The old span is removed before the new one is set on the same start and end, so each
            // link has exactly one click handler.
            spannable.removeSpan(span);

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // Failures here, for example when no app handles the link, are caught and
                    // logged so that tapping a link cannot crash the row.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                        widget.getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#1E88E5"));
                    ds.setUnderlineText(true);
                }
            };
            spannable.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Without this movement method, taps on a ClickableSpan are not delivered to it.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Splits on commas, trims, and drops empty pieces. For example, "a.jpg, ,b.mp4 " gives
     * ["a.jpg", "b.mp4"].
     */
    private List<String> parseImageUrls(String rawImg) {
        List<String> urls = new ArrayList<>();
        if (rawImg == null || rawImg.trim().isEmpty()) {
            return urls;
        }
        String[] split = rawImg.split(",");
        for (String s : split) {
            String trimmed = s.trim();
            if (!trimmed.isEmpty()) urls.add(trimmed);
        }
        return urls;
    }

    /**
     * Opens a full-screen dialog with a black background and loads the image at full size. A tap
     * on the image, or on the close button when the layout has one, dismisses it.
     */
    private void showFullScreenImage(Context context, String imageUrl) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_fullscreen_image);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        ImageView imgFullScreen = dialog.findViewById(R.id.imgFullScreen);
        View btnClose = dialog.findViewById(R.id.btnClose);

        Glide.with(context)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imgFullScreen);

        imgFullScreen.setOnClickListener(v -> dialog.dismiss());
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }
        dialog.show();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up each view once when the holder is created. Binding treats
     * layoutSingleMediaContainer and imgMediaOverlay as optional and null-checks them, but uses
     * the other views directly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvType, tvDate, tvDescription;
        ImageView imgNews;
        ImageView imgMediaOverlay;
        FrameLayout layoutSingleMediaContainer; 
        HorizontalScrollView scrollImageContainer;
        LinearLayout layoutImageContainer;
        LinearLayout lnAdminProfile;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvType = itemView.findViewById(R.id.tvNewsType);
            tvDate = itemView.findViewById(R.id.tvNewsDate);
            tvDescription = itemView.findViewById(R.id.tvNewsDescription);
            
            imgNews = itemView.findViewById(R.id.imgNews);
            imgMediaOverlay = itemView.findViewById(R.id.imgMediaOverlay);
            layoutSingleMediaContainer = itemView.findViewById(R.id.layoutSingleMediaContainer);
            
            scrollImageContainer = itemView.findViewById(R.id.scrollImageContainer);
            layoutImageContainer = itemView.findViewById(R.id.layoutImageContainer);
            lnAdminProfile = itemView.findViewById(R.id.AdminProfile);
            lnAdminProfile.setOnClickListener(v -> {});
        }
    }
}
