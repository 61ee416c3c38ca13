package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * 
 * The AlgorithmIdentifier type identifies an algorithm:
 * 
 * <pre>
 * AlgorithmIdentifier ::= SEQUENCE {
 * 	algorithm OBJECT IDENTIFIER,
 * 	parameters ANY DEFINED BY algorithm OPTIONAL }
 * </pre>
 * 
 */
public class AlgorithmIdentifier extends FormatCodec
{

	private AlgorithmOid algorithm;

	/**
	 * Null means absent; writeTo then passes null to addOptional.
	 */
	private Asn1Value parameters;

	public static final Asn1Codec PARSER = new AlgorithmIdentifierParser();

	/**
	 * Parameters are not part of the constructor and are set afterwards with setParameters.
	 */
	public AlgorithmIdentifier(AlgorithmOid algorithm)
	{
		super(AlgorithmIdentifier.class);
		describe("oid = " + algorithm);

		Asn1Checks.requireNonNull(algorithm);
		this.algorithm = algorithm;
	}

	public final AlgorithmOid getAlgorithm()
	{
		return algorithm;
	}
	
	public final String getAlgorithmName()
	{
		return algorithm.toString();
	}

	/**
	 * Параметры алгоритма. Если их нет, то null.
	 */
	public final void setParameters(Asn1Value parameters)
	{
		describe("parameters = " + parameters);
		this.parameters = parameters;
	}

	public final Asn1Value getParameters()
	{
		return parameters;
	}

	/**
	 * @param data
	 *            DER-кодированное представление идентификатора
	 */
	@SneakyThrows
	public static AlgorithmIdentifier parse(byte[] data)
	{
		// Asn1Exception becomes IntegraException with code 2, as in DstuKeyParams.parse; this
		// method declares no throws clause.
		try
		{
			return (AlgorithmIdentifier) AnyValue.Asn1ParamsParser.decode(PARSER, data);
		}
		catch (Asn1Exception ex)
		{
			throw new IntegraException(2, ex);
		}
	}

	@Override
	public final void writeTo(Asn1Tag implicitTag, OutputStream os) throws IOException
	{
		final Asn1Encoder se = new Asn1Encoder();
		se.add(algorithm);
		se.addOptional(parameters);
		se.writeTo(implicitTag, os);
	}

	@Override
	public String toString()
	{
		return "AlgorithmIdentifier [oid=" + algorithm + ", parameters=" + parameters + "]";
	}

	/**
	 * 
	 * Парсер AlgorithmIdentifier
	 */
	static final class AlgorithmIdentifierParser extends FormatStreamReader
	{

		public AlgorithmIdentifierParser()
		{
			template.add(AlgorithmOid.DECODER);
			// AnyValue matches every tag, so whatever follows the OID is taken as parameters and
			// kept encoded; decode it later with AnyValue.decode and the matching codec.
			template.addOptional(AnyValue.PARSER);
		}

		@Override
		public final Asn1Value parse(Asn1Tag tag, InputStream is) throws Asn1Exception, IOException
		{
			final Asn1Encoder seq = parseTyped(tag, is);
			final AlgorithmOid oid = (AlgorithmOid) seq.getElement(0);
			final Asn1Value params = seq.getElement(1);
			
			AlgorithmIdentifier alg = new AlgorithmIdentifier(oid);
			alg.setParameters(params);
			
			return alg;
		}

	}

}
