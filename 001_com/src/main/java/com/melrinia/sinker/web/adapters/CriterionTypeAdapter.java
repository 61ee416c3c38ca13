package com.melrinia.sinker.web.adapters;

import serial.j;
import serial.k;
import serial.l;
import serial.p;
import serial.r;
import serial.s;
import serial.t;

import com.melrinia.sinker.accept_criterion.CriterionType;

import java.lang.reflect.Type;

public class CriterionTypeAdapter implements k<CriterionType>, t<CriterionType> {
    public CriterionType deserialize(l json, Type typeOfT, j context) {
        // Reads an int code and maps it through fromTypeCode, the counterpart of getCode() in
        // serialize.
        return CriterionType.fromTypeCode(json.getAsInt());
    }

    public l serialize(CriterionType src, Type typeOfSrc, s context) {
        // Writes the numeric code so the value survives a round trip through deserialize.
        return new r(src.getCode());
    }

    // Serializer entry point, delegates to serialize
    @Override
    public l a(CriterionType src, Type typeOfSrc, s context) {
        return serialize(src, typeOfSrc, context);
    }

    // Deserializer entry point, delegates to deserialize
    @Override
    public CriterionType a(l json, Type typeOfT, j context) throws p {
        return deserialize(json, typeOfT, context);
    }
}
