package Models;

/**
 * A sticker pack from the server, with its thumbnail (file name and URL), a second image and
 * whether its stickers were downloaded.
 */
public class StickerPack2 {
    int id, stickerCount;
    boolean downloaded;
    String packageName, name, fileName, encodedUrl, secondaryFileName, secondaryEncodedUrl;

    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public int getStickerCount() {
        return stickerCount;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public String getFileName() {
        return fileName;
    }

    public String getEncodedUrl() {
        return encodedUrl;
    }

    public String getSecondaryFileName() {
        return secondaryFileName;
    }

    public String getSecondaryEncodedUrl() {
        return secondaryEncodedUrl;
    }
}
