package com.melrinia.sinker.util;

import serial.Gson;
import serial.GsonBuilder;
import serial.JsonDeserializationContext;
import serial.JsonDeserializer;
import serial.JsonElement;
import serial.JsonObject;
import serial.JsonParseException;

import com.melrinia.ibank.print.ExportRequest;

import java.lang.reflect.Type;

public class GsonUtils {

    private static final Gson GSON_OBJECT;

    static {
        // ExportRequest needs a custom deserializer because it is built through its three-argument
        // constructor.
        GsonBuilder builder = new GsonBuilder()
            .a(ExportRequest.class, new ExportRequestDeserializer());
        // Dates are read and written as dd.MM.yyyy, like DateUtils.formatDate.
        builder.datePattern = "dd.MM.yyyy";
        GSON_OBJECT = builder.create();
    }

    public static Gson getGson() {
        return GSON_OBJECT;
    }

    static class ExportRequestDeserializer implements JsonDeserializer<ExportRequest> {

        private ExportRequestDeserializer() {}

        public ExportRequest deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException
        {
            JsonObject object = json.getAsJsonObject();
            // A missing field or a field of the wrong type throws while reading, so all three
            // fields are required.
            long id = object.a("id").getAsLong();
            String docType = object.c("docType").getAsString();
            boolean isRecall = object.a("isRecall").getAsBoolean();
            return new ExportRequest(id, docType, isRecall);
        }
    }
}
