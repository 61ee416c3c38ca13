/*
 * Supplies the concrete algorithm objects behind the CryptoFactory interface. Each getter or
 * create method builds a new engine from the parameters it is given, so the factory keeps no state
 * and the returned objects share none. The three cipher modes map to three different classes, and
 * key generation and signing each come as a pair of overloads chosen by parameter type.
 */
package com.melrinia.security.gepard;

class GepardCryptoFactory2 extends CryptoFactory{

	public GepardCryptoFactory2(){
	}
	
	@Override
	public String getName(){
		return "Gepard 1.0 (native)";
	}
	
	@Override
	public SignParamsSpec getSignParamSpec(){
		// Every caller gets the same DEFAULT_7 constant reference, not a fresh object.
		return DSTU4145ECSignParams.DEFAULT_7;
	}
	
	@Override
	public Cipher getCipherECB(CipherParam cp){
		return new GostCipher(cp);
	}


	@Override
	public Cipher getCipherOFB(CipherParam cp){
		return new GostGammaCipher(cp);
	}


	@Override
	public Cipher getCipherCFB(CipherParam cp){
		return new GostEngineCipher(cp);
	}


	@Override
	public Mac getMacEngine(CipherParam cp){
		return new SBoxMac(cp);
	}


	@Override
	public Digest getDigestEngine(DigestParamsSpec cp){
		return null;
	}
	
	public Digest createHashEngine(CipherParam cp){
		return new NativeHashDigest(cp);
	}

	@Override
	protected SignEngine2 createKeyGenerator(SignParam p) {
		return new GostSignerEngine(p);
	}
	
	@Override
	protected SignEngine2 createKeyGenerator(DSTU4145ECSignParams p){
		return new Dstu4145NativeSigner(p);
	}
	@Override
	protected SignVerifier createSignEngine(SignParam p) {
		return new SignParamSignEngine(p);
	}

	@Override
	protected SignVerifier createSignEngine(DSTU4145ECSignParams p) {
		return new DstuSignEngine(p);
	}
	@Override
	public RndGen getRndGenerator(){
		return new SecureRandomGenerator();
	}
}
