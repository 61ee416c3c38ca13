/*
 * Stores one key entry in memory and writes it to or reads it from an XML tree. toXml builds an
 * Entry element with System, crypto and Key children, and fromXml reads the same layout back. The
 * algorithm parameters are written by an OID-keyed dispatch in algorithmToXml and read back
 * through parseAlgorithm. A separately attached key-pair view travels with the entry but is not
 * serialised. wipeEncoded zeroes the stored key bytes in place.
 */
package com.melrinia.security;

import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.CryptoProviderType;
import com.melrinia.security.provider.GostCurveParams;
import com.melrinia.security.provider.GostParameterSet;
import com.melrinia.security.provider.GostParameterSpec;
import com.melrinia.ui.ParamCodec;
import com.melrinia.util.XmlElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds one stored key: its descriptive info, the keystore crypto settings it came from, the raw
 * encoded key and its GOST algorithm parameters, and serialises all of it to and from a XmlElement.
 */
class KeyEntry {

    protected KeyInfo info;
    private CryptoConfig crypto;
    private byte[] encoded;
    protected GostAlgParams algorithm;
    protected Date created;
    /**
     * Newly constructed entries write 2013. fromXml overwrites this from the attribute, with a
     * different default.
     */
    private int version = 2013;
    /**
     * Set only through setKeyPair. It is not part of toXml or fromXml, so a freshly parsed entry
     * has none until a caller attaches one.
     */
    private EncodedKeyView keyPair;

    /**
     * Leaves everything except version null. fromXml is what fills the fields for an entry built
     * this way.
     */
    KeyEntry() {

    }

    /**
     * The arrays and objects passed in are stored as given, without copying. The supplied KeyInfo
     * is modified so that its crypto_type matches the config. The creation time is taken at
     * construction.
     */
    public KeyEntry(KeyInfo info, CryptoConfig crypto,
                    byte[] encoded, GostAlgParams algorithm) {
        this.info = info;
        this.crypto = crypto;
        this.info.crypto_type = crypto.getCryptoId();
        this.encoded = encoded;
        this.algorithm = algorithm;
        created = new Date();
    }

    public final KeyInfo getKeyInfo() {
        return info;
    }

    public final CryptoConfig getCrypto() {
        return crypto;
    }

    /**
     * Returns the held array itself, so a later wipeEncoded also zeroes what callers obtained
     * here.
     */
    public final byte[] getEncoded() {
        return encoded;
    }

    public final GostAlgParams getAlgorithm() {
        return algorithm;
    }

    public final int getVersion() {
        return version;
    }

    final void setKeyPair(EncodedKeyView keyPair) {
        this.keyPair = keyPair;
    }

    final EncodedKeyView getKeyPair() {
        return keyPair;
    }

    public XmlElement toXml() {
        XmlElement xml = new XmlElement(true);
        xml.setName("Entry");
        xml.setIntAttribute("version", version);
        xml.setAttribute("alias", info.key_alias);
        // The pattern keeps only day, month, year, hour and minute in the default time zone, so
        // seconds and milliseconds of created are lost on a toXml/fromXml round trip.
        xml.setAttribute("created",
            new SimpleDateFormat("dd.MM.yyyy HH:mm").format(created));

        XmlElement sys = new XmlElement(true);
        sys.setName("System");
        sys.setIntAttribute("id", info.system_id);
        sys.setAttribute("name", info.system_name);
        xml.addChild(sys);

        xml.addChild(crypto.getElement());

        XmlElement key = new XmlElement(true);
        key.setName("Key");
        key.setAttribute("id", info.key_id);
        // When no key bytes are held, the encoded attribute is omitted, and fromXml then leaves
        // encoded null.
        if (encoded != null)
            key.setAttribute("encoded", ParamCodec.toHexString(encoded));

        key.addChild(algorithmToXml());

        xml.addChild(key);

        return xml;
    }

    protected XmlElement algorithmToXml() {
        KeyInfoBase alg;
        // The choice of parameter wrapper rests only on the OID string. Each branch casts
        // algorithm to the concrete type that wrapper expects, so a mismatched object with a
        // matching OID fails with ClassCastException.
        if ("1.2.643.2.2.3".equals(algorithm.getOid())
            || "1.2.643.2.2.19".equals(algorithm.getOid())) {
            alg = new GostParams((GostCurveParams) algorithm);
        } else if ("1.2.643.7.1.1.1.2".equals(algorithm.getOid())
            || "1.2.643.7.1.1.1.1".equals(algorithm.getOid())) {
            alg = new Gost2012ParamsSpec((GostParameterSet) algorithm);
        } else if ("1.2.643.2.2.4".equals(algorithm.getOid())) {
            alg = new Gost94KeyInfo((GostParameterSpec) algorithm);
        } else {
            // Any OID outside the five listed makes serialisation fail with an unchecked
            // exception.
            throw new RuntimeException("unknown alg spec");
        }
        return alg.getParams();
    }

    public void fromXml(XmlElement xml) throws ParseException {
        // A missing version attribute reads as 201, not the 2013 that new entries write.
        version = xml.getIntAttribute("version", 201);

        // Uses the same minute-precision pattern as toXml. Text that does not match it raises
        // ParseException before any other field is touched.
        created =
            new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(xml.getAttribute("created"));

        // Replaces any earlier KeyInfo rather than updating it, so references held to the old
        // object are not affected.
        info = new KeyInfo();

        info.key_alias = xml.getAttribute("alias");

        XmlElement sys = xml.getChild("System");
        // A missing id becomes "-1", and non-numeric text such as "abc" falls into the catch. Both
        // end as system_id -1.
        String sysid = sys.getAttribute("id", "-1");
        try {
            info.system_id = Integer.parseInt(sysid);
        } catch ( NumberFormatException ignored) {
            info.system_id = -1;
        }
        info.system_name = sys.getAttribute("name", "");

        XmlElement key = xml.getChild("Key");
        info.key_id = key.getAttribute("id");
        if (key.getAttribute("encoded") != null)
            encoded = ParamCodec.fromHexString(key.getAttribute("encoded"));

        algorithm = parseAlgorithm(key.getChild("algorithm"));

        // Entries without a Crypto child fall back to the STANDARD provider. In both branches
        // info.crypto_type is set from the resulting provider id.
        XmlElement crypto = xml.getChild("Crypto");
        if (crypto != null) {
            this.crypto = CryptoConfig.fromXml(crypto);
            info.crypto_type = this.crypto.getCryptoId();
        } else {
            this.crypto = new CryptoConfig(CryptoProviderType.STANDARD);
            info.crypto_type = CryptoProviderType.STANDARD.getId();
        }
    }

    /**
     * False when the provider type is null, or when the factory classes it as crypto-com and no
     * key container is configured. True in every other case.
     */
    public final boolean isCryptoSet() {
        CryptoProviderType type = crypto.getCryptoType();
        if (type == null)
            return false;
        if (CryptoFactory.isCryptoCom(type)) {
            if (crypto.getKeyContainer() == null)
                return false;
        }
        return true;
    }

    /**
     * Delegates both parsing and the choice of parameter class to KeyInfoBase.fromParams.
     */
    protected GostAlgParams parseAlgorithm(XmlElement params) {
        KeyInfoBase key = KeyInfoBase.fromParams(params);
        return key.getKey();
    }

    /**
     * Zeroes the bytes in place rather than dropping the reference, so the array length stays the
     * same.
     */
    final void wipeEncoded() {
        if (null != encoded)
            for (int i = 0; i < encoded.length; i++)
                encoded[i] = 0;
    }

}
