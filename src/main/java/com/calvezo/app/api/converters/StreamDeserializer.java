/*
 * Turns a JSON stream quality value into a StreamQuality and leaves the matching to
 * StreamQuality.create.
 */
package com.calvezo.app.api.converters;

import com.calvezo.player.source.Stream;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a stream quality in any letter case; an unknown value gives UNKNOWN.
 */
public class StreamDeserializer implements JsonDeserializer<Stream.StreamQuality> {

    @Override
    public Stream.StreamQuality deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Objects, arrays and JSON null pass null, so for them the result is whatever create
        // returns for null.
        return Stream.StreamQuality.create(json.isJsonPrimitive() ? json.getAsString() : null);
    }
}
