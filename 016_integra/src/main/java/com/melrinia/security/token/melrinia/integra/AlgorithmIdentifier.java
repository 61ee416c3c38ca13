/*
 * Holds an algorithm identifier made of a required OID and optional parameters of any type. It
 * encodes them as a sequence whose second element is written only when parameters are set. Parsing
 * from bytes runs BerUtil with the shared PARSER, and the parser reads parameters through
 * AnyValue, so decoded parameters are kept as an untyped value with their tag rather than as a
 * specific structure.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.BerUtil;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;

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

	private PolicyOid algorithm;

	/**
	 * Null means there are no parameters, and encode then leaves the element out through
	 * addOptional.
	 */
	private TaggedEncodable parameters;

	public static final Decoder2 PARSER = new AlgorithmIdentifierParser();

	public AlgorithmIdentifier(PolicyOid algorithm)
	{
		super(AlgorithmIdentifier.class);
		debug("oid = " + algorithm);

		// Only the OID is checked here; parameters are set separately and may stay null.
		Asn1Checks.requireNonNull(algorithm);
		this.algorithm = algorithm;
	}

	public final PolicyOid getAlgorithm()
	{
		return algorithm;
	}
	
	public final String getAlgorithmName()
	{
		// No lookup of a readable algorithm name happens; the result is simply the OID's own
		// string form.
		return algorithm.toString();
	}

	/**
	 * Параметры алгоритма. Если их нет, то null.
	 */
	public final void setParameters(TaggedEncodable parameters)
	{
		debug("parameters = " + parameters);
		this.parameters = parameters;
	}

	public final TaggedEncodable getParameters()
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
		// DecodingException becomes IntegraException with code 2, as in DstuKeyParams.parse; this
		// method declares no throws clause.
		try
		{
			return (AlgorithmIdentifier) BerUtil.decode(PARSER, data);
		}
		catch (DecodingException ex)
		{
			throw new IntegraException(2, ex);
		}
	}

	@Override
	public final void encode(Asn1Tag implicitTag, OutputStream os) throws IOException
	{
		final ASN1Sequence se = new ASN1Sequence();
		se.add(algorithm);
		// When parameters is null nothing is written for it, so an identifier without parameters
		// encodes as a one-element sequence.
		se.addOptional(parameters);
		se.encode(implicitTag, os);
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
			template.add(PolicyOid.DECODER);
			// Parameters are optional and accept any tag, because AnyValue's parser matches every
			// tag.
			template.addOptional(AnyValue.PARSER);
		}

		@Override
		public final TaggedEncodable decode(Asn1Tag tag, InputStream is) throws DecodingException, IOException
		{
			final ASN1Sequence seq = parseTyped(tag, is);
			final PolicyOid oid = (PolicyOid) seq.getElement(0);
			// Index 1 is null when the optional parameters were absent, and setParameters stores
			// that null unchanged.
			final TaggedEncodable params = seq.getElement(1);
			
			AlgorithmIdentifier alg = new AlgorithmIdentifier(oid);
			alg.setParameters(params);
			
			return alg;
		}

	}

}
