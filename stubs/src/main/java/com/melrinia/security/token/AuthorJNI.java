package com.melrinia.security.token;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DSTU4145PrivateKey;
import com.melrinia.security.core.DSTU4145PublicKey;
import com.melrinia.security.core.DSTU4145Signer;
import com.melrinia.security.core.DstuKeyPairGenerator;
import com.melrinia.security.core.SeededRandomGenerator;

/**
 * Stand-in for the Author USB token and its native libraries (authorjni, nkidll), which this
 * machine lacks: the same calls in Java, for one token whose state is kept in a file (system
 * property "authorjni.file", by default authortoken.dat in the working folder). The token holds
 * its device id and UID, PIN and PUK (factory codes "88888888") with their tries, a 256-byte data
 * file and the 43-byte CA certificate slot. Status 0 is success; 0xE0 a blocked code and
 * 0xE0 + n a wrong code with n tries left. It also holds the current and the future DSTU 4145
 * key (191-bit curve), made and used with the program's own code (security.core); hashes are
 * taken in little-endian order, public keys (24-byte compressed, or x and y) and signatures come
 * back in the library's reversed byte order.
 */
public class AuthorJNI {
    /** Device id, the name of the token's reader. */
    public static final String DEVICE_ID = "Author USB-Token 0";

    private static final int TRIES = 7;
    private static final int PUK_TRIES = 3;
    private static final int NO_DEVICE = 0x01;
    private static final int NO_CONTEXT = 0x02;
    private static final int NO_SESSION = 0x03;
    private static final int NOT_VERIFIED = 0x04;
    private static final int BAD_PARAMETER = 0x05;
    private static final int SESSION_OPEN = 0x07;
    /** No key in the slot (the driver reads it as "no key stored"). */
    private static final int NO_KEY = 0x62;
    private static final DSTU4145ECParams CURVE = DSTU4145ECParams.DEFAULT_5;

    private static AuthorJNI INSTANCE = new AuthorJNI();

    private final File file = new File(System.getProperty("authorjni.file", "authortoken.dat"));
    private long uid = 0x1000000000001L;
    private byte[] pin = "88888888".getBytes();
    private byte[] puk = "88888888".getBytes();
    private int pinTries = TRIES;
    private int pukTries = PUK_TRIES;
    private byte[] data = new byte[256];
    private byte[] caCert = new byte[0];
    /** The keys' scalars; empty when there is none. */
    private byte[] currentKey = new byte[0];
    private byte[] futureKey = new byte[0];

    /** Open contexts: context id to "session open" and "PIN checked". */
    private final Map<Integer, boolean[]> contexts = new HashMap<Integer, boolean[]>();
    private int nextContext = 1;

    public static AuthorJNI getInstance() {
        return INSTANCE;
    }

    private AuthorJNI() {
        load();
    }

    public synchronized int enumDevices(int mode, boolean refresh, byte buffer[]) {
        if (mode != 1) {
            return NO_DEVICE;
        }
        byte[] id = DEVICE_ID.getBytes();
        Arrays.fill(buffer, (byte) 0);
        System.arraycopy(id, 0, buffer, 0, Math.min(id.length, buffer.length));
        return 0;
    }

    public synchronized int createContext(int context[]) {
        context[0] = nextContext++;
        contexts.put(Integer.valueOf(context[0]), new boolean[2]);
        return 0;
    }

    public synchronized int destroyContext(int context) {
        return contexts.remove(Integer.valueOf(context)) != null ? 0 : NO_CONTEXT;
    }

    public synchronized int openSession(int context, String deviceName) {
        boolean[] c = contexts.get(Integer.valueOf(context));
        if (c == null) {
            return NO_CONTEXT;
        }
        if (!DEVICE_ID.equals(deviceName)) {
            return NO_DEVICE;
        }
        if (c[0]) {
            return SESSION_OPEN;
        }
        c[0] = true;
        c[1] = false;
        return 0;
    }

