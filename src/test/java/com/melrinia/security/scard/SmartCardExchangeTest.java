package com.melrinia.security.scard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melrinia.stubs.pcsc.CardHost;

import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Card command exchange through scard's javax.smartcardio path (CardFinder, SmartcardIoCard,
 * CardSession) on the PC/SC host stand-in, with a card that answers like a Rutoken.
 */
class SmartCardExchangeTest {
    private static final String READER = "Stub Reader 0";

    /** Answers the serial (80 FE 06 00), the chip data (80 FE 00 00) and a few file commands. */
    static final class TestCard implements CardHost.Applet {
        byte[] serial = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, 0x00};

        @Override
        public byte[] getAtr() {
            return new byte[] {0x3B, (byte) 0x8B, 0x01, 0x52, 0x75};
        }

        @Override
        public byte[] process(byte[] c) {
            int cla = c[0] & 0xFF, ins = c[1] & 0xFF, p1 = c[2] & 0xFF;
            int le = c.length == 5 ? c[4] & 0xFF : -1;
            if (cla == 0x80 && ins == 0xFE && p1 == 0x06) {
                return withSw(serial, 0x9000);
            }
            if (cla == 0x80 && ins == 0xFE && p1 == 0x00) {
                return withSw(new byte[] {(byte) 0x80, 3, 'E', 'C', 'P'}, 0x9000);
            }
            if (ins == 0xB0) {
                return withSw(new byte[0], 0x6105);       // five bytes wait for GET RESPONSE
            }
            if (ins == 0xC0 && le == 5) {
                return withSw(new byte[] {1, 2, 3, 4, 5}, 0x9000);
            }
            if (ins == 0xB2) {
                return le == 3 ? withSw(new byte[] {7, 8, 9}, 0x9000) : withSw(new byte[0], 0x6C03);
            }
            if (ins == 0xCA) {                            // data 5F 20 asked again with Le 3
                if (c.length == 7) {
                    return withSw(new byte[0], 0x6C03);
                }
                return Arrays.equals(c, new byte[] {0, (byte) 0xCA, 0, 0, 2, 0x5F, 0x20, 3})
                        ? withSw(new byte[] {7, 8, 9}, 0x9000) : withSw(new byte[0], 0x6A80);
            }
            return withSw(new byte[0], 0x6A82);           // file not found
        }

        private static byte[] withSw(byte[] data, int sw) {
            byte[] r = Arrays.copyOf(data, data.length + 2);
            r[data.length] = (byte) (sw >> 8);
            r[data.length + 1] = (byte) sw;
            return r;
        }
    }

    @BeforeAll
    static void installHost() {
        CardHost.install();
    }

    @AfterEach
    void removeCard() {
        CardHost.insert(READER, null);
    }

    private static CardSession session() throws Exception {
        for (CardTerminal t : TerminalFactory.getDefault().terminals().list()) {
            if (t.getName().equals(READER)) {
                return new SmartcardIoCard(t);
            }
        }
        throw new AssertionError("no terminal " + READER);
    }

    @Test
    void tokenInSupportedReaderIsListedByItsSerial() {
        CardHost.insert(READER, new TestCard());

        List tokens = CardFinder.getInstance().listTokens();

        assertEquals(List.of("0123456789abcd"), tokens.stream().map(t -> t.toString().toLowerCase()).toList());
    }

    @Test
    void statusWordsAreFollowedUpOrRefused() throws Exception {
        CardHost.insert(READER, new TestCard());
        CardSession s = session();
        s.verifyIdentity();

        // 61xx: the data is fetched with GET RESPONSE; 6Cxx: the command is sent again with Le
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, s.transmit(new CommandAPDU2(0x00, 0xB0, 0, 0)).getData());
        assertArrayEquals(new byte[] {7, 8, 9}, s.transmit(new CommandAPDU2(0x00, 0xB2, 0, 0)).getData());
        assertArrayEquals(new byte[] {7, 8, 9}, s.transmit(new CommandAPDU2("00CA0000025F20")).getData());
        // any other status is an error carrying it in hex, unless it is the one the caller allows
        SmartCardException e = assertThrows(SmartCardException.class,
                () -> s.transmit(new CommandAPDU2(0x00, 0xA4, 0, 0)));
        assertEquals("6A82", e.getRawMessage());
        assertEquals(0x6A82, s.transmit(new CommandAPDU2(0x00, 0xA4, 0, 0), 0x6A82).getSw());
    }

    @Test
    void swappedOrRemovedCardIsRefused() throws Exception {
        TestCard card = new TestCard();
        CardHost.insert(READER, card);
        CardSession s = session();
        s.verifyIdentity();

        card.serial = new byte[] {9, 9, 9, 9, 9, 9, 9, 9};
        SmartCardException swapped = assertThrows(SmartCardException.class, s::verifyIdentity);
        assertEquals(SmartCardException.TOKEN_NOT_FOUND, swapped.getRawMessage());

        CardHost.insert(READER, null);
        SmartCardException removed = assertThrows(SmartCardException.class, s::getPrimaryData);
        assertEquals(SmartCardException.TOKEN_NOT_FOUND, removed.getRawMessage());
    }
}
