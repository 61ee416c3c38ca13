package com.melrinia.security.file.iit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * The IIT key file container: SEQUENCE { SEQUENCE { OID, SEQUENCE { OCTET mac, OCTET tail } },
 * OCTET data }, as IitKeyFile reads it.
 */
class KeyEnvelopeTest {
    private static final ObjectIdentifier CONTAINER =
            new ObjectIdentifier(new long[] {1, 3, 6, 1, 4, 1, 19398, 1, 1, 1, 2});

    @Test
    void containerWrittenAndReadBackKeepsItsFieldsInPlace() {
        byte[] mac = {1, 2, 3, 4};
        byte[] tail = {5, 6, 7, 8};
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 0x5A);
        byte[] der = new KeyEnvelope(new KeyInfo(CONTAINER,
                new CipherPair(new ByteString(mac), new ByteString(tail))), new ByteString(data)).getEncoded();

        KeyEnvelope read = KeyEnvelope.parse(der);

        assertEquals(CONTAINER, read.getKeyInfo().getAlgorithmOid());
        assertArrayEquals(mac, read.getKeyInfo().getKeyPair().getFirst().getContent());
        assertArrayEquals(tail, read.getKeyInfo().getKeyPair().getSecond().getContent());
        assertArrayEquals(data, read.getData().getContent());
    }

    @Test
    void cutOrMistypedContainerIsRefused() {
        byte[] der = new KeyEnvelope(new KeyInfo(CONTAINER,
                new CipherPair(new ByteString(new byte[4]), new ByteString(new byte[4]))),
                new ByteString(new byte[16])).getEncoded();

        assertThrows(DecodingException.class, () -> KeyEnvelope.parse(Arrays.copyOf(der, der.length - 3)));
        byte[] notSequence = der.clone();
        notSequence[0] = 0x31;
        assertThrows(DecodingException.class, () -> KeyEnvelope.parse(notSequence));
    }
}
