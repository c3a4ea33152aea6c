/*
 * Maps each MediaItem onto TwoLineAdapter's title and detail lines; TwoLineAdapter.getView calls
 * both methods for every row it binds.
 */
package app.browser.media.model;

import android.content.Context;

import app.list.adapter.content.TwoLineAdapter;

import java.util.List;

// Rows of the media list dialog: the file name with its quality, then the size and the URL.
public class MediaListAdapter extends TwoLineAdapter<MediaItem> {
    public MediaListAdapter(Context context, List<MediaItem> items) {
        super(context, items);
    }

    @Override
    protected String getTitle(MediaItem item) {
        // An empty quality leaves the name alone; a null quality throws here.
        return item.getQuality().equals("") ? item.getName() : item.getName() + " (" + item.getQuality() + ")";
    }

    @Override
    protected String getDetail(MediaItem item) {
        // A length of zero or less shows no size. For example, 5242880 / 1048576 gives "5.0 MB  "
        // in front of the URL.
        String size = item.getLength() > 0 ? String.format(java.util.Locale.ENGLISH, "%.1f MB  ", item.getLength() / 1048576.0) : "";
        return size + item.getUrl();
    }
}
