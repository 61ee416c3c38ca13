package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Алгоритм шифрования
 *
 *
 */
public class AlgorithmIdentifier extends TaggedPrimitive
{

    public static final ASN1Decoder TEMPLATE = new AlgorithmIdentifierDecoder();

    private ASN1ObjectIdentifier algorithm;
    private ASN1Parameters parameters;

    /**
     * Создание новогоAlgorithmIdentifier
     *
     * @param oid
     *            - идентификатор объекта
     */
    public AlgorithmIdentifier( ASN1ObjectIdentifier oid )
    {
        super( AlgorithmIdentifier.class );
        debug( "oid = " + oid );

        // A null identifier is rejected at construction, so getOID does not hit a null algorithm.
        PKIXUtils.verifyNotNull(oid);
        algorithm = oid;
    }

    /**
     * Создание нового AlgorithmIdentifier
     */
    public AlgorithmIdentifier( String algorithm )
    {
        super( AlgorithmIdentifier.class );
        debug( "algorithm = " + algorithm );

        PKIXUtils.verifyNotNull(algorithm);
        this.algorithm = new ASN1ObjectIdentifier( algorithm );
    }

    /**
     * Задать алгоритм шифрования
     */
    public void setAlgorithm( ASN1ObjectIdentifier oid )
    {
        debug( "oid = " + oid );

        PKIXUtils.verifyNotNull(oid);
        algorithm = oid;
    }

    /**
     * Получить идентификатор алгоритма
     */
    public ASN1ObjectIdentifier getAlgorithm()
    {
        return algorithm;
    }

    /**
     * Получить идентификатор алгоритма
     */
    public String getOID()
    {
        return algorithm.toString();
    }

    /**
     * Задать параметры алгоритма шифрования
     */
    public void setParameters( ASN1Parameters parameters )
    {
        debug( "parameters = " + parameters );

        this.parameters = parameters;
    }

    /**
     * Получить параметры алгоритма шифрования
     */
    public ASN1Parameters getParameters()
    {
        return parameters;
    }

    /**
     * Создание нового AlgorithmIdentifier
     *
     * @param value
     *            - данные для декодирования
     * @return - AlgorithmIdentifier
     * @throws PKIXException
     */
    public static AlgorithmIdentifier getInstance( byte[] value ) throws PKIXException
    {
        try
        {
            return (AlgorithmIdentifier)ASN1Decoder2.decode( TEMPLATE, value );
        }
        catch ( ASN1Exception e )
        {
            // Decoding failures are wrapped with the code 2 that the other getInstance methods
            // also use.
            throw new PKIXException( 2, e );
        }
    }

    @Override
    public void encode( ASN1Tag tag, OutputStream outputStream ) throws IOException
    {
        ASN1Encoder asnObject = new ASN1Encoder();

        asnObject.add( algorithm );
        // Parameters are optional, and a null value is expected to be left out of the encoding.
        asnObject.addOptional(parameters);
        asnObject.encode( tag, outputStream );
    }

    @Override
    public String toString()
    {
        return "AlgorithmIdentifier [oid=" + algorithm + ", parameters=" + parameters + "]";
    }

}
