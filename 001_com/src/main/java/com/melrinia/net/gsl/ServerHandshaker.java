package com.melrinia.net.gsl;

import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.CryptoEngine;
import com.melrinia.security.provider.SecureRandomBase;
import com.melrinia.util.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Handles server side of handshaking process
 *
 */
class ServerHandshaker extends Handshaker {

    /**
     * Decrypted client block: bytes 0-31 session ID, 32-63 decryption key, 64-95 encryption key,
     * 96-127 MAC key.
     */
    private byte[] keys;

    /**
     * Creates a new instance
     */
    public ServerHandshaker() {
    }

    /** {@inheritDoc} */
    @Override
    protected void doHandshake() throws IOException {
        // The order is fixed. Each step advances the state that the next step checks, and a step
        // in the wrong state throws GSLException. State must be 1 on entry.
        receiveMessages();
        sendMessages();
        receiveMessages();
        sendMessages();
    }

    /**
     * Gather and send handshake message to the GSL client
     *
     * @throws java.io.IOException on error
     * @throws GSLException on error
     */
    private void sendMessages() throws IOException {
        switch(state) {
        case 2: // ****** Send server hello
            // Create session identifier: 32 bytes
            SecureRandomBase serverRnd = context.getServerRandomGenerator();
            // 32-byte session ID: random bytes, then byte 0 set to 2 and bytes 1-8 set to the
            // current time in milliseconds, big-endian. Bytes 9-31 stay random.
            sessionID = new byte[32];
            serverRnd.nextBytes(sessionID);
            long serverTime = System.currentTimeMillis();
            sessionID[0] = 2;
            sessionID[1] = (byte) (serverTime >> 56);
            sessionID[2] = (byte) (serverTime >> 48);
            sessionID[3] = (byte) (serverTime >> 40);
            sessionID[4] = (byte) (serverTime >> 32);
            sessionID[5] = (byte) (serverTime >> 24);
            sessionID[6] = (byte) (serverTime >> 16);
            sessionID[7] = (byte) (serverTime >> 8);
            sessionID[8] = (byte) (serverTime);
            // decryptKeys accepts a client block only if it starts with these 32 bytes.
            os.write(sessionID);
            os.flush();
            state = 3;
            break;
        // Last step; state is not advanced.
        case 4: // ****** Send mac of the received keys
            CryptoEngine mac = CryptoFactory.getFaultlessInstance().getMacEngine();
            mac.init(hashKey);
            // Two 4-byte MACs, one over keys[0, 64) (session ID and decryption key) and one over
            // keys[64, 128) (encryption key and MAC key). This lets the peer check which keys the
            // server decrypted.
            mac.update(keys, 0, 64);
            os.write(mac.doFinal(), 0, 4);
            mac.update(keys, 64, 64);
            os.write(mac.doFinal(), 0, 4);
            os.flush();
            break;
        default:
            throw new GSLException("Invalid handshake state: "+state);
        }

    }

    /**
     * Receive handshake message from the GSL client
     *
     * @throws java.io.IOException on error
     * @throws GSLException on error
     */
    private void receiveMessages() throws IOException {
        switch (state) {
            case 1: // ****** Receive client hello
            // The 8-byte client hello is read in full and otherwise ignored.
            byte[] buff = new byte[8];
            int offset = 0;
            try {
                for (int r; offset < 8;) {
                    r = is.read(buff, offset, 8-offset);
                    if (r < 0) {
                        throw new GSLException("Receive session ID. Expected 8 bytes but received " + offset);
                    }
                    offset += r;
                }
            } catch (IOException e) {
                throw new EOFException("CLIENT_HELLO: GSL host closed connection. Root cause: "+e);
            }
            state++;
            break;
        case 3: // ****** Receive keys exchange
            // At most 129 bytes are taken in one read. A shorter result is trimmed so decryption
            // sees exactly the bytes received.
            byte[] encryptedKeys = new byte[129];
            int bytesRead;
            try {
                bytesRead = is.read(encryptedKeys);
            } catch (IOException e) {
                throw new EOFException("KEYS_EXCHANGE: GSL host closed connection.");
            }
            if (bytesRead<0) {
                throw new EOFException("KEYS_EXCHANGE: GSL host closed connection.");
            }
            boolean keysValid;
            if (bytesRead < encryptedKeys.length) {
                byte[] receivedKeys = new byte[bytesRead];
                System.arraycopy(encryptedKeys, 0, receivedKeys, 0, bytesRead);
                keysValid = decryptKeys(receivedKeys);
            } else {
                keysValid = decryptKeys(encryptedKeys);
            }
            if (!keysValid) {
                // The connection is closed before reporting an unmatched session ID.
                socket.close();
                throw new GSLException("KEYS_EXCHANGE: Bad session identifier received.");
            }

            // get all sync keys, 32 bytes long each
            encKey = new byte[32];
            decKey = new byte[32];
            hashKey = new byte[32];

            // keys block: session ID, decryption key, encryption key and mac key
            System.arraycopy(keys,32,decKey,0,32);
            System.arraycopy(keys,64,encKey,0,32);
            System.arraycopy(keys,96,hashKey,0,32);

            state++;
            break;
        default:
            throw new GSLException("Invalid handshake state: "+state);
        }

    }

    /**
     * Decrypts encripted client keys with the private key of this context or of its spare contexts
     *
     * @param msg encripted client keys
     * @return <code>true</code> if the decrypted block starts with the session ID
     * and <code>false</code> otherwise
     */
    private boolean decryptKeys(byte[] msg) {
        // encryption keys from client decrypted with private key of this server
        byte[] decryptedSessionID = context.getPrivateKey().decrypt(msg);

        // The primary private key is tried first, then the spare contexts in enumeration order.
        // The first block that starts with the session ID wins.
        if (Utils.equalsBlock(sessionID, 0, decryptedSessionID, 0, 32)) {
            this.keys = decryptedSessionID;
            return true;   // we are fine
        }

        // Try spare keys
        Enumeration spareKeys;
        // Without spare contexts the primary key is the only one tried.
        if ((spareKeys = context.getSpareContexts()) == null) {
            return false;
        }

        GSLContext spareContext;
        for (byte[] spKeys; (spareKeys.hasMoreElements());) {
            spareContext = (GSLContext) spareKeys.nextElement();
            spKeys = spareContext.getPrivateKey().decrypt(msg);
            if (Utils.equalsBlock(sessionID, 0, spKeys, 0, 32)) {
                this.keys = spKeys;
                return true; // we are fine
            }
        }
        return false;

    }

}
