/*
 * Shows any MediaItem, or a subclass of it, as its title over its path. FileListAdapter replaces
 * only the detail line, by overriding getDetail.
 */
package app.list.adapter.content;

import android.content.Context;

import java.util.List;

public class MediaListAdapter<T extends MediaItem> extends TwoLineAdapter<T> {
    public MediaListAdapter(Context context, List<T> items, boolean darkTheme) {
        super(context, items);
    }

    @Override
    protected String getTitle(T item) {
        return item.getTitle();
    }

    @Override
    protected String getDetail(T item) {
        return item.getPath();
    }
}
