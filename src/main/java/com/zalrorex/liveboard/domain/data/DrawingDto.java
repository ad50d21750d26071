/*
 * A serializable snapshot of a board that Jackson reads and writes with short JSON keys: name,
 * display metrics as text, drawing data, background action and a filtering flag. mapDtoToEntity
 * turns it into a persistence entity.
 */
package com.zalrorex.liveboard.domain.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zalrorex.liveboard.actions.Action;
import com.zalrorex.liveboard.data.DrawingData;
import com.zalrorex.liveboard.persistence.entity.DrawingEntity;

import java.io.Serializable;

public class DrawingDto implements Serializable {

    @JsonProperty("name")
    private String mName;

    /**
     * Display metrics are kept already serialized as a string under the "metrics" key and are
     * copied to the entity as they are.
     */
    @JsonProperty("metrics")
    private String mSerializedDisplayMetrics;

    @JsonProperty("data")
    private DrawingData mDrawingData;

    /**
     * Written under the JSON key "bg"; Action is the same base type that drawing actions such as
     * pointLine extend.
     */
    @JsonProperty("bg")
    private Action mBackgroundAction;

    @JsonProperty("filteringEnabled")
    private boolean mFilteringEnabled;

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getSerializedDisplayMetrics() {
        return mSerializedDisplayMetrics;
    }

    public void setSerializedDisplayMetrics(String mSerializedDisplayMetrics) {
        this.mSerializedDisplayMetrics = mSerializedDisplayMetrics;
    }

    public DrawingData getDrawingData() {
        return mDrawingData;
    }

    public void setDrawingData(DrawingData mDrawingData) {
        this.mDrawingData = mDrawingData;
    }

    public Action getBackgroundAction() {
        return mBackgroundAction;
    }

    public void setBackgroundAction(Action mBackgroundAction) {
        this.mBackgroundAction = mBackgroundAction;
    }

    public boolean isFilteringEnabled() {
        return mFilteringEnabled;
    }

    public void setFilteringEnabled(boolean filteringEnabled) {
        this.mFilteringEnabled = filteringEnabled;
    }

    /**
     * Builds a new entity from only the name, serialized metrics and filtering flag; the drawing
     * data and background action stay on the DTO and are not copied into the entity.
     */
    public static DrawingEntity mapDtoToEntity(DrawingDto dto){
        DrawingEntity entity = new DrawingEntity();
        entity.setName(dto.getName());
        entity.setSerializedDisplayMetrics(dto.getSerializedDisplayMetrics());
        entity.setFilteringEnabled(dto.isFilteringEnabled());

        return entity;
    }
}
