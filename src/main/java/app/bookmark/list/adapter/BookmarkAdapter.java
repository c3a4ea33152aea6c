/*
 * Binds bookmark rows through DragEntryAdapter. Taps and long presses are broadcast to the
 * package's .receiver.Bookmark action. Each row shows the bookmark icon, with the Bookmark logo,
 * number, name and date views passed in the order DragEntryAdapter indexes them.
 */
package app.bookmark.list.adapter;

import android.content.Context;

import androidx.core.util.Pair;

import com.belmeno.tinycast.R;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends DragEntryAdapter<BookmarkEntry> {
    public BookmarkAdapter(Context context, ArrayList<Pair<Long, String>> ids, List<BookmarkEntry> entries, int layoutId, int grabHandleId, boolean dragOnLongPress, boolean darkTheme) {
        super(context, ids, entries, layoutId, grabHandleId, dragOnLongPress, darkTheme, ".receiver.Bookmark", R.drawable.ic_bookmark, R.id.BookmarkLogo, R.id.BookmarkNo, R.id.BookmarkName, R.id.BookmarkDate);
    }
}
