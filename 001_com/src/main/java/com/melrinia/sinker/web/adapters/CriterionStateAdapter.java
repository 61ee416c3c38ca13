/*
 * Converts CriterionState to and from its integer code for Gson. serialize writes the value of
 * getCode() as a JSON primitive, and deserialize reads the element as an int and maps it back
 * through CriterionState.valueOf.
 */
package com.melrinia.sinker.web.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import com.melrinia.sinker.accept_criterion.CriterionState;

import java.lang.reflect.Type;

public class CriterionStateAdapter implements JsonDeserializer<CriterionState>, JsonSerializer<CriterionState> {
    public CriterionState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // getAsInt accepts both 3 and "3" as input; how unknown codes are handled is left to
        // valueOf.
        return CriterionState.valueOf(json.getAsInt());
    }

    public JsonElement serialize(CriterionState src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getCode());
    }
}
