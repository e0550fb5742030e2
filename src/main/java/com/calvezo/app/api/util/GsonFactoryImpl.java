/*
 * Builds one shared Gson with custom adapters for API types: content items, stream quality,
 * Unix-timestamp dates and three enum types. Later calls return that same instance. Both Gson
 * instances built here start from the same builder settings.
 */
package com.calvezo.app.api.util;

import com.calvezo.app.api.converters.ContentItemJsonTransformer;
import com.calvezo.app.api.converters.StreamDeserializer;
import com.calvezo.app.api.converters.UnixTimestampDeserializer;
import com.calvezo.app.api.converters.enums.EnumTypeAdapter;
import com.calvezo.app.api.model.channel.ChannelType;
import com.calvezo.app.api.model.recording.Recording;
import com.calvezo.app.api.model.tvguide.Image;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.player.source.Stream;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class GsonFactoryImpl implements GsonFactory {

    /**
     * Shared by all instances because it is static; set on the first create call.
     */
    private static Gson sGson;

    @Override
    public Gson create() {
        if (sGson != null) {
            return sGson;
        }
        // A second Gson without the custom adapters is handed to the ContentItem transformer,
        // giving it plain conversion apart from the Gson it is registered in.
        Gson defaultGson = createGsonBuilder().create();

        sGson = createGsonBuilder()
            // Adapters for API special logic.
            .registerTypeAdapter(ContentItem.class, new ContentItemJsonTransformer(defaultGson))
            .registerTypeAdapter(Stream.StreamQuality.class, new StreamDeserializer())
            .registerTypeAdapter(Date.class, new UnixTimestampDeserializer())
            .registerTypeAdapter(ChannelType.class, new EnumTypeAdapter<>(ChannelType.class))
            .registerTypeAdapter(Recording.Status.class, new EnumTypeAdapter<>(Recording.Status.class))
            .registerTypeAdapter(Image.Type.class, new EnumTypeAdapter<>(Image.Type.class))

            .create();

        return sGson;
    }

    private GsonBuilder createGsonBuilder() {
        GsonBuilder builder = new GsonBuilder();
        // Maps whose keys are complex objects are written as arrays of key/value pairs instead of
        // using the keys' toString.
        builder.enableComplexMapKeySerialization();
        return builder;
    }
}