    public synchronized int closeSession(int context) {
        boolean[] c = contexts.get(Integer.valueOf(context));
        if (c == null || !c[0]) {
            return NO_SESSION;
        }
        c[0] = false;
        c[1] = false;
        return 0;
    }

    public synchronized int getUID(int context, long uid[]) {
        if (!session(context)) {
            return NO_SESSION;
        }
        uid[0] = this.uid;
        return 0;
    }

    public synchronized int checkPin(int context, byte pin[]) {
        if (!session(context)) {
            return NO_SESSION;
        }
        if (pinTries == 0) {
            return 0xE0;
        }
        if (!Arrays.equals(this.pin, pin)) {
            pinTries--;
            save();
            return 0xE0 + pinTries;
        }
        pinTries = TRIES;
        save();
        contexts.get(Integer.valueOf(context))[1] = true;
        return 0;
    }

    public synchronized int forgetPin(int context) {
        if (!session(context)) {
            return NO_SESSION;
        }
        contexts.get(Integer.valueOf(context))[1] = false;
        return 0;
    }

    /**
     * Mode 1 changes the PUK; any other mode changes the PIN. Changing the PIN with the PUK as
     * the old code also unblocks it.
     */
    public synchronized int changePin(int context, byte oldPin[], byte newPin[], int mode) {
        if (!session(context)) {
            return NO_SESSION;
        }
        if (mode == 1) {
            if (pukTries == 0) {
                return 0xE0;
            }
            if (!Arrays.equals(puk, oldPin)) {
                pukTries--;
                save();
                return 0xE0 + pukTries;
            }
            pukTries = PUK_TRIES;
            puk = newPin.clone();
        } else {
            if (Arrays.equals(puk, oldPin) && pukTries > 0) {
                pukTries = PUK_TRIES;
            } else {
                if (pinTries == 0) {
                    return 0xE0;
                }
                if (!Arrays.equals(pin, oldPin)) {
                    pinTries--;
                    save();
                    return 0xE0 + pinTries;
                }
            }
            pinTries = TRIES;
            pin = newPin.clone();
        }
        save();
        return 0;
    }

    /** Key type 1: the compressed key; else x then y. */
    public synchronized int getOwnerPublicKey(int context, byte key[], byte keyType) {
        return publicKey(context, currentKey, key, keyType);
    }

    public synchronized int createFutureKey(int context) {
        if (!verified(context)) {
            return NOT_VERIFIED;
        }
        DstuKeyPairGenerator generator = new DstuKeyPairGenerator(CURVE, random());
        generator.generateKeyPair();
        futureKey = generator.getPrivateKey().getEncoded();
        save();
        return 0;
    }

    public synchronized int activateFutureKey(int context) {
        if (!verified(context)) {
            return NOT_VERIFIED;
        }
        if (futureKey.length == 0) {
            return NO_KEY;
        }
        currentKey = futureKey;
        futureKey = new byte[0];
        save();
        return 0;
    }

    public synchronized int getFutureKey(int context, byte key[], byte keyType) {
        return publicKey(context, futureKey, key, keyType);
    }

    public synchronized int signHash(int context, byte hash[], byte signature[]) {
        return sign(context, currentKey, hash, signature);
    }

    public synchronized int signHashWithFutureKey(int context, byte hash[], byte signature[]) {
        return sign(context, futureKey, hash, signature);
    }

    private int publicKey(int context, byte[] scalar, byte[] key, byte keyType) {
        if (!verified(context)) {
            return NOT_VERIFIED;
        }
        if (scalar.length == 0) {
            return NO_KEY;
        }
        DSTU4145PublicKey publicKey = DstuKeyPairGenerator.derivePublicKey(new DSTU4145PrivateKey(CURVE, scalar));
        if (keyType == 1) {
            reversedInto(publicKey.getCompressed(), key, 0);
        } else {
            byte[] x = publicKey.getX();
            reversedInto(x, key, 0);
            reversedInto(publicKey.getY(), key, x.length);
        }
        return 0;
    }

