package com.melrinia.security;

import com.melrinia.util.XmlElement;
import com.melrinia.security.scard.MultiSoftToolkit;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * Key entry for GOST R 34.10-2001 algorithm
 */
final class GostKeyData extends KeyEntry {
	// external id of key
	private int extId;
	
	// true if this key signs with gost test signature params
	private boolean testParams;
	
	// key state (1 means loaded)
	private byte state;
	
	// toolkit mapping key parameter names to ids
	private MultiSoftToolkit toolkit;
	
	/**
	 * Creates loaded key
	 * @param toolkit toolkit mapping key parameter names to ids
	 * @param kinfo key additional info
	 * @param ks parent keystore  
	 * @param extId external id of key
	 * @param curveparams curve parameters
	 * @param testParams true if key has test sig parameters
	 * @param state ignored, key is always loaded
	 */
	GostKeyData(MultiSoftToolkit toolkit, KeyInfo kinfo, CryptoConfig ks, int extId, 
			GostAlgParams curveparams, boolean testParams, byte state) {
		// Passes null as the third argument to the base constructor.
		super(kinfo, ks, null, curveparams);
		
		this.extId = extId;
		this.testParams = testParams;
		// The state argument is not used here; this constructor always marks the key loaded.
		this.state = 1;
		this.toolkit = toolkit;
	}

	/**
	 * Creates key from deserialization
	 * @param testParams true if key should be have test sig parameters
	 * @param state initial state of key
	 */
	GostKeyData(MultiSoftToolkit toolkit, boolean testParams, byte state) { 
		// extId stays 0, and info and algorithm are left unset, until fromXml or fromBytes fills
		// them.
		this.testParams = testParams;
		this.state = state;
		this.toolkit = toolkit;
	}
	
	/**
	 * Returns true if key has test gost signature params
	 * @return {@code true} if key has test gost signature params
	 */
	final boolean isTestParams() { return testParams; }

	/**
	 * Returns true if key is loaded
	 * @return {@code true} if key loaded
	 */
	final boolean isLoaded() { return state == 1; }

	/**
	 * Returns external id of soft store key
	 * @return external id of soft store key
	 */
	public final int getExtId() { return extId; }
	
	/**
     * Converts key to XML representation
     */
    @Override
    public final XmlElement toXml() {
		// get super xml
		XmlElement common = super.toXml();
		
		// set external id
		XmlElement key = common.getChild("Key");
		// fromXml reads ext_id back from the same Key child.
		key.setAttribute("ext_id", Integer.toString(extId));
		
		return common;
	}
	
	/**
     * Serializes this object to bytes
     * @return serialized object
     */
    public final byte[] toBytes() throws UnsupportedEncodingException {
    	// key alias in bytes
    	byte[] aliasBytes = WordSubstitutionCodec.encodeToBytes(info.key_alias);
    	
    	// to is equal length encoded byte field + 11 bytes for other fields
    	byte[] to = new byte[11 + aliasBytes.length];
    	
    	// get system id in bytes
    	byte[] sysBytes = new byte[4];
    	// Layout written: to[0..1] system id, to[2..9] key id, to[10] param id, to[11..] alias.
    	int tempSysId = info.system_id;
    	
    	sysBytes[3] = (byte) tempSysId; tempSysId >>= 8;
    	sysBytes[2] = (byte) tempSysId; tempSysId >>= 8;
    	sysBytes[1] = (byte) tempSysId; tempSysId >>= 8;
    	sysBytes[0] = (byte) tempSysId;
    	
    	// Only the two low bytes are kept, so bits above 0xFFFF are lost. For example, 0x00012345
    	// gives to[0]=0x23 and to[1]=0x45.
    	to[0] = sysBytes[2];
    	to[1] = sysBytes[3];
    	
    	// get key id in bytes
    	byte[] keyBytes = new byte[8];
    	// key_id must be a decimal long, or parseLong throws NumberFormatException. It is stored
    	// big-endian.
    	long tempKeyId = Long.parseLong(info.key_id);
    	
    	keyBytes[7] = (byte) tempKeyId; tempKeyId >>>= 8;
    	keyBytes[6] = (byte) tempKeyId; tempKeyId >>>= 8;
    	keyBytes[5] = (byte) tempKeyId; tempKeyId >>>= 8;
    	keyBytes[4] = (byte) tempKeyId; tempKeyId >>>= 8;
    	keyBytes[3] = (byte) tempKeyId; tempKeyId >>>= 8;
    	keyBytes[2] = (byte) tempKeyId; tempKeyId >>>= 8;
    	keyBytes[1] = (byte) tempKeyId; tempKeyId >>>= 8;
    	keyBytes[0] = (byte) tempKeyId;
    	
    	// copy key id
    	System.arraycopy(keyBytes, 0, to, 2, 8);
    	
    	// set param id
        String curveoid = GostOids.getNameByOid(algorithm.getCurveName());
    	// The parameter set is stored as one toolkit-assigned byte, which fromBytes maps back with
    	// getKeyParamName.
    	to[10] = toolkit.getKeyParamId(curveoid);
    	
    	// copy key alias
    	System.arraycopy(aliasBytes, 0, to, 11, aliasBytes.length);
    	
		return to; 
    }

