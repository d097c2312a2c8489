package Models;

/**
 * Stand-in for the app's string decoder: it decodes nothing. decrypt hands back the bytes of its
 * input as they are, so the endpoint resources and the stored image paths are used as plain text.
 * The key and IV are accepted and ignored.
 */
public class StringCipher {

    public StringCipher(String key, String iv) {
    }

    public byte[] decrypt(String text) {
        return text.getBytes();
    }
}
