package com.melrinia.security.pkix.tsp;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes PKIFailureInfo from an ASN.1 bit string.
 *
 */
final class PKIFailureInfoDecoder implements ASN1Decoder
{
	/**
	 * Package-private, so instances come only through PKIFailureInfo.DECODER.
	 */
	PKIFailureInfoDecoder() {
	}
	
    public final boolean canDecode(ASN1Tag oid)
    {
        // Matches only the plain bit string tag, because PKIFailureInfo.OID is the same tag as
        // Asn1BitString.OID.
        return PKIFailureInfo.OID.equals(oid);
    }

    public final ASN1Parameters decode(InputStream in) throws ASN1Exception, IOException
    {
      return this.decodeTagged(PKIFailureInfo.OID, in);
    }
    
    public final ASN1Parameters decodeTagged(ASN1Tag oid, InputStream in)
        throws ASN1Exception, IOException
    {
        // Decoding goes through the generic bit string decoder. The resulting BitSet is handed to
        // PKIFailureInfo as is.
        final Asn1BitString bitStr = (Asn1BitString) Asn1BitString.DECODER.decodeTagged(oid, in);
        return new PKIFailureInfo(bitStr.getBits());
    }
}
