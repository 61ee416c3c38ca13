/*
 * Holds an ordered list of Certificate elements on top of ElementList. It can be built empty, from
 * a decoded sequence or from an array, and toArray turns it back into an array by casting each
 * element.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.ElementList;

public class Certificates extends ElementList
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

    /**
     * Copies the array in order; a null array throws NullPointerException, and null entries are
     * added as they are.
     */
    public Certificates(Certificate[] source)
    {
        super(Certificates.class);
        for (Certificate toAdd : source)
        {
            elements.add(toAdd);
        }
    }


    /**
     * Each element is cast to Certificate, so any other element type in the inherited list makes
     * this throw ClassCastException.
     */
    public Certificate[] toArray()
    {
        Certificate[] result = new Certificate[elements.size()];
        for (int i = 0; i < elements.size(); i++)
        {
            result[i] = (Certificate)elements.get(i);
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "Certificates [elements=" + elements + "]";
    }

}
