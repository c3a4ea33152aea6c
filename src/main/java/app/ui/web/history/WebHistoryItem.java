/*
 * Holds a web history row. Its getters return DragEntry's number, name and date under web-history
 * names, while the description and URL getters are inherited from DragEntry.
 */
package app.ui.web.history;

import app.bookmark.list.adapter.DragEntry;

public class WebHistoryItem extends DragEntry {
    public WebHistoryItem(String webHistoryNo, String webHistoryName, String description, String webHistoryDate, String webUrl) {
        super(webHistoryNo, webHistoryName, description, webHistoryDate, webUrl);
    }

    public String getWebHistoryNo() {
        return no;
    }

    public String getWebHistoryName() {
        return name;
    }

    public String getWebHistoryDate() {
        return date;
    }
}
