/*
 * Holds the metadata of one key kept on a token and persists it in two forms: as a Key element in
 * keystore XML (toXml/fromXml, with an ext_id attribute and an algorithm element) or as a compact
 * binary record (toBytes/fromBytes). The loadState flag picks the form the store uses, and entries
 * whose value is 1 count as loaded and take the binary route. The secondary flag decides whether
 * buildAlgorithm and parseAlgorithm translate the test parameter set to and from the name
 * DEFAULT_1. The toolkit maps parameter-set names to the one-byte ids in the binary form.
 */
package com.melrinia.security;

import com.melrinia.security.scard.MultiSoftToolkit;
import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

final class TokenKeyEntry extends KeyEntry
{
	/**
	 * Creates an empty entry that fromXml or fromBytes then fills with key info, external id and
	 * parameters.
	 */
	TokenKeyEntry(MultiSoftToolkit multiSoftToolkit, boolean secondary, byte loadState) {
		this.secondary = secondary;
		this.loadState = loadState;
		this.toolkit=multiSoftToolkit;
	}

	/**
	 * Builds an entry for a key already present on the token, as setKey does, and always marks it
	 * loaded.
	 */
	TokenKeyEntry(MultiSoftToolkit multiSoftToolkit, KeyInfo keyInfo, CryptoConfig crypto, int externalId,
				  AlgParamSpec algParams,boolean secondary,byte loadState)
	{
		super(keyInfo,crypto,null,algParams);
		this.externalId = externalId;
		this.secondary = secondary;
		this.loadState = 1;
		this.toolkit=multiSoftToolkit;
	}
	

	
	/**
	 * Translates between parameter-set names and the one-byte id stored at offset 10 of the
	 * toBytes output.
	 */
	private MultiSoftToolkit toolkit;
	
	/**
	 * Number of the key on the token; the store passes it to the toolkit to select the key, delete
	 * it or change its password.
	 */
	private int externalId;
	private boolean secondary;
	private byte loadState;
	
	final boolean isSecondary()
	{
		return secondary;
	}
	
	/**
	 * Only the value 1 counts, so entries made by fromBytes or the seven-argument constructor are
	 * loaded, while XML entries created with 0 are not.
	 */
	final boolean isLoaded()
	{
		if(loadState==1) return true;
		return false;
	}
	
	public final int getExternalId()
	{
		return externalId;
	}
	
	@Override
	public final XmlElement toXml() 
	{
		XmlElement elem = super.toXml();
		// The ext_id attribute goes on the Key child of the base element, and fromXml reads it
		// from the same place.
		XmlElement key = elem.getSingleNode("Key");
		key.setAttribute("ext_id", Integer.toString(externalId));
		return elem;
	}
	
	// Layout: 2 bytes system id, 8 bytes key id, 1 byte parameter set id, encoded alias
	public final byte[] toBytes() throws IOException
	{
		byte[] alias = WordSubstitutionCodec.encodeToBytes(keyInfo.key_alias);
		byte[] buff = new byte[11+alias.length];
		// Only the low 16 bits of system_id are kept, big-endian, so 0x00012345 is written as 0x23
		// then 0x45.
		int value = keyInfo.system_id;
        byte[] val = new byte[4];
        val[3] = (byte)value;
        val[2] = (byte)(value >> 8);
        val[1] = (byte)(value >> 16);
        val[0] = (byte)(value >> 24);
        buff[0]=val[2];
        buff[1]=val[3];
        // key_id must be a decimal long string, otherwise parseLong throws NumberFormatException;
        // its eight bytes go big-endian into offsets 2 to 9.
        long v = Long.parseLong(keyInfo.key_id);
        byte[] lval = new byte[8];
        lval[7] = (byte)v;
        lval[6] = (byte)(v >>> 8);
        lval[5] = (byte)(v >>> 16);
        lval[4] = (byte)(v >>> 24);
        lval[3] = (byte)(v >>> 32);
        lval[2] = (byte)(v >>> 40);
        lval[1] = (byte)(v >>> 48);
        lval[0] = (byte)(v >>> 56);
        System.arraycopy(lval,0,buff,2,8);
		// The parameter-set id is truncated to one byte at offset 10, and the encoded alias fills
		// the rest of the buffer.
		int u = toolkit.getKeyParamId(OIDS.getName(this.algParams.getOID()));
		buff[10]=(byte) u;
		System.arraycopy(alias, 0, buff, 11, alias.length);
		return buff;
	}


	@Override
	protected final XmlElement buildAlgorithm() 
	{
		XmlElement alg = new XmlElement(true);
		alg.setName("algorithm");
		// The algorithm name is fixed; only params_name varies between entries.
		alg.setAttribute("name", "GOST R 34.10-2001");
		// A primary entry writes the test parameter set as DEFAULT_1. parseAlgorithm maps that name
		// back to the test parameter set.
		if(!secondary && OIDS.GOST3410_2001_TEST.equals(OIDS.getName(algParams.getOID())))alg.setAttribute("params_name", "DEFAULT_1");
		else
			alg.setAttribute("params_name", OIDS.getName(algParams.getOID()));
		return alg;
	}

	@Override
	public final void fromXml(XmlElement xmlKey) throws ParseException
	{
		super.fromXml(xmlKey);
		externalId = xmlKey.getSingleNode("Key").getIntAttribute("ext_id");
	}

	/**
	 * Expects one extra leading byte holding the external id, as prepended by TokenKeyStore.store,
	 * so every later field sits one offset past toBytes: system id at 1 to 2, key id at 3 to 10,
	 * parameter id at 11, alias from 12. The first byte is read as a signed byte.
	 */
	public final void fromBytes(byte[] buff) throws IOException {
		this.keyInfo = new KeyInfo();
		this.externalId = buff[0];
		this.keyInfo = new KeyInfo();
		this.keyInfo.system_id = (((buff[1] & 0xFF) << 8) | (buff[2] & 0xFF));
		// Rebuilds the big-endian key id; adding the masked, shifted bytes gives the same result
		// as OR-ing them because they do not overlap.
		this.keyInfo.key_id = Long.toString((buff[10] & 0xFFL) + ((buff[9] & 0xFFL) << 8) + ((buff[8] & 0xFFL) << 16)
				+ ((buff[7] & 0xFFL) << 24) + ((buff[6] & 0xFFL) << 32) + ((buff[5] & 0xFFL) << 40)
				+ ((buff[4] & 0xFFL) << 48) + ((buff[3] & 0xFFL) << 56));
		byte u = buff[11];
		this.algParams=OIDS.getParamsByName(toolkit.getKeyParamName(u));
		byte[] alias = new byte[buff.length - 12];
		System.arraycopy(buff, 12, alias, 0, alias.length);
		this.keyInfo.key_alias = WordSubstitutionCodec.decodeToString(alias);
		loadState=1;
	}

	@Override
	protected final AlgParamSpec parseAlgorithm(XmlElement xmlAlgorithm) 
	{
		String paramsName = xmlAlgorithm.getStringAttribute("params_name");
		// This mirrors buildAlgorithm, which writes DEFAULT_1 for a primary entry's test parameter set.
		if(!secondary && "DEFAULT_1".equals(paramsName)) return OIDS.getParamsByName("id-GostR3410-2001-TestParamSet");
		AlgParamSpec params = OIDS.getParamsByName(paramsName);
		// A primary entry that names a parameter set explicitly becomes secondary, so buildAlgorithm
		// writes the name back unchanged rather than DEFAULT_1.
		if(!secondary && !"DEFAULT_1".equals(paramsName))
			secondary = true;
		return params;
	}
}
