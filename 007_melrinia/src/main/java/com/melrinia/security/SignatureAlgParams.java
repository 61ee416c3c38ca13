package com.melrinia.security;

import com.melrinia.security.gost.GostKeySpec;
import com.melrinia.ui.ByteCodec;
import com.melrinia.util.XmlElement;

import java.util.Properties;

/**
 * Signature parameters for GOST R 34.10-2012 with 256 or 512 bit keys, read from or written to an
 * "algorithm" element.
 */
class SignatureAlgParams extends AlgParams {
    public SignatureAlgParams(GostKeySpec p) {
        super(p);
    }

    public SignatureAlgParams(XmlElement n) {
        super(n);

        // Combined signature/hash names are reduced to the signature name. Any other name is
        // rejected.
        String algName = n.getAttribute("name");
        if ("GOST R 34.10-2012-512/GOST R 34.11-2012-512".equals(algName))
            algName = "GOST R 34.10-2012-512";
        if ("GOST R 34.10-2012-256/GOST R 34.11-2012-256".equals(algName))
            algName = "GOST R 34.10-2012-256";
        if (!("GOST R 34.10-2012-512".equals(algName) || "GOST R 34.10-2012-256".equals(algName)))
            throw new IllegalArgumentException("" + n);

        String oid = n.getAttribute("OID");
        // Without an OID, spec stays null, and getParamSpec builds it later from the child values.
        if (oid != null) {
            this.spec = new GostKeySpec(oid);
        }
    }

    @Override
    public AlgParamSpec getParamSpec() {
        if (spec != null) {
            return spec;
        }

        Properties p = ByteCodec.toProperties(encodedParams);

        // The variable letters lag the property names. Constructor arguments go in the order P, A,
        // B, Q, Px, Py.
        byte A[] = ByteCodec.decode(p.getProperty("P"));
        byte B[] = ByteCodec.decode(p.getProperty("A"));
        byte C[] = ByteCodec.decode(p.getProperty("B"));
        byte Q[] = ByteCodec.decode(p.getProperty("Q"));

        byte x[] = ByteCodec.decode(p.getProperty("Px"));
        byte y[] = ByteCodec.decode(p.getProperty("Py"));

        spec = new GostKeySpec(A, B, C, Q, x, y);
        return spec;
    }

    @Override
    public XmlElement getEncodedParams() {
        // The cached element is returned itself, so changes to it persist.
        if (encodedParams != null) {
            return encodedParams;
        }

        encodedParams = new XmlElement(true);
        encodedParams.setName("algorithm");

        encodedParams.setAttribute("OID", spec.getOID());

        // Any algorithm OID other than the 512-bit one is written under the 256-bit name.
        GostKeySpec gostSpec = (GostKeySpec) spec;
        if ("1.2.643.7.1.1.1.2".equals(gostSpec.getAlgorithmOID()))
            encodedParams.setAttribute("name", "GOST R 34.10-2012-512/GOST R 34.11-2012-512");
        else
            encodedParams.setAttribute("name", "GOST R 34.10-2012-256/GOST R 34.11-2012-256");

        encodedParams.addChild(
                ByteCodec.createNode("P", ByteCodec.encode(gostSpec.getP())));
        encodedParams.addChild(
                ByteCodec.createNode("A", ByteCodec.encode(gostSpec.getA())));
        encodedParams.addChild(
                ByteCodec.createNode("B", ByteCodec.encode(gostSpec.getB())));
        encodedParams.addChild(
                ByteCodec.createNode("Q", ByteCodec.encode(gostSpec.getQ())));

        encodedParams.addChild(
                ByteCodec.createNode("Px", ByteCodec.encode(gostSpec.getPx())));
        encodedParams.addChild(
                ByteCodec.createNode("Py", ByteCodec.encode(gostSpec.getPy())));

        return encodedParams;
    }
}
