package com.melrinia.security.core;

/**
 * Holds a key pair for the given domain parameters; both keys stay null until generate is called.
 */
public final class DSTU4145KeyPair {
	
	private SeededRandomGenerator random;
	
	// Значение закрытого ключа
	private PrivateKey2 privateKey = null;
	
	// Значение открытого ключа
	private PrecomputedVerifier publicKey = null;
	
	// Параметры базовой точки на цепи
	private Gost3410DomainParams domainParams;
	
	
	/**
	 * Конструктор
	 * @param params			-	Параметры базовой точки
	 * @param random			-	Инициализированный генератор случайных чисел
	 */
	public DSTU4145KeyPair( Gost3410DomainParams params , SeededRandomGenerator random ) {
		super();
		
		this.random = random;
		this.domainParams = params;
	}
	
	/**
	 * Инициализация ключей случайно сгенерированными значениями
	 */	
	public final void generate() {
		// The private key is drawn below the group order taken from the domain parameters, in 32
		// words.
		int[] order = this.domainParams.getOrderWords();
		
		MultiPrecisionMath math = new MultiPrecisionMath(32);
		
		int[] privateKeyArray = new int[32];
		
		math.randomBelowFrom( this.random, order , privateKeyArray);
		
		// Создание закрытого  ключа
		this.privateKey = new PrivateKey2( this.domainParams, privateKeyArray);
		// The public key is derived from the new private key, so both always change together.
		this.publicKey = computePublicKey( this.privateKey );
	}
	
	/**
	 * Возвратить закрытый ключ
	 * @return		-	Возвращается объект PrivateKey2 - закрытый ключ
	 */
	public final PrivateKey2 getPrivateKey() { 
		// Fails on use before generate instead of returning null.
		if(this.privateKey == null) {
			throw new IllegalStateException("key pair were not generated");
		}
		
		return this.privateKey; 
	}
	
	/**
	 * Получение открытого ключа
	 * @return		- 	Возвращается объект PrecomputedVerifier - открытый ключ
	 */
	public final PrecomputedVerifier getPublicKey() { 
		if(this.publicKey == null) {
			throw new IllegalStateException("key pair were not generated");
		}
		
		return this.publicKey; 
	}
	
	/**
	 * Получение параметров базовой точки
	 * @return		-	Возвращается объект Gost3410DomainParams, содержащий параметры базовой точки
	 */
	public final Gost3410DomainParams getDomainParams() { 
		return this.domainParams; 
	}
	
	/**
	 * Вычисление открытого ключа по закрытому
	 * @param priv_		-	Закрытый ключ
	 * @return			-	Возвращается открытый ключ
	 */
	public static PrecomputedVerifier computePublicKey(PrivateKey2 priv_)
	{
		int[] d = priv_.getValueArray();
		Gost3410DomainParams gost3410Spec =  priv_.getParameters();
		MontgomeryField mf = new MontgomeryField(gost3410Spec.getModulusWords());
		int[] r = new int[32];		
		// Raises the generator to the private exponent with the stored precomputations; the second
		// base and exponent are left null.
		mf.modPowDual( gost3410Spec.getGeneratorWords(),  d, gost3410Spec.getPrecomputations(), (int[])null, (int[])null, null, r );

		return new PrecomputedVerifier( gost3410Spec, r );
	}
}
