/*
 * Shows the saved bookmarks in a reorderable list and lets the user add, edit, delete, copy,
 * share, search and open them. Bookmarks live as a JSON array string in shared preferences;
 * loadBookmarks parses it into two parallel lists, bookmarks and dragIds, which the adapter
 * receives, and saveBookmarks writes them back on a background thread after each change. Row taps
 * arrive as broadcasts handled by openReceiver, which either opens the URL or shows the item menu.
 * Edit mode enables dragging and hides search; leaving it saves the new order. Opening a bookmark
 * broadcasts its URL and closes the activity.
 */
package com.belmeno.tinycast.activity;

import app.bookmark.list.adapter.BookmarkEntry;
import app.bookmark.list.adapter.BookmarkAdapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.belmeno.tinycast.functions.MediaUtils;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bookmark extends AppCompatActivity {
    private EditText bookmarkNoInput = null;
    private boolean darkTheme;
    private EditText nameInput = null;
    private EditText descriptionInput = null;
    private EditText dateInput = null;
    private EditText urlInput = null;
    private LinearLayout buttonLayout;
    private SharedPreferences prefs;
    private String bookmarkJson;
    private String searchQuery = "";
    private Button sortCompletedButton;
    private TextView emptyView;
    private DragListView dragList;
    private BookmarkAdapter adapter;
    private MenuItem searchItem;
    private MenuItem sortItem;
    /**
     * Drag ids, each paired with an empty string, one per bookmark at the same index; the list is
     * handed to the adapter, so each add or remove here has to hit both lists.
     */
    private ArrayList<Pair<Long, String>> dragIds = new ArrayList<>();
    /**
     * Package-visible so AddClickListener can scan it for an existing URL; its order is the order
     * that gets saved.
     */
    List<BookmarkEntry> bookmarks = new ArrayList<>();
    @Override
    public void onBackPressed() {
        // While dragging is on, Back only leaves edit mode, which also saves the order, instead of
        // closing the activity.
        if (dragList.isDragEnabled()) {
            setEditMode(false);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("DB", MODE_PRIVATE);
        darkTheme = prefs.getBoolean("UseDarkTheme", false);
        // The theme is switched before setContentView so the inflated layout picks it up.
        if (darkTheme) {
            this.setTheme(R.style.BlackTheme);
        }
        setContentView(R.layout.activity_bookmark);
        UiHelper.setupWindow(true, getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // Title and URL of the page to add; either extra may be absent and then reads as null.
        final String webTitle = intent.getStringExtra("WebTitle");
        final String webUrl = intent.getStringExtra("WebUrl");

        buttonLayout = findViewById(R.id.eventButtonLayout);
        sortCompletedButton = findViewById(R.id.sortCompleted);
        sortCompletedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(false);
            }
        });

        // The adapter gets the same two list objects this activity edits, plus the row layout and
        // the id of the drag handle view.
        adapter = new BookmarkAdapter(this, dragIds, bookmarks, R.layout.bookmarkdraglistlistviewrow, R.id.DragLogo, false, darkTheme);
        dragList = findViewById(R.id.bookmarkDragList);
        dragList.getRecyclerView().setVerticalScrollBarEnabled(true);
        dragList.setAdapter(adapter, true);
        dragList.setCanDragHorizontally(false);
        dragList.setCustomDragItem(new BookmarkDragItem(this, R.layout.bookmarkdraglistlistviewrow, darkTheme));
        dragList.setDragEnabled(false);
        dragList.setLayoutManager(new LinearLayoutManager(this));
        dragList.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {   }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                if (fromPosition != toPosition) {
                    // Shift the entries in between so the dragged one lands at toPosition
                    BookmarkEntry dragged = bookmarks.get(fromPosition);
                    // Example: moving from 3 to 1 in [A,B,C,D] copies index 2 into 3, then 1 into
                    // 2, then puts the dragged D at 1, giving [A,D,B,C].
                    if (fromPosition > toPosition) {
                        for (int i=fromPosition; i>toPosition; i--) { bookmarks.set(i, bookmarks.get(i-1)); }
                    } else {
                        for (int i=fromPosition; i<toPosition; i++) { bookmarks.set(i, bookmarks.get(i+1)); }
                    }
                    bookmarks.set(toPosition, dragged);
                }
            }
        });

        // emptyView has to be found before loadBookmarks runs below, since that method sets its
        // visibility.
        emptyView = findViewById(R.id.bookmarkDragListEmpty);
        Button addBookmark = findViewById(R.id.addBookmark);
        // AddClickListener checks the page URL against existing bookmarks before opening the add
        // dialog.
        addBookmark.setOnClickListener(new AddClickListener(this, webUrl, webTitle));

        Button newBookmark = findViewById(R.id.newBookmark);
        newBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A brand-new bookmark starts with empty title and URL; pos -1 makes the dialog
                // append.
                showBookmarkDialog(Bookmark.this, getString(R.string.bookmark_button_newBookmark), "", "", -1);
            }
        });

        // A missing key falls back to an empty JSON array, which loads as no bookmarks.
        bookmarkJson = prefs.getString("BookmarkListJsonData", "[]");

        IntentFilter openFilter = new IntentFilter();
        // Rows report taps through this package-scoped broadcast action; the receiver is
        // unregistered in onDestroy.
        openFilter.addAction(getPackageName() + ".receiver.Bookmark");
        registerReceiver(openReceiver, openFilter);

        loadBookmarks();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.bookmark_menu, menu);
        // searchItem and sortItem are kept for setEditMode, which uses both, so that method relies
        // on the menu having been created.
        searchItem = menu.findItem(R.id.action_Search);
        sortItem = menu.findItem(R.id.action_Sort);

        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Leaving the search box clears the query and collapses it; the sort item is
                // hidden while the box has focus.
                if (!hasFocus) {
                    searchQuery = "";
                    searchItem.collapseActionView();
                }
                sortItem.setVisible(!hasFocus);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                // Each keystroke resets the adapter to the full list and then filters it by the
                // new text.
                adapter.resetItems();
                adapter.getSearchFilter().filter(searchQuery);
                return false;
            }
        });
        return true;
    }

    protected void onDestroy() {
        super.onDestroy();
        // Unregistering throws if the receiver is not registered; any failure here is only logged.
        try {
            unregisterReceiver(openReceiver);
        } catch(Exception ex) { ex.printStackTrace(); }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow behaves like Back.
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_Sort:
                // The sort item toggles edit mode.
                if (dragList.isDragEnabled()) {
                    setEditMode(false);
                } else {
                    setEditMode(true);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Serialises each bookmark to a JSON object with five keys on a new thread and stores the
     * array under the same preferences key loadBookmarks reads; an entry that fails to serialise
     * is skipped with its stack trace printed. apply writes to disk asynchronously.
     */
    private void saveBookmarks() {
        new Thread(new Runnable() {
            public void run() {
                JSONArray bookmarkArray = new JSONArray();
                for (BookmarkEntry item : bookmarks) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("BookmarkNo", item.getBookmarkNo());
                        json.put("BookmarkName", item.getBookmarkName());
                        json.put("Description", item.getDescription());
                        json.put("BookmarkDate", item.getBookmarkDate());
                        json.put("WebUrl", item.getWebUrl());
                        bookmarkArray.put(json);

                    } catch(Exception ex) { ex.printStackTrace(); }
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("BookmarkListJsonData", bookmarkArray.toString());
                editor.apply();
                // Updating the cached string keeps a later loadBookmarks in line with what was
                // just saved.
                bookmarkJson = bookmarkArray.toString();

                // The empty-list label is toggled on the UI thread, since views may only be
                // changed there; it follows dragIds, which moves in step with bookmarks.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (dragIds.size() > 0) {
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
     * Rebuilds both lists from bookmarkJson, clearing them first. A key that an entry lacks is
     * read as empty, so every entry is kept.
     */
    private void loadBookmarks() {
        try {
            dragIds.clear();
            bookmarks.clear();

            // A malformed stored string throws here, is logged, and leaves both lists empty, so
            // the empty label shows.
            JSONArray bookmarkArray = new JSONArray(bookmarkJson);

            for (int i = 0; i < bookmarkArray.length(); i++) {
                JSONObject json = bookmarkArray.getJSONObject(i);

                // dragIds and bookmarks are filled in step, one id per entry, with ids 0 to n-1.
                // Every add and remove elsewhere touches both lists at the same index. The entry
                // is read first, so a malformed one adds to neither.
                bookmarks.add(new BookmarkEntry(json.optString("BookmarkNo"), json.optString("BookmarkName"), json.optString("Description"),
                        json.optString("BookmarkDate"), json.optString("WebUrl")));
                dragIds.add(new Pair<>((long) i, ""));
            }

        } catch(Exception ex) { ex.printStackTrace(); }

        if (dragIds.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a menu of actions for one bookmark, unless edit mode is on. Labels are added in the
     * order the switch below expects, so indexes 0 to 5 mean open, copy, share, edit, sort and
     * delete; reordering one without the other would run the wrong action.
     */
    public void showItemMenu(final BookmarkEntry entry) {
        if (!dragList.isDragEnabled()) {
            List<String> items = new ArrayList<>();
            items.add(getString(R.string.bookmark_menu_Open));
            items.add(getString(R.string.bookmark_menu_Copy));
            items.add(getString(R.string.bookmark_menu_Share));
            items.add(getString(R.string.bookmark_menu_Edit));
            items.add(getString(R.string.bookmark_menu_Sort));
            items.add(getString(R.string.bookmark_menu_Delete));

            CharSequence[] charSequenceItems = items.toArray(new CharSequence[items.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(entry.getBookmarkName());
            builder.setItems(charSequenceItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The position is looked up when an action is chosen, by indexOf on the entry;
                    // -1 means it is no longer in the list, and edit and delete then do nothing.
                    int pos = bookmarks.indexOf(entry);

                    switch (item) {
                        case 0:
                            // Same as openBookmark: the URL goes out on a broadcast and the
                            // activity closes.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPackageName() + ".receiver.WebBrowserGo");
                            broadcastIntent.putExtra("WebUrl", entry.getWebUrl());
                            sendBroadcast(broadcastIntent);
                            finish();
                            break;

                        case 1:
                            ClipboardManager clipboard =
                                    (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
                            // getSystemService can return null; then nothing is copied and no
                            // toast is shown.
                            if (clipboard != null) {
                                ClipData clip = ClipData.newPlainText("WebUrl", entry.getWebUrl());
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(Bookmark.this, getString(R.string.bookmark_menu_Copy_Ok), Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case 2:
                            // The shared text is the name and URL on two lines, offered through a
                            // chooser.
                            String shareContent = entry.getBookmarkName() + "\n" + entry.getWebUrl();
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "WebUrl");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.bookmark_menu_Share)));
                            break;

                        case 3:
                            if (pos > -1) {
                                // Title and URL are passed empty because with a position the
                                // dialog fills every field from the stored entry.
                                showBookmarkDialog(Bookmark.this, entry.getBookmarkName(), "", "", pos);
                            }
                            break;

                        case 4:
                            // Enters edit mode, making the rows draggable.
                            setEditMode(true);
                            break;

                        case 5:
                            if (pos > -1) {
                                // Removing at the same index from both lists keeps them aligned;
                                // the view is then rebuilt under the current search text and the
                                // list saved.
                                dragIds.remove(pos);
                                bookmarks.remove(pos);

                                adapter.resetItems();
                                adapter.getSearchFilter().filter(searchQuery);
                                saveBookmarks();
                            }
                            break;
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Opens the add/edit form. With pos at or above zero it edits that bookmark and fills the
     * fields from it; with a negative pos it adds one, prefilled with a generated number, the
     * current date and time, webTitle and webUrl. OK trims all five fields, requires a valid web
     * URL, updates the lists, refilters and saves; Cancel only closes the dialog.
     */
    final void showBookmarkDialog(final Context context, String title, String webTitle, String webUrl, final int pos) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setView(R.layout.dialog_bookmark);
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The inputs are read from fields that are set after show(), so they point at
                    // the dialog currently open.
                    String bookmarkNo = bookmarkNoInput.getText().toString().trim();
                    String bookmarkName = nameInput.getText().toString().trim();
                    String description = descriptionInput.getText().toString().trim();
                    String bookmarkDate = dateInput.getText().toString().trim();
                    String webUrl = urlInput.getText().toString().trim();
                    if (!webUrl.startsWith("http://") && !webUrl.startsWith("https://")) { webUrl = "http://" + webUrl; }

                    // Both checks must pass; on failure nothing is stored, and the dialog still
                    // closes, as AlertDialog buttons dismiss it by default.
                    if (!URLUtil.isValidUrl(webUrl) || !Patterns.WEB_URL.matcher(webUrl).matches()) {
                        return;
                    }

                    // An edit changes the existing entry in place. A new entry is appended to both
                    // lists, with an id one above the highest, which no entry still holds.
                    if (pos >= 0) {
                        bookmarks.get(pos).setBookmarkNo(bookmarkNo);
                        bookmarks.get(pos).setBookmarkName(bookmarkName);
                        bookmarks.get(pos).setDescription(description);
                        bookmarks.get(pos).setBookmarkDate(bookmarkDate);
                        bookmarks.get(pos).setWebUrl(webUrl);
                    } else {
                        long newId = 0;
                        // Example: ids 0, 2 and 5 give 6; an empty list gives 0.
                        for (Pair<Long, String> dragId : dragIds) newId = Math.max(newId, dragId.first + 1);
                        dragIds.add(new Pair<>(newId, ""));
                        bookmarks.add(new BookmarkEntry(bookmarkNo, bookmarkName, description, bookmarkDate, webUrl));
                    }

                    // Reset and refilter so the change shows under the current search.
                    adapter.resetItems();
                    adapter.getSearchFilter().filter(searchQuery);
                    saveBookmarks();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            // The views only exist once the dialog has been shown, so they are looked up after
            // show().
            bookmarkNoInput = alertDialog.findViewById(R.id.BookmarkNo);
            nameInput = alertDialog.findViewById(R.id.BookmarkName);
            descriptionInput = alertDialog.findViewById(R.id.Description);
            dateInput = alertDialog.findViewById(R.id.BookmarkDate);
            urlInput = alertDialog.findViewById(R.id.WebUrl);
            // In the dark theme the name, description and URL boxes get the dark background; the
            // number and date boxes keep the default.
            if (darkTheme) {
                nameInput.setBackground(ContextCompat.getDrawable(context, R.drawable.buttonshape_dark));
                descriptionInput.setBackground(ContextCompat.getDrawable(context, R.drawable.buttonshape_dark));
                urlInput.setBackground(ContextCompat.getDrawable(context, R.drawable.buttonshape_dark));
            }
            // One timestamp feeds both the generated bookmark number and the date field.
            String currentDateTime = MediaUtils.getCurrentDateTime();

            if (pos >= 0) {
                bookmarkNoInput.setText(bookmarks.get(pos).getBookmarkNo());
                nameInput.setText(bookmarks.get(pos).getBookmarkName());
                descriptionInput.setText(bookmarks.get(pos).getDescription());
                dateInput.setText(bookmarks.get(pos).getBookmarkDate());
                urlInput.setText(bookmarks.get(pos).getWebUrl());
            } else {
                bookmarkNoInput.setText(UiHelper.createBookmarkNo(currentDateTime));
                nameInput.setText(webTitle);
                descriptionInput.setText("");
                dateInput.setText(currentDateTime);
                urlInput.setText(webUrl);
            }

        } catch (WindowManager.BadTokenException ex) { ex.printStackTrace();
        }
        // Logged whether or not the dialog could be shown.
        Log.i("dialogTitle", title);
    }

    /**
     * Switches edit mode. Both directions clear the search and collapse the search view so the
     * whole list is shown; turning it on makes rows draggable and swaps the add buttons for the
     * done button, turning it off restores them and saves the possibly reordered list.
     */
    private void setEditMode(boolean status) {
        searchQuery = "";
        searchItem.collapseActionView();

        if (status) {
            dragList.setDragEnabled(true);
            searchItem.setVisible(false);
            sortItem.setVisible(true);

            adapter.setDragMode(true);
            buttonLayout.setVisibility(View.GONE);
            sortCompletedButton.setVisibility(View.VISIBLE);

        } else {
            dragList.setDragEnabled(false);
            searchItem.setVisible(true);

            adapter.setDragMode(false);
            buttonLayout.setVisibility(View.VISIBLE);
            sortCompletedButton.setVisibility(View.GONE);

            saveBookmarks();
        }

        // The adapter is told the data changed and then reset, so rows redraw in the new mode.
        adapter.notifyDataSetChanged();
        adapter.resetItems();
    }

    /**
     * Handles row events from broadcasts. position defaults to 0 when the extra is absent, and an
     * index at or past the list end is ignored; Clicked opens the entry, LongClicked shows its
     * menu.
     */
    BroadcastReceiver openReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String onItem = intent.getStringExtra("onItem");
            int position = intent.getIntExtra("position", 0);
            if (position < bookmarks.size()) {
                switch (onItem) {
                    case "Clicked":
                        openBookmark(bookmarks.get(position));
                        break;
                    case "LongClicked":
                        showItemMenu(bookmarks.get(position));
                        break;
                }
            }
        }
    };

    /**
     * Ignored in edit mode, so tapping a row while sorting does not leave the activity.
     */
    public void openBookmark(final BookmarkEntry entry) {
        if (!dragList.isDragEnabled()) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getPackageName() + ".receiver.WebBrowserGo");
            broadcastIntent.putExtra("WebUrl", entry.getWebUrl());
            sendBroadcast(broadcastIntent);
            finish();
        }
    }

    /**
     * Builds the floating view shown while a row is dragged, using the same row layout as the
     * list.
     */
    private static class BookmarkDragItem extends DragItem {
        private boolean darkMode;

        BookmarkDragItem(Context context, int layoutId, boolean darkMode) {
            super(context, layoutId);
            this.darkMode = darkMode;
        }

        /**
         * Copies the clicked row's logos and texts into the floating view; each logo ImageView's
         * tag is read as an Integer and used as a drawable resource id.
         */
        @Override
        public void onBindDragView(View clickedView, View dragView) {
            int dragLogo = (Integer) clickedView.findViewById(R.id.DragLogo).getTag();
            int bookmarkLogo = (Integer) clickedView.findViewById(R.id.BookmarkLogo).getTag();
            String bookmarkNo = ((TextView) clickedView.findViewById(R.id.BookmarkNo)).getText().toString();
            String bookmarkName = ((TextView) clickedView.findViewById(R.id.BookmarkName)).getText().toString();
            String description = ((TextView) clickedView.findViewById(R.id.Description)).getText().toString();
            String bookmarkDate = ((TextView) clickedView.findViewById(R.id.BookmarkDate)).getText().toString();
            String webUrl = ((TextView) clickedView.findViewById(R.id.WebUrl)).getText().toString();

            ((ImageView) dragView.findViewById(R.id.DragLogo)).setImageResource(dragLogo);
            ((ImageView) dragView.findViewById(R.id.BookmarkLogo)).setImageResource(bookmarkLogo);
            ((TextView) dragView.findViewById(R.id.BookmarkNo)).setText(bookmarkNo);
            ((TextView) dragView.findViewById(R.id.BookmarkName)).setText(bookmarkName);
            ((TextView) dragView.findViewById(R.id.Description)).setText(description);
            ((TextView) dragView.findViewById(R.id.BookmarkDate)).setText(bookmarkDate);
            ((TextView) dragView.findViewById(R.id.WebUrl)).setText(webUrl);

            // The background follows the theme flag given at construction.
            if (darkMode) {
                dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.colorDark));
            } else {
                dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.colorLight));
            }
        }
    }
}
