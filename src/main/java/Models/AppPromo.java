package Models;

/**
 * A promoted app from the ads response: its name, store link and image URL.
 */
public class AppPromo {
    String name, link, imageUrl;

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
