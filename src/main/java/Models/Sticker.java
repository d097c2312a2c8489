package Models;

/**
 * A sticker of a pack, cached under its file name.
 */
public class Sticker {
    String fileName, encodedUrl;

    public String getFileName() {
        return fileName;
    }

    public String getEncodedUrl() {
        return encodedUrl;
    }
}
