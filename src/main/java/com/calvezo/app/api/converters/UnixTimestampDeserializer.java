/*
 * Converts between Date and a JSON number of whole seconds for Gson.
 */
package com.calvezo.app.api.converters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Dates travel as Unix timestamps in seconds. Writing uses the same form, so cached answers read
 * back alike.
 */
public class UnixTimestampDeserializer implements JsonDeserializer<Date>, JsonSerializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // Multiplies seconds by 1000 as a long; for example, 90 becomes 90000 ms. A string of
            // digits also parses, because getAsLong reads it.
            return new Date(json.getAsLong() * 1000L);
        } catch (RuntimeException e) {
            // Any failure of getAsLong, such as a non-numeric string or an object, becomes a
            // JsonParseException, which Gson reports as bad input.
            throw new JsonParseException("Not a unix timestamp: " + json, e);
        }
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // Integer division drops the milliseconds, so a written Date reads back cut to the second;
        // for example, 90999 ms is written as 90.
        return new JsonPrimitive(src.getTime() / 1000L);
    }
}
