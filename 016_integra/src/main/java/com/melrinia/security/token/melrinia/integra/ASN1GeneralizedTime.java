package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.BerUtil;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TimeTypeBase;
import com.melrinia.util.TimeValue;

import java.util.Date;

/**
 * Represents ASN1 Generalized time type.
 */
public final class ASN1GeneralizedTime extends TimeValue {
    /**
     * The ASN1 Tag of this type.
     */
    public static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.UNIVERSAL, 24L);
    
    /**
     * The Decoder instance for this type.
     */
    public static final Decoder2 DECODER = new GeneralizedTimeDecoder();
    
    
    /** {@inheritDoc} */
    @Override
    public final Asn1Tag getTag() {
        // Universal tag 24 identifies GeneralizedTime.
        return TAG;
    }

    /**
     * Creates a new instance
     * @param time a Date
     */
    public ASN1GeneralizedTime(Date time) {
        // Calls the overridable fromDate during construction, so the instance's state is set only
        // by that call.
        setDate(time);
    }
        
    @Override
    protected final boolean isUtcTime() {
        return false;
    }
    
    /**
     * Decodes the argument DER data.
     */
    public static ASN1GeneralizedTime parse(byte[] buf) throws DecodingException {
        return (ASN1GeneralizedTime) BerUtil.decode(DECODER, buf);
    }
    
    /**
     * Decoder for generalized time types.
     */
    public static final class GeneralizedTimeDecoder extends TimeTypeBase implements Decoder2 {
        
        /** {@inheritDoc} */
        @Override
        protected final Asn1Tag getTag() {
            return TAG;
        }
        
        /** {@inheritDoc} */
        public final boolean matchesTag(Asn1Tag tag) {
            return ASN1GeneralizedTime.TAG.equals(tag);
        }
        
        /** {@inheritDoc} */
        @Override
        protected final boolean isUtcTime() {
            return false;
        }

        /** {@inheritDoc} */
        @Override
        protected final String getTypeName() {
            return "ASN1GeneralizedTime";
        }

        /** {@inheritDoc} */
        @Override
        protected final TimeValue createTime(Date d) {
            // Returns a new instance; the value held is whatever the constructor's fromDate call
            // stores.
            return new ASN1GeneralizedTime(d);
        }
    }
}
