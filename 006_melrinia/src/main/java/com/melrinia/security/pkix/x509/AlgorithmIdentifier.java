/*
 * Models an algorithm identifier as a required PolicyOid plus optional encodable parameters.
 * Objects are built from an OID or its string form, or decoded from bytes by getInstance through
 * the TEMPLATE decoder. encode writes the OID and then the parameters as one ASN1Sequence under
 * the caller's tag.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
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

    public static final Decoder2 TEMPLATE = new AlgorithmIdentifierDecoder();

    private PolicyOid algorithm;
    private TaggedEncodable parameters;

    /**
     * Создание новогоAlgorithmIdentifier
     *
     * @param oid
     *            - идентификатор объекта
     */
    public AlgorithmIdentifier( PolicyOid oid )
    {
        super( AlgorithmIdentifier.class );
        debug( "oid = " + oid );

        // Throws NullPointerException for a null oid, after the debug call has already logged it.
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
        // The string is wrapped in a PolicyOid only after verifyNotNull has rejected a null value.
        this.algorithm = new PolicyOid( algorithm );
    }

    /**
     * Задать алгоритм шифрования
     */
    public void setAlgorithm( PolicyOid oid )
    {
        debug( "oid = " + oid );

        PKIXUtils.verifyNotNull(oid);
        algorithm = oid;
    }

    /**
     * Получить идентификатор алгоритма
     */
    public PolicyOid getAlgorithm()
    {
        return algorithm;
    }

    /**
     * Получить идентификатор алгоритма
     */
    public String getOID()
    {
        // Every assignment to algorithm is preceded by verifyNotNull, so this call never meets a
        // null field.
        return algorithm.toString();
    }

    /**
     * Задать параметры алгоритма шифрования
     */
    public void setParameters( TaggedEncodable parameters )
    {
        debug( "parameters = " + parameters );

        // Unlike the OID, parameters is not null-checked and stays null until set.
        this.parameters = parameters;
    }

    /**
     * Получить параметры алгоритма шифрования
     */
    public TaggedEncodable getParameters()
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
            // A DecodingException is rethrown as a PKIXException built from 2 and the original
            // cause; the cast relies on TEMPLATE producing an AlgorithmIdentifier.
            return (AlgorithmIdentifier)BerUtil.decode( TEMPLATE, value );
        }
        catch ( DecodingException e )
        {
            throw new PKIXException( 2, e );
        }
    }

    @Override
    public void encode( Asn1Tag tag, OutputStream outputStream ) throws IOException
    {
        ASN1Sequence asnObject = new ASN1Sequence();

        // The OID is added before the parameters, so it is always the first element of the encoded
        // sequence.
        asnObject.add( algorithm );
        asnObject.addOptional(parameters);
        asnObject.encode( tag, outputStream );
    }

    @Override
    public String toString()
    {
        return "AlgorithmIdentifier [oid=" + algorithm + ", parameters=" + parameters + "]";
    }

}
