/*
 * Wraps a sequence of SigPolicyQualifier objects and guards against emptying it. The public
 * constructor starts with one qualifier, a single removal is refused when one element is left, and
 * clearing the whole list is refused outright.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.AbstractSequence;

/**
 * Вспомогательный класс упрощающий работу с последовательностью {@link SigPolicyQualifier}.
 * 
 */
public class SigPolicyQualifierInfos extends AbstractSequence {

    public static final Decoder2 TEMPLATE = new AnyQualifierDecoder();

    public SigPolicyQualifierInfos(final SigPolicyQualifier qualifier) {
        super(SigPolicyQualifierInfos.class);
        addElement(qualifier);
    }

    /**
     * Конструктор преобразует {@link ASN1Sequence} в объект {@link SigPolicyQualifierInfos}.
     * 
     * @param sequence последовательность ASN.1 кодированных квалификаторов политики подписи
     */
    SigPolicyQualifierInfos(final ASN1Sequence sequence) {
        super(sequence, SigPolicyQualifierInfos.class);
    }

    @Override
    public void removeElementAt(final int i) {
        // The size is checked before the index, so removing from a one-element list throws
        // IllegalStateException even for an invalid index.
        if (sequence.size() == 1) {
            throw new IllegalStateException("Must contain at least 1 element");
        }
        super.removeElementAt(i);
    }

    @Override
    public void removeAllElements() {
        // Always throws and leaves the sequence unchanged.
        throw new IllegalStateException("Must contain at least 1 element");
    }

    @Override
    public String toString() {
        return "SigPolicyQualifierInfos [sequence=" + sequence + "]";
    }
}
