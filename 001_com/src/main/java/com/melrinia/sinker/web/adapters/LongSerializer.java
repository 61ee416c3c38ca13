package com.melrinia.sinker.web.adapters;

import serial.l;
import serial.r;
import serial.s;
import serial.t;

import java.lang.reflect.Type;

public class LongSerializer implements t<Long> {

    public l serialize(Long src, Type typeOfSrc, s context) {
        // Written as text, so values above 2^53 are not rounded by readers that hold numbers as
        // doubles.
        return new r(src.toString());
    }

    // Serializer entry point, delegates to serialize
    @Override
    public l a(Long src, Type typeOfSrc, s context) {
        return serialize(src, typeOfSrc, context);
    }

}
