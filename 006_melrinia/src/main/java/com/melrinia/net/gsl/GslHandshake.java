package com.melrinia.net.gsl;

import com.melrinia.util.BaseException;
import com.melrinia.util.CodecUtils;

import com.melrinia.security.provider.CryptoEngine;
import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.SecureRandomBase;
import com.melrinia.support.HandshakeListener;
import com.melrinia.support.WrappedException;

import java.io.IOException;

/**
 * Communication with GSL host implements handshake protocol.
 * This class implements handshake steps.
 */
class GslHandshake extends Handshaker {
    private HandshakeListener listener;
    private byte[] handshakeBuffer;

    public GslHandshake() {
    }

    public GslHandshake setListener(HandshakeListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void doHandshake() throws IOException {
        // Two send/receive rounds, each step advancing state: 1 sends the timestamp (to 2), 2
        // reads the session ID (to 3), 3 sends key material (to 4), 4 checks the MACs. Any other
        // starting state makes the first step throw.
        sendHandshakeStep();
        receiveHandshakeStep();
        sendHandshakeStep();
        receiveHandshakeStep();
    }

    private void sendHandshakeStep() throws IOException {
        switch (state) {
            case 1:
                // Отправляем текущее время
                final long timestamp = System.currentTimeMillis();
                byte[] bytes = new byte[8];
                // Big-endian, most significant byte first; each cast keeps the low 8 bits of the
                // shifted value.
                bytes[0] = (byte) (timestamp >> 56);
                bytes[1] = (byte) (timestamp >> 48);
                bytes[2] = (byte) (timestamp >> 40);
                bytes[3] = (byte) (timestamp >> 32);
                bytes[4] = (byte) (timestamp >> 24);
                bytes[5] = (byte) (timestamp >> 16);
                bytes[6] = (byte) (timestamp >> 8);
                bytes[7] = (byte) (timestamp);
                os.write(bytes);
                os.flush();
                // Listeners are told only after the timestamp has been flushed to the host.
                notifyTimestamp(timestamp);
                state = 2;
                break;
            case 3:
                // Генерируем случайные величины
                SecureRandomBase rnd = context.getRandomGenerator();
                
                encKey = new byte[32];
                rnd.nextBytes(encKey);
                
                decKey = new byte[32];
                rnd.nextBytes(decKey);
                
                hashKey = new byte[32];
                rnd.nextBytes(hashKey);

                // Шифруем их
                handshakeBuffer = new byte[128];
                // Buffer layout, 32 bytes each: sessionID at 0, encKey at 32, decKey at
                // 64, hashKey at 96, 128 bytes in all. The host's MACs are checked against these
                // offsets.
                System.arraycopy(sessionID, 0, handshakeBuffer, 0, 32);
                System.arraycopy(encKey, 0, handshakeBuffer, 32, 32);
                System.arraycopy(decKey, 0, handshakeBuffer, 64, 32);
                System.arraycopy(hashKey, 0, handshakeBuffer, 96, 32);
                // The listener gets the plaintext buffer, including the MAC key, before it is
                // encrypted.
                notifyKeyMaterial(handshakeBuffer);
                byte[] encrypted = context.getPublicKey().encrypt(handshakeBuffer);
                notifyHandshakeResult(encrypted);
                os.write(encrypted);
                os.flush();
                state = 4;
                break;
            default:
                throw new BaseException("Invalid handshake state: " + state);
        }
    }

    private void receiveHandshakeStep() throws IOException {
        switch (state) {
            case 2:
                // Получаем 32 байта идентификатора сессии
                sessionID = new byte[32];

                // read may return fewer bytes than asked, so the loop keeps filling at offset
                // received until all 32 bytes are in.
                int read = 0, received = 0;
                try {
                    while (received < 32) {
                        read = is.read(sessionID, received, 32 - received);
                        if (read < 0) {
                            // A negative read means end of stream before 32 bytes; received holds
                            // the count that did arrive.
                            throw new WrappedException(
                                    "Receive session ID. Expected 32 bytes but received " + received);
                        }
                        received += read;
                    }
                } catch (IOException e) {
                    // Any I/O failure during the read is reported as the host closing the
                    // connection.
                    throw new BaseException("SERVER_HELLO: GSL host closed connection. Root cause: " + e);
                }

                notifySessionId(sessionID);

                // Переходим к следующему этапу
                state = 3;
                break;
            case 4:
                // Получаем два 4-х байтовых MAC
                byte[] result = new byte[8];
                // Same partial-read loop as for the session ID, here for exactly 8 bytes.
                read = 0;
                received = 0;
                try {
                    while (received < 8) {
                        read = is.read(result, received, 8 - received);
                        if (read < 0) {
                            throw new WrappedException(
                                    "Receive handshake result. Expected 8 bytes but received " + received);
                        }
                        received += read;
                    }
                } catch (IOException e) {
                    throw new BaseException("FINISH: GSL host closed connection. Root cause: " + e);
                }

                // Вычисляем хеш-суммы на ключе MAC
                CryptoEngine mac = CryptoFactory.getFaultlessInstance().getMacEngine();
                // hashKey is the value generated in state 3, so this step only works after the key
                // material has been sent.
                mac.init(hashKey);

                // Проверяем две хеш-суммы: по первой и по второй половине
                // отправленного буфера.

                mac.update(handshakeBuffer, 0, 64);
                if (!CodecUtils.arrayEquals(mac.doFinal(), 0, result, 0, 4)) {
                    // On a mismatch the connection is closed before throwing, so it is not reused.
                    socket.close();
                    throw new WrappedException("FINISH: Bad MAC1 received");
                }
                mac.update(handshakeBuffer, 64, 64);
                if (!CodecUtils.arrayEquals(mac.doFinal(), 0, result, 4, 4)) {
                    socket.close();
                    throw new WrappedException("FINISH: Bad MAC2 received");
                }
                // State stays 4 after a successful check, so running doHandshake again would
                // throw.
                break;
            default:
                throw new BaseException("Invalid handshake state: " + state);
        }
    }

    private void notifyTimestamp(long timestamp) {
        if (listener != null) {
            listener.onTimestamp(timestamp);
        }
    }

    private void notifyKeyMaterial(byte[] keyMaterial) {
        if (listener != null) {
            listener.onKeyMaterial(keyMaterial);
        }
    }

    private void notifyHandshakeResult(byte[] handshakeResult) {
        if (listener != null) {
            listener.onHandshakeResult(handshakeResult);
        }
    }

    private void notifySessionId(byte[] sessionId) {
        if (listener != null) {
            listener.onSessionId(sessionId);
        }
    }
}
