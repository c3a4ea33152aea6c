/*
 * Binds web history rows through DragEntryAdapter. Clicks are broadcast to the package's
 * .receiver.WebHistory action. Rows show the web icon, with the WebHistory logo, number, name and
 * date views passed in the order DragEntryAdapter indexes them.
 */
package app.ui.web.history;

import android.content.Context;

import androidx.core.util.Pair;

import app.bookmark.list.adapter.DragEntryAdapter;

import com.belmeno.tinycast.R;

import java.util.ArrayList;
import java.util.List;

public class WebHistoryAdapter extends DragEntryAdapter<WebHistoryItem> {
    public WebHistoryAdapter(Context context, ArrayList<Pair<Long, String>> ids, List<WebHistoryItem> entries, int layoutId, int grabHandleId, boolean dragOnLongPress, boolean darkTheme) {
        super(context, ids, entries, layoutId, grabHandleId, dragOnLongPress, darkTheme, ".receiver.WebHistory", R.drawable.ic_web, R.id.WebHistoryLogo, R.id.WebHistoryNo, R.id.WebHistoryName, R.id.WebHistoryDate);
    }
}
