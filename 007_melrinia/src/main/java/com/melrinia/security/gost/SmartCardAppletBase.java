/*
 * Base for smart card applets that read and check two records from a token and exchange APDUs with
 * it. initialize runs prepareCommands and then either reads the certificate and private key
 * responses on first use or re-reads the first one and compares it with the cached copy. Any
 * failure triggers resetState. transmit wraps transmitRaw: it follows up once on status 0x61 or
 * 0x6C and, on a non-card exception, resets and retries once. Subclasses supply the APDU
 * transport, session validity check and reset logic.
 */
package com.melrinia.security.gost;

import com.melrinia.security.scard.ResponseApdu;

import java.util.Arrays;

abstract class SmartCardAppletBase {

    /**
     * Read once at class load. The value "true" in any letter case prints every command and
     * response to standard output.
     */
    private static final boolean SHOW_COMMANDS = System.getProperty("show.commands", "false").equalsIgnoreCase("true");
    /**
     * 0x9000 is compared against the full status word. The SW1 constants below are compared
     * against the first status byte only.
     */
    private static final int SW_OK = 0x9000;
    private static final int SW1_MORE_DATA = 0x61;
    private static final int SW1_WRONG_LE = 0x6c;
    private static final int SW1_ALT_60 = 0x3C;
    private static final int SW1_NONE = 0x00;
    /**
     * This field stays null until the first successful read. Once set, initialize switches to
     * verify mode and transmit allows one retry. resetState does not clear it.
     */
    private byte[] cachedFirstResponse;
    private byte[] cachedSecondResponse;
    /**
     * Subclasses set this field; isAuthenticated only reads it.
     */
    protected boolean authenticated;
    /**
     * When the first three bytes of a response equal these values, readRecord fetches again.
     */
    private static final byte ERROR_MARKER[] = {
        -96, 0, 0
    };

    protected SmartCardAppletBase() {
    }

    /**
     * The cached response is returned only while the session is valid. Otherwise code "0001" is
     * thrown with the first response in hex.
     */
    public byte[] getFirstResponse() throws SmartCardException {
        if (isSessionValid()) {
            return cachedFirstResponse;
        }
        throw new SmartCardException("0001", new Object[]{
            toHexString(cachedFirstResponse)
        });
    }

    public byte[] getSecondResponse() throws SmartCardException {
        if (isSessionValid()) {
            return cachedSecondResponse;
        }
        throw new SmartCardException("0001", new Object[]{
            toHexString(cachedFirstResponse)
        });
    }

    protected abstract boolean isSessionValid();

    protected String toHexString(byte bytes[]) {
        // A null array gives null instead of failing.
        return bytes == null ? null : TokenHandler.forToken(this).encodeBytes(bytes);
    }

    void initialize() throws SmartCardException {
        // Exceptions from prepareCommands are thrown outside the try, so they propagate without
        // resetState being called.
        prepareCommands();
        try {
            if (cachedFirstResponse == null) {
                readResponses();
            } else {
                verifyResponses();
            }
        } catch (SmartCardException re) {
            // The subclass state is reset before rethrowing, so the next initialize starts afresh.
            // The cached responses survive this reset.
            resetState();
            throw re;
        }
    }

    protected abstract void prepareCommands() throws SmartCardException;

    void resetState() {
        onReset();
    }

    protected abstract void onReset();

    private void readResponses() throws SmartCardException {
        cachedFirstResponse = readRecord(false);
        // The two reads happen in this order, and both caches are written only if neither read
        // throws.
        cachedSecondResponse = fetchSecondResponse();
    }

    private void verifyResponses() throws SmartCardException {
        byte verify[] = readRecord(true);
        // Arrays.equals treats two null arrays as equal. Any difference means a different token,
        // reported as "0001".
        if (!Arrays.equals(cachedFirstResponse, verify)) {
            throw new SmartCardException("0001", new Object[]{
                toHexString(cachedFirstResponse)
            });
        } else {
            return;
        }
    }

    /**
     * This makes at most 10 fetches and returns the last response even if it still matches the
     * marker. Every response must be at least 3 bytes long for the comparison.
     */
    private byte[] readRecord(boolean verifyMode) throws SmartCardException {
        int retries = 0x0;
        byte response[];
        // retry up to 10 times while the response starts with the marker bytes
        do {
            response = fetchFirstResponse(verifyMode);
            if (response[0] != ERROR_MARKER[0] || response[1] != ERROR_MARKER[1] || response[2] != ERROR_MARKER[2]) {
                break;
            }
            retries++;
        } while (retries < 10);
        return response;
    }

