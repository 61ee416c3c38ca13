package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.pkix.primitive.SequencePrimitive;

/**
 * Структура ОБУ ответа OCSP сервиса.
 * 
 */
public class ResponseData extends SequencePrimitive {
    /** @exclude */
    public static final ASN1Decoder DECODER = new ResponseDataDecoder();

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
    ResponseData(final ASN1Encoder encoded) {
        // Package-private constructor used only by the decoder to wrap already decoded elements.
        super(encoded, ResponseData.class);
    }
}
