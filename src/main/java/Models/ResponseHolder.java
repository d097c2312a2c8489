package Models;

/**
 * Holds the body of a server response while it is parsed.
 */
public class ResponseHolder {
    private String body;

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
