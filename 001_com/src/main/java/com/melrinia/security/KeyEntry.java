/*
 * Models one stored key entry and converts it to and from an XML Entry element, which holds a
 * System child, a Crypto child and a Key child containing an algorithm child. An entry is built
 * either from key data through the four-argument constructor, or empty and then filled by fromXml.
 * The nested AlgorithmSpec subclasses translate between algorithm parameter objects and the
 * algorithm element. When writing, the subclass is chosen by algorithm OID; when reading, it is
 * chosen by the element's name attribute. A private key can be attached separately, and
 * wipeEncoded zeroes the encoded key bytes in place.
 */
package com.melrinia.security;

import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.util.Utils;
import com.melrinia.util.XmlElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

class KeyEntry
{
    /**
     * Leaves every field except version unset; fromXml must run before the getters, toXml or
     * hasValidCrypto are used.
     */
    KeyEntry() {}

    public KeyEntry(
        KeyInfo keyInfo, CryptoConfig crypto,
        byte[] encoded, AlgParamSpec algParams)
    {
        this.keyInfo = keyInfo;
        this.crypto = crypto;
        // Writes the crypto id into the caller's KeyInfo object itself, so that object changes
        // too.
        this.keyInfo.crypto_type = crypto.getCryptoId();
        this.encoded = encoded;
        this.algParams = algParams;
        // The creation time is taken here; toXml keeps it only to the minute.
        this.created = new Date();
    }

    public final KeyInfo getKeyInfo()
    {
        return keyInfo;
    }

    public final CryptoConfig getCrypto()
    {
        return crypto;
    }

    public final byte[] getEncoded()
    {
        // Returns the internal array, so wipeEncoded later zeroes what callers already hold.
        return encoded;
    }

    public final AlgParamSpec getAlgParams()
    {
        return algParams;
    }

    public final int getVersion()
    {
        return version;
    }

    final void setPrivateKey(PrivateKey pKey)
    {
        this.privateKey = pKey;
    }

    final PrivateKey getPrivateKey()
    {
        return this.privateKey;
    }

    public XmlElement toXml()
    {
        // Children are added in the order System, Crypto, Key, and the algorithm element sits
        // inside Key.
        XmlElement entryElement = new XmlElement(true);
        entryElement.setName("Entry");
        entryElement.setIntAttribute("version", version);
        entryElement.setAttribute("alias", keyInfo.key_alias);
        /* set entry created time */
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        entryElement.setAttribute("created", sdf.format(this.created));
        /* set system element */
        XmlElement systemElement = new XmlElement(true);
        systemElement.setName("System");
        systemElement.setIntAttribute("id", keyInfo.system_id);
        systemElement.setAttribute("name", keyInfo.system_name);
        entryElement.addChild(systemElement);
        /* set crypto element */
        XmlElement cryptoElement = crypto.getElement();
        entryElement.addChild(cryptoElement);
        /* set key element */
        XmlElement keyElement = new XmlElement(true);
        keyElement.setName("Key");
        keyElement.setAttribute("id", keyInfo.key_id);
        // The encoded attribute is omitted when no key bytes are present, and fromXml then leaves
        // encoded null.
        if (encoded != null) {
            keyElement.setAttribute("encoded", Utils.bytesToHex(this.encoded));
        }
        XmlElement algElement = buildAlgorithm();
        keyElement.addChild(algElement);
        entryElement.addChild(keyElement);
        return entryElement;
    }

    /**
     * Builds the algorithm element matching the algorithm OID
     * of the key parameters.
     */
    protected XmlElement buildAlgorithm()
    {
        AlgorithmSpec spec = null;
        AlgParamSpec params = this.algParams;
        if ("1.2.643.2.2.3".equals(params.getAlgorithmOID()) ||
            "1.2.643.2.2.19".equals(params.getAlgorithmOID())) {
            spec = new Gost2001Spec((GOST3410ECParamsWrapper)params);
        } else if ("1.2.643.7.1.1.1.2".equals(params.getAlgorithmOID()) ||
                   "1.2.643.7.1.1.1.1".equals(params.getAlgorithmOID())) {
            spec = new Gost2012Spec((GOST3410ECParamsWrapper2012)params);
        } else if ("1.2.643.2.2.4".equals(params.getAlgorithmOID())) {
            spec = new Gost94Spec((GOST3410ParamsWrapper)params);
        } else {
            throw new RuntimeException("unknown alg spec");
        }
        return spec.toXml();
    }

