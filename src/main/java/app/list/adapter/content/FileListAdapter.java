/*
 * Lists FileItems with the title on top. The detail line is the path when the type is "File", and
 * otherwise the type word, for example "Directory".
 */
package app.list.adapter.content;

import android.content.Context;

import java.util.List;

public class FileListAdapter extends MediaListAdapter<FileItem> {
    public FileListAdapter(Context context, List<FileItem> items) {
        super(context, items, false);
    }

    @Override
    protected String getDetail(FileItem item) {
        return item.getType().equals("File") ? item.getPath() : item.getType();
    }
}
