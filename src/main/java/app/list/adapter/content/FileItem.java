/*
 * Adds a row type to the local MediaItem. FileListAdapter shows the path for "File" rows and the
 * type word itself for the other rows.
 */
package app.list.adapter.content;

// A file browser row; type is "Up", "Directory" or "File".
public class FileItem extends MediaItem {
    private final String type;

    public FileItem(String id, String title, String description, String path, String type) {
        super(id, title, description, path);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
