package com.melrinia.sinker.web.adapters;

import serial.j;
import serial.k;
import serial.l;
import serial.p;
import serial.r;
import serial.s;
import serial.t;

import com.melrinia.sinker.accept_criterion.CriterionState;

import java.lang.reflect.Type;

public class CriterionStateAdapter implements k<CriterionState>, t<CriterionState> {
    public CriterionState deserialize(l json, Type typeOfT, j context) {
        // Reads the value as an int and maps it back through the numeric code, matching what
        // serialize writes.
        return CriterionState.valueOf(json.getAsInt());
    }

    public l serialize(CriterionState src, Type typeOfSrc, s context) {
        // Writes the numeric code instead of the name, so deserialize can map the value back.
        return new r(src.getCode());
    }

    // Serializer entry point, delegates to serialize
    @Override
    public l a(CriterionState src, Type typeOfSrc, s context) {
        return serialize(src, typeOfSrc, context);
    }

    // Deserializer entry point, delegates to deserialize
    @Override
    public CriterionState a(l json, Type typeOfT, j context) throws p {
        return deserialize(json, typeOfT, context);
    }
}
