package tagalog.moviex;

/**
 * One catalogue row. url decides where the item opens: "site:" links go to the browser, http links
 * to play, anything else to mylist.
 */
public class AnimeItem {
    public int id;
    public String title;
    public String url;
    public String img;
    public String cat;

    public AnimeItem(int id, String title, String url, String img, String cat) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.img = img;
        this.cat = cat;
    }
}
