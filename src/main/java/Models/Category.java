package Models;

/**
 * A frame package. The name is its display title and the tag its package name. The primary and
 * secondary counts are how many frames the server has of each type; a new Category has none.
 */
public class Category {
    int id, primaryCount, secondaryCount;
    String name, tag, fileName, encodedUrl;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public String getFileName() {
        return fileName;
    }

    public String getEncodedUrl() {
        return encodedUrl;
    }

    public int getPrimaryCount() {
        return primaryCount;
    }

    public int getSecondaryCount() {
        return secondaryCount;
    }
}
