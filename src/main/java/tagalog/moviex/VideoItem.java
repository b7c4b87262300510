/*
 * Immutable holder of one short video's id, title, link and category: the constructor sets them
 * once, and the getters return them unchanged, with no checks.
 */
package tagalog.moviex;

/**
 * One short video read from shortvid-v2.db.
 */
public class VideoItem {
    private final int id;
    private final String title;
    private final String videoUrl;
    private final String category;

    public VideoItem(int id, String title, String videoUrl, String category) {
        this.id = id;
        this.title = title;
        this.videoUrl = videoUrl;
        this.category = category;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getCategory() {
        return category;
    }
}
