package media.list.ui.adapter;

import android.content.Context;

import app.list.adapter.content.MediaListAdapter;

import java.util.List;

public class VideoAdapter extends MediaListAdapter<VideoItem> {
    public VideoAdapter(Context context, List<VideoItem> items, boolean darkTheme) {
        super(context, items, darkTheme);
    }
}
