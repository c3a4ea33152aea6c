package app.browser.media.model;

public class SubtitleItem {
    private final String name;
    private final String url;
    private final String headers;
    private final String userAgent;

    public SubtitleItem(String name, String url, String headers, String userAgent) {
        this.name = name;
        this.url = url;
        this.headers = headers;
        this.userAgent = userAgent;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getHeaders() {
        return headers;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
