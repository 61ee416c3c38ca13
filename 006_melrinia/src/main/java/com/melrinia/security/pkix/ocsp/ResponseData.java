package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.SequencePrimitive;

/**
 * Структура ОБУ ответа OCSP сервиса.
 * 
 */
public class ResponseData extends SequencePrimitive {
    /** @exclude */
    public static final Decoder2 DECODER = new ResponseDataDecoder();

    /** Создание пустого объекта. */
    public ResponseData() {
        // The empty object starts with no elements, and elements are added later through the
        // SequencePrimitive base.
        super(ResponseData.class);
    }

    /**
     * Разбираемый конструктор.
     * 
     * @param encoded
     *            закодированное поле.
     */
    ResponseData(final ASN1Sequence encoded) {
        // Package-private constructor used only by the decoder to wrap already decoded elements.
        super(encoded, ResponseData.class);
    }
}
