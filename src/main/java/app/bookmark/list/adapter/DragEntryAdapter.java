/*
 * Connects a screen's paired lists of ids and entries to the draggable list widget. The widget
 * keeps the shown Pair ids in mItemList, and each bind or click finds its entry by looking up that
 * same Pair object in ids. A search swaps the shown list for a filtered one built from the same
 * Pair objects, and resetItems puts the full list back. Drag mode only changes the grab handle's
 * visibility when a row is next bound. The subclasses supply the receiver suffix, the logo and the
 * view ids.
 */
package app.bookmark.list.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.belmeno.tinycast.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the screen's entries, which stand at the same index as their ids. The shown rows are all
 * ids (resetItems) or those whose entry matches the search text. A row's tap and long press are
 * broadcast to the screen with the entry's index.
 */
public abstract class DragEntryAdapter<T extends DragEntry> extends DragItemAdapter<Pair<Long, String>, DragEntryAdapter.Holder> {
    private final Context context;
    private final ArrayList<Pair<Long, String>> ids;
    private final List<T> entries;
    private final int layoutId;
    private final int grabHandleId;
    private final boolean dragOnLongPress;
    private final boolean darkTheme;
    private final String receiver;
    private final int logo;
    /**
     * onBindViewHolder reads indexes 0 to 3 of this array, so passing fewer than four ids throws
     * when a row is bound.
     */
    private final int[] viewIds;
    /**
     * Read only in onBindViewHolder, so a change appears as rows are bound again; setDragMode does
     * not refresh the list.
     */
    private boolean dragMode;

    // viewIds: the row's logo, number, name and date views.
    protected DragEntryAdapter(Context context, ArrayList<Pair<Long, String>> ids, List<T> entries, int layoutId, int grabHandleId, boolean dragOnLongPress, boolean darkTheme, String receiver, int logo, int... viewIds) {
        this.context = context;
        this.ids = ids;
        this.entries = entries;
        this.layoutId = layoutId;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        this.darkTheme = darkTheme;
        this.receiver = receiver;
        this.logo = logo;
        this.viewIds = viewIds;
        // Every id is shown at first; resetItems does the same again after a search.
        setItemList(ids);
    }

    public void resetItems() {
        setItemList(ids);
    }

    public void setDragMode(boolean dragMode) {
        this.dragMode = dragMode;
    }

    public Filter getSearchFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // Null text matches every row, because every string contains the empty query. Both
                // sides are lower-cased in the default locale, so the match ignores case.
                String query = text == null ? "" : text.toString().toLowerCase(Locale.getDefault());
                List<Pair<Long, String>> shown = new ArrayList<>();
                // Stops at the shorter of the two lists, so while searching an id without an
                // entry, or an entry without an id, is never shown.
                for (int i = 0; i < ids.size() && i < entries.size(); i++) {
                    DragEntry entry = entries.get(i);
                    // String.valueOf keeps a null name or URL from throwing. A row matches when
                    // either field contains the query; for example, the query "tube" matches the
                    // name "My Tube".
                    if (String.valueOf(entry.name).toLowerCase(Locale.getDefault()).contains(query) || String.valueOf(entry.webUrl).toLowerCase(Locale.getDefault()).contains(query)) {
                        // Adds the very Pair object held in ids, because indexOf later finds rows
                        // by reference.
                        shown.add(ids.get(i));
                    }
                }
                FilterResults results = new FilterResults();
                results.values = shown;
                results.count = shown.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // Replaces the shown rows with the filtered Pairs; the full list comes back only
                // through resetItems.
                setItemList((List<Pair<Long, String>>) results.values);
            }
        };
    }

    // The index in the screen's lists of the row shown at position.
    private int indexOf(int position) {
        // Compares by reference, not with equals, so two Pairs with equal values stay separate
        // rows. The result is -1 when the shown Pair is no longer in ids.
        Pair<Long, String> id = mItemList.get(position);
        for (int i = 0; i < ids.size(); i++) {
            if (ids.get(i) == id) return i;
        }
        return -1;
    }

    @Override
    public long getUniqueItemId(int position) {
        // Uses the identity hash of the Pair, so a row keeps its id through drags and filters, and
        // two equal Pairs still get different ids.
        return System.identityHashCode(mItemList.get(position));
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder is given the adapter so that it can read the grab handle id and the
        // long-press flag and can send the click broadcast.
        return new Holder(this, LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // DragItemAdapter does its own binding first, then the row's views are filled.
        super.onBindViewHolder(holder, position);
        // The shown Pair must still be in ids; with an index of -1, entries.get throws.
        T entry = entries.get(indexOf(position));
        View row = holder.itemView;
        ImageView dragLogo = row.findViewById(grabHandleId);
        dragLogo.setImageResource(R.drawable.ic_drag);
        dragLogo.setTag(R.drawable.ic_drag);
        // Outside drag mode the handle is GONE, so it takes no space in the row.
        dragLogo.setVisibility(dragMode ? View.VISIBLE : View.GONE);
        ImageView logoView = row.findViewById(viewIds[0]);
        logoView.setImageResource(logo);
        logoView.setTag(logo);
        ((TextView) row.findViewById(viewIds[1])).setText(entry.no);
        ((TextView) row.findViewById(viewIds[2])).setText(entry.name);
        ((TextView) row.findViewById(R.id.Description)).setText(entry.description);
        ((TextView) row.findViewById(viewIds[3])).setText(entry.date);
        ((TextView) row.findViewById(R.id.WebUrl)).setText(entry.webUrl);
        // The background comes from the dark or the light color, picked by the theme flag given at
        // construction.
        row.findViewById(R.id.item_layout).setBackgroundColor(context.getResources().getColor(darkTheme ? R.color.colorDark : R.color.colorLight));
    }

    /**
     * Keeps its adapter so that a click can map the row back to its entry and reach the context
     * and the receiver suffix.
     */
    public static class Holder extends DragItemAdapter.ViewHolder {
        private final DragEntryAdapter<?> adapter;

        Holder(DragEntryAdapter<?> adapter, View itemView) {
            // Hands the grab handle id and the long-press flag to the library's holder, which
            // decides how a drag starts.
            super(itemView, adapter.grabHandleId, adapter.dragOnLongPress);
            this.adapter = adapter;
        }

        @Override
        public void onItemClicked(View view) {
            send("Clicked");
        }

        @Override
        public boolean onItemLongClicked(View view) {
            send("LongClicked");
            return true;
        }

        private void send(String onItem) {
            // Turns the row's position in the shown list into the entry's index in the screen's
            // lists. A row whose Pair is no longer in ids sends nothing.
            int index = adapter.indexOf(getAdapterPosition());
            if (index >= 0) {
                // The action is the package name followed by the receiver suffix, and "position"
                // is the entry's index in the full lists, not the shown position, so it stays
                // right while a search is showing.
                Intent intent = new Intent(adapter.context.getPackageName() + adapter.receiver);
                intent.putExtra("onItem", onItem);
                intent.putExtra("position", index);
                adapter.context.sendBroadcast(intent);
            }
        }
    }
}
