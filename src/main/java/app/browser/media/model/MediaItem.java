package app.browser.media.model;

// A media link found in a page: headers are a JSON object, mediaType "m3u8", "mpd" or null.
public class MediaItem {
    private final String name;
    private final String url;
    private final String headers;
    private final String userAgent;
    private String quality;
    private final long length;
    private final String mediaType;
    private final String date;

    public MediaItem(String name, String url, String headers, String userAgent, String quality, long length, String mediaType, String date) {
        this.name = name;
        this.url = url;
        this.headers = headers;
        this.userAgent = userAgent;
        this.quality = quality;
        this.length = length;
        this.mediaType = mediaType;
        this.date = date;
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

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public long getLength() {
        return length;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getDate() {
        return date;
    }
}
