/*
 * A subtitle link that adds nothing to MediaLink's name, URL, headers and user agent.
 */
package app.browser.media.model;

public class SubtitleItem extends MediaLink {
    public SubtitleItem(String name, String url, String headers, String userAgent) {
        super(name, url, headers, userAgent);
    }
}
