/*
 * Converts between a Gost2001ParamSet and an XML "algorithm" element carrying P, Q and A as hex
 * parameters. Each form is built lazily from the other and cached in the spec and encodedParams
 * fields, so repeated calls return the same object. Reading accepts two algorithm names, but
 * writing always uses "GOST R 34.10-94".
 */
package com.melrinia.security;

import com.melrinia.ui.ParamCodec;
import com.melrinia.ui.CurveParams;
import com.melrinia.util.XmlElement;
import com.melrinia.security.gost.Gost2001ParamSet;

import java.util.Properties;

/**
 * Параметры алгоритма ГОСТ Р 34.10-94 и их представление в XML. 
 */
class MacAlgParams extends AlgParams
{

    /**
     * Создание на основе спецификации ключа.
     */
    public MacAlgParams( Gost2001ParamSet spec )
    {
        super(spec);
    }

    /**
     * Конструктор по прочтённому из дерева содержимому.
     */
    public MacAlgParams( XmlElement content )
    {
        super(content);
        String alg = content.getAttribute("name");
        // Any other name, including null, throws IllegalArgumentException with the element's text.
        if( !("GOST".equals(alg) || "GOST R 34.10-94".equals(alg)) )
            throw new IllegalArgumentException(content + "");
    }

    @Override
    public AlgParamSpec getParamSpec()
    {
        if( spec != null )
            return spec;
        // разобрать на компоненты
        Properties input = 
            ParamCodec.toProperties(encodedParams);
        byte[] P = ParamCodec.fromHexString( input.getProperty("P") );
        byte[] Q = ParamCodec.fromHexString( input.getProperty("Q") );
        byte[] A = ParamCodec.fromHexString( input.getProperty("A") );
        spec = new Gost2001ParamSet(P, Q, A);
        return spec;
    }

    @Override
    public XmlElement getEncodedParams()
    {
        if( encodedParams != null )
            return encodedParams;
        
        encodedParams = new XmlElement(true);
        encodedParams.setName("algorithm");
        encodedParams.setAttribute("name", "GOST R 34.10-94");
        // The cast relies on spec being a Gost2001ParamSet, which the spec constructor guarantees;
        // an object read from XML already has encodedParams, so it returns earlier.
        CurveParams params = ((Gost2001ParamSet)spec).getCurveParams();
        encodedParams.addChild(
            ParamCodec.createParam("P", ParamCodec.toHexString(params.getPrime())));
        encodedParams.addChild(
            ParamCodec.createParam("Q", ParamCodec.toHexString(params.getOrder())));
        encodedParams.addChild(
            ParamCodec.createParam("A",
                ParamCodec.toHexString(params.getGenerator())));
        return encodedParams;
    }

}
