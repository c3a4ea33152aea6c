/*
 * Holds the five text fields that DragEntryAdapter binds to a row and searches. They are protected
 * so that the bookmark and history subclasses can expose and change them under their own names.
 */
package app.bookmark.list.adapter;

// A row of the bookmark, web history or media history lists, as stored in their JSON.
public class DragEntry {
    protected String no;
    protected String name;
    protected String description;
    protected String date;
    protected String webUrl;

    public DragEntry(String no, String name, String description, String date, String webUrl) {
        this.no = no;
        this.name = name;
        this.description = description;
        this.date = date;
        this.webUrl = webUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getWebUrl() {
        return webUrl;
    }
}
