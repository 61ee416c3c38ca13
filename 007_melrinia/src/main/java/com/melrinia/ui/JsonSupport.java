/*
 * Holds one shared Gson instance, built once, that parses ExportRequest with its own deserializer
 * and formats dates as day.month.year.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.ExportRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonSupport {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ExportRequest.class, new ExportRequestDeserializer())
            .setDateFormat("dd.MM.yyyy")
            .create();

    public static Gson getGson() {
        return GSON;
    }
}
