package com.melrinia.security.token.author.securetoken318;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the algorithm identifier for a public key. Named curves are written as an OID, and other
 * curves as explicit binary-field parameters.
 */
public final class ParamsFactory {
	private static final Map paramMap = new HashMap();
	static {
		paramMap.put(CurveParams.CURVE_1, CurveOids.CURVE_1);
		paramMap.put(CurveParams.CURVE_2, CurveOids.CURVE_2);
		paramMap.put(CurveParams.CURVE_3, CurveOids.CURVE_3);
		paramMap.put(CurveParams.CURVE_4, CurveOids.CURVE_4);
		paramMap.put(CurveParams.CURVE_5, CurveOids.CURVE_5);
		paramMap.put(CurveParams.CURVE_6, CurveOids.CURVE_6);
		paramMap.put(CurveParams.CURVE_7, CurveOids.CURVE_7);
		paramMap.put(CurveParams.CURVE_8, CurveOids.CURVE_8);
		paramMap.put(CurveParams.CURVE_9, CurveOids.CURVE_9);
		paramMap.put(CurveParams.CURVE_10, CurveOids.CURVE_10);
		paramMap.put(CurveParams.CURVE_11, CurveOids.CURVE_11);
		paramMap.put(CurveParams.CURVE_12, CurveOids.CURVE_12);
		paramMap.put(CurveParams.CURVE_13, CurveOids.CURVE_13);
		paramMap.put(CurveParams.CURVE_14, CurveOids.CURVE_14);
		paramMap.put(CurveParams.CURVE_15, CurveOids.CURVE_15);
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
	public static AlgorithmIdentifier create(ObjectIdentifier oid, CurveParams params,
			PublicKeyData key) {

		// A missing curve or key gives null rather than an exception.
		if (params == null || key == null) {
			return null;
		}
		ObjectIdentifier oidInner = oid;
		if (oidInner == null) {
			oidInner = CurveOids.DEFAULT_ALGORITHM;
		}
		// -------Encoding params
		// Приведение открытого ключа к байтовому представлению
		PublicKeyData publicKey = key;

		// Создание набора байтов, в который будет записана вся последовательность
		byte[] keyBytes = new byte[64];

		byte[][] linearKey = publicKey.getNibbles();

		// Packs an 8x16 nibble grid into 64 bytes. Even j goes into the high nibble and odd j into
		// the low one. For example, i=1, j=3 gives byte 9, low nibble.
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
			byte[] y = params.getBasePoint();
			// these algorithm identifiers take the curve values in reversed byte order
			if (oidInner.equals(CurveOids.DEFAULT_ALGORITHM) || oidInner.equals(CurveOids.ALTERNATIVE_ALGORITHM)) {
				s = Base64Util.reverseBytes(s);
				y = Base64Util.reverseBytes(y);
			}
			int[] m = params.getPolynomial();

			TaggedEncodable ni2;
			// Three terms encode as a trinomial holding the middle exponent m[1]. Otherwise m[3],
			// m[2] and m[1] form the pentanomial, and m[0] is the field degree.
			if (m.length == 3) {
				ni2 = new TaggedEncodable(new IntegerValue(m[1]));
			} else {
				Pentanomial ni = new Pentanomial(new IntegerValue(m[3]),
						new IntegerValue(m[2]), new IntegerValue(m[1]));
				ni2 = new TaggedEncodable(ni);
			}
			BinaryField fni = new BinaryField(new IntegerValue(m[0]), ni2);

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
