package Models;

/**
 * A frame of a package. Its file name is also its id: the cached image is stored under it.
 */
public class Frame {
    String fileName, encodedUrl;

    public String getFileName() {
        return fileName;
    }

    public String getEncodedUrl() {
        return encodedUrl;
    }
}