    public void fromXml(XmlElement entryElement)
        throws ParseException
    {
        /* search version attribute */
        this.version = entryElement.getIntAttribute("version", 201);
        /* search created attribute */
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        this.created = sdf.parse(entryElement.getStringAttribute("created"));
        /* create new keyinfo object */
        this.keyInfo = new KeyInfo();
        this.keyInfo.key_alias = entryElement.getStringAttribute("alias");
        /* fetch system info */
        XmlElement systemElement = entryElement.getSingleNode("System");
        // A missing or non-numeric system id becomes -1 through the default and the catch below.
        String _systemID = systemElement.getStringAttribute("id", "-1");
        try {
            this.keyInfo.system_id = Integer.parseInt(_systemID);
        } catch (NumberFormatException e) {
            this.keyInfo.system_id = -1;
        }
        this.keyInfo.system_name =
            systemElement.getStringAttribute("name", "");
        /* fetch key/algorithm */
        XmlElement keyElement = entryElement.getSingleNode("Key");
        this.keyInfo.key_id = keyElement.getStringAttribute("id");
        if (keyElement.getStringAttribute("encoded") != null) {
            this.encoded = Utils.hexToBytes(
                keyElement.getStringAttribute("encoded"));
        }
        /* parse algorithm spec */
        XmlElement algElement = keyElement.getSingleNode("algorithm");
        // The algorithm element is parsed before the crypto element; a parse failure throws before
        // crypto is set.
        this.algParams = parseAlgorithm(algElement);
        /* try to fetch crypto provider */
        XmlElement cryptoElement = entryElement.getSingleNode("Crypto");
        // Without a Crypto element the entry falls back to the STANDARD crypto type, and the
        // KeyInfo crypto id is set to match.
        if (cryptoElement != null) {
            this.crypto = CryptoConfig.fromXml(cryptoElement);
            this.keyInfo.crypto_type = crypto.getCryptoId();
        } else {
            this.crypto = new CryptoConfig(CryptoFactory.CryptoType.STANDARD);
            this.keyInfo.crypto_type = CryptoFactory.CryptoType.STANDARD.getId();
        }
    }

    /**
     * Method make some checks about crypto configuration integrity
     * @return true if crypto is usable
     */
    public final boolean hasValidCrypto()
    {
        // A null crypto type makes the entry unusable. A crypto com type is usable only when its
        // configuration names a key container.
        CryptoFactory.CryptoType cType = this.crypto.getCryptoType();
        if (cType == null)
            return false;
        /* check crypto com config */
        if (CryptoFactory.isCryptoCom(cType) &&
            (this.crypto.getKeyContainer() == null))
            return false;
        return true;
    }

    /**
     * Method parse algorithm specification
     * @param algElement common xml-fragment for algorithm
     * @return AlgParamSpec instance
     */
    protected AlgParamSpec parseAlgorithm(XmlElement algElement)
    {
        // The spec class is chosen from the element, and its parameters are built from it.
        return AlgorithmSpec.parse2(algElement).getParams2();
    }

    final void wipeEncoded()
    {
        // Zeroes the array in place rather than dropping it, so every holder of the getEncoded
        // array sees zeros.
        if (this.encoded != null)
            for (int i = 0; i < encoded.length; i++)
                encoded[i] = 0;
    }

    /**
     * Algorithm parameter specifications and their xml form
     */
    abstract static class AlgorithmSpec
    {
        /**
         * Subclasses built from parameters create their element lazily in toXml. Those built from
         * XML create their parameters lazily in getParams2, and both results are cached in the
         * fields below.
         */
        public abstract AlgParamSpec getParams2();
        public abstract XmlElement toXml();
        protected AlgorithmSpec(AlgParamSpec p)
        {
            this.params = p;
        }
        protected AlgorithmSpec(XmlElement e)
        {
            // The IllegalArgumentException thrown here and in subclass constructors is how parse2
            // detects a non-matching element.
            if (!"algorithm".equalsIgnoreCase(e.getName()))
                throw new IllegalArgumentException(String.valueOf(e));
            this.element = e;
        }
        /**
         * Tries the 94, then 2001, then 2012 spec, and the first constructor that does not throw
         * wins; if all three reject the element, an IllegalArgumentException carrying it is
         * thrown.
         */
        public static AlgorithmSpec parse2(XmlElement e)
        {
            try {
                return new Gost94Spec(e);
            } catch (IllegalArgumentException is) {
                /* not GOST R 34.10-94, try next */
            }
            try {
                return new Gost2001Spec(e);
            } catch (IllegalArgumentException is) {
                /* not GOST R 34.10-2001, try next */
            }
            try {
                return new Gost2012Spec(e);
            } catch (IllegalArgumentException is) {
                /* not GOST R 34.10-2012 either */
            }
            throw new IllegalArgumentException(String.valueOf(e));
        }
        protected AlgParamSpec params;
        protected XmlElement element;
    }

