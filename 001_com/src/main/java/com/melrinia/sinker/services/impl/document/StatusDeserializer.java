/*
 * Gson deserializer that reads a document Status from a JSON number through Status.valueOf(int),
 * or from any other primitive through Status.valueOf(String).
 */
package com.melrinia.sinker.services.impl.document;

import com.google.gson.JsonElement;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;

import com.melrinia.sinker.core.document.Status;

import java.lang.reflect.Type;

public class StatusDeserializer implements JsonDeserializer<Status> {
    @Override
    public Status deserialize(JsonElement json, Type typeOfT,
                              JsonDeserializationContext context) {
        // Throws for objects and arrays, so only JSON primitives get this far.
        JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();

        if (jsonPrimitive.isNumber()) {
            return Status.valueOf(json.getAsInt());
        } else {
            return Status.valueOf(json.getAsString());
        }
    }
}
