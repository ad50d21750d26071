/*
 * Extends Path so that every moveTo, lineTo and quadTo is both drawn and recorded as a PathAction,
 * which lets the path be written as JSON and rebuilt. Field and getter auto-detection are off, so
 * only annotated members are written. These are the list under "a", each action's x, y and type
 * "t", and x2 and y2 for quadratic segments, with "@" naming the subtype. restore replays the list
 * onto the native path. transform and simplifyPoints rewrite the list, call reset and then replay
 * it.
 */
package com.zalrorex.liveboard.drawing;

import android.graphics.Path;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zalrorex.liveboard.util.SimplifyUtils;

import java.util.ArrayList;
import java.util.List;

@Deprecated
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class SerializablePath extends Path {

    public enum PathActionType {
        @JsonProperty("M") MOVE_TO,
        @JsonProperty("L") LINE_TO,
        @JsonProperty("Q") QUAD_TO
    }

    @JsonTypeInfo(
            use= JsonTypeInfo.Id.NAME,
            include=JsonTypeInfo.As.PROPERTY,
            property="@")
    @JsonSubTypes({
            @JsonSubTypes.Type(value=PathAction.class, name=PathAction.NAME),
            @JsonSubTypes.Type(value=PathQuadAction.class, name=PathQuadAction.NAME)
    })
    public static class PathAction {
        public static final String NAME = "pth";

        @JsonProperty
        public float x;
        @JsonProperty
        public float y;
        private PathActionType type;

        // Private no-argument constructor, used by Jackson to create instances when reading.
        private PathAction() {}

        PathAction(float x, float y, PathActionType type) {
            this.x = x;
            this.y = y;
            this.type = type;
        }

        @JsonProperty("t")
        public PathActionType getType() {
            return type;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

    /**
     * For a quadratic segment, x and y hold the control point and x2, y2 the end point, matching
     * quadTo's argument order.
     */
    public static class PathQuadAction extends PathAction {
        public static final String NAME = "qd";

        @JsonProperty
        public float x2;
        @JsonProperty
        public float y2;

        private PathQuadAction() {
            super();
        }

        PathQuadAction(float x, float y, float x2, float y2) {
            super(x, y, PathActionType.QUAD_TO);
            this.x2 = x2;
            this.y2 = y2;
        }

        public float getX2() {
            return x2;
        }

        public float getY2() {
            return y2;
        }
    }

    @JsonProperty("a")
    private List<PathAction> mActions = new ArrayList<>();

    public SerializablePath() {
        super();
    }

    /**
     * Clears the recorded list along with the drawing; transform and simplifyPoints rely on this
     * to drop the old actions.
     */
    @Override
    public void reset() {
        super.reset();
        mActions.clear();
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        mActions.add(new PathAction(x, y, PathActionType.MOVE_TO));
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        mActions.add(new PathAction(x, y, PathActionType.LINE_TO));
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        super.quadTo(x1, y1, x2, y2);
        mActions.add(new PathQuadAction(x1, y1, x2, y2));
    }

    // Replays the recorded actions onto the underlying Path without recording them again
    public void restore() {
        // Appends to whatever the native path already holds. It suits a path with no drawn
        // segments, as after construction, or after reset once a new list is set, as transform
        // does.
        for (PathAction action : mActions) {
            switch (action.getType()) {
                case MOVE_TO:
                    super.moveTo(action.x, action.y);
                    break;
                case LINE_TO:
                    super.lineTo(action.x, action.y);
                    break;
                case QUAD_TO:
                    PathQuadAction pq = (PathQuadAction) action;
                    super.quadTo(pq.x, pq.y, pq.x2, pq.y2);
                    break;
            }
        }
    }

    public void transform(float dx, float dy, float factor) {
        List<PathAction> transformedActions = new ArrayList<>();

        for(PathAction action : mActions){
            // Each point is scaled about the origin and then shifted: with factor 2, dx 5 and dy
            // -3, (10, 20) becomes (25, 37).
            float x = action.x * factor + dx;
            float y = action.y * factor + dy;
            if(action.getType() == PathActionType.QUAD_TO){
                PathQuadAction a = (PathQuadAction)action;
                float x2 = a.x2 * factor + dx;
                float y2 = a.y2 * factor + dy;
                PathQuadAction pathQuadAction = new PathQuadAction(x, y, x2, y2);
                transformedActions.add(pathQuadAction);
            }
            else{
                PathAction pathAction = new PathAction(x, y, action.getType());
                transformedActions.add(pathAction);
            }

        }

        // reset clears the old list in place, so the new list is assigned only afterwards;
        // swapping these two steps would empty the transformed actions.
        reset();
        mActions = transformedActions;
        restore();
    }

    public void simplifyPoints() {
        // A copy is needed because reset clears mActions in place, which would otherwise hand an
        // empty list to the simplifier.
        List<PathAction> source = new ArrayList<>(mActions);
        reset();
        mActions = SimplifyUtils.simplifyPathActions(source);
        restore();
    }

    /**
     * Returns the live list, not a copy. setActions likewise swaps the list without redrawing, so
     * restore must follow to update the drawn path.
     */
    public List<PathAction> getActions() {
        return mActions;
    }

    public void setActions(List<PathAction> actions) {
        this.mActions = actions;
    }
}
