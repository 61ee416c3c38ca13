/*
 * Registers this library's GOST service classes with the JCA. Each put maps a type-and-name key to
 * a class name, which the JCA loads by reflection when getInstance asks for it. Each Alg.Alias key
 * maps another name onto a canonical one. Services cover the 34.10-94, 34.10-2001 and 34.10-2012
 * signature families, the 34.11-94 and 34.11-2012 digests, a PRNG and one key store type. The
 * constructor first checks for JDK 1.2 security classes and refuses to build when they are absent.
 */
package com.melrinia.security.gost.server;

import java.security.Security;

/**
 * MELRINIA Security Provider version 2.0.
 * Registers GOST key pair generators, key factories, message digests,
 * signatures, a secure random generator and the iBKS key store.
 */
public final class Provider extends java.security.Provider {

	public Provider() {
		super("MELRINIA", 2.0, "MELRINIA Security Provider v2.0 for server");

		// test for JDK 1.2 support
		try {
			// Class.forName throws ClassNotFoundException when a class is absent, which is how
			// this check detects an older runtime.
			Class.forName("java.security.spec.KeySpec");
			Class.forName("java.security.GeneralSecurityException");
		} catch (ClassNotFoundException e) {
			System.err.println("Unable to find required JDK1.2 classes.");
			System.err
			.println("Please use JDK1.2 or add jdk11x_update.jar to your classpath.");
			// Throwing stops the constructor, so no half-registered provider is ever returned.
			throw new RuntimeException("Unable to find required JDK1.2 classes.");
		}

		// Class names are plain strings, so a renamed or moved class is not caught at compile
		// time, only when getInstance tries to load it.
		put("KeyPairGenerator.GOST_R_34.10-94",
				"com.melrinia.security.gost.server.GOSTKeyPairGenerator");
		put("Alg.Alias.KeyPairGenerator.GOST", "GOST_R_34.10-94");
		put("Alg.Alias.KeyPairGenerator.GOST R 34.10-94", "GOST_R_34.10-94");

		put("KeyFactory.GOST_R_34.10-94",
				"com.melrinia.security.gost.server.GOSTKeyFactory");
		put("Alg.Alias.KeyFactory.GOST", "GOST_R_34.10-94");
		put("Alg.Alias.KeyFactory.GOST R 34.10-94", "GOST_R_34.10-94");

		put("MessageDigest.GOST_R_34.11-94",
				"com.melrinia.security.gost.server.GOSTMessageDigest");
		put("Alg.Alias.MessageDigest.GOST", "GOST_R_34.11-94");
		put("Alg.Alias.MessageDigest.GOST R 34.11-94", "GOST_R_34.11-94");

		put("Signature.GOST_R_34.10-94", "com.melrinia.security.gost.server.GOSTSignature");
		put("Alg.Alias.Signature.GOST", "GOST_R_34.10-94");
		put("Alg.Alias.Signature.GOST R 34.10-94", "GOST_R_34.10-94");
		// Aliases that name the digest let callers ask for the signature by its sign-with-hash
		// name; all of them resolve to the same GOSTSignature class.
		put("Alg.Alias.Signature.GOST R 34.10-94/GOST R 34.11-94", "GOST_R_34.10-94");

		put("SecureRandom.GOST_R_34.10-94_PRNG",
				"com.melrinia.security.gost.server.GOSTSecureRandom");
		put("Alg.Alias.SecureRandom.GOST", "GOST_R_34.10-94_PRNG");
		put("Alg.Alias.SecureRandom.GOST R 34.10-94 PRNG", "GOST_R_34.10-94_PRNG");

		put("KeyPairGenerator.GOST_R_34.10-2001",
				"com.melrinia.security.gost.server.GOST3410ECKeyPairGenerator");
		put("Alg.Alias.KeyPairGenerator.GOST R 34.10-2001", "GOST_R_34.10-2001");

		put("KeyFactory.GOST_R_34.10-2001",
				"com.melrinia.security.gost.server.GOST3410ECKeyFactory");
		put("Alg.Alias.KeyFactory.GOST R 34.10-2001", "GOST_R_34.10-2001");

		put("Signature.GOST_R_34.10-2001", "com.melrinia.security.gost.server.GOST3410ECSignature");
		put("Alg.Alias.Signature.GOST R 34.10-2001", "GOST_R_34.10-2001");
		put("Alg.Alias.Signature.GOST R 34.10-2001/GOST R 34.11-94", "GOST_R_34.10-2001");
		
	
	    put("MessageDigest.GOST_R_34.11-2012-256",
	    	"com.melrinia.security.gost.server.GOSTMessageDigest2012_256");
	    put("Alg.Alias.MessageDigest.GOST-2012-256", "GOST_R_34.11-2012-256");
	    put("Alg.Alias.MessageDigest.GOST R 34.11-2012-256", "GOST_R_34.11-2012-256");
	    
	    put("MessageDigest.GOST_R_34.11-2012-512",
	    	"com.melrinia.security.gost.server.GOSTMessageDigest2012_512");
	    put("Alg.Alias.MessageDigest.GOST-2012-512", "GOST_R_34.11-2012-512");
	    put("Alg.Alias.MessageDigest.GOST R 34.11-2012-512", "GOST_R_34.11-2012-512");
	    
	    put("KeyPairGenerator.GOST_R_34.10-2012",
	    	"com.melrinia.security.gost.server.GOST3410ECKeyPairGenerator2012");
	    put("Alg.Alias.KeyPairGenerator.GOST R 34.10-2012", "GOST_R_34.10-2012");
	    
	    put("KeyFactory.GOST_R_34.10-2012", 
	    	"com.melrinia.security.gost.server.GOST3410ECKeyFactory2012");
	
	    put("Alg.Alias.KeyFactory.GOST R 34.10-2012", "GOST_R_34.10-2012");
	    put("Alg.Alias.KeyFactory.GOST R 34.10-2012-256", "GOST_R_34.10-2012");
	    put("Alg.Alias.KeyFactory.GOST R 34.10-2012-512", "GOST_R_34.10-2012");
	    // Dotted OID strings are registered as aliases so a key factory can be found straight from
	    // an algorithm identifier; both OIDs point to the single 2012 factory.
	    put("Alg.Alias.KeyFactory.1.2.643.7.1.1.1.1", "GOST_R_34.10-2012");
	    put("Alg.Alias.KeyFactory.1.2.643.7.1.1.1.2", "GOST_R_34.10-2012");
	
	    put("Signature.GOST_R_34.10-2012", 
	    	"com.melrinia.security.gost.server.GOST3410ECSignature2012");
	    put("Alg.Alias.Signature.GOST R 34.10-2012", "GOST_R_34.10-2012");
	    put("Alg.Alias.Signature.GOST R 34.10-2012-256", "GOST_R_34.10-2012");
	    put("Alg.Alias.Signature.GOST R 34.10-2012-512", "GOST_R_34.10-2012");
	    put("Alg.Alias.Signature.GOST R 34.10-2012/GOST R 34.11-2012", "GOST_R_34.10-2012");
	    put("Alg.Alias.Signature.GOST R 34.10-2012-256/GOST R 34.11-2012-256", "GOST_R_34.10-2012");
	    put("Alg.Alias.Signature.GOST R 34.10-2012-512/GOST R 34.11-2012-512", "GOST_R_34.10-2012");
	    // Both signature OIDs, like the 256 and 512 name aliases above, resolve to the single
	    // GOST3410ECSignature2012 class.
	    put("Alg.Alias.Signature.1.2.643.7.1.1.3.2", "GOST_R_34.10-2012");
	    put("Alg.Alias.Signature.1.2.643.7.1.1.3.3", "GOST_R_34.10-2012");
	    
		// The key store has no aliases, so it is reachable only under the name iBKS.
		put("KeyStore.iBKS", "com.melrinia.security.gost.server.GOSTFileKeyStore");
	
		
	}


	/** Registers this provider with java.security.Security */
	public static void addAsProvider() {
		// addProvider appends at the lowest priority and does nothing if a provider named MELRINIA is
		// already installed.
		Security.addProvider(new Provider());
	}
}
