/*
 * Describes a media link found in a page, together with its quality label, byte length, media type
 * and date. MediaListAdapter shows the name with the quality, and the length in megabytes. Only
 * the quality can change after construction.
 */
package app.browser.media.model;

// A media link found in a page: mediaType "m3u8", "mpd" or null.
public class MediaItem extends MediaLink {
    private String quality;
    private final long length;
    private final String mediaType;
    private final String date;

    public MediaItem(String name, String url, String headers, String userAgent, String quality, long length, String mediaType, String date) {
        super(name, url, headers, userAgent);
        this.quality = quality;
        this.length = length;
        this.mediaType = mediaType;
        this.date = date;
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
