package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.AbstractSequence;

public class Certificates extends AbstractSequence
{
    public static final Decoder2 DECODER = new CertificateDecoder();

    public Certificates()
    {
        super(Certificates.class);
    }

    Certificates(ASN1Sequence source)
    {
        super(source, Certificates.class);
    }

    public Certificates(Certificate[] source)
    {
        super(Certificates.class);
        // Elements are added as given, nulls included; a null array throws NullPointerException.
        for (Certificate toAdd : source)
        {
            sequence.add(toAdd);
        }
    }


    public Certificate[] toArray()
    {
        // Throws ClassCastException if the sequence holds anything other than Certificate objects.
        Certificate[] result = new Certificate[sequence.size()];
        for (int i = 0; i < sequence.size(); i++)
        {
            result[i] = (Certificate)sequence.get(i);
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "Certificates [sequence=" + sequence + "]";
    }

}
