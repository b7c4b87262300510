/*
 * A plain mutable record for one post row; img holds comma-separated media URLs that NewsAdapter
 * splits.
 */
package tagalog.moviex;

public class NewsItem {
    public int id;
    public String type;
    public String description;
    public String img;
    public String date;

    public NewsItem(int id, String type, String description, String img, String date) {
        this.id = id;
        this.type = type;
        this.description = description;
        this.img = img;
        this.date = date;
    }
}
