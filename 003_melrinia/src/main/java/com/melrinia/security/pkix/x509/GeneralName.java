package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.BerUtil;
import com.melrinia.security.pkix.exception.AsnEncodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The <code>GeneralName</code> class represents an ASN.1 <code>CHOICE</code> type containing
 * some kind of entity (used, for instance, in <code>X509 Extensions</code>). Note that type of
 * <code>inner</code> possibly does not equal a <code>tag</code>.
 *
 */
public class GeneralName extends TaggedPrimitive {

    private final GeneralNameType type;
    public static final GeneralNameDecoder DECODER = new GeneralNameDecoder();

    public GeneralName(GeneralNameType type, TaggedEncodable name) {
        super(GeneralName.class, name);
        debug("type = " + type + ", name = " + name);
        this.type = type;
    }

    public GeneralNameType getType() {
        return type;
    }

    @Override
    public Asn1Tag getTag() {
        // the tag comes from the name type, not from the inner value
        return type.getTag();
    }

    public static GeneralName decode(byte[] value) throws PKIXException {
        try {
            return (GeneralName) BerUtil.decode(DECODER, value);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    @Override
    public void encode(OutputStream _out) throws IOException {
        // A directory name is wrapped in an explicit tag because its inner value must keep its own
        // tag. Every other name type is tagged implicitly.
        if (type == GeneralNameType.DIRECTORY_NAME) {
            new TaggedValue(getTag(), inner).encode(_out);
        } else {
            // Implicit tagging puts the name-type tag in place of the inner value's own tag.
            inner.encode(getTag(), _out);
        }

    }

    @Override
    public void encode(Asn1Tag klass, OutputStream _out) throws IOException {
        encode(_out);
    }

    // quick-and-dirty ip conversion
    @Override
    public String toString() {
        if (this.type == GeneralNameType.IP_ADDRESS) {
            byte[] t = ((OctetStringValue) this.inner).getBytes();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < t.length / 2; j++) {
                    sb.append((t[j + i * t.length / 2] & 0xFF) + ".");
                }
                sb.deleteCharAt(sb.length() - 1);
                sb.append('/');
            }
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
        
        return "GeneralName [type=" + type + ", name=" + inner + "]";
    }
    
    /**
     * Parses a string representation of an IP address with its subnet mask (address and mask
     * separated by '/', octets by '.') into an IP address General Name.
     * 
     * @param v the string IP representation
     * @return General Name entry
     * @throws AsnEncodingException if the number of octets is neither 8 nor 32
     */
    public static GeneralName parseIpAddress(String v) throws AsnEncodingException {
        GeneralName result;
        // The '/' becomes '.' so that the address and mask octets split the same way. 8 parts give
        // 4 address and 4 mask octets; 32 parts give 16 and 16.
        String replaced = v.replace('/', '.');
        String[] strings = replaced.split("\\.");
        if (strings.length != 8 && strings.length != 32) // ipv4 works
        {
            throw new AsnEncodingException("Illegal address length");
        }
        byte[] octets = new byte[strings.length];
        for (int i = 0; i < strings.length; i++) {
            // A part that is not a decimal number throws NumberFormatException, not
            // AsnEncodingException.
            octets[i] = (byte) Integer.parseInt(strings[i]);
        }
        OctetStringValue os = new OctetStringValue(octets);
        result = new GeneralName(GeneralNameType.IP_ADDRESS, os);
        return result;
    }

}
