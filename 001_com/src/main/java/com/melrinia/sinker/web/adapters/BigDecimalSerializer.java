/*
 * Writes a BigDecimal as a JSON string using toPlainString, so no exponent notation appears; for
 * example 1E+3 is sent as "1000".
 */
package com.melrinia.sinker.web.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;

public class BigDecimalSerializer implements JsonSerializer<BigDecimal> {

    public JsonElement serialize(BigDecimal src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toPlainString());
    }
}
