/*
 * Wraps a GOST 34.10-94 parameter set (p, q, a) and classifies it against a fixed table of eight
 * known sets keyed by OID. Every constructor ends in setParams. It records the parameters and
 * takes the OID, name and key size from the first equal table entry, falling back to empty strings
 * and 1024 bits. getLegacy lazily builds one shared instance from the built-in legacy arrays, and
 * it is the only code that sets the legacy flag.
 */
package com.melrinia.security;

import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.provider.GostParameterSpec;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Класс-обертка параметров ГОСТ94
 */
public class GOST3410ParamsWrapper extends GostParameterSpec implements AlgParamSpec {

    /**
     * Параметры ГОСТ94
     */
    private GOST3410Params gp;
	/**
	 * setParams sets this to a table key or to "", so it is never null once a constructor returns.
	 */
	private String oid;
	private String name;
	private int nBits;

    /**
     * Признак устаревшего набора параметров
     */
    private boolean legacyFlag = false;

    /**
     * Конструктор-обертка параметров
     *
     * @param p модуль p
     * @param q простое число q
     * @param a параметр а
     */
    public GOST3410ParamsWrapper(byte[] p, byte[] q, byte[] a) { 
    	// Builds the parameter object from the raw components, so matching against the known sets
    	// still happens in the main constructor.
    	this(GOST3410Params.getParams(p, q, a)); 
    }

    /**
     * Конструктор-обертка параметров
     *
     * @param gp параметры ГОСТ94
     */
    public GOST3410ParamsWrapper(GOST3410Params gp) {
        super(gp);
        // Rejected because setParams and every getter dereference gp.
        if (gp == null)
            throw new IllegalArgumentException("null");
        setParams(gp);
    }
    
    /**
     * Конструктор по OID известного набора параметров.
     * @param oid OID набора параметров
     */
    public GOST3410ParamsWrapper(String oid) {
		super(oid);
		// An OID missing from the table throws IllegalArgumentException, and a null OID makes
		// Hashtable.get throw NullPointerException. A known OID still goes through setParams,
		// which finds the same entry again to fill oid, name and nBits.
		GOST3410Params gp = (GOST3410Params) paramsByOid.get(oid);
		if (gp == null) {
			throw new IllegalArgumentException("unknown OID: " + oid);
		}
		setParams(gp);
	}  

    /**
     * Параметры ГОСТ94
     */
    public GOST3410Params getParams() {
        return gp;
    }

    /**
     * Модуль p в параметрах ГОСТ94
     */
    public byte[] getP() {
        return gp.getP();
    }

    /**
     * Простое число q в параметрах ГОСТ94
     */
    public byte[] getQ() {
        return gp.getQ();
    }

    /**
     * Параметр a в параметрах ГОСТ94
     */
    public byte[] getA() {
        return gp.getA();
    }

    /**
     * Сравнение параметров ГОСТ94
     *
     * @param obj наборы параметров ГОСТ94 на сравнение
     * @return если равны то true
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof GOST3410ParamsWrapper))
            return false;

        // Only the wrapped parameters are compared, so the legacy instance equals a non-legacy
        // wrapper of equal parameters.
        return gp.equals(((GOST3410ParamsWrapper) obj).gp);
    }

    /**
     * Возвратить OID - идентификатор набора параметров ГОСТ94. Для <tt>нестандартных</tt> по ГОСТ94 параметров возвратится
     * пустая строка
     */
    public String getOID() {
        return oid;
    }
    
    /*
     * Возвратить OID алгоритма соответствующего данным параметрам. 
     * @return "1.2.643.2.2.4"
     */
   public String getAlgorithmOID() {
        return OIDS.GOST3410_1994_OID;
    }

    /*
	 * Количество бит, соответствующее набору параметров.
	 * @return 512 - для набора параметров 1.2.643.2.2.32.0, иначе 1024.
	 */
   public int getNBits() {
    	return nBits;
    }
	
	/*
	 * Возвращает устаревший набор параметров ключа ГОСТ Р 34.10-94
	 */
	public static GOST3410ParamsWrapper getLegacy(){
		// The first call builds the instance and later calls return the same object. Its OID, name
		// and bit size come from setParams like any other instance. The flag is set only after
		// construction.
		if(legacyInstance == null){
			legacyInstance = new GOST3410ParamsWrapper(legacyP, legacyQ, legacyA);
			legacyInstance.legacyFlag = true;
		}
		return legacyInstance;
	}
	
