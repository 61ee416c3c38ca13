package com.melrinia.util;

import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Mac;
import com.melrinia.security.gepard.RndGen;

import java.io.IOException;

/**
 * Client side of the secure socket's handshake, the counterpart of {@link HandshakeProtocol}: it
 * sends an 8-byte hello, takes the server's 32-byte hello, sends the server's hello and three
 * random 32-byte keys encrypted with the server's RSA key, and checks the two 4-byte MACs the
 * server answers with.
 */
class ClientHandshakeProtocol
    extends StreamFilter
{
    public ClientHandshakeProtocol()
    {
        // No initialization required.
    }

    @Override
    protected void processBody() throws IOException
    {
        sendHandshake();    // CLIENT_HELLO
        receiveHandshake(); // SERVER_HELLO
        sendHandshake();    // KEYS_EXCHANGE
        receiveHandshake(); // FINISHED
    }

    private void sendHandshake() throws IOException
    {
        switch (pending) {
        case 1: {
            long ts = System.currentTimeMillis();
            byte[] hello = new byte[8];
            for (int i = 0; i < 8; i++)
                hello[i] = (byte)(ts >> (56 - 8 * i));
            output.write(hello);
            output.flush();
            pending = 2;
            break;
        }
        case 3: {
            RndGen rng = owner.rndGenerator();
            // The server decrypts with the bytes at 32 and encrypts with those at 64, so this side
            // encrypts with the first and decrypts with the second; both sides MAC with the last.
            trailer = new byte[32];
            prefix = new byte[32];
            suffix = new byte[32];
            rng.nextBytes(trailer);
            rng.nextBytes(prefix);
            rng.nextBytes(suffix);
            handshakeData = new byte[128];
            System.arraycopy(header, 0, handshakeData, 0, 32);
            System.arraycopy(trailer, 0, handshakeData, 32, 32);
            System.arraycopy(prefix, 0, handshakeData, 64, 32);
            System.arraycopy(suffix, 0, handshakeData, 96, 32);
            output.write(owner.getParameters().encrypt(handshakeData));
            output.flush();
            pending = 4;
            break;
        }
        default:
            throw new BaseException("Invalid handshake state: " + pending);
        }
    }

    private void receiveHandshake() throws IOException
    {
        switch (pending) {
        case 2: {
            header = readFully(32, "SERVER_HELLO");
            pending = 3;
            break;
        }
        case 4: {
            byte[] finished = readFully(8, "FINISHED");
            Mac ctx = CryptoFactory.getInstance().getMacEngine();
            ctx.init(suffix, EMPTY_BLOCK);
            ctx.update(handshakeData, 0, 64);
            byte[] mac1 = ctx.doFinal();
            ctx.update(handshakeData, 64, 64);
            byte[] mac2 = ctx.doFinal();
            if (!CodecUtils.arrayEquals(mac1, 0, finished, 0, 4)
                    || !CodecUtils.arrayEquals(mac2, 0, finished, 4, 4)) {
                channel.close();
                throw new BaseException("FINISHED: Bad MAC received.");
            }
            pending = 5;
            break;
        }
        default:
            throw new BaseException("Invalid handshake state: " + pending);
        }
    }

    private byte[] readFully(int length, String step) throws IOException
    {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = input.read(data, read, length - read);
            if (n < 0)
                throw new BaseException(step + ": GSL host closed connection. Expected "
                                        + length + " bytes but received " + read);
            read += n;
        }
        return data;
    }

    // The server's hello and the three keys, as sent encrypted
    private byte[] handshakeData;
}
