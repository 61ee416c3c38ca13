/*
 * Gson deserializer that builds an ExportRequest from the id, docType and isRecall members of a
 * JSON object. deserialize only delegates to parseExportRequest, which ignores the type and
 * context arguments.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.ExportRequest;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Class for GSON For Deserialize ExportRequest objects
 */
class ExportRequestDeserializer implements JsonDeserializer<ExportRequest>
{
    public ExportRequest parseExportRequest(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        // A non-object element makes getAsJsonObject throw. A missing member makes the lookup
        // return null, so the chained getter throws NullPointerException.
        JsonObject obj = json.getAsJsonObject();

        long id = obj.getAsJsonPrimitive("id").getAsLong();
        String docType = obj.get("docType").getAsString();
        boolean isRecall = obj.getAsJsonPrimitive("isRecall").getAsBoolean();

        return new ExportRequest(id, docType, isRecall);
    }

    public ExportRequest deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        return parseExportRequest(json, typeOfT, context);
    }
}