	public boolean isLegacy() {
		return legacyFlag;
	}

	/**
	 * Returns the same flag as isLegacy, so it is true only for the getLegacy instance.
	 */
	public boolean isTestSet() {
		return legacyFlag;
	}

	

	public String getName() {
		return name;	
	}

	private void setParams(GOST3410Params gp) {
		this.gp = gp;
		// Reset before the search. The loop variable shadows this field, and after the loop oid
		// again means the field.
		oid = null;
		for (Enumeration e = paramsByOid.keys(); e.hasMoreElements();) {
			String oid = (String) e.nextElement();
			GOST3410Params param = (GOST3410Params) paramsByOid.get(oid);
			// Takes the first equal entry in Hashtable enumeration order, which is unspecified, so
			// the result is fixed only while no two entries hold equal parameters.
			if (param.equals(gp)) {
				this.oid = oid;
				break;
			}
		}
		if (oid != null) {
			name = OIDS.getName(oid);
			// Example: parameters equal to DEFAULT_1 match the test OID and give 512, while
			// parameters equal to DEFAULT_3 match CryptoPro A and give 1024.
			nBits = (oid.equals(OIDS.GOST3410_1994_TEST_OID)) ? 512 : 1024;
		} else {
			// Unmatched parameters get empty strings rather than null.
			oid = "";
			name = "";
			nBits = 1024;
		}
	}

    /**
     * Список-таблица поддерживаемых параметров ГОСТ94
     */
	private static final Hashtable paramsByOid = new Hashtable();
	static {
		// Adding an entry here makes setParams recognize the set and the OID constructor accept
		// it.
		paramsByOid.put(OIDS.GOST3410_1994_TEST_OID, GOST3410Params.DEFAULT_1);
		paramsByOid.put(OIDS.GOST3410_1994_CRYPTOPRO_A_OID, GOST3410Params.DEFAULT_3);
		paramsByOid.put(OIDS.GOST3410_1994_CRYPTOPRO_B_OID, GOST3410Params.DEFAULT_4);
		paramsByOid.put(OIDS.GOST3410_1994_CRYPTOPRO_C_OID, GOST3410Params.DEFAULT_5);
		paramsByOid.put(OIDS.GOST3410_1994_CRYPTOPRO_D_OID, GOST3410Params.DEFAULT_6);
		paramsByOid.put(OIDS.GOST3410_1994_CRYPTOPRO_XCHG_A_OID, GOST3410Params.DEFAULT_7);
		paramsByOid.put(OIDS.GOST3410_1994_CRYPTOPRO_XCHG_B_OID, GOST3410Params.DEFAULT_8);
		paramsByOid.put(OIDS.GOST3410_1994_CRYPTOPRO_XCHG_C_OID, GOST3410Params.DEFAULT_9);
	}
    
    /*
     * Устаревший набор параметров p, q, a для ключа ГОСТ Р 34.10-94
     */
    private static final byte[] legacyP= new byte[]{
		(byte)0xd5, 0x00, 0x11, 0x68, (byte)0xf2, 0x7f, 0x1e, 0x4b, (byte)0xb7, (byte)0xb6, 0x37, 0x06, 
		(byte)0xb0, 0x65, 0x10, 0x59, (byte)0xb6, 0x4c, 0x35, 0x04, (byte)0xe1, 0x2b, 0x35, (byte)0xc7, 
		(byte)0xf6, (byte)0xc2, 0x59, 0x62, (byte)0xda, (byte)0xd1, 0x4c, (byte)0xa3, 0x76, 0x17, (byte)0xeb, (byte)0xb4, 
		(byte)0xa7, 0x0f, (byte)0x8b, (byte)0xd6, (byte)0xd0, 0x6c, 0x5a, 0x02, (byte)0x86, (byte)0xe8, (byte)0xba, (byte)0x85, 
		0x69, 0x51, 0x6b, 0x36, 0x7d, (byte)0xe0, 0x35, (byte)0xbf, 0x5f, (byte)0x80, (byte)0xe7, 0x64, 
		0x21, (byte)0xcd, (byte)0xec, 0x2d, (byte)0xdc, (byte)0xd0, (byte)0x96, 0x7d, (byte)0xa4, 0x78, 0x44, 0x2c, 
		0x32, 0x53, (byte)0xa6, 0x57, (byte)0xa8, 0x32, 0x14, (byte)0x82, 0x14, (byte)0x92, (byte)0xcd, (byte)0xcc, 
		0x47, (byte)0xf6, 0x51, 0x3a, (byte)0xac, 0x58, (byte)0xe6, (byte)0xe3, 0x7a, 0x4b, (byte)0xd0, 0x0a, 
		0x4c, (byte)0xd2, (byte)0x87, (byte)0xa9, 0x38, (byte)0xa7, (byte)0xe2, 0x7d, 0x67, (byte)0x97, (byte)0xed, (byte)0xfb, 
		0x5d, 0x6f, (byte)0xac, 0x1a, (byte)0xe6, (byte)0xf4, (byte)0xf3, (byte)0x99, (byte)0x9a, (byte)0x9b, (byte)0x8b, (byte)0xe0, 
		0x09, (byte)0xac, 0x7c, 0x57, 0x6a, 0x11, 0x55, 0x3d};

