/*
 * Downloads the default boards for the device language and stores each one as a local drawing with
 * its thumbnail, pages and actions. Each board first gets an empty drawing that is saved right
 * away, so that its id can be handed to three calls: thumbnail download, page insert and action
 * insert. All calls from all boards then run in parallel on one thread pool, and the service waits
 * until every call has ended. After that it sets the download-finished preference and sends a
 * local broadcast with "result_ok". If the response is null or an error, it broadcasts
 * "result_failed" instead and still sets the finished flag.
 */
package com.zalrorex.liveboard.network.default_content;

import android.app.IntentService;
import android.content.Intent;
import android.util.DisplayMetrics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrorex.liveboard.domain.manager.ActionManager;
import com.zalrorex.liveboard.domain.manager.DrawingManager;
import com.zalrorex.liveboard.network.data.ApiErrorV2;
import com.zalrorex.liveboard.network.data.BoardData;
import com.zalrorex.liveboard.network.data.DisplaySettings;
import com.zalrorex.liveboard.network.default_content.calls.ActionInsertCall;
import com.zalrorex.liveboard.network.default_content.calls.DownloadThumbnailCall;
import com.zalrorex.liveboard.network.default_content.calls.PageInsertCall;
import com.zalrorex.liveboard.network.rest.client.DefaultContentClient;
import com.zalrorex.liveboard.persistence.entity.DrawingEntity;
import com.zalrorex.liveboard.util.Preferences;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads each default content and inserts it in local database
 * <p>
 * Process: Create a cached thread pool with unlimited capacity, and submit each drawing download
 * as a {@link java.util.concurrent.Callable} to a {@link java.util.concurrent.CompletionService}, in order to manage the down-
 * load processes more easily.
 * </p>
 */

public class DefaultContentService extends IntentService {

    public DefaultContentService() {
        super("DefaultContentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ActionManager actionManager = new ActionManager(this);
        // The ISO 639-2 three-letter code, such as "eng" rather than "en", is what the client is
        // asked for.
        String currentLocale = Locale.getDefault().getISO3Language();

        DefaultContentClient client = new DefaultContentClient();
        Object result = client.getDefaultBoards(currentLocale);
        Intent localBroadcastIntent;
        // A null response and an ApiErrorV2 are both reported the same way, as "result_failed",
        // and no drawings are created.
        if (result == null || result instanceof ApiErrorV2) {
            localBroadcastIntent = new Intent();
            localBroadcastIntent.setAction("defaultContentDownloadResult");
            localBroadcastIntent.putExtra("extra.result", "result_failed");
            LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
            // The finished flag is set on failure as well, so anything waiting on it stops waiting
            // whether or not content arrived.
            Preferences.DEFAULT_CONTENT_DOWNLOAD_FINISHED.set(this, true);
            return;
        }

        // Any non-error result is taken to be the board list; the cast is unchecked, so a
        // different type would fail only when an element is read.
        List<BoardData> boardDataList = (List<BoardData>) result;

        DrawingEntity drawingEntity;
        List<Callable<Void>> callables = new ArrayList<>();
        DrawingManager drawingManager = new DrawingManager(this);
        for (BoardData data : boardDataList) {
            drawingEntity = drawingManager.createEmptyDrawing();
            drawingEntity.setName(data.getTitle());
            drawingEntity.setLastModified(System.currentTimeMillis());
            // The drawing is saved before the calls are built, because all three calls need its id
            // to attach their data.
            DrawingManager.updateDrawing(drawingEntity);

            // Get the thumbnail image and store it
            callables.add(new DownloadThumbnailCall(this, drawingEntity.getId(), data.getThumbnail()));

            // Get the pages for this drawing
            callables.add(new PageInsertCall(drawingEntity.getId(), data.getPages()));

            Type type = new TypeToken<DisplayMetrics>() {
            }.getType();
            // These are the display metrics serialized on the freshly created drawing, read back
            // as the local screen size that board content must fit into.
            DisplayMetrics ownerDisplayMetrics = new Gson().fromJson(drawingEntity.getSerializedDisplayMetrics(), type);


            DisplaySettings displaySettings = data.getDisplayMetrics();
            float factorX = (float) ownerDisplayMetrics.widthPixels / displaySettings.getWidth();
            float factorY = (float) ownerDisplayMetrics.heightPixels / displaySettings.getHeight();
            // The smaller factor keeps the board's aspect ratio. For example, a local screen of
            // 1080x1920 and a board of 1920x1080 give factorX 0.5625 and factorY about 1.78, so
            // the scale is 0.5625.
            float scaleFactor = Math.min(factorX, factorY);
            float translateX = (ownerDisplayMetrics.widthPixels - (displaySettings.getWidth() * scaleFactor)) / 2f;
            // Each offset centers the scaled board on its axis. In the example, translateX is
            // (1080-1080)/2 = 0 and translateY is (1920-607.5)/2 = 656.25.
            float translateY = (ownerDisplayMetrics.heightPixels - (displaySettings.getHeight() * scaleFactor)) / 2f;


            callables.add(new ActionInsertCall(this, actionManager, drawingEntity.getId(), data.getActions(), translateX, translateY, scaleFactor));
        }

        // A cached pool starts threads as needed, so every queued call can run at the same time.
        ExecutorService executorService = Executors.newCachedThreadPool();
        CompletionService<Void> completionService = new ExecutorCompletionService<Void>(executorService);
        for (Callable<Void> callable : callables) {
            completionService.submit(callable);
        }

        // Calls already submitted keep running; shutdown only stops new submissions, which is what
        // lets the pool reach the terminated state.
        executorService.shutdown();

        // This loop spins until all calls have returned. The futures are never read, so an
        // exception thrown inside a call does not change the "result_ok" reported below.
        while (!executorService.isTerminated()) {
        }


        Preferences.DEFAULT_CONTENT_DOWNLOAD_FINISHED.set(this, true);

        localBroadcastIntent = new Intent();
        localBroadcastIntent.setAction("defaultContentDownloadResult");
        localBroadcastIntent.putExtra("extra.result", "result_ok");
        LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcastIntent);
    }
}
