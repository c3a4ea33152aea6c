/*
 * Shows each SuggestionItem's word in a row_suggestion row. A new row is inflated only when the
 * list gives no recycled view, and on each call only the word's text is set. The items are the
 * list given to the constructor and are read through getItem by position.
 */
package app.browser.media.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belmeno.tinycast.R;

import java.util.List;

// Search suggestion rows; the row's button calls the activity's SuggestedOk.
public class SuggestionAdapter extends ArrayAdapter<SuggestionItem> {
    public SuggestionAdapter(Context context, List<SuggestionItem> items) {
        super(context, R.layout.row_suggestion, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.row_suggestion, parent, false);
        ((TextView) row.findViewById(R.id.SuggestedWord)).setText(getItem(position).getWord());
        return row;
    }
}
