/*
 * Turns a board's raw action maps into Action objects for one drawing, then inserts them all in a
 * single batch. Each action gets an order number taken from its position in the list. Drawing
 * actions are mapped onto the local screen as x*scale+translate. An image-meta action has its
 * bitmap downloaded, scaled, saved to a file and replaced by a DrawingActionImage that points to
 * that file.
 */
package com.zalrorex.liveboard.network.default_content.calls;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.zalrorex.liveboard.actions.Action;
import com.zalrorex.liveboard.actions.DeleteAction;
import com.zalrorex.liveboard.actions.DrawingAction;
import com.zalrorex.liveboard.actions.DrawingActionImage;
import com.zalrorex.liveboard.actions.DrawingActionImageMeta;
import com.zalrorex.liveboard.domain.manager.ActionManager;
import com.zalrorex.liveboard.util.FileUtility;
import com.zalrorex.liveboard.util.SerializationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * The default content system uses this class to create a call that will do the insertion of a default board's
 * actions in local database
 *
 */

public class ActionInsertCall implements Callable<Void> {

    private Context context;
    private ActionManager actionManager;
    private long drawingId;
    /**
     * Raw key/value maps, one per action, converted later through SerializationHelper.
     */
    private List<HashMap> actionsData;
    /**
     * The offsets and scale are computed by the caller so that board content is centered and
     * fitted on the local screen.
     */
    private float translateX;
    private float translateY;
    private float scale;

    public ActionInsertCall(Context context, ActionManager actionManager, long drawingId, List<HashMap> actionsData,
                            float translateX, float translateY, float scale) {
        this.context = context;
        this.actionManager = actionManager;
        this.drawingId = drawingId;
        this.actionsData = actionsData;
        this.translateX = translateX;
        this.translateY = translateY;
        this.scale = scale;
    }

    @Override
    public Void call() {
        ArrayList<Action> actions = new ArrayList<>();
        // The order counter advances even when a map cannot be converted, so gaps can appear. For
        // example, if the second of three maps fails, the remaining actions get orders 0 and 2.
        int order = 0;
        for (int i = 0; i < actionsData.size(); i++) {
            HashMap currentActionData = actionsData.get(i);
            Action action = makeActionFromData(currentActionData, order++);
            if (action == null) {
                continue;
            }

            if (action instanceof DrawingActionImageMeta) {
                Bitmap bitmap = null;
                try {
                    // This blocks the worker thread until the download finishes. An interrupted or
                    // failed download drops only this one image action.
                    bitmap = Glide.with(context).asBitmap().load(Uri.parse(((DrawingActionImageMeta) action).getImageUrl())).submit().get();
                } catch (InterruptedException | ExecutionException e) {
                    continue;
                }

                // The bitmap is scaled by the same factor as the coordinates and truncated to int.
                // For example, 400x200 at 0.5625 becomes 225x112.
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), false);
                DrawingActionImage image = DrawingActionImage.makeFromMeta((DrawingActionImageMeta) action);
                // The image start point goes through the same mapping as other drawing actions,
                // x*scale+translateX, truncated to int.
                image.setStartX((int) (((DrawingActionImageMeta) action).getImageX() * scale + translateX));
                image.setStartY((int) (((DrawingActionImageMeta) action).getImageY() * scale + translateY));
                // The stored file is keyed by the image id and the drawing id, and its path is
                // kept on the action so the image can be loaded later.
                String imagePath = FileUtility.storeImageAction(
                        context, bitmap, image.getId(), drawingId, true
                ).getPath();
                image.setDrawingId(drawingId);
                image.setImagePath(imagePath);

                actions.add(image);
            } else {
                action.setDrawingId(drawingId);
                // DeleteAction is a DrawingAction but is left untransformed; every other drawing
                // action gets the shift and scale.
                if (action instanceof DrawingAction && !(action instanceof DeleteAction)) {
                    ((DrawingAction) action).transform(translateX, translateY, scale);
                }
                actions.add(action);
            }

        }

        // All converted actions go in one insert after the loop. If every map was skipped, the
        // list is empty.
        actionManager.insertActions(actions);

        return null;
    }

    /**
     * Returns null when the helper cannot build an action; an order is set only on a successful
     * conversion.
     */
    private Action makeActionFromData(HashMap data, int order) {
        SerializationHelper serializationHelper = SerializationHelper.getInstance();
        Action action = serializationHelper.convertMapToAction(data);
        if (action == null) {
            return null;
        }

        action.setOrder(order);

        return action;
    }
}
