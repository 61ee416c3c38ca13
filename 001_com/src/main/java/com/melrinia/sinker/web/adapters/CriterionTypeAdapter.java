/*
 * Converts CriterionType to and from its integer code for Gson. serialize writes getCode() as a
 * JSON primitive, and deserialize reads the element as an int and resolves it through
 * CriterionType.fromTypeCode.
 */
package com.melrinia.sinker.web.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import com.melrinia.sinker.accept_criterion.CriterionType;

import java.lang.reflect.Type;

public class CriterionTypeAdapter implements JsonDeserializer<CriterionType>, JsonSerializer<CriterionType> {
    public CriterionType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A JSON value of either 2 or "2" is read as the int 2 before the lookup.
        return CriterionType.fromTypeCode(json.getAsInt());
    }

    public JsonElement serialize(CriterionType src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getCode());
    }
}
