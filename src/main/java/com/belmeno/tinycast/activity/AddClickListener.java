/*
 * Handles the add-bookmark button by scanning the activity's bookmark list for an entry whose URL
 * equals the page URL it was built with. On a match it shows an already-exists dialog whose OK
 * goes to ExistsDialogListener; otherwise it opens the add dialog prefilled with the page title
 * and URL.
 */
package com.belmeno.tinycast.activity;

import app.bookmark.list.adapter.BookmarkEntry;

import android.view.View;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.UiHelper;

class AddClickListener implements View.OnClickListener {
    final Bookmark activity;
    final String webUrl;
    final String webTitle;

    AddClickListener(Bookmark activity, String webUrl, String webTitle) {
        this.activity = activity;
        this.webUrl = webUrl;
        this.webTitle = webTitle;
    }

    @Override
    public void onClick(View v) {
        int oldPos = -1;

        int position = 0;
        for (BookmarkEntry entry : activity.bookmarks) {
            // The scan does not stop at a match, so oldPos ends as the last matching index; only
            // its sign is used.
            if (entry.getWebUrl().equals(webUrl)) { oldPos = position; }
            position++;
        }

        if (oldPos >= 0) {
            ExistsDialogListener existsDialogListener = new ExistsDialogListener(this);
            UiHelper.showDialog(activity, webTitle, activity.getString(R.string.bookmark_Exists), activity.getString(android.R.string.ok), existsDialogListener, activity.getString(android.R.string.cancel), null);

        } else {
            activity.showBookmarkDialog(activity, activity.getString(R.string.bookmark_button_addBookmark), webTitle, webUrl, -1);
        }
    }
}
