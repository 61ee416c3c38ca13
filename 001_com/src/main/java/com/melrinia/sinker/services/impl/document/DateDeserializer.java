/*
 * Lets Gson read Date values from JSON strings by handing the text to DateUtils.parseDate.
 */
package com.melrinia.sinker.services.impl.document;

import com.google.gson.JsonElement;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;

import com.melrinia.sinker.util.DateUtils;

import java.lang.reflect.Type;
import java.util.Date;

public class DateDeserializer implements JsonDeserializer<Date>
{
    @Override
    public Date deserialize(final JsonElement element, final Type type, final JsonDeserializationContext context)
    {
        final String strDate;
        // An empty string becomes a null date instead of being parsed, so blank date fields in
        // JSON map to null.
        if ((strDate = element.getAsString()) != null && !strDate.isEmpty())
        {
            return DateUtils.parseDate(strDate);
        }
        return null;
    }
}
