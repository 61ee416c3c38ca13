/*
 * Wraps one of five recipient alternatives (key transport, key agreement, KEK, password and other)
 * together with a Type marker that fixes which one is held. The factories pair each marker with
 * its parameter class, and fromBytes goes through DECODER and BerUtil.decode. getTag and
 * typeForTag translate between markers and tag numbers, so a decoded value gets back the marker it
 * was encoded with. Typed getters cover key transport and key agreement, each returning null
 * unless the marker matches.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.cms.AlgorithmIdentifiers;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive2;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.util.Asn1Assert;

public class RecipientInfo extends TaggedPrimitive2 {
    /**
     * fromBytes casts the object BerUtil.decode builds with this decoder to RecipientInfo, so the
     * decoder must yield instances of this class.
     */
    public static final Decoder2 DECODER = new RecipientInfoDecoder();

    public static RecipientInfo ofKeyTransRecipientInfo(KeyTransRecipientInfo keyTransRecipientInfo) {
        return new RecipientInfo(RecipientInfo.Type.KEY_TRANS_RECIPIENT_INFO, keyTransRecipientInfo);
    }

    /**
     * Stores the argument under KEY_ARGEE_RECIPIENT_INFO, the marker getKeyAgreeRecipientInfo
     * checks before casting wrapped back to OriginatorInfo.
     */
    public static RecipientInfo ofKeyAgreeRecipientInfo(OriginatorInfo keyAgreeRecipientInfo) {
        return new RecipientInfo(RecipientInfo.Type.KEY_ARGEE_RECIPIENT_INFO, keyAgreeRecipientInfo);
    }

    /**
     * The KEK, password and other factories all take AlgorithmIdentifiers and differ only in the
     * marker, which alone sets the tag number 2, 3 or 4 that getTag reports.
     */
    public static RecipientInfo ofKekRecipientInfo(AlgorithmIdentifiers kekRecipientInfo) {
        return new RecipientInfo(RecipientInfo.Type.KEK_RECIPIENT_INFO, kekRecipientInfo);
    }

    public static RecipientInfo ofPasswordRecipientInfo(AlgorithmIdentifiers passwordRecipientInfo) {
        return new RecipientInfo(RecipientInfo.Type.PASSWORD_RECIPIENT_INFO, passwordRecipientInfo);
    }

    public static RecipientInfo ofOtherRecipientInfo(AlgorithmIdentifiers otherRecipientInfo) {
        return new RecipientInfo(RecipientInfo.Type.OTHER_RECIPIENT_INFO, otherRecipientInfo);
    }

    /**
     * DecodingException from decoding is rethrown as PKIXException with code 2.
     */
    public static RecipientInfo fromBytes(byte[] recipientInfoInBytes) throws PKIXException {
        try {
            return (RecipientInfo) BerUtil.decode(DECODER, recipientInfoInBytes);
        } catch(DecodingException e) {
            throw new PKIXException(2, e);
        }
    }

    private final RecipientInfo.Type type;

    RecipientInfo(RecipientInfo.Type type, TaggedEncodable parameters) {
        super(RecipientInfo.class, parameters);
        this.type = type;

        // Runs after super has already received parameters; of the four choice classes in this
        // package, only this constructor passes its parameters to PKIXUtils.verifyNotNull.
        PKIXUtils.verifyNotNull(parameters);
    }

    public KeyTransRecipientInfo getKeyTransRecipientInfo() {
        if (type == RecipientInfo.Type.KEY_TRANS_RECIPIENT_INFO)
            return (KeyTransRecipientInfo) wrapped;
        else
            return null;
    }

    public OriginatorInfo getKeyAgreeRecipientInfo() {
        if (type == RecipientInfo.Type.KEY_ARGEE_RECIPIENT_INFO)
            return (OriginatorInfo) wrapped;
        else
            return null;
    }

    public RecipientInfo.Type getType() {
        return type;
    }

    @Override
    public Asn1Tag getTag() {
        Asn1Tag tag;
        // Each case ends in break so exactly one tag is chosen; for example
        // PASSWORD_RECIPIENT_INFO yields tag number 3, and typeForTag with number 3 returns
        // PASSWORD_RECIPIENT_INFO, so the marker survives a round trip.
        switch (type) {
            case KEY_TRANS_RECIPIENT_INFO:
                tag = KeyTransRecipientInfo.TAG;
                break;
            case KEY_ARGEE_RECIPIENT_INFO:
                tag = Asn1Tag.valueOf(1L);
                break;
            case KEK_RECIPIENT_INFO:
                tag = Asn1Tag.valueOf(2L);
                break;
            case PASSWORD_RECIPIENT_INFO:
                tag = Asn1Tag.valueOf(3L);
                break;
            default:
                Asn1Assert.assertTrue(type == RecipientInfo.Type.OTHER_RECIPIENT_INFO);
                tag = Asn1Tag.valueOf(4L);
                break;
        }
        return tag;
    }

    // Maps a decoded tag to the choice alternative; unknown tag numbers fall back to key transport
    static RecipientInfo.Type typeForTag(Asn1Tag tag) {
        RecipientInfo.Type type;
        // Tag number 0 has no case and lands in default with every other unlisted number; the long
        // is narrowed to int first, so only its low 32 bits choose the case.
        switch ((int) tag.getNumber()) {
            case 1:
                type = RecipientInfo.Type.KEY_ARGEE_RECIPIENT_INFO;
                break;
            case 2:
                type = RecipientInfo.Type.KEK_RECIPIENT_INFO;
                break;
            case 3:
                type = RecipientInfo.Type.PASSWORD_RECIPIENT_INFO;
                break;
            case 4:
                type = RecipientInfo.Type.OTHER_RECIPIENT_INFO;
                break;
            default:
                type = RecipientInfo.Type.KEY_TRANS_RECIPIENT_INFO;
                break;
        }
        return type;
    }

    public enum Type {
        KEY_TRANS_RECIPIENT_INFO,
        KEY_ARGEE_RECIPIENT_INFO,
        KEK_RECIPIENT_INFO,
        PASSWORD_RECIPIENT_INFO,
        OTHER_RECIPIENT_INFO;

        public static Type[] copyValues() {
            return values().clone();
        }
    }
}
