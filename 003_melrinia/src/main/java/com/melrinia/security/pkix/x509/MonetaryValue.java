/*
 * Holds a currency code, an amount and an exponent, and encodes them as a sequence in that order.
 * The constructor and setCurrency both require a currency of exactly three characters and throw
 * SignerException otherwise. Every setter logs its argument through debug before the null check.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BerCharString;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.exception.SignerException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class MonetaryValue extends PrimitiveBase {
    private BerCharString currency;

    private AsnInteger amount;

    private AsnInteger exponent;

    public MonetaryValue(BerCharString currency, AsnInteger amount,
            AsnInteger exponent) throws SignerException {
        super(MonetaryValue.class);
        PKIXUtils.verifyNotNull(currency, amount, exponent);
        // The length comes from getChars, so a value such as "EUR" passes, while a two- or
        // four-character string throws before any field is set.
        if (currency.getChars().length != 3) {
            throw new SignerException("Currency must be 3 characters long");
        }
        this.currency = currency;
        this.amount = amount;
        this.exponent = exponent;
    }

    public BerCharString getCurrency() {
        return currency;
    }

    public void setCurrency(BerCharString currency) throws SignerException {
        debug( "currency = " + currency );
        PKIXUtils.verifyNotNull(currency);
        // This is the same check as in the constructor. On failure the old currency is kept,
        // because the assignment comes after the check.
        if (currency.getChars().length != 3) {
            throw new SignerException("Currency must be 3 characters long");
        }
        this.currency = currency;
    }

    public AsnInteger getAmount() {
        return amount;
    }

    public void setAmount(AsnInteger amount) {
        debug( "amount = " + amount );
        PKIXUtils.verifyNotNull(amount);
        this.amount = amount;
    }

    public AsnInteger getExponent() {
        return exponent;
    }

    public void setExponent(AsnInteger exponent) {
        debug( "exponent = " + exponent );
        PKIXUtils.verifyNotNull(exponent);
        this.exponent = exponent;
    }

    public static final Decoder2 DECODER = new MonetaryValueDecoder();

    @Override
    public void encode(Asn1Tag type, OutputStream stream) throws IOException {
        // Amount and exponent are written as two separate integers, each in its own position after
        // the currency.
        ASN1Sequence seq = new ASN1Sequence();
        seq.add(currency);
        seq.add(amount);
        seq.add(exponent);
        seq.encode(type, stream);
    }

    @Override
    public String toString() {
        return "MonetaryValue [currency=" + currency + ", amount=" + amount
                + ", expontent=" + exponent + "]";
    }
}
