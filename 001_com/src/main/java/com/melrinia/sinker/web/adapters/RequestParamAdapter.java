/*
 * Deserializes a JSON element into a RequestParam. It turns the element back into JSON text,
 * parses that text into Properties with OfflineUtils.parseObject, and copies each string property
 * into the case-insensitive map.
 */
package com.melrinia.sinker.web.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.web.protocol.RequestParam;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Properties;

public class RequestParamAdapter implements JsonDeserializer<RequestParam> {
    public RequestParam deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            Properties parseObject = OfflineUtils.parseObject(json.toString(), Properties.class);
            RequestParam param = new RequestParam();
            // stringPropertyNames returns only entries whose key and value are both Strings, so
            // any other entries are dropped.
            for (String key : parseObject.stringPropertyNames())
                param.put(key, parseObject.getProperty(key));
            return param;
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception because deserialize cannot
            // declare it.
            throw new RuntimeException(e);
        }
    }

}