    static final class Gost2001Spec extends AlgorithmSpec
    {
        public Gost2001Spec(GOST3410ECParamsWrapper algParams) {
            super(algParams);
        }

        public Gost2001Spec(XmlElement element) {
            super(element);
            String alg = element.getStringAttribute("name");
            // Only the exact name GOST R 34.10-2001 is accepted.
            if (!"GOST R 34.10-2001".equals(alg))
                throw new IllegalArgumentException(String.valueOf(element));
        }

        @Override
        public final AlgParamSpec getParams2()
        {
            // Parameters given to the constructor, or already parsed, are returned without reading
            // the element again.
            if (params != null)
                return params;
            // Reads the P, A, B, Q, Px and Py children as hex; the same names are written by toXml
            // below.
            Properties _params = Utils.collectParams(element);
            byte[] _P = Utils.hexToBytes(_params.getProperty("P"));
            byte[] _A = Utils.hexToBytes(_params.getProperty("A"));
            byte[] _B = Utils.hexToBytes(_params.getProperty("B"));
            byte[] _Q = Utils.hexToBytes(_params.getProperty("Q"));
            byte[] _x = Utils.hexToBytes(_params.getProperty("Px"));
            byte[] _y = Utils.hexToBytes(_params.getProperty("Py"));
            this.params = new GOST3410ECParamsWrapper(_P, _A, _B, _Q, _x, _y);
            return this.params;
        }

        @Override
        public final XmlElement toXml()
        {
            // An element parsed from XML, or built earlier, is returned as-is rather than rebuilt
            // from the parameters.
            if (this.element != null)
                return this.element;
            this.element = new XmlElement(true);
            this.element.setName("algorithm");
            this.element.setAttribute("name", "GOST R 34.10-2001");
            GOST3410ECParamsWrapper _params = (GOST3410ECParamsWrapper)params;
            XmlElement paramElement = null;
            paramElement = Utils.createParam("P",Utils.bytesToHex(_params.getP()));
            this.element.addChild(paramElement);
            paramElement = Utils.createParam("A",Utils.bytesToHex(_params.getA()));
            this.element.addChild(paramElement);
            paramElement = Utils.createParam("B",Utils.bytesToHex(_params.getB()));
            this.element.addChild(paramElement);
            paramElement = Utils.createParam("Q",Utils.bytesToHex(_params.getQ()));
            this.element.addChild(paramElement);
            paramElement = Utils.createParam("Px",Utils.bytesToHex(_params.getPx()));
            this.element.addChild(paramElement);
            paramElement = Utils.createParam("Py",Utils.bytesToHex(_params.getPy()));
            this.element.addChild(paramElement);
            return this.element;
        }
    }

    static final class Gost2012Spec extends AlgorithmSpec
    {
        public Gost2012Spec(GOST3410ECParamsWrapper2012 params) {
            super(params);
        }

        public Gost2012Spec(XmlElement element) {
            super(element);
            String alg = element.getStringAttribute("name");
            // The combined signature/hash names are reduced to the plain 512 or 256 names, and
            // only those two pass the check below.
            if ("GOST R 34.10-2012-512/GOST R 34.11-2012-512".equals(alg))
                alg = "GOST R 34.10-2012-512";
            if ("GOST R 34.10-2012-256/GOST R 34.11-2012-256".equals(alg))
                alg = "GOST R 34.10-2012-256";
            if (!"GOST R 34.10-2012-512".equals(alg) &&
                !"GOST R 34.10-2012-256".equals(alg))
                throw new IllegalArgumentException(String.valueOf(element));
            String alg_oid = element.getStringAttribute("OID");
            // When an OID attribute is present, the parameters come from that OID and getParams2
            // never reads the P, A, B, Q, Px and Py children.
            if (alg_oid != null) {
                this.params = new GOST3410ECParamsWrapper2012(alg_oid);
            }
        }

