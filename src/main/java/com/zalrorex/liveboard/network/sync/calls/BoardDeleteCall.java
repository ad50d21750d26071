package com.zalrorex.liveboard.network.sync.calls;

import android.content.Context;

import com.zalrorex.liveboard.domain.manager.DrawingManager;
import com.zalrorex.liveboard.persistence.room.entity.DrawingEntity;

import java.util.concurrent.Callable;

/**
 * The syncing system uses this class to create a call that will do a deletion of a
 * local board, because the board was deleted in cloud
 *
 */

public class BoardDeleteCall implements Callable<Void> {
    private Context context;
    private String serverId;

    public BoardDeleteCall(Context context, String serverId) {
        this.context = context;
        this.serverId = serverId;
    }

    @Override
    public Void call() {
        DrawingManager drawingManager = new DrawingManager(context);
        DrawingEntity drawingEntity = drawingManager.getDrawingByServerId(serverId);
        if (drawingEntity == null) return null;
        drawingManager.deleteBoard(drawingEntity.getId());
        return null;
    }
}
