/*
 * Shows the saved media history as a list that can be searched, reordered by dragging and edited
 * through a per-entry menu, and stores it in SharedPreferences as one JSON array string. onCreate
 * reads that string into jsonData, and loadItems turns it into two parallel lists, items and
 * itemKeys, which are passed by reference to the HistoryAdapter. Taps and long taps arrive as
 * in-app broadcasts carrying a position into items, and lead to openItem or showItemMenu. Leaving
 * drag mode, deleting an entry and clearing the list each call saveItems, which writes the list
 * back on a background thread.
 */
package com.belmeno.tinycast.activity;

import app.media.history.list.HistoryEntry;
import app.media.history.list.HistoryAdapter;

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
import androidx.core.content.ContextCompat;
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

public class MediaHistory extends AppCompatActivity {
    private SharedPreferences prefs;
    /**
     * Holds the last JSON text read from or written to prefs; loadItems parses it and saveItems
     * replaces it.
     */
    private String jsonData;

    private MenuItem sortItem;
    private MenuItem searchItem;

    /**
     * Holds the current search text, which is reapplied to the adapter filter after each delete so
     * the visible list stays filtered. Drag mode and losing search focus reset it to empty.
     */
    private String searchQuery = "";

    private HistoryAdapter adapter;
    private DragListView dragList;
    private TextView emptyView;

    /**
     * Parallel to items: index i of each list belongs to the same entry. loadItems builds both,
     * and the delete paths keep them aligned by removing at the same index.
     */
    private ArrayList<Pair<Long, String>> itemKeys = new ArrayList<>();
    private List<HistoryEntry> items = new ArrayList<>();

    private Button sortButton;

