package com.melrinia.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The local server's RSA key pairs (public key RsaPublicKey2, private key RsaPrivateKey), newest
 * first, in the .gslkeystore file layout: XML with one keypair element per pair, or a properties
 * list holding a single pair. Numbers are hex of their two's complement bytes.
 */
public class KeyStoreFile {
    private static final String ELEMENT_KEYSTORE = "keystore";
    private static final String ELEMENT_KEYPAIR = "keypair";
    private static final String ELEMENT_PUBLICEXPONENT = "PublicExponent";
    private static final String ELEMENT_MODULUS = "Modulus";
    private static final String ELEMENT_RSAPARAMP = "RSAParamP";
    private static final String ELEMENT_RSAPARAMQ = "RSAParamQ";
    private static final String ELEMENT_PRIVATEEXPONENT = "PrivateExponent";
    private static final String ATTR_ID = "id";

    /** TimedKeyPair records, newest first. */
    private final Vector records = new Vector();

    public KeyStoreFile() {
    }

    public int size() {
        return records.size();
    }

    /**
     * The newest key pair, or null for an empty store.
     */
    public KeyPair getKeyPair() {
        return records.isEmpty() ? null : ((TimedKeyPair) records.firstElement()).getKeyPair();
    }

    /**
     * Adds a key pair as the newest one; the older pairs stay.
     */
    public void setKeyPair(KeyPair keyPair) {
        records.insertElementAt(new TimedKeyPair(keyPair), 0);
    }

    /**
     * The TimedKeyPair records, newest first.
     */
    public Enumeration keys() {
        return records.elements();
    }

    /**
     * Reads an XML store (it starts with "<?xml") or a properties store.
     */
    public void load(InputStream in) throws IOException {
        PushbackInputStream pin = new PushbackInputStream(in, 5);
        byte[] head = new byte[5];
        int n = 0;
        int r;
        while (n < 5 && (r = pin.read(head, n, 5 - n)) >= 0)
            n += r;
        if (n < 5)
            throw new EOFException("Premature end of stream while reading header");
        pin.unread(head);

        if (new String(head, "ISO-8859-1").equalsIgnoreCase("<?xml"))
            loadXml(pin);
        else
            loadProperties(pin);
    }

    /**
     * Writes the XML form, oldest pair first, so that loading gives the same order back.
     */
    public void save(OutputStream out) throws IOException {
        OutputStreamWriter w = new OutputStreamWriter(out, "UTF-8");
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        w.write("<" + ELEMENT_KEYSTORE + ">\n");
        for (int i = records.size() - 1; i >= 0; --i) {
            TimedKeyPair record = (TimedKeyPair) records.elementAt(i);
            RsaPublicKey publicKey = (RsaPublicKey) record.getKeyPair().getPublic();
            PrivateKeyHolder privateKey = (PrivateKeyHolder) record.getKeyPair().getPrivate();
            w.write("    <" + ELEMENT_KEYPAIR + " " + ATTR_ID + "=\"" + record.getTimestamp() + "\">\n");
            writeNumber(w, ELEMENT_PUBLICEXPONENT, publicKey.getExponent());
            writeNumber(w, ELEMENT_MODULUS, publicKey.getModulus());
            writeNumber(w, ELEMENT_RSAPARAMP, privateKey.getCrtParams().getPrimeP());
            writeNumber(w, ELEMENT_RSAPARAMQ, privateKey.getCrtParams().getPrimeQ());
            writeNumber(w, ELEMENT_PRIVATEEXPONENT, privateKey.getPrivateExponent());
            w.write("    </" + ELEMENT_KEYPAIR + ">\n");
        }
        w.write("</" + ELEMENT_KEYSTORE + ">\n");
        w.flush();
    }

    private static void writeNumber(OutputStreamWriter w, String name, BigInteger value) throws IOException {
        w.write("        <" + name + ">" + Utils.bytesToHex(value.toByteArray()) + "</" + name + ">\n");
    }

    private void loadXml(InputStream in) throws IOException {
        XmlElement root = new XmlElement().read(new InputStreamReader(in, "UTF-8"));
        if (!root.getName().equalsIgnoreCase(ELEMENT_KEYSTORE))
            throw new IOException("Not a keystore file");
        for (Enumeration e = root.enumerateChildren(); e.hasMoreElements();) {
            XmlElement pair = (XmlElement) e.nextElement();
            if (!pair.getName().equalsIgnoreCase(ELEMENT_KEYPAIR))
                continue;
            String id = pair.getStringAttribute(ATTR_ID);
            String where = id == null ? "" : " for keypair " + id;
            // The file holds the pairs oldest first; each one read becomes the newest.
            setKeyPair(keyPair(
                    number(content(pair, ELEMENT_PUBLICEXPONENT), ELEMENT_PUBLICEXPONENT, where),
                    number(content(pair, ELEMENT_MODULUS), ELEMENT_MODULUS, where),
                    number(content(pair, ELEMENT_RSAPARAMP), ELEMENT_RSAPARAMP, where),
                    number(content(pair, ELEMENT_RSAPARAMQ), ELEMENT_RSAPARAMQ, where),
                    number(content(pair, ELEMENT_PRIVATEEXPONENT), ELEMENT_PRIVATEEXPONENT, where)));
        }
    }

    private static String content(XmlElement pair, String name) {
        XmlElement node = pair.getSingleNode(name);
        return node == null ? null : node.getContent();
    }

    private void loadProperties(InputStream in) throws IOException {
        Properties props = new Properties();
        props.load(in);
        setKeyPair(keyPair(
                number(props.getProperty(ELEMENT_PUBLICEXPONENT), ELEMENT_PUBLICEXPONENT, ""),
                number(props.getProperty(ELEMENT_MODULUS), ELEMENT_MODULUS, ""),
                number(props.getProperty(ELEMENT_RSAPARAMP), ELEMENT_RSAPARAMP, ""),
                number(props.getProperty(ELEMENT_RSAPARAMQ), ELEMENT_RSAPARAMQ, ""),
                number(props.getProperty(ELEMENT_PRIVATEEXPONENT), ELEMENT_PRIVATEEXPONENT, "")));
    }

    private static KeyPair keyPair(BigInteger publicExponent, BigInteger modulus,
            BigInteger p, BigInteger q, BigInteger privateExponent) {
        return new KeyPair(new RsaPublicKey2(modulus, publicExponent),
                new RsaPrivateKey(privateExponent, new RsaPrimePair(p, q)));
    }

    private static BigInteger number(String hex, String name, String where) throws IOException {
        if (hex == null)
            throw new IOException("Parameter " + name + " not found" + where);
        if (hex.length() == 0)
            throw new IOException("Parameter " + name + " is empty" + where);
        try {
            return new BigInteger(Utils.hexToBytes(hex));
        } catch (IllegalArgumentException e) {
            throw new IOException("Parameter " + name + " is invalid" + where + " (" + e.getLocalizedMessage() + ")");
        }
    }
}
