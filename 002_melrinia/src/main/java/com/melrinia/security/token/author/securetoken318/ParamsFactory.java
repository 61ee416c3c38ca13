/*
 * Builds an AlgorithmIdentifier for a public key. The nibble-matrix key is packed into 64 bytes.
 * The curve parameters become either a named OID from paramMap or explicit ECBinary values, and
 * both go into a DSTU4145Params set on an identifier for the given OID, or paramA when none is
 * given.
 */
package com.melrinia.security.token.author.securetoken318;

import com.melrinia.security.core.DSTU4145ECParams;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public final class ParamsFactory {
	/**
	 * Lookup relies on the equals and hashCode of DSTU4145ECParams, so only params matching one of
	 * the DEFAULT sets get a named OID.
	 */
	private static final Map paramMap = new HashMap();
	static {
		paramMap.put(DSTU4145ECParams.DEFAULT_1, ParameterSets.paramB);
		paramMap.put(DSTU4145ECParams.DEFAULT_2, ParameterSets.paramC);
		paramMap.put(DSTU4145ECParams.DEFAULT_3, ParameterSets.paramD);
		paramMap.put(DSTU4145ECParams.DEFAULT_4, ParameterSets.paramE);
		paramMap.put(DSTU4145ECParams.DEFAULT_5, ParameterSets.paramF);
		paramMap.put(DSTU4145ECParams.DEFAULT_6, ParameterSets.paramG);
		paramMap.put(DSTU4145ECParams.DEFAULT_7, ParameterSets.paramH);
		paramMap.put(DSTU4145ECParams.DEFAULT_8, ParameterSets.paramI);
		paramMap.put(DSTU4145ECParams.DEFAULT_9, ParameterSets.paramJ);
		paramMap.put(DSTU4145ECParams.DEFAULT_10, ParameterSets.paramK);
		paramMap.put(DSTU4145ECParams.DEFAULT_11, ParameterSets.paramM);
		paramMap.put(DSTU4145ECParams.DEFAULT_12, ParameterSets.paramN);
		paramMap.put(DSTU4145ECParams.DEFAULT_13, ParameterSets.paramO);
		paramMap.put(DSTU4145ECParams.DEFAULT_14, ParameterSets.paramP);
		paramMap.put(DSTU4145ECParams.DEFAULT_15, ParameterSets.paramQ);
	}

	/**
	 * Создает AlgorithmIdentifier
	 * 
	 * @param oid
	 *            идентификатор алгоритма
	 * @param params
	 *            параметры кривой
	 * @param key
	 *            открытый ключ
	 * @return AlgorithmIdentifier
	 */
	public static AlgorithmIdentifier create(ObjectIdentifier oid, DSTU4145ECParams params,
			NibbleMatrix key) {

		// Missing params or a missing key yields null rather than an exception.
		if (params == null || key == null) {
			return null;
		}
		ObjectIdentifier oidInner = oid;
		if (oidInner == null) {
			oidInner = ParameterSets.paramA;
		}
		// -------Encoding params
		// Приведение открытого ключа к байтовому представлению
		NibbleMatrix publicKey = key;

		// Создание набора байтов, в который будет записана вся последовательность
		byte[] keyBytes = new byte[64];

		byte[][] linearKey = publicKey.copyNibbles();

		// Packs 8 rows of 16 nibbles two per byte, with even j in the high half, so row i fills
		// bytes 8i to 8i+7. E.g. i=1, j=2, value 0xA ORs 0xA0 into byte 9, and then j=3, value 5
		// makes it 0xA5.
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 16; j++) {
				int value = linearKey[i][j];
				keyBytes[(i << 3) + (j >> 1)] |= value << ((~j & 1) << 2);
			}
		}
		final byte[] keyBytesInner = keyBytes;
		// --------
		ObjectIdentifier paramOid = (ObjectIdentifier) paramMap.get(params);
		TaggedEncodable paramTagObj;
		if (paramOid != null) {
			paramTagObj = new TaggedEncodable(paramOid);
		} else {
			byte[] s = params.getB();
			byte[] y = params.getPc();
			// these algorithm identifiers take the curve values in reversed byte order
			if (oidInner.equals(ParameterSets.paramA) || oidInner.equals(ParameterSets.paramL)) {
				s = Base64Util.reverseBytes(s);
				y = Base64Util.reverseBytes(y);
			}
			int[] m = params.getF();

			TaggedEncodable ni2;
			// A 3-element F encodes only m[1]; otherwise m[1] to m[3] go into a Pentanomial in
			// reverse order, with m[3] first.
			if (m.length == 3) {
				ni2 = new TaggedEncodable(new IntegerValue(m[1]));
			} else {
				Pentanomial ni = new Pentanomial(new IntegerValue(m[3]),
						new IntegerValue(m[2]), new IntegerValue(m[1]));
				ni2 = new TaggedEncodable(ni);
			}
			BinaryField fni = new BinaryField(new IntegerValue(m[0]), ni2);

			// The bytes from getN go through new BigInteger, so they are read as big-endian two's
			// complement; a leading byte of 0x80 or more gives a negative n.
			ECBinary params2 = new ECBinary(fni, new IntegerValue(params.getA()),
					new OctetString(s), new IntegerValue(new BigInteger(params
							.getN())), new OctetString(y));
			paramTagObj = new TaggedEncodable(params2);
		}

		OctetString octs = new OctetString(keyBytesInner);

		DSTU4145Params kasd = new DSTU4145Params(paramTagObj, octs);

		final AlgorithmIdentifier paramsEnd = new AlgorithmIdentifier(
				oidInner);
		paramsEnd.setParameters(kasd);

		return paramsEnd;
	}
}
