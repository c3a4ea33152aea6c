/*
 * Holds a media history row. Its getters return DragEntry's number, name and date under
 * media-history names, while the description and web URL getters come from DragEntry itself.
 */
package app.media.history.list;

import app.bookmark.list.adapter.DragEntry;

public class HistoryEntry extends DragEntry {
    public HistoryEntry(String mediaHistoryNo, String mediaHistoryName, String description, String mediaHistoryDate, String webUrl) {
        super(mediaHistoryNo, mediaHistoryName, description, mediaHistoryDate, webUrl);
    }

    public String getMediaHistoryNo() {
        return no;
    }

    public String getMediaHistoryName() {
        return name;
    }

    public String getMediaHistoryDate() {
        return date;
    }
}
