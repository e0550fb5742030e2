/*
 * Plugs into Gson as the ContentItem adapter. It picks the concrete subclass when reading and tags
 * the subclass when writing. A second Gson instance, given to the constructor, maps the fields of
 * the chosen subclass.
 */
package com.calvezo.app.api.converters;

import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Movie;
import com.calvezo.app.api.model.vod.Series;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * A content item is a Movie or a Series, told apart by its "type" key. Written items keep that
 * key, so cached lists read back as the same subclasses.
 */
public class ContentItemJsonTransformer implements JsonDeserializer<ContentItem>, JsonSerializer<ContentItem> {
    private static final String TYPE = "type";
    private static final String SERIES = "series";
    private static final String MOVIE = "movie";

    /**
     * Used instead of the context, so reading and writing target Series or Movie directly.
     */
    private final Gson mGson;

    public ContentItemJsonTransformer(Gson gson) {
        mGson = gson;
    }

    @Override
    public ContentItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (!json.isJsonObject()) {
            // Arrays, primitives and JSON null fail here; they are not coerced.
            throw new JsonParseException("Content item is not an object: " + json);
        }
        JsonElement type = json.getAsJsonObject().get(TYPE);
        // Anything but the exact string "series" reads as a Movie: a missing key, a number, an
        // object or another word.
        boolean series = type != null && type.isJsonPrimitive() && SERIES.equals(type.getAsString());
        return mGson.fromJson(json, series ? Series.class : Movie.class);
    }

    @Override
    public JsonElement serialize(ContentItem src, Type typeOfSrc, JsonSerializationContext context) {
        // The subclass must serialize to a JSON object, or getAsJsonObject throws. addProperty
        // then sets the type key and replaces any existing value.
        JsonObject json = mGson.toJsonTree(src).getAsJsonObject();
        json.addProperty(TYPE, src instanceof Series ? SERIES : MOVIE);
        return json;
    }
}
