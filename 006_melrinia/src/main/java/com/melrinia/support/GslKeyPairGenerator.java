/*
 * Creates an RSA key pair for the GSL host when its key files are absent and writes it to two
 * files under the working directory. The constructor resolves both paths and records whether
 * either file is missing. generateKeysIfMissing then creates the files, retries generation up to
 * MAX_ATTEMPTS times, stores the pair in a keystore file and writes the public exponent and
 * modulus as text. Failures are logged with their stack trace and surface as RuntimeException.
 */
package com.melrinia.support;

import com.melrinia.awtx.MessageDialog;
import com.melrinia.sinker.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyPair;

/**
 * Сгенерировать и сохранить пару ключей RSA для работы с GSL-хостом.
 */
class GslKeyPairGenerator {
    /** Максимальное количество попыток, которое делается, чтобы получить действительную пару ключей.
     */
    private static final int MAX_ATTEMPTS = 10;
    private final String keystoreFileName = ".gslkeystore";
    private final String keystoreSubDir = "";
    private final String publicKeyFileName = "public_gsl";
    private final String publicKeySubDir = "";
    private File keystoreFile;
    private File publicKeyFile;

    private RsaKeyGenerator generator;

    // Индикатор того, что файлы с ключами отсутствуют
    // В этом случае вызов generateKeysIfMissing() что-то реально сделает
    private boolean keysMissing;

    GslKeyPairGenerator() {
        generator = new RsaKeyGenerator();

        // Forward slashes become the platform separator before the path is made canonical; if that
        // fails, logAndRethrow throws and the constructor does not complete.
        String uDir = System.getProperty("user.dir").replace('/', File.separatorChar);
        try {
            uDir = new File(uDir).getCanonicalPath();
        } catch (IOException e) {
            logAndRethrow("Ошибка при генрации пары gsl-ключей", e);
        }
        String ksFileName
                = uDir + File.separator + keystoreSubDir + File.separator + keystoreFileName;
        String pubFileName
                = uDir + File.separator + publicKeySubDir + File.separator + publicKeyFileName;

        keystoreFile = new File(ksFileName);
        publicKeyFile = new File(pubFileName);
        // The check runs only here, so files deleted after construction are not noticed by
        // generateKeysIfMissing.
        if (!keystoreFile.exists() || !publicKeyFile.exists()) {
            keysMissing = true;
        }
    }

    /**
     * Проверить и при необходимости сгенерировать пару RSA-ключей
     */
    public void generateKeysIfMissing() {
        if (keysMissing) {
            doGenerateKeysIfMissing();
        }
    }

    private void doGenerateKeysIfMissing() {
        try {
            prepareKeyFiles();

            KeyPair rsaKeys = null;
            int index = 0;
            // index is pre-incremented, so the log counts from 1. The loop stops on the first
            // valid pair or after the tenth attempt: with ten invalid pairs it exits with index
            // 10.
            while (true) {
                log("Генерация пары ключей RSA. Попытка " + (++index) + "...");
                generator.generate();
                log("Проверка пары ключей RSA...");
                if (generator.hasValidPair()) {
                    break;
                }
                if (index >= MAX_ATTEMPTS) {
                    break;
                }
            }

            // Success is taken from the generator's own flag, not from the loop's exit reason; on
            // failure an error dialog is shown before the exception is thrown.
            if (!generator.isSuccessful()) {
                String errorMsg;
                errorMsg = "Не удалось сгенерировать пару ключей. Повторите процесс еще раз.";
                MessageDialog.showMessageDialog(null, "PC-Banking", errorMsg, 0);
                throw new RuntimeException(errorMsg);
            } else {
                log(" готово.");
                rsaKeys = generator.getKeyPair();
            }

            try {
                log("Сохранение ключей в " + keystoreFile + "...");
                saveKeystore(rsaKeys);
                log(" готово.");
            } catch (Throwable e) {
                logAndRethrow("Невозможно сохранить ключи. Исключение:", e);
            }

            try {
                log("Сохранение открытого ключа в " + publicKeyFile + "...");
                savePublicKey(rsaKeys);
                log(" готово.");
            } catch (Throwable e) {
                logAndRethrow("Невозможно сохранить открытый ключ. Исключение:", e);
            }
        } catch (Throwable e) {
            logAndRethrow("Ошибка при генерации пары ключей", e);
        }
    }

    /**
     * Создать пустые файлы для хранения закрытого ключа и для хранения
     * открытого ключа.
     */
    protected void prepareKeyFiles() {
        try {
            String keystoreParent = keystoreFile.getParent();
            if (keystoreParent != null) {
                new File(keystoreParent).mkdirs();
            }
            // createNewFile leaves an existing file and its content untouched; writability is
            // checked only after both files exist.
            keystoreFile.createNewFile();

            String publicKeyParent = publicKeyFile.getParent();
            if (publicKeyParent != null) {
                new File(publicKeyParent).mkdirs();
            }
            publicKeyFile.createNewFile();

            if (!keystoreFile.canWrite()) {
                throw new Exception("Файл " + keystoreFile + "недоступен для записи");
            }
            if (!publicKeyFile.canWrite()) {
                throw new Exception("Файл " + publicKeyFile + "недоступен для записи");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void saveKeystore(KeyPair keyPair) throws IOException {
        RsaPublicKey publicKey = (RsaPublicKey) keyPair.getPublic();
        RsaPrivateKey privateKey = (RsaPrivateKey) keyPair.getPrivate();

        KeyStoreHolder store = new KeyStoreHolder();

        // A freshly created file has length 0, so loading is skipped. An existing keystore is
        // loaded first, so the whole store, with the new pair set, is written back.
        if (keystoreFile.length() > 0) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(keystoreFile);
                store.load(is);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        store.setKeyPair(new KeyPair(publicKey, privateKey));

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(keystoreFile);
            store.store(os);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void savePublicKey(KeyPair keyPair) throws FileNotFoundException {
        RsaPublicKey publicKey = (RsaPublicKey) keyPair.getPublic();

        // FileOutputStream truncates any earlier content, and closing the PrintWriter also closes
        // this stream.
        FileOutputStream fos = new FileOutputStream(publicKeyFile);
        PrintWriter pw = new PrintWriter(fos, true);

        // toByteArray is big-endian two's complement, so exponent 65537 gives bytes 01 00 01. A
        // modulus whose top bit is set gains a leading zero byte.
        String exp = BankUtils.toHex(publicKey.getPublicExponent().toByteArray());
        String mod = BankUtils.toHex(publicKey.getModulus().toByteArray());

        pw.println("RSAPublicExponent=" + exp);
        pw.println("RSAModulus=" + mod);
        pw.close();
    }

    protected void logError(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        String stackTrace = sw.toString();
        log(stackTrace);
    }

    /**
     * Always throws after logging; the new RuntimeException carries only the message text of e.
     */
    private void logAndRethrow(String message, Throwable e) {
        log(message);
        logError(e);
        throw new RuntimeException(e.getMessage());
    }

    protected void log(String msg) {
        Handler.writeLog(msg);
    }

    /**
     * Because of generic erasure the cast is not checked, so a checked Throwable is thrown as is
     * without a throws clause. The RuntimeException return type lets callers write throw
     * rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }
}
