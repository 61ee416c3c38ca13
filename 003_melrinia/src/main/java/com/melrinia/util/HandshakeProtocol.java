/*
 * Runs a four-step handshake over the filter's input and output streams, driven by the pending
 * state field. processBody alternates receiveHandshake and sendHandshake, and each step checks
 * pending and advances it from 1 to 2 to 3 to 4; any other value ends in BaseException. A hello is
 * answered with a 32-byte random header that carries a timestamp. The key block that follows is
 * accepted only if the owner's private key, or a child context's key, decrypts it to data that
 * starts with that header. The decrypted block supplies prefix, trailer and suffix, and suffix
 * keys the two 4-byte MAC tags that are sent back last.
 */
package com.melrinia.util;

import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Mac;
import com.melrinia.security.gepard.RndGen;

import java.io.IOException;
import java.util.Enumeration;

class HandshakeProtocol
    extends StreamFilter
{
    /** Creates a new instance of HandshakeProtocol */
    public HandshakeProtocol()
    {
        // No initialization required.
    }

    /**
     * StreamFilter implementation.
     */
    @Override
    protected void processBody() throws IOException
    {
        // The order of these calls cannot change, because each step accepts only the pending value
        // left by the step before it.
        receiveHandshake(); // CLIENT_HELLO
        sendHandshake();
        receiveHandshake(); // KEYS_EXCHANGE
        sendHandshake();
    }

    private void sendHandshake() throws IOException
    {
        switch (pending) {
        case 2: {
            // The header is 32 random bytes, and then byte 0 is overwritten with 2.
            RndGen rng = owner.rndGenerator();
            header = new byte[32];
            rng.nextBytes(header);
            // Bytes 1 to 8 receive the millisecond clock, most significant byte first. For ts =
            // 0x0102, bytes 1 to 6 are 0, byte 7 is 1 and byte 8 is 2, while bytes 9 to 31 keep
            // their random values.
            long ts = System.currentTimeMillis();
            header[0] = 2;
            // timestamp, big-endian
            header[1] = (byte)(ts >> 56);
            header[2] = (byte)(ts >> 48);
            header[3] = (byte)(ts >> 40);
            header[4] = (byte)(ts >> 32);
            header[5] = (byte)(ts >> 24);
            header[6] = (byte)(ts >> 16);
            header[7] = (byte)(ts >> 8);
            header[8] = (byte)ts;
            // The header also stays in its field, because verifySessionId later compares decrypted
            // key data against it.
            output.write(header);
            output.flush();
            pending = 3;
            break;
        }
        case 4: {
            // The MAC is keyed with suffix. The first tag covers decrypted bytes 0 to 63 and the
            // second covers bytes 64 to 127. Only the first 4 bytes of each result are written, so
            // the peer receives 8 bytes, flushed together.
            Mac ctx = CryptoFactory.getInstance().getMacEngine();
            ctx.init(suffix, EMPTY_BLOCK);
            ctx.update(handshakeData, 0, 64);
            byte finished[] = ctx.doFinal();
            output.write(finished, 0, 4);
            //
            ctx.update(handshakeData,
                         64,
                         64);
            finished = ctx.doFinal();
            output.write(finished, 0, 4);
            output.flush();
            break;
        }
        // Reached when the steps run out of order.
        default:
            throw new BaseException("Invalid handshake state: " + pending);
        };
    }

    private void receiveHandshake() throws IOException
    {
        switch (pending) {
        case 1: {
            // A single read may return fewer bytes than asked for, so the loop accumulates until
            // all 8 arrive, for example a read of 5 and then a read of 3. The bytes are only
            // consumed and are not stored.
            byte[] sessionId = new byte[8];
            int read = 0, didread;
            try {
                do {
                    didread = input.read(sessionId,
                                             read,
                                             sessionId.length - read);
                    // End of stream before 8 bytes have arrived.
                    if (didread < 0) {
                        throw new ChainedException("Receive session ID. Expected "
                                                   + sessionId.length
                                                   + " bytes but received "
                                                   + read);
                    }
                    read += didread;
                } while (read < sessionId.length);
            } catch (IOException e) {
                // Any IOException raised while reading is rethrown as BaseException, with the
                // cause included in its text.
                throw new BaseException("CLIENT_HELLO: GSL host closed connection. Root cause: "
                                        + e);
            }
            pending = 2;
            break;
        }
        case 3: {
            // A single read into a 129-byte buffer, which may return fewer bytes.
            byte[] handshakeData = new byte[129];
            int received = 0;
            try {
                received = input.read(handshakeData);
            } catch (IOException e) {
                throw new BaseException("KEYS_EXCHANGE: GSL host closed connection.");
            }
            if (received < 0) {
                throw new BaseException("KEYS_EXCHANGE: GSL host closed connection.");
            }
            boolean isCorrectId = false;
            // The buffer is trimmed to the exact count received, so decryption sees only real
            // data. This local variable hides the field; verifySessionId stores the decrypted
            // bytes in the field, and the copies below read from that field.
            if (received < handshakeData.length) {
                byte[] _handshakeData = new byte[received];
                System.arraycopy(handshakeData, 0, _handshakeData, 0, received);
                handshakeData = _handshakeData;
                isCorrectId = verifySessionId(handshakeData);
            } else
                isCorrectId = verifySessionId(handshakeData);
            if (!isCorrectId) {
                // The channel is closed before the failure is reported.
                channel.close();
                throw new BaseException("KEYS_EXCHANGE: Bad session identifier received.");
            }
            // Decrypted bytes 0 to 31 matched the header. Bytes 32 to 63 become prefix, 64 to 95
            // trailer and 96 to 127 suffix, so the decrypted block must hold at least 128 bytes or
            // arraycopy throws IndexOutOfBoundsException.
            trailer = new byte[32];
            prefix = new byte[32];
            suffix = new byte[32];
            System.arraycopy(this.handshakeData,
                              32,
                              prefix,
                              0,
                              32);
            System.arraycopy(this.handshakeData,
                              64,
                              trailer,
                              0,
                              32);
            System.arraycopy(this.handshakeData,
                              96,
                              suffix,
                              0,
                              32);
            pending = 4;
            break;
        }
        default:
            throw new BaseException("Invalid handshake state: " + pending);
        };
    }

    private boolean verifySessionId(byte[] bstr)
    {
        // Only the first 32 decrypted bytes must equal the header. The owner's key is tried first,
        // then each child's key in enumeration order, and the first match replaces handshakeData.
        // A null enumeration means no match.
        int head = 32;
        PrivateKeyHolder ownKey = owner.getKey();
        byte[] decrypted = ownKey.decrypt(bstr);
        if (CodecUtils.arrayEquals(header, 0, decrypted, 0, head)) {
            this.handshakeData = decrypted;
            return true;
        }
        Enumeration en = owner.children();
        if (en == null) return false;
        while (en.hasMoreElements()) {
            CryptoContext child = (CryptoContext)en.nextElement();
            PrivateKeyHolder childKey = child.getKey();
            decrypted = childKey.decrypt(bstr);
            if (CodecUtils.arrayEquals(header, 0, decrypted, 0, head)) {
                this.handshakeData = decrypted;
                return true;
            }
        }
        return false;
    }

    // State information of the handhake protocol
    private byte[] handshakeData;
}
