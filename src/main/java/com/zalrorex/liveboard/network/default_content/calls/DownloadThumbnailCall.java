package com.zalrorex.liveboard.network.default_content.calls;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.zalrorex.liveboard.util.FileUtility;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * The default content system uses this class to create a call that will do the download and insertion of
 * thumbnails for default content boards in local database
 *
 */

public class DownloadThumbnailCall implements Callable<Void> {

    private Context context;
    private long drawingId;
    private String thumbnailUrl;

    public DownloadThumbnailCall(Context context, long drawingId, String thumbnailUrl) {
        this.context = context;
        this.drawingId = drawingId;
        this.thumbnailUrl = thumbnailUrl;
    }

    @Override
    public Void call() throws Exception {
        Bitmap bitmap = null;
        try {
            bitmap = Glide.with(context).asBitmap().load(Uri.parse(thumbnailUrl)).submit().get();
        } catch (InterruptedException | ExecutionException e) {
            return null;
        }
        String picName = "Drawing_" + drawingId;
        FileUtility.storeImageWithoutRecycle(context, bitmap, picName, FileUtility.FilePathType.STORAGE);

        return null;
    }
}
