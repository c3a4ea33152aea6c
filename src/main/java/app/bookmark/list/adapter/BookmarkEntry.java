/*
 * Holds a bookmark row's data in DragEntry's protected fields, and the getters and setters only
 * give those fields bookmark names. A setter changes what DragEntryAdapter shows and searches at
 * the next bind or filter. The description and web URL getters come from DragEntry.
 */
package app.bookmark.list.adapter;

public class BookmarkEntry extends DragEntry {
    public BookmarkEntry(String bookmarkNo, String bookmarkName, String description, String bookmarkDate, String webUrl) {
        super(bookmarkNo, bookmarkName, description, bookmarkDate, webUrl);
    }

    public String getBookmarkNo() {
        return no;
    }

    public String getBookmarkName() {
        return name;
    }

    public String getBookmarkDate() {
        return date;
    }

    public void setBookmarkNo(String bookmarkNo) {
        no = bookmarkNo;
    }

    public void setBookmarkName(String bookmarkName) {
        name = bookmarkName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setBookmarkDate(String bookmarkDate) {
        date = bookmarkDate;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
