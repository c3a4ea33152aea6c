/*
 * Builds each row from row_media, inflating a new one only when no recycled view is given. It then
 * asks the subclass for the title and detail texts of the item at that position. Subclasses supply
 * only these two texts.
 */
package app.list.adapter.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmeno.tinycast.R;

import java.util.List;

/**
 * A list adapter over the caller's own list (rows added to it show after notifyDataSetChanged),
 * each row a title and a detail line.
 */
public abstract class TwoLineAdapter<T> extends ArrayAdapter<T> {
    protected TwoLineAdapter(Context context, List<T> items) {
        super(context, R.layout.row_media, items);
    }

    /**
     * Called on every bind, recycled rows included, so it must return the full text each time.
     */
    protected abstract String getTitle(T item);

    protected abstract String getDetail(T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, because both of its text views are set again below.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.row_media, parent, false);
        T item = getItem(position);
        ((TextView) row.findViewById(R.id.rowTitle)).setText(getTitle(item));
        ((TextView) row.findViewById(R.id.rowDetail)).setText(getDetail(item));
        return row;
    }
}
