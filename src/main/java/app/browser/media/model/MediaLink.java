/*
 * Holds the name, URL, headers and user agent needed to fetch a link. HttpRequest.prepare takes
 * headers and a user agent in this same form. MediaItem and SubtitleItem extend this class.
 */
package app.browser.media.model;

// A link found in a page, with the headers (a JSON object) and user agent that fetch it.
public class MediaLink {
    private final String name;
    private final String url;
    private final String headers;
    private final String userAgent;

    public MediaLink(String name, String url, String headers, String userAgent) {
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
