/*
 * Handles OK in the already-exists dialog by opening the add-bookmark dialog with the page title
 * and URL held by the AddClickListener, so a duplicate URL can still be added.
 */
package com.belmeno.tinycast.activity;

import android.content.DialogInterface;

import com.belmeno.tinycast.R;

class ExistsDialogListener implements DialogInterface.OnClickListener {
    final AddClickListener listener;

    ExistsDialogListener(AddClickListener addClickListener) {
        this.listener = addClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.activity.showBookmarkDialog(listener.activity, listener.activity.getString(R.string.bookmark_button_addBookmark),
                listener.webTitle, listener.webUrl, -1);
    }
}
