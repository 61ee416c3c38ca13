/*
 * Converts GOST R 34.10-2001 curve parameters between a Gost3410PrivateKey spec and an "algorithm"
 * XmlElement holding six hex params: P, A, B, Q, Px and Py. Both directions are lazy and cached in
 * the inherited spec and encodedParams fields. getParamSpec parses the XML once, and
 * getEncodedParams builds the XML from the spec once.
 */
package com.melrinia.security;

import com.melrinia.ui.ParamCodec;
import com.melrinia.util.XmlElement;
import com.melrinia.security.gost.Gost3410PrivateKey;

import java.util.Properties;

class GostR3410ParamHolder extends AlgParams {

    public GostR3410ParamHolder(Gost3410PrivateKey key) {
        super(key);
    }

    public GostR3410ParamHolder(XmlElement el) {
        super(el);
        // The name is checked after super(el), so elements for any other algorithm are rejected
        // with an IllegalArgumentException carrying the element text.
        if (!"GOST R 34.10-2001".equals(el.getAttribute("name"))) {
            throw new IllegalArgumentException("" + el);
        }
    }

    @Override
    public AlgParamSpec getParamSpec() {
        if (spec != null) {
            return spec;
        }

        // initialize
        Properties props = ParamCodec.toProperties(encodedParams);
        // These param names must match the ones getEncodedParams writes, so that encoding and
        // parsing round-trip.
        byte[] prime = ParamCodec.fromHexString(props.getProperty("P"));
        byte[] a = ParamCodec.fromHexString(props.getProperty("A"));
        byte[] b = ParamCodec.fromHexString(props.getProperty("B"));
        byte[] q = ParamCodec.fromHexString(props.getProperty("Q"));
        byte[] x = ParamCodec.fromHexString(props.getProperty("Px"));
        byte[] y = ParamCodec.fromHexString(props.getProperty("Py"));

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

        // The cast assumes spec holds a Gost3410PrivateKey; any other spec type throws
        // ClassCastException here.
        Gost3410PrivateKey key = (Gost3410PrivateKey) spec;
        encodedParams.addChild(ParamCodec.createParam("P", ParamCodec.toHexString(key.getP())));
        encodedParams.addChild(ParamCodec.createParam("A", ParamCodec.toHexString(key.getA())));
        encodedParams.addChild(ParamCodec.createParam("B", ParamCodec.toHexString(key.getB())));
        encodedParams.addChild(ParamCodec.createParam("Q", ParamCodec.toHexString(key.getQ())));
        encodedParams.addChild(ParamCodec.createParam("Px", ParamCodec.toHexString(key.getX())));
        encodedParams.addChild(ParamCodec.createParam("Py", ParamCodec.toHexString(key.getY())));

        return encodedParams;
    }
}
