/*
 * Holds one shared Gson instance, built at class load, that reads and writes Date fields as
 * dd.MM.yyyy. It builds ExportRequest through a custom deserializer that reads only the id,
 * docType and isRecall properties.
 */
package com.melrinia.sinker.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import com.melrinia.ibank.print.ExportRequest;

import java.lang.reflect.Type;

public class GsonUtils {

    private static final Gson GSON_OBJECT;

    static {
        GsonBuilder builder = new GsonBuilder()
            .registerTypeAdapter(ExportRequest.class, new ExportRequestDeserializer());
        builder.setDateFormat("dd.MM.yyyy");
        GSON_OBJECT = builder.create();
    }

    public static Gson getGson() {
        return GSON_OBJECT;
    }

    static class ExportRequestDeserializer implements JsonDeserializer<ExportRequest> {

        private ExportRequestDeserializer() {}

        /**
         * All three keys must be present: a missing key makes get return null, and the following
         * getAs call then fails with a NullPointerException. Values of the wrong type fail in the
         * getAs conversions.
         */
        public ExportRequest deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException
        {
            JsonObject object = json.getAsJsonObject();
            long id = object.get("id").getAsLong();
            String docType = object.get("docType").getAsString();
            boolean isRecall = object.get("isRecall").getAsBoolean();
            return new ExportRequest(id, docType, isRecall);
        }
    }
}
