package com.melrinia.util;

import java.security.Provider;
import java.security.Security;
import java.util.Hashtable;

/**
 * The MELRINIA security provider.
 * <p>
 * To use the security provider, register it by inserting an entry into
 * the {@code java.security} properties file or using the
 * {@link java.security.Security#addProvider(Provider)} method.
 * <p>
 * The MELRINIA security provider implements the following providers:
 * <ul>
 *   <li> GOST_R_34.10&#x2011;94 algorithms.
 *   <li> DSTU_4145&#x2011;2002 algorithms.
 * </ul>
 */
public final class MelriniaSecurityProvider extends Provider
{
    /**
     * Caches only failed lookups, stored as "" so they can be told apart from a missing entry.
     * Successful lookups always go to super.getProperty.
     */
    private Hashtable lookupCache = new Hashtable();

    /**
     * Creates a new instance of the MELRINIA security provider
     * configured with all algorithms.
     * <p>
     * You must insert an entry such as
     * <pre><code>security.provider.<i>n</i>=com.melrinia.util.MelriniaSecurityProvider</code></pre>
     * into the {@code java.security} properties file,
     * where <i>n</i> should be the next number in the list of security providers.
     * <p>
     * @brief Constructor.
     * @see #register()
     */
    public MelriniaSecurityProvider()
    {
        // "MELRINIA" is the provider name that getInstance calls must pass to select this provider.
        super("MELRINIA", 2.0, "MELRINIA Security Provider v2.0 for server");
        
        // assure that we are running JDK 1.2
        try 
        {
            Class.forName("java.security.spec.KeySpec");
            Class.forName("java.security.GeneralSecurityException");
        }
        catch (ClassNotFoundException ex)
        {
            System.err.println("Unable to find required JDK1.2 classes.");
            System.err.println("Please use JDK1.2 or add jdk11x_update.jar to your classpath.");
            throw new RuntimeException("Unable to find required JDK1.2 classes.");
        }

        registerAlgorithms();
    }

    /**
     * Registers the {@code MELRINIA} security provider.
     * <p>
     * 
     * @brief Registers the MELRINIA security provider.
     */
    public static void register()
    {
        Security.addProvider(new MelriniaSecurityProvider());
    }

    /**
     * Registers all cryptographic algorithms and key factories
     * provided by this provider.
     * <p>
     * 
     * @brief Registers the encryption algorithms.
     */
    private void registerAlgorithms()
    {
        // registering GOST algorithms
        put("KeyPairGenerator.GOST_R_34.10-94",
            "com.melrinia.security.gost.server.GOSTKeyPairGenerator");
        put("Alg.Alias.KeyPairGenerator.GOST",
            "GOST_R_34.10-94");
        put("Alg.Alias.KeyPairGenerator.GOST R 34.10-94",
            "GOST_R_34.10-94");

        put("KeyFactory.GOST_R_34.10-94",
            "com.melrinia.security.gost.server.GOSTKeyFactory");
        put("Alg.Alias.KeyFactory.GOST",
            "GOST_R_34.10-94");
        put("Alg.Alias.KeyFactory.GOST R 34.10-94",
            "GOST_R_34.10-94");

        put("MessageDigest.GOST_R_34.11-94",
            "com.melrinia.security.gost.server.GOSTMessageDigest");
        put("Alg.Alias.MessageDigest.GOST",
            "GOST_R_34.11-94");
        put("Alg.Alias.MessageDigest.GOST R 34.11-94",
            "GOST_R_34.11-94");

        put("Signature.GOST_R_34.10-94",
            "com.melrinia.security.gost.server.GOSTSignature");
        put("Alg.Alias.Signature.GOST",
            "GOST_R_34.10-94");
        put("Alg.Alias.Signature.GOST R 34.10-94",
            "GOST_R_34.10-94");
        // The combined signature-with-digest name resolves to the same signature class.
        put("Alg.Alias.Signature.GOST R 34.10-94/GOST R 34.11-94",
            "GOST_R_34.10-94");

        put("SecureRandom.GOST_R_34.10-94_PRNG",
            "com.melrinia.security.gost.server.GOSTSecureRandom");
        put("Alg.Alias.SecureRandom.GOST",
            "GOST_R_34.10-94_PRNG");
        put("Alg.Alias.SecureRandom.GOST R 34.10-94 PRNG",
            "GOST_R_34.10-94_PRNG");

        // registering DSTU 4145-2002 algorithms
        put("KeyPairGenerator.DSTU_4145-2002",
            "com.melrinia.security.gost.server.DSTU4145ECKeyPairGenerator");
        put("Alg.Alias.KeyPairGenerator.DSTU 4145-2002",
            "DSTU_4145-2002");
        put("KeyFactory.DSTU_4145-2002",
            "com.melrinia.util.Dstu4145KeyFactory");
        put("Alg.Alias.KeyFactory.DSTU 4145-2002",
            "DSTU_4145-2002");
        put("Signature.DSTU_4145-2002",
            "com.melrinia.util.Dstu4145Signature");
        put("Alg.Alias.Signature.DSTU 4145-2002",
            "DSTU_4145-2002");
    }

    @Override
    public synchronized String getProperty(String key)
    {
        // The method is synchronized because the plain Hashtable cache is read and written here.
        String name = (String) lookupCache.get(key);
        if (name != null)
        {
            // "" marks a previously missed key, so it is reported as null without querying super
            // again.
            return name.length() == 0 ? null : name;
        }

        name = super.getProperty(key);
        if (name == null)
        {
            lookupCache.put(key, "");
        }
        return name;
    }
}
