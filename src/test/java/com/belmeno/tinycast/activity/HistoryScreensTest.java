/*
 * Tests the Bookmark, WebHistory and MediaHistory screens, which keep their lists as JSON arrays
 * in the "DB" preferences under keys such as BookmarkListJsonData. Tests seed those strings with
 * entry(), open screens with open(), lay out the DragListView to get row views with row(), and
 * pick long-press menu options by index with choose(). Main is started first so that opening an
 * entry loads it in Main's browser, which MainBrowserTest.loaded reads. Saves reach the
 * preferences asynchronously, so tests poll with waitFor.
 */
package com.belmeno.tinycast.activity;

import static com.belmeno.tinycast.activity.StartFlow.click;
import static com.belmeno.tinycast.activity.StartFlow.clickMenu;
import static com.belmeno.tinycast.activity.StartFlow.pageLoaded;
import static com.belmeno.tinycast.activity.StartFlow.startWithLicense;
import static com.belmeno.tinycast.activity.StartFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.belmeno.tinycast.R;
import com.woxthebox.draglistview.DragListView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", 0);

    static String entry(String prefix, String no, String name, String url) {
        return "{\"" + prefix + "No\":\"" + no + "\",\"" + prefix + "Name\":\"" + name + "\",\"Description\":\"\",\"" + prefix + "Date\":\"01.01.2026 10:00:00\",\"WebUrl\":\"" + url + "\"}";
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setClass points any intent, even an empty one, at the screen. The short idle lets the
        // list load from preferences.
        T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    static View row(Activity screen, int listId, int position) {
        RecyclerView list = ((DragListView) screen.findViewById(listId)).getRecyclerView();
        // The RecyclerView gets an exact 480x800 layout so it binds view holders. Without layout,
        // no holder exists for the position, and only rows that fit in that area can be fetched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static int shown(Activity screen, int listId) {
        // Counts the adapter's items, so after a search it gives the rows that match.
        return ((DragListView) screen.findViewById(listId)).getAdapter().getItemCount();
    }

    static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
        // Picks the item index in the newest AlertDialog, then idles so its action runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray stored(String key) throws Exception {
        // A missing key reads as "[]", an empty array.
        return new JSONArray(prefs.getString(key, "[]"));
    }

    @Test
    public void theCurrentPageIsAddedAsABookmarkAskingFirstWhenItIsThere() throws Exception {
        Main main = startWithLicense("http://example.com/page");
        pageLoaded(main);
        main.findViewById(R.id.nav_Bookmark).performClick();
        Bookmark bookmarks = open(Bookmark.class, shadowOf(app).getNextStartedActivity());
        bookmarks.findViewById(R.id.addBookmark).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        // The add dialog is prefilled with Main's current page.
        assertEquals("http://example.com/page", ((EditText) add.findViewById(R.id.WebUrl)).getText().toString());
        click(add, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> prefs.getString("BookmarkListJsonData", "").contains("page"));
        assertEquals(1, stored("BookmarkListJsonData").length());

        bookmarks.findViewById(R.id.addBookmark).performClick();
        AlertDialog exists = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(bookmarks.getString(R.string.bookmark_Exists), ((TextView) exists.findViewById(android.R.id.message)).getText().toString());
        click(exists, DialogInterface.BUTTON_POSITIVE);
        // Confirming the "already exists" message opens a further dialog rather than just closing.
        assertTrue(ShadowDialog.getLatestDialog() != exists);

        bookmarks.findViewById(R.id.newBookmark).performClick();
        AlertDialog invalid = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) invalid.findViewById(R.id.WebUrl)).setText("not a web address");
        click(invalid, DialogInterface.BUTTON_POSITIVE);
        // An entry that is not a web address is not added, so the single bookmark remains.
        assertEquals(1, shown(bookmarks, R.id.bookmarkDragList));
    }

    @Test
    public void aBookmarkOpensInTheBrowserAndItsMenuCopiesSharesEditsAndDeletes() throws Exception {
        prefs.edit().putString("BookmarkListJsonData", "[" + entry("Bookmark", "1", "One", "http://one.example/") + "," + entry("Bookmark", "2", "Two", "http://two.example/") + "]").commit();
        Main main = startWithLicense("http://example.com/");
        Bookmark bookmarks = open(Bookmark.class, new Intent());
        row(bookmarks, R.id.bookmarkDragList, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://two.example/", MainBrowserTest.loaded(main));
        // Tapping a row loads its URL in Main and finishes the bookmark screen, which is why the
        // next step opens a new one.
        assertTrue(bookmarks.isFinishing());

        bookmarks = open(Bookmark.class, new Intent());
        row(bookmarks, R.id.bookmarkDragList, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Long-press menu indexes: 1 copies the URL, 2 shares, 3 edits, 5 deletes the row.
        choose(1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://one.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        row(bookmarks, R.id.bookmarkDragList, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose(2);
        // Sharing starts a chooser, and the text inside it is the name, a newline, then the URL.
        assertEquals("One\nhttp://one.example/", shadowOf(app).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        row(bookmarks, R.id.bookmarkDragList, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose(3);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.BookmarkName)).setText("First");
        click(edit, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> prefs.getString("BookmarkListJsonData", "").contains("First"));

        row(bookmarks, R.id.bookmarkDragList, 1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 is now Two, so deleting it leaves only First stored.
        choose(5);
        waitFor(() -> !prefs.getString("BookmarkListJsonData", "").contains("two.example"));
        assertEquals(1, stored("BookmarkListJsonData").length());
    }

    @Test
    public void searchShowsTheMatchingRowsAndTheirTapsOpenTheRightEntry() throws Exception {
        prefs.edit().putString("WebHistoryListJsonData", "[" + entry("WebHistory", "1", "News", "http://news.example/") + "," + entry("WebHistory", "2", "Videos", "http://videos.example/") + "]").commit();
        Main main = startWithLicense("http://example.com/");
        clickMenu(main, R.id.action_WebHistory);
        WebHistory history = open(WebHistory.class, shadowOf(app).getNextStartedActivity());
        SearchView search = (SearchView) shadowOf(history).getOptionsMenu().findItem(R.id.action_Search).getActionView();
        // "VIDEO" matches "Videos", so the search ignores case, and row 0 of the filtered list is
        // the second stored entry.
        search.setQuery("VIDEO", false);
        waitFor(() -> shown(history, R.id.webHistoryDragList) == 1);
        row(history, R.id.webHistoryDragList, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://videos.example/", MainBrowserTest.loaded(main));
    }

    @Test
    public void deleteAllEmptiesAHistory() throws Exception {
        prefs.edit().putString("MediaHistoryListJsonData", "[" + entry("MediaHistory", "1", "Clip", "http://clip.example/") + "]").commit();
        Main main = startWithLicense("http://example.com/");
        clickMenu(main, R.id.action_MediaHistory);
        MediaHistory history = open(MediaHistory.class, shadowOf(app).getNextStartedActivity());
        row(history, R.id.mediaHistoryDragList, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In this screen index 5 asks for a confirmation, and confirming empties the stored array
        // and shows the empty view.
        choose(5);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> prefs.getString("MediaHistoryListJsonData", "").equals("[]"));
        assertEquals(View.VISIBLE, history.findViewById(R.id.mediaHistoryDragListEmpty).getVisibility());
    }

    @Test
    public void aDraggedRowKeepsItsPlaceAfterSortModeAndAfterReopening() throws Exception {
        prefs.edit().putString("BookmarkListJsonData", "[" + entry("Bookmark", "1", "A", "http://a.example/") + "," + entry("Bookmark", "2", "B", "http://b.example/") + "," + entry("Bookmark", "3", "C", "http://c.example/") + "]").commit();
        startWithLicense("http://example.com/");
        Bookmark bookmarks = open(Bookmark.class, new Intent());
        clickMenu(bookmarks, R.id.action_Sort);
        assertEquals(View.VISIBLE, row(bookmarks, R.id.bookmarkDragList, 0).findViewById(R.id.DragLogo).getVisibility());
        DragListView list = bookmarks.findViewById(R.id.bookmarkDragList);
        // Moving row 0 to 2 turns A, B, C into B, C, A in the adapter. The private drag listener
        // is then read by reflection and told the drag ended, as after a real drag.
        list.getAdapter().changeItemPosition(0, 2);
        Field listener = DragListView.class.getDeclaredField("mDragListListener");
        listener.setAccessible(true);
        ((DragListView.DragListListener) listener.get(list)).onItemDragEnded(0, 2);
        bookmarks.findViewById(R.id.sortCompleted).performClick();
        waitFor(() -> prefs.getString("BookmarkListJsonData", "").indexOf("b.example") < prefs.getString("BookmarkListJsonData", "").indexOf("a.example"));
        // After sortCompleted the stored order is B, C, A, so A's URL is at index 2.
        assertEquals("http://a.example/", stored("BookmarkListJsonData").getJSONObject(2).getString("WebUrl"));

        Bookmark reopened = open(Bookmark.class, new Intent());
        assertEquals("B", ((TextView) row(reopened, R.id.bookmarkDragList, 0).findViewById(R.id.BookmarkName)).getText().toString());
        // A reopened screen reads the saved order, and its row logo is tagged ic_bookmark.
        assertEquals(R.drawable.ic_bookmark, row(reopened, R.id.bookmarkDragList, 0).findViewById(R.id.BookmarkLogo).getTag());
    }

    @Test
    public void aStoredEntryWithoutSomeKeysKeepsTheEntriesAfterIt() throws Exception {
        // The middle bookmark and the first media entry hold only their number key.
        prefs.edit().putString("BookmarkListJsonData", "[" + entry("Bookmark", "1", "A", "http://a.example/") + ",{\"BookmarkNo\":\"2\"}," + entry("Bookmark", "3", "C", "http://c.example/") + "]").commit();
        prefs.edit().putString("MediaHistoryListJsonData", "[{\"MediaHistoryNo\":\"1\"}," + entry("MediaHistory", "2", "Clip", "http://clip.example/") + "]").commit();
        startWithLicense("http://example.com/");
        Bookmark bookmarks = open(Bookmark.class, new Intent());
        // All three bookmarks are shown: the entry without keys neither hides the ones after it
        // nor leaves the list empty.
        assertEquals(3, shown(bookmarks, R.id.bookmarkDragList));
        assertEquals(View.GONE, bookmarks.findViewById(R.id.bookmarkDragListEmpty).getVisibility());
        MediaHistory history = open(MediaHistory.class, new Intent());
        assertEquals(2, shown(history, R.id.mediaHistoryDragList));
    }
}
