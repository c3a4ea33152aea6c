/*
 * Lists one playable file for each folder under the storage path's Downloads folder. The list is
 * reloaded on every resume, after a delete and when an export reports back. The items list is
 * shared with FileListAdapter, so load clears and refills it in place and then notifies the
 * adapter. The menu's choice numbers depend on the order in which its options are added.
 */
package com.belmeno.tinycast.activity;

import app.list.adapter.content.FileItem;
import app.list.adapter.content.FileListAdapter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.fragment.DownloadStatusFragment;
import com.belmeno.tinycast.functions.MediaUtils;
import com.belmeno.tinycast.functions.PlayerLauncher;
import com.belmeno.tinycast.functions.StorageUtils;
import com.belmeno.tinycast.functions.UiHelper;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The downloads and recordings, one folder each under the app's "Downloads" folder, newest
 * first. A row's menu plays, shares, exports an HLS recording to MP4, or deletes it.
 */
public class Downloads extends AppCompatActivity {
    /**
     * This is the adapter's backing list. It must stay the same object, because the adapter is
     * given it only once, in onCreate.
     */
    final List<FileItem> items = new ArrayList<>();
    private FileListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView so that the views are inflated with it.
        if (getSharedPreferences("DB", MODE_PRIVATE).getBoolean("UseDarkTheme", false)) {
            setTheme(R.style.BlackTheme);
        }
        setContentView(R.layout.activity_downloads);
        UiHelper.setupWindow(true, getWindow());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Added only on first creation. After a recreation the fragment manager restores the
        // status fragment itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.downloadStatus, new DownloadStatusFragment()).commit();
        }
        adapter = new FileListAdapter(this, items);
        ListView listView = findViewById(R.id.downloadList);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.downloadListEmpty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes items directly, because the adapter shows items in list
                // order.
                showMenu(items.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading on every resume lets files that changed while the screen was away appear.
        load();
    }


    // Each folder's playlist, else its export.mp4, else its file.
    void load() {
        // Cleared first, so a folder that has gone does not keep its old row.
        items.clear();
        String storage = StorageUtils.getStoragePath(this);
        // A storage path of "error", or a missing Downloads folder, leaves folders null, and the
        // list then stays empty.
        File[] folders = storage.equals("error") ? null : new File(storage, "Downloads").listFiles();
        if (folders != null) {
            Arrays.sort(folders, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Compares b to a so the newest folder comes first; for example, times 200 and
                    // 100 sort the folder with 200 first.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File folder : folders) {
                File media = new File(folder, "playlist.m3u8");
                if (!media.isFile()) media = new File(folder, "export.mp4");
                File[] files = folder.listFiles();
                // Stops at the first regular file in listFiles order whose name does not end in
                // .tmp. A folder with no such file is left out of the list.
                for (int i = 0; !media.isFile() && files != null && i < files.length; i++) {
                    if (files[i].isFile() && !files[i].getName().endsWith(".tmp")) media = files[i];
                }
                if (media.isFile()) {
                    // Shows the folder's modification time, not the file's, in the default
                    // locale's date and time style.
                    String date = DateFormat.getDateTimeInstance().format(new Date(folder.lastModified()));
                    // The type "File" makes FileListAdapter show the path as the row's detail.
                    items.add(new FileItem(folder.getName(), media.getName(), date, media.getAbsolutePath(), "File"));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void showMenu(final FileItem item) {
        // Export is added only for .m3u8 paths and comes last, so choice 3 can only happen for a
        // playlist.
        final boolean playlist = item.getPath().endsWith(".m3u8");
        List<CharSequence> options = new ArrayList<>();
        options.add(getString(R.string.open_menu_Play));
        options.add(getString(R.string.open_menu_Share));
        options.add(getString(R.string.open_menu_Delete));
        if (playlist) options.add(getString(R.string.open_menu_Export));
        new AlertDialog.Builder(this).setTitle(item.getTitle()).setItems(options.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The player gets the hash of the path, together with the title and the
                        // path.
                        PlayerLauncher.launch(Downloads.this, "mainplayer", "true", UiHelper.hash(item.getPath()), item.getTitle(), item.getPath(), null, null, null);
                        break;
                    case 1:
                        MediaUtils.shareMedia(Downloads.this, item.getTitle(), item.getPath());
                        break;
                    case 2:
                        // Deletes the whole folder that holds the file, so the download's other
                        // files go too, then reloads the list.
                        delete(new File(item.getPath()).getParentFile());
                        load();
                        break;
                    case 3:
                        // The callback reloads the list when exportToMp4 sends its message.
                        // Returning false leaves the message unhandled, so the Handler's own
                        // handling still runs.
                        MediaUtils.exportToMp4(Downloads.this, item.getPath(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                load();
                                return false;
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }).show();
    }

    /**
     * Deletes children before the folder itself, because a directory must be empty to be deleted.
     * On a plain file listFiles is null, which ends the recursion. Failed deletes are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
