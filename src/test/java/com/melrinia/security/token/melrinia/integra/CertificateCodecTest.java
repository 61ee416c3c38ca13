package com.melrinia.security.token.melrinia.integra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import org.junit.jupiter.api.Test;

/** The card's certificate list and key parameters are read with 016's codec: decode, re-encode, reject malformed input. */
class CertificateCodecTest {
    /** A self-signed v3 certificate with three extensions and no unique identifiers. */
    private static final byte[] CERT = Base64.getDecoder().decode(
            "MIIBkDCCATegAwIBAgIITfizMEi/GDQwCgYIKoZIzj0EAwIwMTELMAkGA1UEBhMCVUExDTALBgNVBAoTBEJhbmsxEzARBgNVBAMT"
            + "ClRva2VuIFRlc3QwHhcNMjYxMjEyMTY1OTA1WhcNMzYxMjA5MTY1OTA1WjAxMQswCQYDVQQGEwJVQTENMAsGA1UEChMEQmFuazET"
            + "MBEGA1UEAxMKVG9rZW4gVGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABBK/anc2R5y5sjFcDrON6VoS3ykIRDU5QDKCcRVn"
            + "IbhihbIxVp810ruggAm4zHRDuypG89J0qbsuig0SI2InQUOjOTA3MB0GA1UdDgQWBBQ55vz3xAOVD2zfCoG/rXm+msaT9zALBgNV"
            + "HQ8EBAMCB4AwCQYDVR0TBAIwADAKBggqhkjOPQQDAgNHADBEAiBqxVHg63kQlRL9Is1WBV/uSvX+NVPT6arSEF5GhragtQIgbQKL"
            + "zSrU+dA5dzqagonGMhDStIt/A9HXsi/h6Ylpb5g=");

    @Test
    void decodesAndReencodesTheSameBytes() throws Exception {
        Certificate cert = Certificate.parse(CERT);
        assertEquals(3, cert.getVersion());
        assertEquals("CN=Token Test,O=Bank,C=UA", cert.getSubjectX500Principal().getName());
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertTrue(cert.getNotBefore().before(cert.getNotAfter()));
        assertTrue(cert.getKeyUsage()[0]);
        // optional [1]/[2] unique ids absent, extensions under explicit [3]: the encoding is unchanged
        assertArrayEquals(CERT, cert.getEncoded());
    }

    @Test
    void rejectsSignatureWithUnusedBits() {
        byte[] bad = CERT.clone();
        assertEquals(0x03, bad[331]);
        bad[333] = 1; // unused bits of the signature BIT STRING
        assertThrows(IntegraException.class, () -> Certificate.parse(bad));
    }

    @Test
    void integerRules() throws Exception {
        assertThrows(DecodingException.class, () -> ASN1Integer.parse(new byte[] {0x02, 0x00}));
        assertEquals(-129, ASN1Integer.parse(new byte[] {0x02, 0x02, (byte) 0xff, 0x7f}).intValue());
        assertArrayEquals(new byte[] {0x02, 0x02, 0x00, (byte) 0x80}, new ASN1Integer(128).encode());
        assertEquals(Version.v3, Version.fromInteger(new ASN1Integer(2)));
        assertThrows(DecodingException.class, () -> Version.fromInteger(new ASN1Integer(3)));
    }

    private static byte[] sequence(byte[]... parts) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        out.write(body.size());
        body.writeTo(out);
        return out.toByteArray();
    }

    @Test
    void crlDistributionPointWithOnlyAName() throws Exception {
        byte[] uri = "http://ca/c.crl".getBytes("US-ASCII");
        byte[] name = new byte[uri.length + 2];
        name[0] = (byte) 0x86; // [6] uniformResourceIdentifier
        name[1] = (byte) uri.length;
        System.arraycopy(uri, 0, name, 2, uri.length);
        byte[] fullName = sequence(name);
        fullName[0] = (byte) 0xa0; // fullName [0]
        byte[] point = sequence(fullName);
        point[0] = (byte) 0xa0; // distributionPoint [0], no reasons, no cRLIssuer
        Extension ext = new Extension(CrlDistributionPoints.oid, false, new OctetStringValue(sequence(sequence(point))));
        assertTrue(ext.getDecoded() instanceof CrlDistributionPoints);
    }

    @Test
    void dstuKeyParamsUnderAlgorithmIdentifier() throws Exception {
        byte[] curve = new PolicyOid("1.2.804.2.1.1.1.1.3.1.1.2.6").encode();
        byte[] dke = new byte[66];
        dke[0] = 0x04;
        dke[1] = 64;
        dke[2] = (byte) 0xa9;
        byte[] params = sequence(curve, dke);
        AlgorithmIdentifier algId = new AlgorithmIdentifier(new PolicyOid("1.2.804.2.1.1.1.1.3.1.1"));
        algId.setParameters(DstuKeyParams.parse(params));
        byte[] encoded = algId.encode();

        AlgorithmIdentifier back = AlgorithmIdentifier.parse(encoded);
        assertEquals("1.2.804.2.1.1.1.1.3.1.1", back.getAlgorithmName());
        assertArrayEquals(encoded, back.encode());
        DstuKeyParams read = DstuKeyParams.parse(((AnyValue) back.getParameters()).encode());
        assertEquals("1.2.804.2.1.1.1.1.3.1.1.2.6", read.getEcParams().getContent().toString());
        assertEquals((byte) 0xa9, read.getDke().getBytes()[0]);
        // the DKE is optional; an INTEGER where the curve belongs is refused
        assertNull(DstuKeyParams.parse(sequence(curve)).getDke());
        assertThrows(IntegraException.class, () -> DstuKeyParams.parse(sequence(new byte[] {0x02, 0x01, 0x05})));
    }
}
