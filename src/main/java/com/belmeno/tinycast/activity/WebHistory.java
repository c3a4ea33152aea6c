/*
 * Shows the browsing history stored as a JSON array in the "DB" preferences as a list that can be
 * searched, reordered by dragging and managed through a per-entry menu. items holds the entries,
 * and itemPairs holds one (index, "") pair per entry; both lists go to the adapter and must stay
 * the same length and order, so every removal touches both. Clicks arrive as broadcasts on the
 * package's .receiver.WebHistory action with onItem and position extras and are handled by
 * itemClickReceiver. Opening an entry broadcasts WebBrowserGo with its URL and closes, while
 * leaving sort mode, deleting and clearing call saveHistory, which writes the list back on a
 * worker thread.
 */
package com.belmeno.tinycast.activity;

import app.ui.web.history.WebHistoryItem;
import app.ui.web.history.WebHistoryAdapter;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.UiHelper;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebHistory extends AppCompatActivity {
    private SharedPreferences prefs;
    /**
     * JSON text that loadHistory parses; saveHistory replaces it with what it last wrote.
     */
    private String webHistoryJson;
    private DragListView mDragListView;
    private TextView emptyView;
    private Button sortCompleteButton;
    /**
     * Current search text, reapplied after deletions so the list keeps its filter.
     */
    private String searchQuery = "";
    private MenuItem searchItem;
    private MenuItem sortItem;

    private WebHistoryAdapter adapter;
    /**
     * Pair ids are the entry's position at load time and are not renumbered after deletions or
     * drags.
     */
    private ArrayList<Pair<Long, String>> itemPairs = new ArrayList<>();
    private List<WebHistoryItem> items = new ArrayList<>();

    /**
     * In sort mode Back leaves sort mode, which saves the new order, instead of closing the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (mDragListView.isDragEnabled()) {
            setSortMode(false);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("DB", MODE_PRIVATE);

        // Dark Theme
        boolean darkTheme = prefs.getBoolean("UseDarkTheme", false);
        // The theme has to be set before setContentView for it to apply to the inflated layout.
        if (darkTheme) {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_webhistory);

        UiHelper.setupWindow(true, getWindow());

        // ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        sortCompleteButton = findViewById(R.id.sortCompleted);
        sortCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSortMode(false);
            }
        });

        // The adapter receives these same list objects, so changes made here show up after
        // resetItems or notifyDataSetChanged.
        adapter = new WebHistoryAdapter(WebHistory.this, itemPairs, items, R.layout.webhistorydraglistlistviewrow, R.id.DragLogo, false, darkTheme);

        mDragListView = findViewById(R.id.webHistoryDragList);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        mDragListView.setAdapter(adapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new WebHistoryDragItem(WebHistory.this, R.layout.webhistorydraglistlistviewrow, darkTheme));
        // Dragging stays off until setSortMode(true).
        mDragListView.setDragEnabled(false);
        mDragListView.setLayoutManager(new LinearLayoutManager(WebHistory.this));
        mDragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {

                if (fromPosition != toPosition) {

                    WebHistoryItem item = items.get(fromPosition);

                    if (fromPosition > toPosition) {
                        for (int i = fromPosition; i > toPosition; i--) {
                            items.set(i, items.get(i - 1));
                        }
                    } else {
                        for (int i = fromPosition; i < toPosition; i++) {
                            items.set(i, items.get(i + 1));
                        }
                    }

                    items.set(toPosition, item);
                }
            }
        });

        emptyView = findViewById(R.id.webHistoryDragListEmpty);

        // With nothing stored the default "[]" loads an empty list.
        webHistoryJson = prefs.getString("WebHistoryListJsonData", "[]");

        // Broadcast Receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ".receiver.WebHistory");
        // Registered for the lifetime of the activity and removed in onDestroy.
        registerReceiver(itemClickReceiver, filter);

        // load
        loadHistory();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.webhistory_menu, menu);

        // search
        searchItem = menu.findItem(R.id.action_Search);
        sortItem = menu.findItem(R.id.action_Sort);

        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus clears the query and collapses the search view; the sort item is
                // hidden while search has focus, so sorting cannot start on a filtered list.
                if (!hasFocus) {
                    searchQuery = "";
                    searchItem.collapseActionView();
                }
                sortItem.setVisible(!hasFocus);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Each change resets the adapter to the full list, then filters it by the new
                // text; returning false leaves the default handling in place.
                searchQuery = text;
                adapter.resetItems();
                adapter.getSearchFilter().filter(searchQuery);
                return false;
            }
        });

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is wrapped to keep teardown from failing.
        try {
            unregisterReceiver(itemClickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;

            // The sort item toggles: on enters drag mode, off leaves it and saves.
            case R.id.action_Sort:
                if (mDragListView.isDragEnabled()) {
                    setSortMode(false);
                } else {
                    setSortMode(true);
                }
                break;

        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Serializes each entry with the same five keys loadHistory reads, stores the array under
     * WebHistoryListJsonData and keeps the text in webHistoryJson; an entry whose fields fail to
     * serialize is left out.
     */
    private void saveHistory() {
        // Save History Data. The thread reads a copy, so a delete on the UI thread does not
        // disturb it.
        final List<WebHistoryItem> items = new ArrayList<>(this.items);
        new Thread(new Runnable() {
            public void run() {
                JSONArray jArray = new JSONArray();
                for (int i = 0; i < items.size(); i++) {
                    WebHistoryItem item = items.get(i);
                    try {
                        JSONObject jObject = new JSONObject();
                        jObject.put("WebHistoryNo", item.getWebHistoryNo());
                        jObject.put("WebHistoryName", item.getWebHistoryName());
                        jObject.put("Description", item.getDescription());
                        jObject.put("WebHistoryDate", item.getWebHistoryDate());
                        jObject.put("WebUrl", item.getWebUrl());
                        jArray.put(jObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("WebHistoryListJsonData", jArray.toString());
                editor.apply();

                webHistoryJson = jArray.toString();

                // Empty view
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The empty view follows itemPairs, which the delete paths shrink together
                        // with items.
                        if (itemPairs.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the floating view shown during a drag by copying the pressed row's icons and texts
     * into a fresh row of the same layout.
     */
    private static class WebHistoryDragItem extends DragItem {
        private boolean darkTheme;

        WebHistoryDragItem(Context context, int layoutId, boolean darkTheme) {
            super(context, layoutId);
            this.darkTheme = darkTheme;
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {

            // Both logo views are expected to carry drawable resource ids as Integer tags, which
            // are set again on the copy below.
            int dragLogo = (int) clickedView.findViewById(R.id.DragLogo).getTag();
            int webHistoryLogo = (int) clickedView.findViewById(R.id.WebHistoryLogo).getTag();
            String webHistoryNo = ((TextView) clickedView.findViewById(R.id.WebHistoryNo)).getText().toString();
            String webHistoryName = ((TextView) clickedView.findViewById(R.id.WebHistoryName)).getText().toString();
            String description = ((TextView) clickedView.findViewById(R.id.Description)).getText().toString();
            String webHistoryDate = ((TextView) clickedView.findViewById(R.id.WebHistoryDate)).getText().toString();
            String webUrl = ((TextView) clickedView.findViewById(R.id.WebUrl)).getText().toString();

            ((ImageView) dragView.findViewById(R.id.DragLogo)).setImageResource(dragLogo);
            ((ImageView) dragView.findViewById(R.id.WebHistoryLogo)).setImageResource(webHistoryLogo);
            ((TextView) dragView.findViewById(R.id.WebHistoryNo)).setText(webHistoryNo);
            ((TextView) dragView.findViewById(R.id.WebHistoryName)).setText(webHistoryName);
            ((TextView) dragView.findViewById(R.id.Description)).setText(description);
            ((TextView) dragView.findViewById(R.id.WebHistoryDate)).setText(webHistoryDate);
            ((TextView) dragView.findViewById(R.id.WebUrl)).setText(webUrl);

            // Main Layout Color
            if (darkTheme) {
                dragView.findViewById(R.id.item_layout).setBackgroundColor(
                    dragView.getResources().getColor(R.color.colorDark));
            } else {
                dragView.findViewById(R.id.item_layout).setBackgroundColor(
                    dragView.getResources().getColor(R.color.colorLight));
            }

        }
    }

    /**
     * Clears both lists and rebuilds them from webHistoryJson, giving each entry the pair (i, "");
     * if the text is not a JSON array the list stays empty, and an element that is not an object
     * ends the loop with the earlier entries kept.
     */
    private void loadHistory() {
        // history
        try {
            // clear
            itemPairs.clear();
            items.clear();

            // This local array shadows the items field, which is why the field is reached through
            // WebHistory.this below.
            JSONArray items = new JSONArray(webHistoryJson);
            for (int i = 0; i < items.length(); i++) {
                JSONObject jObject = items.getJSONObject(i);
                // A key the entry lacks is read as empty, so the entries after it are kept.
                WebHistory.this.items.add(new WebHistoryItem(
                    jObject.optString("WebHistoryNo"), jObject.optString("WebHistoryName"),
                    jObject.optString("Description"), jObject.optString("WebHistoryDate"),
                    jObject.optString("WebUrl")));
                itemPairs.add(new Pair<>((long) i, ""));
            }

        } catch (Exception je) {
            je.printStackTrace();
        }

        // Empty view
        if (itemPairs.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * position defaults to 0 when the extra is absent; a position at or past the end of items, for
     * example one sent before a deletion, is ignored, as are events other than Clicked and
     * LongClicked.
     */
    BroadcastReceiver itemClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String onItemEvent = intent.getStringExtra("onItem");
            int position = intent.getIntExtra("position", 0);
            if (position < items.size()) {
                switch (onItemEvent) {

                    case "Clicked":
                        openItem(items.get(position));
                        break;

                    case "LongClicked":
                        showItemMenu(items.get(position));
                        break;

                }
            }

        }
    };


    /**
     * Menu entries are matched by position in the listener below, so adding or reordering labels
     * here means changing the case numbers as well; nothing is shown while in sort mode.
     */
    public void showItemMenu(final WebHistoryItem webItem) {
        if (!mDragListView.isDragEnabled()) {

            List<CharSequence> arrayList = new ArrayList<>();
            arrayList.add(getString(R.string.bookmark_menu_Open));
            arrayList.add(getString(R.string.bookmark_menu_Copy));
            arrayList.add(getString(R.string.bookmark_menu_Share));
            arrayList.add(getString(R.string.bookmark_menu_Sort));
            arrayList.add(getString(R.string.bookmark_menu_Delete));
            arrayList.add(getString(R.string.bookmark_menu_DeleteAll));
            final CharSequence[] menuItems = arrayList.toArray(new CharSequence[arrayList.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(WebHistory.this);
            builder.setTitle(webItem.getWebHistoryName());
            builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // Same result as openItem, but without its sort-mode check, which already
                        // holds because this menu only opens outside sort mode.
                        case 0:
                            Intent intent = new Intent();
                            intent.setAction(getPackageName() + ".receiver.WebBrowserGo");
                            intent.putExtra("WebUrl", webItem.getWebUrl());
                            sendBroadcast(intent);
                            finish();
                            break;
                        case 1:
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                ClipData clip = ClipData.newPlainText("WebUrl", webItem.getWebUrl());
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(WebHistory.this, getString(R.string.bookmark_menu_Copy_Ok),
                                    Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 2:
                            String text = webItem.getWebHistoryName() + "\n" + webItem.getWebUrl();

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "WebUrl");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.bookmark_menu_Share)));
                            break;
                        case 3:
                            setSortMode(true);
                            break;
                        case 4:
                            // The entry's current index is looked up again; -1 means it is already
                            // gone, and otherwise that same index is removed from both lists so
                            // they stay aligned.
                            int index = items.indexOf(webItem);
                            if (index > -1) {
                                itemPairs.remove(index);
                                items.remove(index);
                                adapter.resetItems();
                                adapter.getSearchFilter().filter(searchQuery);

                                // Save new Data
                                saveHistory();
                            }
                            break;
                        // Clearing waits for the confirmation dialog; cancel passes no listener,
                        // so nothing changes.
                        case 5: // Delete All

                            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // clear
                                    itemPairs.clear();
                                    items.clear();
                                    adapter.resetItems();
                                    adapter.getSearchFilter().filter(searchQuery);
                                    // save
                                    saveHistory();
                                }
                            };

                            UiHelper.showDialog(WebHistory.this, getString(R.string.bookmark_menu_DeleteAll),
                                getString(R.string.bookmark_menu_DeleteAll_Message),
                                getString(android.R.string.ok), okListener,
                                getString(android.R.string.cancel), null);

                            break;
                    }
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Both directions clear the search and collapse it so the full list is shown; turning it on
     * enables drags and the finish button, and turning it off disables them and saves the new
     * order.
     */
    private void setSortMode(boolean isEditMode) {

        searchQuery = "";
        searchItem.collapseActionView();

        if (isEditMode) {
            mDragListView.setDragEnabled(true);
            searchItem.setVisible(false);
            sortItem.setVisible(true);
            adapter.setDragMode(true);
            sortCompleteButton.setVisibility(View.VISIBLE);
        } else {
            mDragListView.setDragEnabled(false);
            searchItem.setVisible(true);
            adapter.setDragMode(false);
            sortCompleteButton.setVisibility(View.GONE);
            saveHistory();
        }

        // listview change
        adapter.notifyDataSetChanged();
        // resetItems runs after the notify, restoring the adapter's unfiltered list once the query
        // has been cleared.
        adapter.resetItems();

    }

    /**
     * Only acts outside sort mode, so tapping a row while reordering does nothing; otherwise it
     * sends the entry's URL by broadcast and closes this screen.
     */
    public void openItem(final WebHistoryItem webItem) {

        if (!mDragListView.isDragEnabled()) {
            Intent intent = new Intent();
            intent.setAction(getPackageName() + ".receiver.WebBrowserGo");
            intent.putExtra("WebUrl", webItem.getWebUrl());
            sendBroadcast(intent);
            finish();
        }

    }

}
