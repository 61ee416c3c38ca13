package com.melrinia.sinker.services.impl.document;

import serial.ApduCommand;
import serial.DeserializationContext;
import serial.Deserializer;

import com.melrinia.sinker.util.DateUtils;

import java.lang.reflect.Type;
import java.util.Date;

public class DateDeserializer implements Deserializer<Date>
{
    @Override
    public Date deserialize(final ApduCommand element, final Type type, final DeserializationContext context)
    {
        final String strDate;
        // Both null and empty text yield null instead of a parse attempt.
        if ((strDate = element.getAsString()) != null && !strDate.isEmpty())
        {
            return DateUtils.parseDate(strDate);
        }
        return null;
    }
}
