package com.melrinia.sinker.web.adapters;

import serial.l;
import serial.r;
import serial.s;
import serial.t;

import com.melrinia.sinker.core.document.Status;

import java.lang.reflect.Type;

public class StatusSerializer implements t<Status> {
    public l serialize(Status src, Type typeOfSrc, s context) {
        // The status is sent as the string form of its int value.
        return new r(String.valueOf(src.intValue()));
    }

    // Serializer entry point, delegates to serialize
    @Override
    public l a(Status src, Type typeOfSrc, s context) {
        return serialize(src, typeOfSrc, context);
    }
}
