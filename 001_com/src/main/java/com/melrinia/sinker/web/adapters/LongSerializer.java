/*
 * Writes a Long as a JSON string, so 9007199254740993 is sent as "9007199254740993" and keeps
 * every digit even for readers that parse JSON numbers as doubles.
 */
package com.melrinia.sinker.web.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class LongSerializer implements JsonSerializer<Long> {

    public JsonElement serialize(Long src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }
}