    private byte[] fetchFirstResponse(boolean verifyMode) throws SmartCardException {
        return TokenHandler.forToken(this).getCertificate();
    }

    private byte[] fetchSecondResponse() throws SmartCardException {
        return TokenHandler.forToken(this).getPrivateKey();
    }

    ResponseApdu transmit(CommandApdu cmd) throws SmartCardException {
        return transmit(cmd, -1, false);
    }

    ResponseApdu transmit(CommandApdu cmd, int expectedSw1sw2) throws SmartCardException {
        return transmit(cmd, expectedSw1sw2, false);
    }

    private ResponseApdu transmit(CommandApdu cmd, int expectedSw1sw2, boolean isRetry) throws SmartCardException {
        try {
            ResponseApdu resp = transmitRaw(cmd, expectedSw1sw2);
            // 0x61: fetch the remaining data with GET RESPONSE; 0x6C: resend with the length reported by the card
            if (resp.getSw1() == SW1_MORE_DATA) {
                // Status 0x61 is followed by GET RESPONSE (INS 192) asking for SW2 bytes; for
                // example, 61 1A requests 26 bytes.
                int len = resp.getSw2();
                resp = transmitRaw(new CommandApdu(0, 192, 0, 0, len), expectedSw1sw2);
            } else if (resp.getSw1() == SW1_WRONG_LE) {
                // The same command is rebuilt with Le set to SW2; for example, 6C 10 resends it
                // with Le 16. Only one follow-up is sent, and its response is returned as is.
                cmd = new CommandApdu(cmd.getCla(), cmd.getIns(), cmd.getP1(), cmd.getP2(), cmd.getData(), cmd.getDataOffset(), cmd.getDataLength(), resp.getSw2());
                resp = transmitRaw(cmd, expectedSw1sw2);
            }
            return resp;
        } catch (SmartCardException re) {
            // Card errors pass through unchanged and skip the recovery below.
            throw re;
        } catch (Exception e) {
            e.printStackTrace();
            if (isSessionValid()) {
                resetState();
                // After a reset, the command is retried once if a first response is cached.
                // isRetry stops a second retry, so that failure becomes "0000" with the cause.
                if (!isRetry && cachedFirstResponse != null) {
                    return transmit(cmd, expectedSw1sw2, true);
                }
                throw new SmartCardException("0000", e);
            }
            // An invalid session is reported as "0001" carrying the cached first response.
            throw new SmartCardException("0001", new Object[]{
                toHexString(cachedFirstResponse)
            });
        }
    }

    private ResponseApdu transmitRaw(CommandApdu cmd, int expectedSw1sw2) throws SmartCardException {
        if (SHOW_COMMANDS) {
            System.out.println((new StringBuffer()).append("").append(cmd).append(" ?").append(Integer.toHexString(cmd.getCla())).append(':').append(Integer.toHexString(cmd.getIns())).append(":").append(Integer.toHexString(cmd.getP1())).append(":").append(Integer.toHexString(cmd.getP2())).append(" data=").append(CardSession.toHex(cmd.getData())).toString());
        }
        ResponseApdu resp = sendApdu(cmd);
        if (SHOW_COMMANDS) {
            System.out.println((new StringBuffer()).append("").append(resp).append(" data=").append(CardSession.toHex(resp.getData())).toString());
        }
        // Any status outside this list throws with the status in upper-case hex; for example,
        // 0x6A82 becomes "6A82".
        if (resp.getStatus() == SW_OK || resp.getSw1() == SW1_MORE_DATA || resp.getSw1() == SW1_WRONG_LE || resp.getSw1() == SW1_ALT_60 || resp.getSw1() == SW1_NONE || resp.getStatus() == expectedSw1sw2) {
            return resp;
        } else {
            throw new SmartCardException(Integer.toHexString(resp.getStatus()).toUpperCase());
        }
    }

    protected abstract ResponseApdu sendApdu(CommandApdu cmdapdu) throws SmartCardException;

    protected abstract String getAppletName();

    protected abstract String getAppletVersion();

    protected abstract void selectApplet() throws SmartCardException;

    protected abstract void closeChannel();

    boolean isAuthenticated() {
        return authenticated;
    }
}
