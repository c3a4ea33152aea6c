/*
 * A video entry for the list; getName returns getTitle().
 */
package media.list.ui.adapter;

import app.list.adapter.content.MediaItem;

public class VideoItem extends MediaItem {
    public VideoItem(String id, String name, String description, String path) {
        super(id, name, description, path);
    }

    public String getName() {
        return getTitle();
    }
}
