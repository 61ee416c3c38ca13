/*
 * Represents an ASN.1 IA5String (universal tag 22) whose characters are limited to 7-bit values.
 * The nested codec converts between chars and bytes one for one and rejects anything with the top
 * bit set. Both the value and its decoder obtain a fresh codec for that conversion. The decoder
 * supplies the tag, the codec, the type name and a factory for new values to its shared
 * string-decoding base.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1TagClass;
import com.melrinia.util.Decoder2;
import com.melrinia.util.AbstractStringType;
import com.melrinia.util.Asn1Decoder;
import com.melrinia.util.EncodedValue;

import java.io.CharConversionException;

/**
 * This class represents a ASN1 IA5String type
 */
public final class ASN1IA5String extends EncodedValue {
    
    /**
     * The type tag
     */
    public static final Asn1Tag TAG = new Asn1Tag(Asn1TagClass.UNIVERSAL, 22L);
    
    /**
     * The type Decoder
     */
    public static final Decoder2 DECODER = new IA5StringDecoder();

    @Override
    protected final Asn1Decoder getCodec() {
        return new IA5Codec();
    }

    @Override
    public final Asn1Tag getTag() {
        return TAG;
    }
    
    /**
     * Creates a new instance based on the argument char array.
     */
    public ASN1IA5String(char[] content) throws CharConversionException {
       super(content);
    }

    
    static final class IA5Codec implements Asn1Decoder {
        
        private IA5Codec() {
        }
        
        /**
         * Fills len_in_chars characters from the first len_in_chars bytes, one byte per char. A
         * byte with bit 0x80 set, such as 0xC1, throws, while 0x41 becomes 'A'.
         */
        public final char[] decode(byte[] buf, int len_in_bytes, int len_in_chars) throws CharConversionException {
            char[] result = new char[len_in_chars];
            for(int i = 0,j = 0; i < len_in_chars; ++i,++j) {
                if((buf[j] & 0x080) != 0) {
                    throw new CharConversionException("Invalid character: " + buf[j]);
                }
                result[i] = (char)(buf[j] & 0x07F);
            }
            return result;
        }

        // reads from the start of the array, the offset argument is not used
        public final byte[] encode(char[] s, int initialOffset, int len) throws CharConversionException {
            byte[] result = new byte[len];
            for(int i = 0,j = 0; j < len; ++i,++j) {
                // Masking with 0x7F alters any char above 0x7F. For example, 'é' (0xE9) masks to
                // 0x69, so the check fails and it throws, while 'A' passes unchanged.
                if((s[i] & 0x07F) != s[i]) {
                    throw new CharConversionException("Invalid character: " + s[i]);
                }
                result[j] = (byte)(s[i] & 0x07F);
            }
            return result;
        }
    }
    
    
    /**
     * The default decoder for ASN1IA5Strings
     */
    public static final class IA5StringDecoder extends AbstractStringType implements Decoder2
	{

        /** {@inheritDoc} */
		public final Asn1Tag getTag() {
			return TAG;
		}

        /** {@inheritDoc} */
		public final boolean matchesTag(Asn1Tag tag) {
			return tag.equals(TAG);
		}
		
        /** {@inheritDoc} */
		protected final Asn1Decoder getCodec() {
			// A new codec is made on each call; IA5Codec has no fields, so no state is carried
			// between conversions.
			return new IA5Codec();
		}

        /** {@inheritDoc} */
		protected final EncodedValue createValue(char[] chars) throws CharConversionException {
			return new ASN1IA5String(chars);
		}

        /** {@inheritDoc} */
		@Override
        protected final String getTypeName() {
			return "ASN1IA5String";
		}
    }
    
    
}