	/**
	 * The legacy set read only by getLegacy: p and a are 128 bytes each, and q is 32 bytes.
	 */
	private static final byte[] legacyQ = new byte[]{
		(byte)0x84, 0x39, 0x41, 0x5d, (byte)0xed, (byte)0xc0, 0x3f, 0x28, (byte)0x81, 0x3f, 0x2a, 0x0b, 
		(byte)0xec, 0x76, 0x11, 0x22, 0x13, (byte)0xd9, 0x1c, (byte)0xc7, 0x1d, 0x55, 0x28, (byte)0xed, 
		0x06, (byte)0x92, 0x2d, (byte)0xb6, 0x42, (byte)0xf8, 0x44, (byte)0xc5};

	private static final byte[] legacyA = new byte[]{
		0x6f, (byte)0xc0, 0x16, (byte)0xe9, (byte)0x8b, 0x60, 0x3d, 0x6c, (byte)0xc9, (byte)0x89, 0x60, 0x3d, 
		(byte)0xc8, 0x38, (byte)0xfc, (byte)0x9b, (byte)0x9e, (byte)0x8d, 0x04, (byte)0xff, (byte)0xa1, (byte)0x9b, 0x0e, (byte)0xfc, 
		(byte)0xae, (byte)0xd3, 0x4e, 0x10, 0x3e, (byte)0xac, (byte)0xfa, 0x6f, (byte)0xb5, 0x69, (byte)0xa6, (byte)0x87, 
		0x19, 0x00, 0x13, (byte)0xff, (byte)0x9d, (byte)0x80, 0x65, 0x20, (byte)0x9c, (byte)0xcf, (byte)0xed, 0x7f, 
		(byte)0xb2, (byte)0x87, 0x34, 0x64, (byte)0xf2, 0x5f, (byte)0x98, (byte)0xbf, (byte)0xe1, 0x5a, 0x59, (byte)0x95, 
		0x38, (byte)0xe4, (byte)0xc9, (byte)0xe1, 0x75, 0x3c, (byte)0xca, 0x01, (byte)0xca, (byte)0x97, 0x3d, 0x4a, 
		(byte)0xe8, (byte)0x98, 0x77, (byte)0x81, (byte)0xf7, 0x7f, (byte)0xa0, (byte)0xac, 0x2c, (byte)0x8c, 0x40, 0x07, 
		(byte)0x9b, 0x40, (byte)0xed, 0x1f, (byte)0x8b, 0x57, 0x78, (byte)0x81, (byte)0xd0, (byte)0xd2, 0x40, 0x07, 
		0x60, (byte)0xd6, 0x65, (byte)0xe0, 0x63, (byte)0x9f, 0x53, (byte)0xf1, 0x7d, (byte)0x80, 0x5a, 0x3f, 
		(byte)0xc7, (byte)0xba, (byte)0xdb, (byte)0xba, (byte)0x99, (byte)0x90, (byte)0xed, (byte)0xeb, 0x25, (byte)0x95, (byte)0xb0, 0x5d, 
		0x1d, (byte)0xbd, (byte)0x98, (byte)0xd7, (byte)0x88, (byte)0xed, 0x39, (byte)0xcb};

    /**
     * Cached result of getLegacy, which stays null until the first call.
     */
    private static GOST3410ParamsWrapper legacyInstance = null;
}
