/*
 * Describes a local media file and cannot change after construction. The TwoLineAdapter subclasses
 * show its title and path. Downloads builds FileItems with the folder name as the id and the
 * folder's date as the description.
 */
package app.list.adapter.content;

// A local media file: its id (the hash of its path), title, description and path.
public class MediaItem {
    private final String id;
    private final String title;
    private final String description;
    private final String path;

    public MediaItem(String id, String title, String description, String path) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }
}
