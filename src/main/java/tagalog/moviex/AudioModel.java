package tagalog.moviex;

/**
 * One track: path is a file path or a URL, duration the provider's milliseconds as text (or
 * "Online").
 */
public class AudioModel {
    private final String title;
    private final String path;
    private final String duration;

    public AudioModel(String title, String path, String duration) {
        this.title = title;
        this.path = path;
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getDuration() {
        return duration;
    }
}
