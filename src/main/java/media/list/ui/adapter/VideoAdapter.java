/*
 * Adds a video thumbnail to each row of the shared media list. getView creates a JPEG from a frame
 * of the video the first time a row is shown, stores it in the cache folder found by the
 * constructor, and hands the file URL to the image loader.
 */
package media.list.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belmeno.tinycast.R;
import com.belmeno.tinycast.functions.StorageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.list.adapter.content.MediaListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Each row shows a frame of its video, saved once as a JPEG at <Cache folder>/<item id>.jpg,
 * which is also the cover that a cast of the video names.
 */
public class VideoAdapter extends MediaListAdapter<VideoItem> {
    private final String cachePath;

    public VideoAdapter(Context context, List<VideoItem> items, boolean darkTheme) {
        super(context, items, darkTheme);
        String workDir = StorageUtils.getStoragePath(context);
        // Storage that answers "error" leaves the path empty instead of failing the adapter.
        cachePath = workDir.equals("error") ? "" : StorageUtils.getSubdirectory(workDir, "Cache");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        VideoItem item = getItem(position);
        // Keyed by item id, so a file already present is reused as it is for every later display.
        File thumbnail = new File(cachePath, item.getId() + ".jpg");
        if (!thumbnail.exists()) {
            // Decodes the frame on the thread calling getView, the UI thread, the first time each
            // row is shown.
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(item.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
            // A video without a decodable frame leaves no file, so the decode is tried again each
            // time its row is shown.
            if (frame != null) {
                try (FileOutputStream out = new FileOutputStream(thumbnail)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 85, out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        ImageView image = row.findViewById(R.id.rowThumbnail);
        image.setVisibility(View.VISIBLE);
        // Main configures the image loader; a screen restored on its own shows no thumbnails.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().displayImage("file://" + thumbnail.getPath(), image);
        return row;
    }
}
