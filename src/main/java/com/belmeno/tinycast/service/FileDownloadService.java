/*
 * Saves the media at mediaUrl as one file in the folder that RecordService prepares. Progress goes
 * out through RecordService's receiver and broadcasts; the static receiver and status fields are
 * what RecordService's abstract accessors reach.
 */
package com.belmeno.tinycast.service;

import android.os.ResultReceiver;
import android.webkit.URLUtil;

import java.io.File;

// Downloads a media file: 99 when it starts, 100 once the file has data, 0 when it is complete or stopped.
public class FileDownloadService extends RecordService {
    public static String mediaName = "";
    public static String description = "";
    private static ResultReceiver recordReceiver;

    public static void setRecordReceiver(ResultReceiver receiver) {
        recordReceiver = receiver;
    }

    @Override
    protected ResultReceiver getReceiver() {
        return recordReceiver;
    }

    @Override
    protected void setReceiver(ResultReceiver receiver) {
        recordReceiver = receiver;
    }

    @Override
    protected void setStatus(String mediaName, String description) {
        FileDownloadService.mediaName = mediaName;
        FileDownloadService.description = description;
    }

    @Override
    protected void record(File folder) throws Exception {
        // The name is guessed from the URL alone, since no content disposition or MIME type is
        // passed.
        File file = new File(folder, URLUtil.guessFileName(mediaUrl, null, null));
        report(99, file.getAbsolutePath());
        // A negative result means the job was stopped, so the final "100 %" is shown only after a
        // complete copy.
        if (download(mediaUrl, file, true) >= 0) progress("100 %");
    }
}
