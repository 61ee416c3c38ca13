package com.melrinia.sinker.web.adapters;

import serial.l;
import serial.r;
import serial.s;
import serial.t;

import java.lang.reflect.Type;
import java.math.BigDecimal;

public class BigDecimalSerializer implements t<BigDecimal> {

    public l serialize(BigDecimal src, Type typeOfSrc, s context) {
        // toPlainString avoids exponent notation, so a value like 1E+3 is written as "1000".
        return new r(src.toPlainString());
    }

    // Serializer entry point, delegates to serialize
    @Override
    public l a(BigDecimal src, Type typeOfSrc, s context) {
        return serialize(src, typeOfSrc, context);
    }

}
