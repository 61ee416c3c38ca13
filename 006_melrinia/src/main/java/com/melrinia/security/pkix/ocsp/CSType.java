package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.Asn1Null;

/**
 * <p>
 * Этот перечислимый тип содержит виды информации о статусе сертификата,
 * которые могут быть переданы OCSP сервисом.
 * </p>
 * 
 * <p>Пример использования</p>
 * 
 * <pre>
 * if(singleResponse.getCertStatus().getType() == CSType.GOOD) {
 *         // Certificate is OK
 * }
 * </pre>
 * 
 */
public enum CSType {
    /**
     * Актуальный статус сертификата - "действителен".
     */
    GOOD(0, Asn1Null.DECODER),
    /**
     * Актуальный статус сертификата - "отозван".
     */
    REVOKED(1, RevokedInfo.PARSER),
    /**
     * Актуальный статус сертификата - "неизвестен"
     */
    UNKNOWN(2, Asn1Null.DECODER);

    /**
     * Возвращает копию массива значений этого перечисляемого типа. Дублирует
     * {@link #values()}.
     * 
     * @return массив
     */
    public static CSType[] copyValues() {
        // Returns a fresh clone of the values array, so a caller that writes into the result
        // cannot change what later calls return.
        return values().clone();
    }

    private Decoder2 decoder;
    private Asn1Tag tag;

    CSType(final int id, final Decoder2 decoder) {
        // The enum's id becomes the context tag of its CHOICE alternative in the encoded status:
        // GOOD is [0], REVOKED is [1] and UNKNOWN is [2].
        this.tag = Asn1Tag.valueOf(id);
        // GOOD and UNKNOWN carry no content and share the NULL decoder. Only REVOKED has a
        // structured body.
        this.decoder = decoder;
    }

    /** @return тег. */
    final Asn1Tag getTag() {
        return this.tag;
    }

    /** @return декодер. */
    final Decoder2 getDecoder() {
        return this.decoder;
    }

    /**
     * Возвращает значение перечисления, соответствующее переданному тегу.
     * 
     * @param t
     *            тег.
     * 
     * @return значение.
     * 
     * @throws DecodingException
     *             Если тег не зарегистрирован.
     */
    static CSType fromTag(final Asn1Tag t) throws DecodingException {
        // Linear search over the three constants. The first constant whose tag equals the given
        // tag wins, so tags must stay unique across constants.
        for (CSType item : copyValues()) {
            if (item.tag.equals(t)) {
                return item;
            }
        }

        // Any tag other than [0], [1] or [2] is rejected here instead of being mapped to UNKNOWN.
        throw new DecodingException("Unknown Tag " + t);
    }
}