    /* (non-Javadoc)
	 * @see com.melrinia.security.KeyEntry#algorithmToXml()
	 */
	@Override
	protected final XmlElement algorithmToXml() {
		// algorithm info
		XmlElement alg = new XmlElement(true); alg.setName("algorithm");
		XmlElement algid = alg;
		algid.setAttribute("name", "GOST R 34.10-2001");
		XmlElement params = alg;
		// Without testParams, the test set is written as DEFAULT_1; parseAlgorithm maps DEFAULT_1
		// back to the test set.
		params.setAttribute("params_name", !testParams && GostOids.PARAMSET_2001_TEST_NAME.equals(GostOids.getNameByOid(algorithm.getCurveName()))? "DEFAULT_1":
        	GostOids.getNameByOid(algorithm.getCurveName()));

		return alg;
	}

	/**
	 * Fill key from xml representation
	 */
	@Override
	public final void fromXml(XmlElement tree) throws ParseException {
		// parse superfields
		super.fromXml(tree);
		
		XmlElement key = tree.getChild("Key");
		// external id
		extId = key.getInt("ext_id");
	}

	/**
	 * Fill key from bytes representation
	 */
	public final void fromBytes(byte[] bytes) throws UnsupportedEncodingException {
		// create empty key info
		info = new KeyInfo();
		
		// set external id
		extId = bytes[0];
		
		// create empty key info
		info = new KeyInfo();
		
		// parse system id
		int sysTempId = 0, sysFactorId = 0;
    	// fromBytes expects bytes[0] ext id, [1..2] system id, [3..10] key id, [11] param id,
    	// [12..] alias. The ext id is a signed byte, so it ranges from -128 to 127.
    	sysTempId += (bytes[2] & 0xFF) << sysFactorId;
    	sysTempId += (bytes[1] & 0xFF) << (sysFactorId += 8);
    	
    	info.system_id = sysTempId;
    	
		long keyTempId = ((long) (bytes[10] & 0xFF));
		long keyFactorId = 0;
		
		keyTempId += ((long) (bytes[9] & 0xFF)) << (keyFactorId += 8);
		keyTempId += ((long) (bytes[8] & 0xFF)) << (keyFactorId += 8);
		keyTempId += ((long) (bytes[7] & 0xFF)) << (keyFactorId += 8);
		keyTempId += ((long) (bytes[6] & 0xFF)) << (keyFactorId += 8);
		keyTempId += ((long) (bytes[5] & 0xFF)) << (keyFactorId += 8);
		keyTempId += ((long) (bytes[4] & 0xFF)) << (keyFactorId += 8);
		// The shift here is 8 + 48 = 56, so bytes[3] is the top byte and the key id is big-endian.
		keyTempId += ((long) (bytes[3] & 0xFF)) << (8 + keyFactorId);
		
		// parse key id
		info.key_id = Long.toString(keyTempId);
		
		// parse curve param id
        byte curvePos = bytes[11];
        String curveoid = toolkit.getKeyParamName(curvePos);
        // assign curve parameters
        algorithm = GostOids.getAlgorithmParams(curveoid);
		
		// form key alias bytes
		byte[] aliasBytes = new byte[bytes.length - 12];
        // Input shorter than 12 bytes makes the array size above negative; exactly 12 bytes gives
        // an empty alias.
        System.arraycopy(bytes, 12, aliasBytes, 0, aliasBytes.length);
        
		// set key alias
		info.key_alias = WordSubstitutionCodec.decodeToString(aliasBytes);
		
		// key is loaded by definition
		state = 1;
	}
	
	/**
	 * Parses curve parameters from algorithm xml; default parameters map to
	 * the test parameter set
	 * @param params algorithm xml
	 * @return curve parameters
	 */
	@Override
	protected final GostAlgParams parseAlgorithm(XmlElement params){
    	String paramsName = params.getString("params_name");

    	// Parsing any named set sets testParams to true as a side effect, so later XML output
    	// writes the real name.
    	if (testParams || !"DEFAULT_1".equals(paramsName)) {                                 // named parameters
        	GostAlgParams algParams = GostOids.getAlgorithmParams(paramsName);
        	if (!testParams)                                                                  // mark named parameters
                testParams = true;
        	return algParams;
        } else {                                                                              // gost signature with default params
        	return GostOids.getAlgorithmParams("id-GostR3410-2001-TestParamSet");
        }
	}
}
