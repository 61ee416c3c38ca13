package com.melrinia.security.gost;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.stubs.pcsc.CardHost;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;

/**
 * Signing with a key on a token, through 007's card set: the token is found by CardFinder over
 * the PC/SC host stand-in, its session opened and logged into, the key selected with its PIN, and
 * GostCmsSigner builds a detached CMS around the signature the token gives. A JaCarta card gets a
 * key list written through the same set.
 */
class CardTokenSignTest {
    private static final String READER = "Aktiv Rutoken ECP 0";
    private static final String SERIAL = "0999999999";
    private static final String JACARTA_READER = "JaCarta Reader 0";

    /** Rutoken ECP-like card: serial, type, PINs (user 2, key 3) and a signature over the data. */
    static final class RutokenCard implements CardHost.Applet {
        boolean userVerified;
        boolean keyVerified;

        @Override
        public byte[] getAtr() {
            return new byte[] {0x3B, (byte) 0x8B, 0x01, 0x52, 0x75};
        }

        @Override
        public byte[] process(byte[] c) {
            int cla = c[0] & 0xFF, ins = c[1] & 0xFF, p1 = c[2] & 0xFF, p2 = c[3] & 0xFF;
            byte[] data = c.length > 5 ? Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF)) : new byte[0];
            if (ins == 0xCA && p2 == 0x81) {
                return withSw(new byte[] {0, 0, 0, 0, 0x3B, (byte) 0x9A, (byte) 0xC9, (byte) 0xFF}, 0x9000);
            }
            if (ins == 0xCA && p2 == 0x89) {
                return withSw(new byte[12], 0x9000);
            }
            if (ins == 0xCA && p2 == 0x83) {
                return withSw(new byte[] {0x19, 0, 0, 0}, 0x9000);
            }
            if (cla == 0x80 && ins == 0x40) {
                userVerified = keyVerified = false;
                return withSw(new byte[0], 0x9000);
            }
            if (ins == 0x20) {
                boolean ok = p2 == 2 ? Arrays.equals(data, "12345678".getBytes())
                        : p2 == 0x83 && Arrays.equals(data, "111111".getBytes());
                if (p2 == 2) {
                    userVerified = ok;
                } else {
                    keyVerified = ok && userVerified;
                }
                return withSw(new byte[0], ok ? 0x9000 : 0x63C2);
            }
            if (ins == 0x22) {
                return withSw(new byte[0], 0x9000);
            }
            if (ins == 0xCA && p2 == 0x20) {          // data 5F is asked again with Le 3
                return c.length == 6 ? withSw(new byte[0], 0x6C03)
                        : Arrays.equals(c, new byte[] {0, (byte) 0xCA, 0, 0x20, 1, 0x5F, 3})
                        ? withSw(new byte[] {7, 8, 9}, 0x9000) : withSw(new byte[0], 0x6A80);
            }
            if (ins == 0x2A && p1 == 0x9E) {
                return keyVerified ? withSw(sign(data), 0x9000) : withSw(new byte[0], 0x6982);
            }
            return withSw(new byte[0], 0x6A82);
        }

        static byte[] sign(byte[] data) {
            try {
                return MessageDigest.getInstance("SHA-512").digest(data);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static byte[] withSw(byte[] data, int sw) {
            byte[] r = Arrays.copyOf(data, data.length + 2);
            r[data.length] = (byte) (sw >> 8);
            r[data.length + 1] = (byte) sw;
            return r;
        }
    }

    /** JaCarta GOST-like card (no PKCS#11 module here): key data, and records kept by id and tag. */
    static final class JacartaCard implements CardHost.Applet {
        final java.util.Map<String, byte[]> records = new java.util.TreeMap<>();

        @Override
        public byte[] getAtr() {
            return CardSession.fromHex("3BDC18FF8191FE1FC38073C821136601061159000128");
        }

        @Override
        public byte[] process(byte[] c) {
            int ins = c[1] & 0xFF, p1 = c[2] & 0xFF;
            byte[] data = c.length > 5 ? Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF)) : new byte[0];
            if (ins == 0x15 && p1 == 0x10) {          // key data: not initialized, serial at 16
                return RutokenCard.withSw(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        1, 2, 3, 4, 5, 6, 7, 8}, 0x9000);
            }
            if (ins == 0x13 && p1 == 0x30) {          // write record: id, tag, length, data
                records.put(CardSession.toHex(Arrays.copyOf(data, 6)), Arrays.copyOfRange(data, 8, data.length));
                return RutokenCard.withSw(new byte[0], 0x9000);
            }
            if (ins == 0x13 && p1 == 0x20) {          // read record: echo, length, data
                byte[] r = records.get(CardSession.toHex(data));
                if (r == null) {
                    return RutokenCard.withSw(new byte[0], 0x6A82);
                }
                byte[] out = Arrays.copyOf(data, 8 + r.length);
                out[7] = (byte) r.length;
                System.arraycopy(r, 0, out, 8, r.length);
                return RutokenCard.withSw(out, 0x9000);
            }
            if (ins == 0x11 && p1 == 0x10) {          // list: count, then id and flag 01 per key
                byte[] out = {0, 0, 0};
                for (String k : records.keySet()) {
                    byte[] id = CardSession.fromHex(k);
                    out = Arrays.copyOf(out, out.length + 3);
                    out[out.length - 3] = id[0];
                    out[out.length - 2] = id[1];
                    out[out.length - 1] = 1;
                    out[2]++;
                }
                return RutokenCard.withSw(out, 0x9000);
            }
            return RutokenCard.withSw(new byte[0], ins == 0xA4 || ins == 0x15 ? 0x9000 : 0x6A82);
        }
    }

    @BeforeAll
    static void installHost() {
        CardHost.install();
    }

    @AfterEach
    void removeCard() {
        CardSession.closeAllSessions();
        CardHost.insert(READER, null);
        CardHost.insert(JACARTA_READER, null);
    }

    @Test
    void tokenKeySignsADetachedCms() throws Exception {
        RutokenCard card = new RutokenCard();
        CardHost.insert(READER, card);

        List tokens = CardFinder.getInstance().listTokens();
        assertEquals(List.of(SERIAL), tokens);

        URL url = new URL("file:/" + SERIAL);
        CardSession session = CardSession.openSession(url);
        assertTrue(session.isAuthenticated());
        session.login("12345678".toCharArray());
        session.changePin(3, "111111".toCharArray());

        GostCmsSigner signer = new GostCmsSigner();
        signer.setSignerParams(null, new GostKeyInfo2(url, null, 3, true));
        byte[] cms = signer.signStream(new GostHash18(), new ByteArrayInputStream("payment order".getBytes()));

        assertTrue(GostContainerDetector.isGostContainer(new ByteArrayInputStream(cms)));
        SignerInfo info = new PKCS7(cms).getSignerInfos()[0];
        // the token signs the encoded signed attributes; each half comes back byte-reversed
        byte[] expected = RutokenCard.sign(info.getAuthenticatedAttributes().getDerEncoding());
        ByteUtils.reverseBlocks(expected, 0, expected, 0, 32, 32);
        ByteUtils.reverseBlocks(expected, 32, expected, 32, 32, 32);
        assertArrayEquals(expected, info.getEncryptedDigest());
    }

    @Test
    void wrongKeyPinIsRefusedAndNothingIsSigned() throws Exception {
        CardHost.insert(READER, new RutokenCard());
        URL url = new URL("file:/" + SERIAL);
        CardSession session = CardSession.openSession(url);
        session.login("12345678".toCharArray());

        SmartCardException e = assertThrows(SmartCardException.class, () -> session.changePin(3, "000000".toCharArray()));
        assertEquals("63C2", e.getRawMessage());
        assertFalse(session.checkAccess(3));
    }

    @Test
    void keyListIsWrittenWithoutItsIdBytes() throws Exception {
        CardHost.insert(JACARTA_READER, new JacartaCard());
        CardSession session = CardSession.openSession(new URL("file:/0102030405060708"));

        // each entry is the key's id, then its info; the card keeps the info under the id
        session.loadCertificates(null, null, List.of(new byte[] {5, 0x30, 0x31, 0x32}));

        assertArrayEquals(new byte[] {0x30, 0x31, 0x32}, (byte[]) session.getContainers().get(0));
    }

    @Test
    void commandWithDataIsSentAgainWithTheLengthTheCardAsks() throws Exception {
        CardHost.insert(READER, new RutokenCard());
        CardSession session = CardSession.openSession(new URL("file:/" + SERIAL));

        assertArrayEquals(new byte[] {7, 8, 9}, session.channel.transmit(new CommandApdu("00CA0020015F")).getData());
    }
}
