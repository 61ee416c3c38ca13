/*
 * Encodes and decodes elliptic-curve signature parameters for the two GOST R 34.10-2012 sizes as
 * an algorithm XmlElement. Reading accepts either the short or the combined algorithm name, and
 * builds the key spec from the OID when one is given. Otherwise getParamSpec decodes the six hex
 * parameters P, A, B, Q, Px and Py on demand. getEncodedParams writes the combined name, the OID
 * and those six parameters, and both getters cache their result.
 */
package com.melrinia.security;

import com.melrinia.security.gost.GostKeySpec;
import com.melrinia.ui.ParamCodec;
import com.melrinia.util.XmlElement;

import java.util.Properties;

class SignatureAlgParams extends AlgParams {
    public SignatureAlgParams(GostKeySpec p) {
        super(p);
    }

    public SignatureAlgParams(XmlElement n) {
        super(n);

        // The combined names that getEncodedParams writes are mapped to the short form here, and
        // any other name throws.
        String algName = n.getAttribute("name");
        if ("GOST R 34.10-2012-512/GOST R 34.11-2012-512".equals(algName))
            algName = "GOST R 34.10-2012-512";
        if ("GOST R 34.10-2012-256/GOST R 34.11-2012-256".equals(algName))
            algName = "GOST R 34.10-2012-256";
        if (!("GOST R 34.10-2012-512".equals(algName) || "GOST R 34.10-2012-256".equals(algName)))
            throw new IllegalArgumentException("" + n);

        String oid = n.getAttribute("OID");
        if (oid != null) {
            this.spec = new GostKeySpec(oid);
        }
    }

    @Override
    public AlgParamSpec getParamSpec() {
        if (spec != null) {
            return spec;
        }

        Properties p = ParamCodec.toProperties(encodedParams);

        // The hex of property P goes to the first GostKeySpec argument, followed by A, B, Q and
        // the point coordinates Px and Py, in the order getEncodedParams writes them.
        byte A[] = ParamCodec.fromHexString(p.getProperty("P"));
        byte B[] = ParamCodec.fromHexString(p.getProperty("A"));
        byte C[] = ParamCodec.fromHexString(p.getProperty("B"));
        byte Q[] = ParamCodec.fromHexString(p.getProperty("Q"));

        byte x[] = ParamCodec.fromHexString(p.getProperty("Px"));
        byte y[] = ParamCodec.fromHexString(p.getProperty("Py"));

        spec = new GostKeySpec(A, B, C, Q, x, y);
        return spec;
    }

    @Override
    public XmlElement getEncodedParams() {
        if (encodedParams != null) {
            return encodedParams;
        }

        encodedParams = new XmlElement(true);
        encodedParams.setName("algorithm");

        encodedParams.setAttribute("OID", spec.getOID());

        GostKeySpec gostSpec = (GostKeySpec) spec;
        // This algorithm OID selects the 512 name and any other OID the 256 name, so a spec of any
        // other algorithm is labelled 256.
        if ("1.2.643.7.1.1.1.2".equals(gostSpec.getAlgorithmOID()))
            encodedParams.setAttribute("name", "GOST R 34.10-2012-512/GOST R 34.11-2012-512");
        else
            encodedParams.setAttribute("name", "GOST R 34.10-2012-256/GOST R 34.11-2012-256");

        encodedParams.addChild(
                ParamCodec.createParam("P", ParamCodec.toHexString(gostSpec.getP())));
        encodedParams.addChild(
                ParamCodec.createParam("A", ParamCodec.toHexString(gostSpec.getA())));
        encodedParams.addChild(
                ParamCodec.createParam("B", ParamCodec.toHexString(gostSpec.getB())));
        encodedParams.addChild(
                ParamCodec.createParam("Q", ParamCodec.toHexString(gostSpec.getQ())));

        encodedParams.addChild(
                ParamCodec.createParam("Px", ParamCodec.toHexString(gostSpec.getPx())));
        encodedParams.addChild(
                ParamCodec.createParam("Py", ParamCodec.toHexString(gostSpec.getPy())));

        return encodedParams;
    }
}
