/*
 * Runs the client side of a four-step key exchange over the inherited transport streams. The
 * inherited version field works as a state counter: each send or receive step checks it, does its
 * work and advances it, and any other state throws GslException. doHandshake must therefore call
 * the steps strictly alternating, starting from state 1. The server's 32 bytes, the random values
 * and keyMaterial are kept in fields because the final step checks the server's MACs against them.
 */
package com.melrinia.ui;

import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.MessageDigestBase;
import com.melrinia.security.gost.RandomSource;
import com.melrinia.util.CodecUtils;

import java.io.EOFException;
import java.io.IOException;

class HandshakeClient extends AbstractTransportSession {
    /**
     * Four 32-byte blocks built in state 3 and read again in state 4 for the MAC checks.
     */
    private byte[] keyMaterial;

    public HandshakeClient() {
    }

    @Override
    protected void doHandshake() throws IOException {
        sendHandshakeStep();    // Send client timestamp
        receiveHandshakeStep(); // Receive SERVER HELLO
        sendHandshakeStep();    // Send KEYS
        receiveHandshakeStep(); // Receive FINISH
    }

    private void sendHandshakeStep() throws IOException {
        switch(version) {
            case 1:
                // State 1: the current time in milliseconds goes out as eight big-endian bytes, so
                // a value of 0x0102030405060708 is sent as 01 02 03 04 05 06 07 08.
                long now = System.currentTimeMillis();
                byte[] timeBytes = new byte[8];
                timeBytes[0] = (byte) (int) (now >> 56);
                timeBytes[1] = (byte) (int) (now >> 48);
                timeBytes[2] = (byte) (int) (now >> 40);
                timeBytes[3] = (byte) (int) (now >> 32);
                timeBytes[4] = (byte) (int) (now >> 24);
                timeBytes[5] = (byte) (int) (now >> 16);
                timeBytes[6] = (byte) (int) (now >> 8);
                timeBytes[7] = (byte) (int) (now);
                outputStream.write(timeBytes);
                outputStream.flush();
                version = 2;
                break;

            case 3:
                // State 3: all three 32-byte values come from the protocol handler's random
                // generator, serverRandom included.
                RandomSource rs = protocolHandler.getRandomGenerator();
                clientRandom = new byte[32];
                rs.fillRandom(clientRandom);
                serverRandom = new byte[32];
                rs.fillRandom(serverRandom);
                premasterSecret = new byte[32];
                rs.fillRandom(premasterSecret);

                // Layout: bytes 0-31 hold the server's handshake bytes, 32-63 clientRandom, 64-95
                // serverRandom and 96-127 premasterSecret.
                keyMaterial = new byte[128];
                System.arraycopy(handshakeBuffer, 0, keyMaterial, 0, 32);
                System.arraycopy(clientRandom, 0, keyMaterial, 32, 32);
                System.arraycopy(serverRandom, 0, keyMaterial, 64, 32);
                System.arraycopy(premasterSecret, 0, keyMaterial, 96, 32);

                // Only the form of the 128 bytes transformed with the handler's secret key is
                // written to the stream.
                outputStream.write(protocolHandler.getSecretKey().transform(keyMaterial));
                outputStream.flush();
                version = 4;
                break;

            default:
                throw new GslException("Invalid handshake state: " + version);
        }
    }

    private void receiveHandshakeStep() throws IOException {
        switch(version) {
            case 2:
                // State 2: read may return fewer bytes than asked, so the loop repeats until all
                // 32 arrive. End of stream before that throws, and an IOException is rethrown as
                // EOFException naming this step.
                handshakeBuffer = new byte[32];
                int offset = 0;
                int len = 0;
                try {
                    while(offset < 32) {
                        len = inputStream.read(handshakeBuffer, offset, 32 - offset);
                        if(len < 0) throw new GslException("Receive session ID. Expected 32 bytes but received " + offset);
                        offset += len;
                    }
                } catch(IOException e) {
                    throw new EOFException("SERVER_HELLO: GSL host closed connection. Root cause: " + e);
                }
                version = 3;
                break;

            case 4:
                // State 4: the server answers with eight bytes, two 4-byte MAC prefixes read with
                // the same loop.
                byte[] tail = new byte[8];
                offset = 0;
                len = 0;
                try {
                    while(offset < 8) {
                        len = inputStream.read(tail, offset, 8 - offset);
                        if(len < 0) throw new GslException("Receive handshake result. Expected 8 bytes but received " + offset);
                        offset += len;
                    }
                } catch(IOException e) {
                    throw new EOFException("FINISH: GSL host closed connection. Root cause: " + e);
                }

                CryptoFactory cf = CryptoFactory.getInstance();
                MessageDigestBase mac = cf.getMacEngine();
                // The MAC engine takes premasterSecret, then the first 64 bytes of keyMaterial;
                // the first 4 bytes of the result must equal tail bytes 0-3.
                mac.digestBlock(premasterSecret);
                mac.update(keyMaterial, 0, 64);
                byte[] macVal = mac.digest();
                if(!CodecUtils.arrayEquals(macVal, 0, tail, 0, 4)) {
                    connection.close();
                    throw new GslException("FINISH: Bad MAC1 received");
                }
                // The second check adds the last 64 bytes of keyMaterial and compares against tail
                // bytes 4-7; either mismatch closes the connection before throwing.
                mac.update(keyMaterial, 64, 64);
                macVal = mac.digest();
                if(!CodecUtils.arrayEquals(macVal, 0, tail, 4, 4)) {
                    connection.close();
                    throw new GslException("FINISH: Bad MAC2 received");
                }
                break;

            default:
                throw new GslException("Invalid handshake state: " + version);
        }
    }
}
