/*
 * Gives Gson an adapter for one enum type. The constructor fills two lookup tables once, by
 * reflecting over the constant fields. Reading falls back to the marked default on bad input.
 * Writing emits the mapped string, so a written value reads back as the same constant.
 */
package com.calvezo.app.api.converters.enums;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an enum from a JSON string or number: the constant whose @SerializedName (or name) equals
 * the value. A null, missing or unknown value gives the constant marked @SerializedDefaultValue
 * (null when none is marked).
 */
public class EnumTypeAdapter<E extends Enum<E>> extends TypeAdapter<E> {

    /**
     * Maps wire strings to constants. If two constants share a serialized name, the later one
     * wins.
     */
    private final Map<String, E> mByValue = new HashMap<>();
    private final Map<E, String> mValues = new HashMap<>();
    /**
     * Stays null when no constant is marked. When several are marked, the last one in declaration
     * order wins.
     */
    private E mDefault;

    public EnumTypeAdapter(Class<E> type) {
        for (E constant : type.getEnumConstants()) {
            String value = constant.name();
            try {
                // Every enum constant is a public field of its type, so getField finds it. A miss
                // is treated as impossible.
                java.lang.reflect.Field field = type.getField(constant.name());
                SerializedName serializedName = field.getAnnotation(SerializedName.class);
                if (serializedName != null) {
                    value = serializedName.value();
                }
                if (field.isAnnotationPresent(SerializedDefaultValue.class)) {
                    mDefault = constant;
                }
            } catch (NoSuchFieldException e) {
                throw new AssertionError(e);
            }
            mByValue.put(value, constant);
            mValues.put(constant, value);
        }
    }

    @Override
    public E read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return mDefault;
        }
        // nextString also accepts a JSON number and returns its text, so 1 matches a name of "1".
        // An object or an array throws instead.
        E constant = mByValue.get(in.nextString());
        return constant != null ? constant : mDefault;
    }

    @Override
    public void write(JsonWriter out, E value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // Writes the same string the constructor mapped for this constant.
            out.value(mValues.get(value));
        }
    }
}
