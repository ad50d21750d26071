/*
 * Converts drawing actions to and from JSON strings and maps, and reads feedback and
 * screen-capture config JSON, all through one shared Jackson mapper. Auto-detection of fields,
 * getters, setters and creators is off, so only members marked with explicit Jackson annotations
 * are mapped. Custom serializers handle Paint, FreeLinePoint and Float. When an action cannot be
 * read, the code falls back to an UnsupportedDrawingAction that keeps the raw JSON, and
 * convertActionToMap parses that JSON back so the unknown action's data is still available.
 */
package com.zalrorex.liveboard.util;

import android.graphics.Paint;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.VisibilityChecker;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.zalrorex.liveboard.actions.Action;
import com.zalrorex.liveboard.actions.ActionFactory;
import com.zalrorex.liveboard.actions.UnsupportedDrawingAction;
import com.zalrorex.liveboard.network.data.actions.FreeLinePoint;
import com.zalrorex.liveboard.drawing.FloatSerializer;
import com.zalrorex.liveboard.drawing.FreeLinePointSerializer;
import com.zalrorex.liveboard.drawing.PaintDeserializer;
import com.zalrorex.liveboard.drawing.PaintSerializer;
import com.zalrorex.liveboard.network.data.FeedbackConfigData;
import com.zalrorex.liveboard.network.data.ScreenCaptureConfigData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SerializationHelper
{
    /**
     * Keys used only in the fallback path of convertMapToAction, to copy the common action fields
     * out of a raw map that Jackson could not turn into an Action.
     */
    private static final String KEY_ACTION_ID = "id";
    private static final String KEY_ACTION_CREATED_TIME = "createdTime";
    private static final String KEY_ACTION_PAGE_NUMBER = "pageNumber";
    private static final String KEY_ACTION_CREATOR_ID = "creatorId";

    /**
     * Eager singleton, built once when the class loads, so every caller shares the same mapper
     * configuration.
     */
    private static final SerializationHelper _instance = new SerializationHelper();

    private ObjectMapper mMapper;
    private ObjectWriter mActionWriter;

    public static SerializationHelper getInstance() { return _instance; }

    private SerializationHelper()
    {
        mMapper = new ObjectMapper();
        // Sorting map keys makes the same map always give the same JSON string.
        mMapper.enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
        mMapper.enable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        // Unknown JSON properties are ignored instead of failing, so payloads with extra fields
        // still deserialize.
        mMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        // With every visibility set to NONE, Jackson maps only members that carry explicit
        // annotations such as @JsonProperty.
        mMapper.setVisibilityChecker(
                mMapper.getDeserializationConfig().getDefaultVisibilityChecker()
                        .withCreatorVisibility(JsonAutoDetect.Visibility.NONE)
                        .withFieldVisibility(JsonAutoDetect.Visibility.NONE)
                        .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                        .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                        .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
        );

        // Registers Action for polymorphic type resolution, which the TypeReference<Action> reads
        // below depend on.
        mMapper.registerSubtypes(Action.class);

        SimpleModule module = new SimpleModule("CustomModule");
        module.addSerializer(Paint.class, new PaintSerializer());
        module.addDeserializer(Paint.class, new PaintDeserializer());
        module.addSerializer(FreeLinePoint.class, new FreeLinePointSerializer());
        module.addSerializer(Float.class, new FloatSerializer());
        mMapper.registerModule(module);

        // The writer is created after all configuration and module registration because an
        // ObjectWriter keeps the config it was built with.
        mActionWriter = mMapper.writer();
    }

    /**
     * converts an action class into a json
     *
     * @param action the action to convert
     * @return the json string of the converted action
     */
    public String convertActionToJson(Action action)
    {
        String jsonString = null;
        try
        {
            jsonString = mActionWriter.writeValueAsString(action);
        }
        catch (JsonProcessingException e)
        {
            LogUtils.logException(e);
            // The checked Jackson error is logged and rethrown as an unchecked exception, so
            // callers never receive a null string.
            throw new IllegalArgumentException(String.format("Action cannot be converted to json. action name: %s", action.getName()));
        }
        return jsonString;
    }

    public HashMap<String, Object> convertActionToMap(Action action)
    {
        // A placeholder action carries the original JSON, so that JSON is parsed back into a map
        // instead of serializing the placeholder object; a parse failure returns null.
        if (action instanceof UnsupportedDrawingAction)
        {
            try
            {
                return mMapper.readValue((((UnsupportedDrawingAction) action).getJsonData()), new TypeReference<HashMap<String, Object>>() {
                });
            }
            catch (IllegalArgumentException | IOException e)
            {
                LogUtils.log("Can not serialize UnsupportedDrawingAction. data: " + (((UnsupportedDrawingAction) action).getJsonData()), SerializationHelper.class);
                LogUtils.logException(e);
                return null;
            }
        }
        else
        {
            // convertValue throws IllegalArgumentException if the action cannot be converted, and
            // it is not caught here.
            return mMapper.convertValue(action, new TypeReference<HashMap<String, Object>>() {
            });
        }
    }

    @Nullable
    public Action convertMapToAction(HashMap actionMap)
    {
        final Action action;

        try
        {
            // Success returns directly; only an IllegalArgumentException from conversion leads to
            // the placeholder below.
            return mMapper.convertValue(actionMap, new TypeReference<Action>() {});
        }
        catch (IllegalArgumentException e)
        {
            LogUtils.logException(e);
            action = ActionFactory.INSTANCE.newAction(UnsupportedDrawingAction.class);

            try
            {
                // The casts expect createdTime and pageNumber as Long; a different number type, a
                // ClassCastException or a missing pageNumber (NullPointerException) goes to the
                // catch below, which still returns the placeholder with only the fields set before
                // the failure.
                action.setId((String) actionMap.get(KEY_ACTION_ID));
                action.setCreatedTime((Long) actionMap.get(KEY_ACTION_CREATED_TIME));
                action.setPageNumber(((Long) actionMap.get(KEY_ACTION_PAGE_NUMBER)).intValue());
                action.setCreatorId((String) actionMap.get(KEY_ACTION_CREATOR_ID));

                // The whole map is stored as JSON so convertActionToMap can rebuild it later; if
                // that fails, null is returned instead of a placeholder with no data.
                try
                {
                    ((UnsupportedDrawingAction) action).setJsonData(mMapper.writeValueAsString(actionMap));
                }
                catch (JsonProcessingException e2)
                {
                    LogUtils.log(String.format("Cannot convert actionMap to json. actionId = %s", action.getId()), SerializationHelper.class);
                    LogUtils.logException(e2);
                    return null;
                }
            }
            catch (Exception e1)
            {
                LogUtils.log(actionMap.toString(), SerializationHelper.class);
                LogUtils.logException(e1);
            }

            return action;
        }
    }

    /**
     * Parse the recieved action json data
     *
     * @param json the received action data
     */
    public Action convertJsonToAction(String json)
    {
        // Null or empty input returns null without touching the mapper.
        if (json != null && !json.isEmpty())
        {
            Action action;

            try
            {
                action = mMapper.readValue(json, new TypeReference<Action>()
                {
                });
            }
            catch (IOException ex)
            {
                LogUtils.logException(ex);
                // Unlike the map path, this placeholder gets only the raw JSON; id, time, page and
                // creator are not filled in.
                action = ActionFactory.INSTANCE.newAction(UnsupportedDrawingAction.class);
                ((UnsupportedDrawingAction) action).setJsonData(json);
            }

            return action;
        }

        return null;
    }

    public FeedbackConfigData convertJsonToFeedbackConfig(String json)
    {
        if (json != null && !json.isEmpty())
        {
            try
            {
                return mMapper.readValue(json, new TypeReference<FeedbackConfigData>()
                {
                });
            }
            catch (IOException e)
            {
                LogUtils.logException(e);
            }
        }

        // Null, empty or unparseable input all end here with a disabled config.
        return new FeedbackConfigData(false, null, 0L, 0L);
    }

    public ScreenCaptureConfigData convertJsonToScreenCaptureConfig(String json)
    {
        if (json != null && !json.isEmpty())
        {
            try
            {
                return mMapper.readValue(json, new TypeReference<ScreenCaptureConfigData>()
                {
                });
            }
            catch (IOException e)
            {
                LogUtils.logException(e);
            }
        }

        // Same fallback rule as the feedback config: a disabled config with no data.
        return new ScreenCaptureConfigData(false, null);
    }

    /**
     * Throws IllegalArgumentException if the object cannot be converted; the exception is not
     * caught.
     */
    public Map<String, Object> convertObjectToMap(Object object)
    {
        return mMapper.convertValue(object, new TypeReference<HashMap<String, Object>>() {
        });
    }
}
