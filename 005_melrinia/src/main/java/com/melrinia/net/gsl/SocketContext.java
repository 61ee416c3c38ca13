/*
 * Holds the keys and random generator for one connection target, plus a static, process-wide
 * registry that maps a host and port to a context. GslSocketFactory looks contexts up by the same
 * key that register uses, and the client handshake reads the public key and the generator.
 * Contexts holding a private key can be grouped as children of another context.
 */
package com.melrinia.net.gsl;

import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.SecureRandomBase;
import com.melrinia.ui.RsaPrivateKey;
import com.melrinia.util.RsaPublicKey;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Контекст сокета.
 * 
 */
public class SocketContext
{
    /**
     * Shared by every thread through the static methods; Hashtable synchronizes each get and put.
     * Registering the same host and port again replaces the earlier context, and a null context is
     * rejected with NullPointerException.
     */
    private static Hashtable contexts = new Hashtable();
    
    private RsaPublicKey key;
    private SecureRandomBase random;
    protected RsaPrivateKey cryptoKey;
    private Vector children;
    
    private SocketContext()
    {
    }
    
    public static SocketContext lookup(String host, int port)
    {
        return (SocketContext) contexts.get(registryKey(host, port));
    }
    
    public static void register(String host, int port, SocketContext context)
    {
        contexts.put(registryKey(host, port), context);
    }
    
    private static String registryKey(String host, int port)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(host);
        if (port != -1) sb.append(":").append(port);
        return sb.toString();
    }
    
    /**
     * Each factory method sets only one of the two keys; the other stays null.
     */
    public static SocketContext createFromKey(RsaPublicKey key)
    {
        SocketContext sc = new SocketContext();
        sc.setKey(key);
        return sc;
    }
    
    public static SocketContext createFromCryptoKey(RsaPrivateKey cryptoKey)
    {
        SocketContext sc = new SocketContext();
        sc.setCryptoKey(cryptoKey);
        return sc;
    }
    
    /**
     * Создает дочерний контекст с заданным ключом и добавляет его
     * в список дочерних контекстов. Если ключ равен null, будет выброшено 
     * исключение IllegalArgumentException. 
     *
     * @param cryptoKey ключ дочернего контекста.
     * 
     * @throws IllegalArgumentException если ключ равен null.
     * @return новый дочерний контекст
     */
    public SocketContext createChild(RsaPrivateKey cryptoKey)
    {
        if (cryptoKey == null) throw new IllegalArgumentException("null key");
        SocketContext child = new SocketContext();
        child.setCryptoKey(cryptoKey);
        addChild(child);
        return child;
    }
    
    public void addChild(SocketContext child)
    {
        if (children == null)
        {
            children = new Vector(1);
        }
        children.addElement(child);
    }
    
    Enumeration enumerateChildren()
    {
        // Returns null, not an empty enumeration, when no child was ever added.
        return children != null ? children.elements() : null;
    }
    
    SecureRandomBase getRandom()
    {
        return ensureRandom();
    }
    
    SecureRandomBase ensureRandom()
    {
        // The generator is created on first use, and 32 bytes are drawn from it and discarded
        // before it is first returned.
        if (random == null)
        {
            random = CryptoFactory.getFallbackInstance().getRndGenerator();
            random.nextBytes(new byte[32]);
        }
        
        return random;
    }
    
    /**
     * Устанавливает ключ сеанса. Если ключ равен null, будет выброшено 
     * исключение IllegalArgumentException. 
     * 
     * @param key - ключ сеанса. 
     * @throws IllegalArgumentException если ключ равен null.
     * 
     */
    public void setKey(RsaPublicKey key)
    {
        if (key == null) throw new IllegalArgumentException("null key");
        this.key = key;
    }
    
    public RsaPublicKey getKey()
    {
        return this.key;
    }
    
    void setCryptoKey(RsaPrivateKey cryptoKey)
    {
        if (cryptoKey == null) throw new IllegalArgumentException("null key");
        this.cryptoKey = cryptoKey;
    }
    
    RsaPrivateKey getCryptoKey()
    {
        return this.cryptoKey;
    }

}
