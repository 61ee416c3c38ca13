/*
 * Holds a prime, handed to FieldElement with a padding length, plus six multi-word parameters,
 * alpha through zeta, kept as int word arrays. The two public constructors decode byte arrays. One
 * takes all six values. The other takes only alpha, beta and gamma and derives delta, epsilon and
 * zeta from them. A package-private constructor takes word arrays instead. The byte getters
 * re-encode each value, while the int getters hand out the stored arrays themselves.
 */
package com.melrinia.security.core;

public final class DomainParameters256 extends FieldElement {
	private final int[] alphaInts;
	private final int[] betaInts;
	private final int[] gammaInts;
	private final int[] deltaInts;
	private final int[] epsilonInts;
	private final int[] zetaInts;

	public DomainParameters256(byte[] primeBytes, int paddingLength, byte[] alphaBytes,
			byte[] betaBytes, byte[] gammaBytes, byte[] deltaBytes, byte[] epsilonBytes,
			byte[] zetaBytes) {
		// primeBytes.length / 4 is the word count at four bytes per int; integer division drops
		// any leftover bytes from this count, e.g. 33 bytes give 8 words.
		super(Utils.fromByteArray(primeBytes, primeBytes.length / 4), paddingLength, true);
		// montByteLength is half of getPaddedLength. Alpha is decoded at the full padded size and
		// every other parameter at this half size, so alpha's array is twice as wide as the rest.
		final int montByteLength = getPaddedLength() >>> 1;
		alphaInts = Utils.fromByteArray(alphaBytes, getPaddedLength());
		betaInts = Utils.fromByteArray(betaBytes, montByteLength);
		gammaInts = Utils.fromByteArray(gammaBytes, montByteLength);
		deltaInts = Utils.fromByteArray(deltaBytes, montByteLength);
		epsilonInts = Utils.fromByteArray(epsilonBytes, montByteLength);
		zetaInts = Utils.fromByteArray(zetaBytes, montByteLength);
	}

	public DomainParameters256(byte[] primeBytes, int paddingLength, byte[] alphaBytes,
			byte[] betaBytes, byte[] gammaBytes) {
		super(Utils.fromByteArray(primeBytes, primeBytes.length / 4), paddingLength, true);
		final int montByteLength = getPaddedLength() >>> 1;
		alphaInts = Utils.fromByteArray(alphaBytes, getPaddedLength());
		betaInts = Utils.fromByteArray(betaBytes, montByteLength);
		gammaInts = Utils.fromByteArray(gammaBytes, montByteLength);
		deltaInts = new int[montByteLength];
		epsilonInts = new int[montByteLength];
		zetaInts = new int[montByteLength];
		// derive delta, epsilon and zeta from alpha, beta and gamma
		int abc[] = new int[getPaddedLength()];
		int bminus1[] = new int[montByteLength];
		int cminus1[] = new int[montByteLength];
		MultiPrecisionMath rcalc = new MultiPrecisionMath(montByteLength);
		// beta-1 and gamma-1 are formed from the shared one vector so that they can serve as
		// divisors below.
		rcalc.subtractInto(betaInts, rcalc.getOneVec(), bminus1);
		rcalc.subtractInto(gammaInts, rcalc.getOneVec(), cminus1);
		rcalc.multiplyWords(bminus1, cminus1, abc);
		// Delta comes from dividing alpha by beta-1, and epsilon from dividing alpha by gamma-1;
		// one output slot of divideWords is passed as null.
		rcalc.divideWords(alphaInts, bminus1, null, deltaInts);
		rcalc.divideWords(alphaInts, cminus1, null, epsilonInts);
		// Zeta is gamma's inverse in the field built on beta. For example, beta 11 and gamma 7
		// give zeta 8, since 7*8 = 56 = 5*11 + 1.
		MontgomeryField mf = new MontgomeryField(betaInts);
		mf.modInverse(gammaInts, zetaInts);
	}
	
	DomainParameters256(int[] primeWords, int paddingLength, int[] alphaWords,
			int[] betaWords, int[] gammaWords, int[] deltaWords, int[] epsilonWords,
			int[] zetaWords) {
		super(primeWords, paddingLength, true);
		alphaInts = Utils.copy(alphaWords);
		betaInts = Utils.copy(betaWords);
		gammaInts = Utils.copy(gammaWords);
		deltaInts = Utils.copy(deltaWords);
		epsilonInts = Utils.copy(epsilonWords);
		zetaInts = Utils.copy(zetaWords);
	}

	/**
	 * Each byte getter emits four bytes per word of the array measured by wordLength, e.g. 8 words
	 * give 32 bytes.
	 */
	public byte[] getAlphaBytes() {
		return Utils.toByteArray(alphaInts, (Utils.wordLength(alphaInts) << 2));
	}

	public byte[] getBetaBytes() {
		return Utils.toByteArray(betaInts, (Utils.wordLength(betaInts) << 2));
	}

	public byte[] getGammaBytes() {
		return Utils.toByteArray(gammaInts, (Utils.wordLength(gammaInts) << 2));
	}

	public byte[] getDeltaBytes() {
		return Utils.toByteArray(deltaInts, (Utils.wordLength(betaInts)) << 2);
	}

	public byte[] getEpsilonBytes() {
		return Utils.toByteArray(epsilonInts, (Utils.wordLength(betaInts) << 2));
	}
	
	public byte[] getZetaBytes() {
		return Utils.toByteArray(zetaInts, (Utils.wordLength(zetaInts) << 2));
	}
	
	/**
	 * The int getters return the stored arrays themselves, so a caller that writes into one
	 * changes this object.
	 */
	int[] getAlphaInts() {
		return alphaInts;
	}
	
	int[] getBetaInts() {
		return betaInts;
	}
	
	int[] getGammaInts() {
		return gammaInts;
	}
	
	int[] getDeltaInts() {
		return deltaInts;
	}
	
	int[] getEpsilonInts() {
		return epsilonInts;
	}
	
	int[] getZetaInts() {
		return zetaInts;
	}
}
