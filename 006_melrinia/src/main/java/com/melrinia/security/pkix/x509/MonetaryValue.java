/*
 * Holds a currency, an amount and an exponent, and encodes them as a three-element sequence in
 * that order. The constructor and setCurrency apply the same rules: no null argument, and a
 * currency value of exactly three elements, so an instance never holds a currency of another
 * length. The amount and exponent setters check only for null, with no range check.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.asn1.ASN1String;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.ExtensionException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings("serial")
public class MonetaryValue extends TaggedPrimitive {

    private ASN1String currency;

    private AsnInteger amount;

    private AsnInteger exponent;

    public MonetaryValue(final ASN1String currency, final AsnInteger amount, final AsnInteger exponent)
            throws ExtensionException {
        super(MonetaryValue.class);
        PKIXUtils.verifyNotNull(currency, amount, exponent);
        // Example: a currency whose value has length 3 is accepted. Length 2 or 4 throws
        // ExtensionException before any field is assigned.
        if (currency.getValue().length != 3) {
            throw new ExtensionException("Currency must be 3 characters long");
        }

        this.currency = currency;
        this.amount = amount;
        this.exponent = exponent;
    }

    public ASN1String getCurrency() {
        return currency;
    }

    public void setCurrency(final ASN1String currency) throws ExtensionException {
        // The new value is logged before it is checked, so a rejected currency still appears in
        // the debug log.
        debug("currency = " + currency);
        PKIXUtils.verifyNotNull(currency);
        if (currency.getValue().length != 3) {
            throw new ExtensionException("Currency must be 3 characters long");
        }
        this.currency = currency;
    }

    public AsnInteger getAmount() {
        return amount;
    }

    public void setAmount(final AsnInteger amount) {
        debug("amount = " + amount);
        PKIXUtils.verifyNotNull(amount);
        this.amount = amount;
    }

    public AsnInteger getExponent() {
        return exponent;
    }

    public void setExponent(final AsnInteger exponent) {
        debug("exponent = " + exponent);
        PKIXUtils.verifyNotNull(exponent);
        this.exponent = exponent;
    }

    @Override
    public void encode(final Asn1Tag tag, final OutputStream os) throws IOException {
        // Fields are written in this fixed order on every call, so any change to the order alters
        // the encoded form.
        final ASN1Sequence enc = new ASN1Sequence();
        enc.add(currency);
        enc.add(amount);
        enc.add(exponent);
        enc.encode(tag, os);
    }

    @Override
    public String toString() {
        return "MonetaryValue [currency=" + currency + ", amount=" + amount + ", expontent=" + exponent + "]";
    }

    public static final Decoder2 TEMPLATE = new MonetaryValueDecoder();

}
