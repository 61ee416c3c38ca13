package com.melrinia.security.pkix.tsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes PKIFailureInfo from an ASN.1 bit string.
 *
 */
final class PKIFailureInfoDecoder implements Decoder2
{
	/**
	 * Package-private, so instances come only through PKIFailureInfo.DECODER.
	 */
	PKIFailureInfoDecoder() {
	}
	
    public final boolean matchesTag(Asn1Tag tag)
    {
        // Matches only the plain bit string tag, because PKIFailureInfo.TAG is the same tag as
        // BitString.TAG.
        return PKIFailureInfo.TAG.equals(tag);
    }

    public final TaggedEncodable decode(InputStream in) throws DecodingException, IOException
    {
      return this.decode(PKIFailureInfo.TAG, in);
    }
    
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
        throws DecodingException, IOException
    {
        // Decoding goes through the generic bit string decoder. The resulting BitSet is handed to
        // PKIFailureInfo as is.
        final BitString bitStr = (BitString) BitString.DECODER.decode(tag, in);
        return new PKIFailureInfo(bitStr.toBitSet());
    }
}