        @Override
        public final AlgParamSpec getParams2()
        {
            if (params != null)
                return params;
            Properties _params = Utils.collectParams(element);
            byte[] _P = Utils.hexToBytes(_params.getProperty("P"));
            byte[] _A = Utils.hexToBytes(_params.getProperty("A"));
            byte[] _B = Utils.hexToBytes(_params.getProperty("B"));
            byte[] _Q = Utils.hexToBytes(_params.getProperty("Q"));
            byte[] _x = Utils.hexToBytes(_params.getProperty("Px"));
            byte[] _y = Utils.hexToBytes(_params.getProperty("Py"));
            this.params = new GOST3410ECParamsWrapper2012(_P, _A, _B, _Q, _x, _y);
            return this.params;
        }

        @Override
        public final XmlElement toXml()
        {
            if (this.element != null)
                return this.element;
            this.element = new XmlElement(true);
            this.element.setName("algorithm");
            // The OID attribute comes from getOID, while the name label below depends on
            // getAlgorithmOID; any algorithm OID other than the 512 one gets the 256 label.
            this.element.setAttribute("OID", params.getOID());
            GOST3410ECParamsWrapper2012 _params = (GOST3410ECParamsWrapper2012)params;
            this.element.setAttribute("name", ("1.2.643.7.1.1.1.2".equals(_params.getAlgorithmOID()) ?
                "GOST R 34.10-2012-512/GOST R 34.11-2012-512" :
                "GOST R 34.10-2012-256/GOST R 34.11-2012-256"));
            XmlElement paramElement = null;
            paramElement = Utils.createParam("P",Utils.bytesToHex(_params.getP()));
            this.element.addChild(paramElement);
            paramElement = Utils.createParam("A",Utils.bytesToHex(_params.getA()));
            this.element.addChild(paramElement);
            paramElement = Utils.createParam("B",Utils.bytesToHex(_params.getB()));
            this.element.addChild(paramElement);
            paramElement = Utils.createParam("Q",Utils.bytesToHex(_params.getQ()));
            this.element.addChild(paramElement);
            paramElement = Utils.createParam("Px",Utils.bytesToHex(_params.getPx()));
            this.element.addChild(paramElement);
            paramElement = Utils.createParam("Py",Utils.bytesToHex(_params.getPy()));
            this.element.addChild(paramElement);
            return this.element;
        }
    }

    static final class Gost94Spec extends AlgorithmSpec
    {
        public Gost94Spec(GOST3410ParamsWrapper algParams) {
            super(algParams);
        }

        public Gost94Spec(XmlElement element) {
            super(element);
            String alg = element.getStringAttribute("name");
            // Accepts both the short name GOST and the full name GOST R 34.10-94.
            if (!"GOST".equals(alg) && !"GOST R 34.10-94".equals(alg))
                throw new IllegalArgumentException(String.valueOf(element));
        }

        @Override
        public final AlgParamSpec getParams2()
        {
            if (params != null)
                return params;
            Properties _params = Utils.collectParams(element);
            // Only P, Q and A are read, matching the three children that toXml writes.
            byte[] _P = Utils.hexToBytes(_params.getProperty("P"));
            byte[] _Q = Utils.hexToBytes(_params.getProperty("Q"));
            byte[] _A = Utils.hexToBytes(_params.getProperty("A"));
            this.params = new GOST3410ParamsWrapper(_P, _Q, _A);
            return this.params;
        }

        @Override
        public final XmlElement toXml()
        {
            if (this.element != null)
                return this.element;
            this.element = new XmlElement(true);
            this.element.setName("algorithm");
            this.element.setAttribute("name", "GOST R 34.10-94");
            GOST3410ParamsWrapper _params = (GOST3410ParamsWrapper)params;
            // The values are read from the wrapped GOST3410Params rather than directly from the
            // wrapper.
            GOST3410Params _noparams = _params.getParams();
            XmlElement elmP = Utils.createParam("P",Utils.bytesToHex(_noparams.getP()));
            XmlElement elmQ = Utils.createParam("Q",Utils.bytesToHex(_noparams.getQ()));
            XmlElement elmA = Utils.createParam("A",Utils.bytesToHex(_noparams.getA()));
            this.element.addChild(elmP);
            this.element.addChild(elmQ);
            this.element.addChild(elmA);
            return this.element;
        }
    }

    protected KeyInfo keyInfo;
    private CryptoConfig crypto;
    private byte[] encoded;
    protected AlgParamSpec algParams;
    protected Date created;
    /**
     * private key instance attached to this entry
     */
    private PrivateKey privateKey;
    /**
     * Default for entries created in code; fromXml overwrites it with the attribute value or 201.
     */
    private int version = 2013;
}