    /**
     * The first back press leaves drag mode, which saves the order; only the next one closes the
     * screen.
     */
    public void onBackPressed() {
        if (dragList.isDragEnabled()) {
            setDragMode(false);
        } else {
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same "DB" preferences file holds both the theme flag and the history JSON.
        prefs = getSharedPreferences("DB", MODE_PRIVATE);

        // Apply the theme
        boolean useDarkTheme = prefs.getBoolean("UseDarkTheme", false);
        // The theme must be set before setContentView so the inflated views use it.
        if (useDarkTheme) setTheme(R.style.BlackTheme);
        setContentView(R.layout.activity_mediahistory);

        UiHelper.setupWindow(true, getWindow());

        // ActionBar setup
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        sortButton = findViewById(R.id.sortCompleted);
        sortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setDragMode(false);
            }
        });

        // List setup
        adapter = new HistoryAdapter(this, itemKeys,
                items, R.layout.mediahistorydraglistlistviewrow, R.id.DragLogo, false,
                useDarkTheme);

        dragList = findViewById(R.id.mediaHistoryDragList);
        dragList.getRecyclerView().setVerticalScrollBarEnabled(true);
        dragList.setAdapter(adapter, true);
        dragList.setCanDragHorizontally(false);
        dragList.setCustomDragItem(new MediaHistoryDragItem(this,
                R.layout.mediahistorydraglistlistviewrow, useDarkTheme));
        // The list starts in normal mode; dragging is turned on only through setDragMode.
        dragList.setDragEnabled(false);
        dragList.setLayoutManager(new LinearLayoutManager(this));
        dragList.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Dropping an entry where it started changes nothing.
                if (fromPosition == toPosition) return;
                // Move the dragged entry and shift the ones in between
                HistoryEntry dragged = items.get(fromPosition);
                // For example, dragging index 3 to 1 in a,b,c,d sets items[3]=c and items[2]=b,
                // then items[1]=d, giving a,d,b,c. Dragging 1 to 3 shifts the other way and gives
                // a,c,d,b.
                if (fromPosition > toPosition) {
                    for (int i = fromPosition; i > toPosition; --i) {
                        items.set(i, items.get(i - 1));
                    }
                } else {
                    for (int i = fromPosition; i < toPosition; ++i) {
                        items.set(i, items.get(i + 1));
                    }
                }
                // The new order reaches storage when drag mode ends and setDragMode(false) calls
                // saveItems.
                items.set(toPosition, dragged);
            }
        });

        emptyView = findViewById(R.id.mediaHistoryDragListEmpty);

        // When the key is absent the default "[]" is used, which loads as an empty list.
        jsonData = prefs.getString("MediaHistoryListJsonData", "[]");

        //
        // Action Broadcast Receiver
        //
        IntentFilter intentFilter = new IntentFilter();
        // The action is prefixed with the package name, so only broadcasts built the same way
        // reach this receiver.
        intentFilter.addAction(getPackageName() + ".receiver.MediaHistory");

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver.
        registerReceiver(actionReceiver, intentFilter,
                Context.RECEIVER_NOT_EXPORTED);

        // This runs after emptyView is found, because loadItems toggles emptyView's visibility.
        loadItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.mediahistory_menu, menu);

        searchItem = menu.findItem(R.id.action_Search);
        sortItem = menu.findItem(R.id.action_Sort);

        // searchItem and sortItem are assigned only here, and setDragMode uses both, so
        // setDragMode relies on this menu having been created.
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus clears the query and closes the search box. The sort item is hidden
                // while the box has focus, so sorting cannot start in the middle of a search.
                if (!hasFocus) {
                    searchQuery = "";
                    searchItem.collapseActionView();
                }
                sortItem.setVisible(!hasFocus);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                // Each text change resets the adapter and filters again with the full new text.
                adapter.resetItems();
                adapter.getSearchFilter().filter(searchQuery);
                return false;
            }

            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws if the receiver is not registered, so that failure is only
            // logged.
            unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button acts like back and leaves drag mode first if it is on.
                onBackPressed();
                break;

            case R.id.action_Sort:
                // The sort item toggles drag mode; turning it off also saves the order.
                if (dragList.isDragEnabled()) {
                    setDragMode(false);
                } else {
                    setDragMode(true);
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // Save the items
    private void saveItems() {
        // Serializing and saving run off the UI thread. jsonData is updated so a later loadItems
        // sees the saved state. The empty view is updated back on the UI thread.
        // The thread reads a copy, so a delete or move on the UI thread does not disturb it.
        final List<HistoryEntry> items = new ArrayList<>(this.items);
        new Thread(new Runnable() {
            public void run() {
                // Build the JSON array
                JSONArray jsonArray = new JSONArray();
                // An entry that fails to serialize is skipped, and the rest are still written.
                for (HistoryEntry item : items) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("MediaHistoryNo", item.getMediaHistoryNo());
                        obj.put("MediaHistoryName", item.getMediaHistoryName());
                        obj.put("Description", item.getDescription());
                        obj.put("MediaHistoryDate", item.getMediaHistoryDate());
                        obj.put("WebUrl", item.getWebUrl());
                        jsonArray.put(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("MediaHistoryListJsonData", jsonArray.toString());
                // apply writes to disk asynchronously, but the in-memory prefs return the new
                // string at once.
                editor.apply();
                jsonData = jsonArray.toString();
                
                runOnUiThread(new Runnable() {
                    public void run() {
                        // This checks itemKeys rather than the copy, so it reflects the list as it
                        // is when this runs on the UI thread.
                        if (itemKeys.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    // Load the items from JSON
    private void loadItems() {
        // Both lists are cleared first, so reloading never duplicates entries.
        try {
            itemKeys.clear();
            items.clear();
            // Text that isn't a JSON array throws here and leaves both lists empty. A failure on a
            // later element keeps the entries read before it.
            JSONArray jsonArray = new JSONArray(jsonData);
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject obj = jsonArray.getJSONObject(index);
                // The key is the entry's position in the stored array, paired with an empty
                // string.
                // A key the entry lacks is read as empty, so the entries after it are kept.
                items.add(new HistoryEntry(obj.optString("MediaHistoryNo"),
                        obj.optString("MediaHistoryName"), obj.optString("Description"),
                        obj.optString("MediaHistoryDate"), obj.optString("WebUrl")));
                itemKeys.add(new Pair<>((long) index, ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The empty message is shown exactly when no entry was loaded.
        if (itemKeys.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    // Item menu (open, copy, share, sort, delete, delete all)
    public void showItemMenu(final HistoryEntry item) {
        // In drag mode no menu is shown.
        if (!dragList.isDragEnabled()) {
            List<CharSequence> listArray = new ArrayList<>();
            listArray.add(getString(R.string.bookmark_menu_Open));
            listArray.add(getString(R.string.bookmark_menu_Copy));
            listArray.add(getString(R.string.bookmark_menu_Share));
            listArray.add(getString(R.string.bookmark_menu_Sort));
            listArray.add(getString(R.string.bookmark_menu_Delete));
            listArray.add(getString(R.string.bookmark_menu_DeleteAll));
            // The case numbers below are positions in this list, so reordering the entries above
            // means renumbering the cases.
            final CharSequence[] listItems = listArray.toArray(new CharSequence[listArray.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(item.getMediaHistoryName());
            builder.setItems(listItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int index) {
                    switch (index) {
                        case 0:
                            // Sends the URL to the browser screen's receiver and closes this
                            // screen, as openItem does; the outer drag-mode check already covers
                            // this path.
                            Intent intent = new Intent();
                            intent.setAction(getPackageName() + ".receiver.WebBrowserGo");
                            intent.putExtra("WebUrl", item.getWebUrl());
                            sendBroadcast(intent);
                            finish();
                            break;

                        case 1:
                            // If the clipboard service is null, nothing is copied and no toast is
                            // shown.
                            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            if (clipboardManager != null) {
                                ClipData clipboardData = ClipData.newPlainText("WebUrl",
                                        item.getWebUrl());
                                clipboardManager.setPrimaryClip(clipboardData);
                                Toast.makeText(MediaHistory.this,
                                        getString(R.string.bookmark_menu_Copy_Ok),
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case 2:
                            // Shares the name and the URL as two lines of plain text through the
                            // system chooser.
                            String txt = item.getMediaHistoryName() + "\n" + item.getWebUrl();
                            Intent intentSend = new Intent(Intent.ACTION_SEND);
                            intentSend.setType("text/plain");
                            intentSend.putExtra(Intent.EXTRA_SUBJECT, "WebUrl");
                            intentSend.putExtra(Intent.EXTRA_TEXT, txt);
                            startActivity(Intent.createChooser(intentSend,
                                    getResources().getString(
                                            R.string.bookmark_menu_Share)));
                            break;

                        case 3:
                            setDragMode(true);
                            break;

                        case 4:
                            // indexOf finds the first entry equal to item; if none is found (-1),
                            // nothing happens. Otherwise the same index is removed from both
                            // lists, the filter is reapplied and the list is saved.
                            int itemPosition = items.indexOf(item);
                            if (itemPosition > -1) {
                                itemKeys.remove(itemPosition);
                                items.remove(itemPosition);
                                adapter.resetItems();
                                adapter.getSearchFilter().filter(searchQuery);
                                saveItems();
                            }
                            break;

                        case 5:
                            DialogInterface.OnClickListener deleteAllListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Empties both lists and saves, which stores "[]".
                                    itemKeys.clear();
                                    items.clear();
                                    adapter.resetItems();
                                    adapter.getSearchFilter().filter(searchQuery);
                                    saveItems();
                                }
                            };

                            // The listener runs only on OK; Cancel passes null and does nothing.
                            UiHelper.showDialog(MediaHistory.this,
                                    getString(R.string.bookmark_menu_DeleteAll),
                                    getString(R.string.bookmark_menu_DeleteAll_Message),
                                    getString(android.R.string.ok), deleteAllListener,
                                    getString(android.R.string.cancel), null);
                            break;

                        default:
                            break;
                    }
                }
            });
            builder.create().show();
        }
    }

    private void setDragMode(boolean isDragEnabled) {
        // The query is cleared and the search box closed in both directions, so no old query
        // carries into either mode.
        searchQuery = "";
        searchItem.collapseActionView();
        if (isDragEnabled) {
            dragList.setDragEnabled(true);
            searchItem.setVisible(false);
            // The sort item stays visible in drag mode so that tapping it again leaves drag mode.
            sortItem.setVisible(true);
            adapter.setDragMode(true);
            sortButton.setVisibility(View.VISIBLE);
        } else {
            dragList.setDragEnabled(false);
            searchItem.setVisible(true);
            adapter.setDragMode(false);
            sortButton.setVisibility(View.GONE);
            // Leaving drag mode is where a reordered list is written to storage.
            saveItems();
        }
        adapter.notifyDataSetChanged();
        adapter.resetItems();
    }

    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String onitem = intent.getStringExtra("onItem");
            final int pos = intent.getIntExtra("position", 0);
            // A missing position extra defaults to 0, and an out-of-range position is ignored, so
            // a broadcast sent after a delete cannot index past the list.
            if (onitem != null && pos >= 0 && pos < items.size()) {
                switch (onitem) {
                    case "Clicked":
                        openItem(items.get(pos));
                        break;

                    case "LongClicked":
                        showItemMenu(items.get(pos));
                        break;

                    default:
                        break;
                }
            }
        }
    };

    // Opens the entry in the browser unless the list is being reordered
    public void openItem(final HistoryEntry item) {
        // In drag mode a tap does nothing, so no page opens during a reorder.
        if (!dragList.isDragEnabled()) {
            Intent intent = new Intent();
            intent.setAction(getPackageName() + ".receiver.WebBrowserGo");
            intent.putExtra("WebUrl", item.getWebUrl());
            sendBroadcast(intent);
            finish();
        }
    }

    /**
     * Builds the floating view shown while a row is dragged by copying the pressed row's images
     * and texts into it.
     */
    private static class MediaHistoryDragItem extends DragItem {
        private boolean useDarkTheme;

        MediaHistoryDragItem(Context context, int dragLayoutRes,
                             boolean dark) {
            super(context, dragLayoutRes);
            useDarkTheme = dark;
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Images
            ImageView viewDragLogo = clickedView.findViewById(R.id.DragLogo);
            // The image resource id is read back from the view tag, so the row must carry an
            // Integer tag there; a missing tag fails on the cast.
            int imageIdDragLogo = (int) viewDragLogo.getTag();
            ImageView viewMediaHistoryLogo = clickedView.findViewById(R.id.MediaHistoryLogo);
            int imageIdMediaHistoryLogo = (int) viewMediaHistoryLogo.getTag();

            // Texts
            TextView viewMediaHistoryNo = clickedView.findViewById(R.id.MediaHistoryNo);
            String textMediaHistoryNo = viewMediaHistoryNo.getText().toString();

            TextView viewMediaHistoryName = clickedView.findViewById(R.id.MediaHistoryName);
            String textMediaHistoryName = viewMediaHistoryName.getText().toString();

            TextView viewDescription = clickedView.findViewById(R.id.Description);
            String textDescription = viewDescription.getText().toString();

            TextView viewMediaHistoryDate = clickedView.findViewById(R.id.MediaHistoryDate);
            String textMediaHistoryDate = viewMediaHistoryDate.getText().toString();

            TextView viewWebUrl = clickedView.findViewById(R.id.WebUrl);
            String textWebUrl = viewWebUrl.getText().toString();

            // Bind to the drag view
            ((ImageView) dragView.findViewById(R.id.DragLogo)).setImageResource(imageIdDragLogo);
            ((ImageView) dragView.findViewById(R.id.MediaHistoryLogo)).setImageResource(imageIdMediaHistoryLogo);

            ((TextView) dragView.findViewById(R.id.MediaHistoryNo)).setText(textMediaHistoryNo);
            ((TextView) dragView.findViewById(R.id.MediaHistoryName)).setText(textMediaHistoryName);
            ((TextView) dragView.findViewById(R.id.Description)).setText(textDescription);
            ((TextView) dragView.findViewById(R.id.MediaHistoryDate)).setText(textMediaHistoryDate);
            ((TextView) dragView.findViewById(R.id.WebUrl)).setText(textWebUrl);

            // The drag view gets a solid background that matches the theme.
            if (useDarkTheme) {
                dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.colorDark));
            } else {
                dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.colorLight));
            }
        }
    }
}
