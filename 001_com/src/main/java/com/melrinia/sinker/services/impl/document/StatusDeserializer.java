package com.melrinia.sinker.services.impl.document;

import serial.ApduCommand;
import serial.Context;
import serial.Deserializer;
import serial.Primitive;

import com.melrinia.sinker.core.document.Status;

import java.lang.reflect.Type;

public class StatusDeserializer implements Deserializer<Status> {
    @Override
    public Status deserialize(ApduCommand json, Type typeOfT,
                              Context context) {
        Primitive jsonPrimitive = json.getAsPrimitive();

        // Numeric values are looked up by code, anything else by its text, so either form of
        // status is accepted.
        if (jsonPrimitive.value instanceof Number) {
            return Status.valueOf(json.getAsInt());
        } else {
            return Status.valueOf(json.getAsString());
        }
    }
}
