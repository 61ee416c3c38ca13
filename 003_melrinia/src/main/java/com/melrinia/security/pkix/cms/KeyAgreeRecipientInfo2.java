/*
 * Pairs a key-agreement recipient identifier with the encrypted key meant for that recipient. The
 * pair is encoded as a two-element SEQUENCE with the identifier first. Instances are built
 * directly from the two parts or parsed from BER by decode through CODEC, and decoding errors are
 * rethrown as PKIXException. The identifier decides, through its own tag, which recipient choice
 * appears in the encoding.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class KeyAgreeRecipientInfo2 extends PrimitiveBase{
    
    public static final Decoder2 CODEC=new KeyAgreeRecipientParser();

    /**
     * @param recipientIdentifier the recipientIdentifier to set
     */
    public void setRecipientIdentifier(KeyAgreeRecipientIdentifier recipientIdentifier) {
        this.recipientIdentifier = recipientIdentifier;
    }

    /**
     * @param encryptedKey the encryptedKey to set
     */
    public void setEncryptedKey(OctetStringValue encryptedKey) {
        this.encryptedKey = encryptedKey;
    }
    private KeyAgreeRecipientIdentifier recipientIdentifier;

    private OctetStringValue  encryptedKey;
    
    /**
     * Both parts are null-checked together and then stored by reference.
     */
    public KeyAgreeRecipientInfo2(KeyAgreeRecipientIdentifier kagri,OctetStringValue encryptedKey){
        super(KeyAgreeRecipientInfo2.class);
        PKIXUtils.verifyNotNull(kagri,encryptedKey);
        this.recipientIdentifier=kagri;
        this.encryptedKey=encryptedKey;
    }

    /**
     * @return the recipientIdentifier
     */
    public KeyAgreeRecipientIdentifier getRecipientIdentifier() {
        return recipientIdentifier;
    }

    /**
     * @return the encryptedKey
     */
    public OctetStringValue getEncryptedKey() {
        return encryptedKey;
    }
    
    
    /**
     * The result of CODEC is cast to this class. A DecodingException becomes a PKIXException
     * marked INCORRECT_DECODING_ASN1, with the cause kept.
     */
    public static KeyAgreeRecipientInfo2 decode(byte[] data) throws PKIXException{
        try {
            return (KeyAgreeRecipientInfo2) BerUtil.decode(CODEC, data);
        } catch (DecodingException ex) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1,ex);
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        
        // The identifier is added before the key, and the identifier's getTag distinguishes its
        // two choices in the encoded form.
        ASN1Sequence RecipientEncryptedKey=new ASN1Sequence();
        
        RecipientEncryptedKey.addElement(recipientIdentifier);
        RecipientEncryptedKey.addElement(encryptedKey);
        
        // The tag passed in applies to the outer sequence only.
        RecipientEncryptedKey.encode(tag, out);
    }

}