    private int sign(int context, byte[] scalar, byte[] hash, byte[] signature) {
        if (!verified(context)) {
            return NOT_VERIFIED;
        }
        if (scalar.length == 0) {
            return NO_KEY;
        }
        // the hash comes in little-endian order, as the program hands it to tokens
        byte[] value = new byte[hash.length];
        reversedInto(hash, value, 0);
        DSTU4145Signer signer = new DSTU4145Signer();
        signer.initForSigning(new DSTU4145PrivateKey(CURVE, scalar), random());
        reversedInto(signer.generateSignature(value), signature, 0);
        return 0;
    }

    private static SeededRandomGenerator random() {
        byte[] seed = new byte[40];
        new SecureRandom().nextBytes(seed);
        return new SeededRandomGenerator(seed);
    }

    /** Writes the bytes last to first from offset on, as the library hands them out. */
    private static void reversedInto(byte[] value, byte[] out, int offset) {
        for (int i = 0; i < value.length; i++) {
            out[offset + i] = value[value.length - 1 - i];
        }
    }

    /** Reads length bytes of the data file from offset into buffer[0..]. */
    public synchronized int readFile(int context, byte buffer[], int offset, int length) {
        if (!session(context)) {
            return NO_SESSION;
        }
        if (offset < 0 || offset + length > data.length) {
            return BAD_PARAMETER;
        }
        System.arraycopy(data, offset, buffer, 0, length);
        return 0;
    }

    public synchronized int writeFile(int context, byte buffer[], int offset, int length) {
        if (!verified(context)) {
            return NOT_VERIFIED;
        }
        if (offset < 0 || offset + length > data.length) {
            return BAD_PARAMETER;
        }
        System.arraycopy(buffer, 0, data, offset, length);
        save();
        return 0;
    }

    public synchronized int setCACert(int context, byte cert[], int length) {
        if (!verified(context)) {
            return NOT_VERIFIED;
        }
        caCert = Arrays.copyOf(cert, length);
        save();
        return 0;
    }

    /** With a null buffer only the size is set. */
    public synchronized int getCACert(int context, byte cert[], int length[]) {
        if (!session(context)) {
            return NO_SESSION;
        }
        if (cert != null) {
            if (cert.length < caCert.length) {
                return BAD_PARAMETER;
            }
            System.arraycopy(caCert, 0, cert, 0, caCert.length);
        }
        length[0] = caCert.length;
        return 0;
    }

    public synchronized int getPINRemAttempts(int context, int attempts[]) {
        if (!session(context)) {
            return NO_SESSION;
        }
        attempts[0] = pinTries;
        return 0;
    }

    public synchronized int getPUKRemAttempts(int context, int attempts[]) {
        if (!session(context)) {
            return NO_SESSION;
        }
        attempts[0] = pukTries;
        return 0;
    }

    public int getDllVersion() {
        return 0x0100;
    }

    private boolean session(int context) {
        boolean[] c = contexts.get(Integer.valueOf(context));
        return c != null && c[0];
    }

    private boolean verified(int context) {
        boolean[] c = contexts.get(Integer.valueOf(context));
        return c != null && c[0] && c[1];
    }

    private void load() {
        if (!file.isFile()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            uid = in.readLong();
            pin = readBytes(in);
            puk = readBytes(in);
            pinTries = in.readInt();
            pukTries = in.readInt();
            data = readBytes(in);
            caCert = readBytes(in);
            currentKey = readBytes(in);
            futureKey = readBytes(in);
        } catch (IOException e) {
            throw new IllegalStateException("Token file " + file + " is unreadable: " + e.getMessage());
        }
    }

    private void save() {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeLong(uid);
            writeBytes(out, pin);
            writeBytes(out, puk);
            out.writeInt(pinTries);
            out.writeInt(pukTries);
            writeBytes(out, data);
            writeBytes(out, caCert);
            writeBytes(out, currentKey);
            writeBytes(out, futureKey);
        } catch (IOException e) {
            throw new IllegalStateException("Token file " + file + " cannot be written: " + e.getMessage());
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }
}
