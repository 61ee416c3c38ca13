/*
 * Holds the revoked-certificate entries of a CRL as a sequence of RevokedCertificate. Its
 * constructors can merge other lists or copy a collection. It offers lookups by equality or serial
 * number and a check for per-entry extensions, and the static decode turns DER bytes into an
 * instance through DECODER.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1BigInteger;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.asn1.ASN1Utils;
import com.melrinia.security.pkix.primitive.AbstractSequence;

import java.util.Collection;

public class RevokedCertificates extends AbstractSequence
{
    public static final Decoder2 DECODER = new RdnSequenceDecoder();

    public RevokedCertificates()
    {
        super(RevokedCertificates.class);
    }

    RevokedCertificates(ASN1Sequence source)
    {
        super(source, RevokedCertificates.class);
    }

    /**
     * Concatenates the given lists in argument order and skips null arguments; duplicates are
     * kept, so passing the same list twice doubles each entry.
     */
    public RevokedCertificates(RevokedCertificates... source)
    {
        super(RevokedCertificates.class);
        for (RevokedCertificates toAdd : source)
        {
            if (toAdd != null)
            {
                for (int j = 0; j < toAdd.size(); j++)
                {
                    sequence.add(toAdd.get(j));
                }
            }
        }
    }

    /**
     * Each element must be a RevokedCertificate or the cast throws ClassCastException; a null
     * collection throws NullPointerException.
     */
    public RevokedCertificates(Collection source)
    {
        super(RevokedCertificates.class);
        for (Object obj: source)
        {
            RevokedCertificate toAdd = (RevokedCertificate)obj;
            sequence.add(toAdd);
        }
    }


    /**
     * Linear scan using RevokedCertificate.equals; returns false for an empty list.
     */
    public boolean contains(RevokedCertificate expected)
    {
        debug("expected = " + expected);
        for (int i = 0; i < sequence.size(); i++)
        {
            RevokedCertificate rc = (RevokedCertificate)sequence.get(i);
            if (rc.equals(expected))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every entry and keeps the match with the latest revocation date, or returns null when
     * none matches. For example, two entries for serial 7 with different dates return the later
     * one; with equal dates the earlier position stays, because isAfter is strict.
     */
    public RevokedCertificate findBySerialNumber(ASN1BigInteger certSN)
    {
        debug("certSN = " + certSN);
        RevokedCertificate result = null;
        for (int i = 0; i < sequence.size(); i++)
        {
            RevokedCertificate rc = (RevokedCertificate)elementAt(i);
            if (rc.getUserCertificate().equals(certSN))
            {
                if (result == null)
                {
                    result = rc;
                }
                else
                {
                    if (rc.getRevocationDate().isAfter(result.getRevocationDate()))
                    {
                        result = rc;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true at the first entry with non-null extensions; an empty list gives false.
     */
    public boolean hasEntryExtensions()
    {
        for (int i = 0; i < sequence.size(); i++)
        {
            final RevokedCertificate rc = (RevokedCertificate)elementAt(i);
            if (rc.getExtensions() != null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The decoded result is cast, so bytes that decode to another type throw ClassCastException.
     */
    public static RevokedCertificates decode(byte[] der) throws DecodingException
    {
        return (RevokedCertificates)ASN1Utils.
                decode(DECODER, der);
    }

    @Override
    public String toString()
    {
        return "RevokedCertificates [size="+ sequence.size() +"]";
    }
}
