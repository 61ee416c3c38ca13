package com.melrinia.security;

import com.melrinia.ui.ByteCodec;
import com.melrinia.util.XmlElement;
import com.melrinia.security.gost.Gost3410PrivateKey;

import java.util.Properties;

class GostR3410ParamHolder extends AlgParams {

    public GostR3410ParamHolder(Gost3410PrivateKey key) {
        super(key);
    }

    public GostR3410ParamHolder(XmlElement el) {
        super(el);
        // Only elements named "GOST R 34.10-2001" are accepted, the same name getEncodedParams
        // writes.
        if (!"GOST R 34.10-2001".equals(el.getAttribute("name"))) {
            throw new IllegalArgumentException("" + el);
        }
    }

    @Override
    public AlgParamSpec getParamSpec() {
        // The spec is decoded once and cached; encodedParams must be set when spec is null.
        if (spec != null) {
            return spec;
        }

        // initialize
        Properties props = ByteCodec.toProperties(encodedParams);
        byte[] prime = ByteCodec.decodeBytes(props.getProperty("P"));
        byte[] a = ByteCodec.decodeBytes(props.getProperty("A"));
        byte[] b = ByteCodec.decodeBytes(props.getProperty("B"));
        byte[] q = ByteCodec.decodeBytes(props.getProperty("Q"));
        byte[] x = ByteCodec.decodeBytes(props.getProperty("Px"));
        byte[] y = ByteCodec.decodeBytes(props.getProperty("Py"));

        // The six property names P, A, B, Q, Px and Py must match those written by
        // getEncodedParams.
        spec = new Gost3410PrivateKey(prime, a, b, q, x, y);
        return spec;
    }

    @Override
    public XmlElement getEncodedParams() {
        if (encodedParams != null) {
            return encodedParams;
        }

        encodedParams = new XmlElement(true);
        encodedParams.setName("algorithm");           // tag
        encodedParams.setAttribute("name", "GOST R 34.10-2001");   // algorithm name

        // Assumes the spec is a Gost3410PrivateKey; any other type fails this cast.
        Gost3410PrivateKey key = (Gost3410PrivateKey) spec;
        encodedParams.addChild(ByteCodec.createProperty("P", ByteCodec.encodeBytes(key.getP())));
        encodedParams.addChild(ByteCodec.createProperty("A", ByteCodec.encodeBytes(key.getA())));
        encodedParams.addChild(ByteCodec.createProperty("B", ByteCodec.encodeBytes(key.getB())));
        encodedParams.addChild(ByteCodec.createProperty("Q", ByteCodec.encodeBytes(key.getQ())));
        encodedParams.addChild(ByteCodec.createProperty("Px", ByteCodec.encodeBytes(key.getX())));
        encodedParams.addChild(ByteCodec.createProperty("Py", ByteCodec.encodeBytes(key.getY())));

        return encodedParams;
    }
}
