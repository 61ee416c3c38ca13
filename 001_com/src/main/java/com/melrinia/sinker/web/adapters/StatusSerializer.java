/*
 * Writes a Status as its intValue() in decimal string form, so a status with value 5 becomes the
 * JSON string "5" and not a number.
 */
package com.melrinia.sinker.web.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import com.melrinia.sinker.core.document.Status;

import java.lang.reflect.Type;

public class StatusSerializer implements JsonSerializer<Status> {
    public JsonElement serialize(Status src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(String.valueOf(src.intValue()));
    }

}
