/*
 * Binds media history rows through DragEntryAdapter. Clicks are broadcast to the package's
 * .receiver.MediaHistory action. Rows show the media icon, with the MediaHistory logo, number,
 * name and date views passed in the order DragEntryAdapter indexes them.
 */
package app.media.history.list;

import android.content.Context;

import androidx.core.util.Pair;

import app.bookmark.list.adapter.DragEntryAdapter;

import com.belmeno.tinycast.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends DragEntryAdapter<HistoryEntry> {
    public HistoryAdapter(Context context, ArrayList<Pair<Long, String>> ids, List<HistoryEntry> entries, int layoutId, int grabHandleId, boolean dragOnLongPress, boolean darkTheme) {
        super(context, ids, entries, layoutId, grabHandleId, dragOnLongPress, darkTheme, ".receiver.MediaHistory", R.drawable.ic_media, R.id.MediaHistoryLogo, R.id.MediaHistoryNo, R.id.MediaHistoryName, R.id.MediaHistoryDate);
    }
}
