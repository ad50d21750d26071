/*
 * Renders every page of a drawing to a PNG by replaying the page's stored action history.
 * ThumbnailDataWrapper simulates the undo stack: drawing actions are inserted at a cursor, undo
 * and redo move the cursor, and clear inserts a null marker so that only later strokes are drawn.
 * generate reuses one opaque background bitmap and one transparent action bitmap, sized from the
 * drawing's saved display metrics. For each page it draws into both, composites the action layer
 * onto the background, writes the result to the SHARED cache and wipes both bitmaps before the
 * next page.
 */
package com.zalrorex.liveboard.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.actions.Action;
import com.zalrorex.liveboard.actions.ActionFactory;
import com.zalrorex.liveboard.actions.ChangeBackgroundAction;
import com.zalrorex.liveboard.actions.ClearAction;
import com.zalrorex.liveboard.actions.DrawingAction;
import com.zalrorex.liveboard.actions.DrawingActionImage;
import com.zalrorex.liveboard.actions.RedoAction;
import com.zalrorex.liveboard.actions.UndoAction;
import com.zalrorex.liveboard.domain.manager.ActionManager;
import com.zalrorex.liveboard.domain.manager.DrawingManager;
import com.zalrorex.liveboard.domain.manager.PageManager;
import com.zalrorex.liveboard.persistence.entity.DrawingEntity;
import com.zalrorex.liveboard.persistence.entity.PageEntity;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PagesThumbnailGenerator {

    /**
     * Holds the replayed state of one page, and a fresh instance is made per page so history never
     * carries over between pages. Entries in drawingActions below cursor are live; entries at or
     * after cursor stay redoable until a new drawing action truncates them.
     */
    private static class ThumbnailDataWrapper {
        int gridColor;
        float gridLineSpacing;

        String backgroundType;

        List<DrawingAction> drawingActions;

        int cursor;

        public ThumbnailDataWrapper() {
            drawingActions = new ArrayList<>();
        }

        /**
         * restore runs on every action before its type is checked. ChangeBackgroundAction is kept
         * out of the history even though it is a DrawingAction, because draw paints the background
         * from backgroundType instead; any other action type is ignored.
         */
        private void applyAction(Action action) {
            action.restore();

            if (action instanceof DrawingAction && !(action instanceof ChangeBackgroundAction)) {
                appendDrawingAction((DrawingAction)action);
            } else if (action instanceof UndoAction) {
                undo();
            } else if (action instanceof RedoAction) {
                redo();
            } else if (action instanceof ClearAction) {
                clear();
            }
        }

        /**
         * The redo tail is dropped first. With 5 entries and cursor 3, entries 3 and 4 are
         * removed, the new action lands at index 3 and cursor becomes 4.
         */
        private void appendDrawingAction(DrawingAction action) {
            while (cursor < drawingActions.size()) {
                drawingActions.remove(cursor);
            }
            drawingActions.add(cursor++, action);
        }

        /**
         * Collects the targetId of each live action from the newest back to the latest clear
         * marker. Then every live action, including those before the marker, gets doNotDraw set
         * when its id is one of those targets, and cleared otherwise.
         */
        private void updateMovedActions() {
            HashMap<String, DrawingAction> targetIds = new HashMap<>();
            for (int i = cursor - 1; i >= 0; i--) {
                DrawingAction action = drawingActions.get(i);
                if (action == null) {
                    break;
                }

                if (action.getTargetId() != null) {
                    targetIds.put(action.getTargetId(), action);
                }
            }

            for (int i = 0; i < cursor; i++) {
                DrawingAction action = drawingActions.get(i);
                if (action == null) {
                    continue;
                }

                action.setDoNotDraw(targetIds.get(action.getId()) != null);
            }
        }

        /**
         * Undo can move the cursor back over a clear marker; draw then finds no marker below the
         * cursor and the earlier strokes show again.
         */
        private void undo() {
            if (cursor > 0) {
                cursor--;
            }
        }

        private void redo() {
            if (cursor < drawingActions.size()) {
                cursor++;
            }
        }

        /**
         * After dropping the redo tail, appends a null marker and moves the cursor past it, unless
         * the list is empty or already ends with a marker, so repeated clears add only one marker.
         */
        private void clear() {
            // may erase all history
            for (int i = drawingActions.size() - 1; i >= cursor; i--) {
                drawingActions.remove(i);
            }

            int lastIndex = drawingActions.size() - 1;
            if (drawingActions.size() > 0 && drawingActions.get(lastIndex) != null) {
                drawingActions.add(null /* history marker */);
                cursor = drawingActions.size();
            }
        }

        /**
         * Returns a view backed by drawingActions, so it stays valid only while the list is not
         * structurally changed; draw uses it right away.
         */
        private List<DrawingAction> getActionsToDraw() {
            return drawingActions.subList(0, cursor);
        }
    }

    public interface OnProgressListener {
        void onProgressStart(int max);

        void onProgressChanged(int progress);
    }

    /**
     * Returns one file per page in the order PageManager gives them, named
     * <drawingName>_P_<pageNumber>.png in the SHARED cache, so a second run overwrites the first.
     * The listener gets the page count, then 1 to n as each file is written. Grid spacing is 5 mm
     * converted with the drawing's own metrics, so the grid matches the screen the drawing was
     * made on.
     */
    public static List<File> generate(Context context, long drawingId, OnProgressListener onProgressListener) {
        List<File> files = new ArrayList<>();

        DrawingEntity drawing = DrawingManager.getDrawing(drawingId);

        Type type = new TypeToken<DisplayMetrics>(){}.getType();
        DisplayMetrics displayMetrics = new Gson().fromJson(drawing.getSerializedDisplayMetrics(), type);

        float gridLineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5, displayMetrics);
        // The background uses RGB_565, which has no alpha and is always opaque; the action layer
        // uses ARGB_8888 and starts transparent so it can be laid over the background without
        // hiding it.
        Bitmap backgroundBitmap = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels, Bitmap.Config.RGB_565);
        backgroundBitmap.eraseColor(Color.WHITE);

        Canvas backgroundCanvas = new Canvas(backgroundBitmap);

        Bitmap actionBitmap = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels, Bitmap.Config.ARGB_8888);
        actionBitmap.eraseColor(Color.TRANSPARENT);

        Canvas actionCanvas = new Canvas(actionBitmap);

        List<PageEntity> pages = PageManager.getPages(drawingId);
        if (onProgressListener != null) {
            onProgressListener.onProgressStart(pages.size());
        }

        int gridColor = context.getResources().getColor(R.color.background_dash_color);
        int progress = 0;
        for (PageEntity page : pages) {
            drawPage(backgroundCanvas, actionCanvas, page, gridLineSpacing, gridColor);
            // Compositing after drawPage puts strokes on top of both the grid and the image
            // actions, which were drawn straight onto the background canvas.
            backgroundCanvas.drawBitmap(actionBitmap, 0, 0, null);

            File file = FileUtility.storeImageWithoutRecycle(context, backgroundBitmap, drawing.getName() + "_P_" + page.getNumber(), FileUtility.FilePathType.SHARED);
            files.add(file);

            // Both bitmaps are reused for every page, so they must be wiped here or the next page
            // would show this page's content.
            backgroundBitmap.eraseColor(Color.WHITE);
            actionBitmap.eraseColor(Color.TRANSPARENT);

            if (onProgressListener != null) {
                progress++;
                onProgressListener.onProgressChanged(progress);
            }
        }

        backgroundBitmap.recycle();
        actionBitmap.recycle();

        return files;
    }

    /**
     * Draws a page with no grid: backgroundType is NONE, and gridColor and gridLineSpacing stay 0.
     */
    public static void drawPage(Canvas backgroundCanvas, Canvas actionCanvas, PageEntity page) {
        ThumbnailDataWrapper data = new ThumbnailDataWrapper();
        data.backgroundType = ChangeBackgroundAction.BackgroundGridType.NONE.name();
        drawPage(backgroundCanvas, actionCanvas, page, data);
    }

    private static void drawPage(Canvas backgroundCanvas, Canvas actionCanvas, PageEntity page, float gridLineSpacing, int gridColor) {
        ThumbnailDataWrapper data = new ThumbnailDataWrapper();
        data.gridColor = gridColor;
        data.backgroundType = page.getBackgroundType();
        data.gridLineSpacing = gridLineSpacing;

        drawPage(backgroundCanvas, actionCanvas, page, data);
    }

    /**
     * All actions are replayed in stored order before updateMovedActions runs, because the hidden
     * set depends on the final cursor and markers.
     */
    private static void drawPage(Canvas backgroundCanvas, Canvas actionCanvas, PageEntity page, ThumbnailDataWrapper data) {
        List<Action> actions = ActionManager.getActionsByPageNumber(page.getDrawingId(), page.getNumber());
        for (Action action : actions) {
            data.applyAction(action);
        }

        data.updateMovedActions();

        draw(backgroundCanvas, actionCanvas, data);
    }

    /**
     * The background is painted first at scale 1.0, so image actions drawn onto the same canvas
     * afterwards sit above the grid.
     */
    private static void draw(Canvas backgroundCanvas, Canvas actionCanvas, ThumbnailDataWrapper data) {
        ChangeBackgroundAction background = ActionFactory.newAction(ChangeBackgroundAction.class);
        background.setGridColor(data.gridColor);
        background.setType(data.backgroundType);
        background.setGridLineSpacing(data.gridLineSpacing);
        background.draw(backgroundCanvas, 1.0f);

        List<DrawingAction> actionsToDraw = data.getActionsToDraw();
        // only actions after the last clear marker are drawn
        int startDraw = 0;
        // Example: live entries [a, b, null, c] give startDraw 3, so only c is drawn.
        for (int i = actionsToDraw.size() - 1; i >= 0; i--) {
            if (actionsToDraw.get(i) == null) {
                startDraw = i + 1;
                break;
            }
        }

        for (int i = startDraw; i < actionsToDraw.size(); i++) {
            DrawingAction action = actionsToDraw.get(i);
            if (action.isDoNotDraw()) {
                continue;
            }

            // Image actions go onto the background canvas, so once actionBitmap is composited they
            // end up beneath all strokes.
            if (action instanceof DrawingActionImage) {
                action.draw(backgroundCanvas, 1);
            } else {
                action.draw(actionCanvas, 1);
            }
        }
    }
}
