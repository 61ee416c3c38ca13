/*
 * Wraps an attribute-certificate issuer in one of two forms: GeneralNames for V1_FORM or a
 * CertificateTriple for V2_FORM. The stored Type decides the tag used for encoding and which of
 * getV1Form or getV2Form returns the wrapped value, while the other returns null. getType maps a
 * decoded tag back to a Type, and getInstance decodes bytes through TEMPLATE.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive2;
import com.melrinia.util.Asn1Assert;

public class AttCertIssuer extends TaggedPrimitive2
{

    public static final Decoder2 TEMPLATE = new AttCertIssuerTemplate();

    private final Type issuerType;

    /**
     * Package-private and unchecked: the two factory methods pair each Type with its matching
     * wrapped class.
     */
    AttCertIssuer( Type issuerType, TaggedEncodable wrapped )
    {
        super( AttCertIssuer.class, wrapped );
        this.issuerType = issuerType;
    }

    /**
     * Создание AttCertIssuer версии v1
     */
    public static AttCertIssuer createV1Form( GeneralNames parameters )
    {
        return new AttCertIssuer( Type.V1_FORM, parameters );
    }

    /**
     * Создание AttCertIssuer версии v2
     */
    public static AttCertIssuer createV2Form( CertificateTriple parameters )
    {
        return new AttCertIssuer( Type.V2_FORM, parameters );
    }

    /**
     * Получить AttCertIssuer на основе массива байтов
     *
     * @param value
     *            - массив байтов
     * @return - AttCertIssuer
     * @throws PKIXException
     */
    public static AttCertIssuer getInstance( byte[] value ) throws PKIXException
    {
        try
        {
            return (AttCertIssuer)BerUtil.decode( TEMPLATE, value );
        }
        catch ( DecodingException e )
        {
            throw new PKIXException( 2, e );
        }
    }

    public Type getIssuerType()
    {
        return this.issuerType;
    }

    @Override
    public Asn1Tag getTag()
    {
        // V1 reuses the GeneralNames tag, while V2 uses tag number 0. Any other issuerType value,
        // such as null, reaches Asn1Assert.assertTrue with false.
        if( issuerType == Type.V1_FORM )
            return GeneralNames.TAG;
        Asn1Assert.assertTrue( issuerType == Type.V2_FORM );
        return Asn1Tag.valueOf( 0L );
    }

    public GeneralNames getV1Form()
    {
        // The cast holds when the object came from createV1Form, which always pairs V1_FORM with
        // GeneralNames.
        if( issuerType == Type.V1_FORM )
            return (GeneralNames)wrapped;
        else
            return null;
    }

    public CertificateTriple getV2Form()
    {
        if( issuerType == Type.V2_FORM )
            return (CertificateTriple)wrapped;
        else
            return null;
    }

    public boolean isV1Form()
    {
        return issuerType == Type.V1_FORM;
    }

    public boolean isV2Form()
    {
        return issuerType == Type.V2_FORM;
    }

    // Тег [0] означает форму v2, любой другой - форму v1
    static Type getType( Asn1Tag tag )
    {
        if( tag.getNumber() == 0L )
            return Type.V2_FORM;
        return Type.V1_FORM;
    }

    public enum Type
    {
        V1_FORM,

        V2_FORM;

        public static Type[] copyValues()
        {
            // Returns a fresh copy of the constants on each call, so callers may change the array
            // without affecting the enum.
            return (Type[])values().clone();
        }

    }

}
