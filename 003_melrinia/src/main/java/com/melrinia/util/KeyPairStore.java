/*
 * Creates an RSA key pair and writes it to two files in the working directory, but only when
 * either file is missing. The constructor resolves both paths and records whether keys are
 * missing. generateKeys then creates the files, regenerates a pair until it verifies, saves the
 * private side into a key store file and writes the public exponent and modulus as text. Every
 * failure is written to the log and surfaces as a RuntimeException that carries only the message
 * of the original exception.
 */
package com.melrinia.util;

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

// package-private
class KeyPairStore
{

  private SignatureKeyHolder keyPairGenerator;
  /**
   * Set once in the constructor; when false, generateKeys does nothing.
   */
  private boolean keysMissing = false;
  private final String privateKeyFileName = ".gslkeystore";
  private final String subdir = "";  
  private final String publicKeyFileName = "public_gsl";
  private final String emptyPath = "";  
  private File privateKeyFile;
  private File publicKeyFile;
  /**
   * Upper bound on regenerate and verify rounds before generation is given up.
   */
  private static final int MAX_ATTEMPTS = 10;
  
  KeyPairStore()
  {
    keyPairGenerator = new SignatureKeyHolder();
    
    String userDir = System.getProperty("user.dir");
    // Turns forward slashes into the platform separator before the path is made canonical.
    userDir = userDir.replace('/', File.separatorChar);
    
    try
    {
      userDir = new File(userDir).getCanonicalPath();
    }
    catch (IOException e)
    {
      // If the working directory cannot be made canonical, construction fails with a
      // RuntimeException after logging.
      logAndThrow("Ошибка при генрации пары gsl-ключей", e);
    }
    
    String privateKeyPath = 
      userDir + File.separator + subdir + File.separator + privateKeyFileName;
    String publicKeyPath = 
      userDir + File.separator + subdir + File.separator + publicKeyFileName;
    
    privateKeyFile = new File(privateKeyPath);
    publicKeyFile = new File(publicKeyPath);

    // Either file missing is enough to regenerate both keys.
    if ( !privateKeyFile.exists() || !publicKeyFile.exists() )
    {
      keysMissing = true;
    }
  }

  /**
   * Any Throwable from the steps below, including the RuntimeExceptions raised by the inner
   * handlers, is caught by the outer catch, logged and rethrown as a RuntimeException.
   */
  public void generateKeys() {
    if (!keysMissing) {
      return;
    }

    try {
      createKeyFiles();

      KeyPair keyPair = null;

      int cntAttempts = 0;
      // Stops at the first pair that verifies, or after the tenth attempt; for example, failures
      // on attempts 1 and 2 followed by success on 3 leave cntAttempts at 3.
      do {
        log(("Генерация пары ключей RSA. Попытка "
             + (++cntAttempts) + "..."
             ));
        keyPairGenerator.regenerate();
        log(("Проверка пары ключей RSA..."
             ));
      } while (!keyPairGenerator.verify()
               && cntAttempts < MAX_ATTEMPTS);

      // Checks the stored verification state, because the loop also ends when the attempts run
      // out.
      if (keyPairGenerator.isVerified()) {
        log((" готово."
             ));
        keyPair = keyPairGenerator.getKeyPair();
      } else {
        String message =
            "Не удалось сгенерировать пару ключей. Повторите процесс еще раз.";
        MessageDialog.showMessageDialog(
            null,
            "PC-Banking",
            message,
            0);
        throw new RuntimeException(message);
      }

      try {
        log(("Сохранение ключей в "
             + privateKeyFile
             + "..."
             ));
        savePrivateKey(keyPair);
        log((" готово."
             ));
      } catch (Throwable ex) {
        logAndThrow("Невозможно сохранить ключи. Исключение:", ex);
      }

      try {
        log(("Сохранение открытого ключа в "
             + publicKeyFile
             + "..."
             ));
        savePublicKey(keyPair);
        log((" готово."
             ));
      } catch (Throwable ex) {
        logAndThrow("Невозможно сохранить открытый ключ. Исключение:", ex);
      }
    }
    catch (Throwable throwable)
    {
      logAndThrow("Ошибка при генерации пары ключей", throwable);
    }
  }

  /**
   * Creates the parent directories and empty files if needed, then requires both files to be
   * writable. Any failure, checked ones included, is rethrown unchanged through rethrow.
   */
  protected void createKeyFiles()
  {
    try
    {
      // Сам создает дирректорию в случае если её нет
      String fileUrl = privateKeyFile.getParent();
      if (fileUrl != null) {
          new File(fileUrl).mkdirs();
      }

      privateKeyFile.createNewFile();
      fileUrl = publicKeyFile.getParent();
      if (fileUrl != null) {
          new File(fileUrl).mkdirs();
      }
      publicKeyFile.createNewFile();

      if ( !privateKeyFile.canWrite() ) {
        throw new Exception("Файл " + privateKeyFile + "недоступен для записи");
      }
      if ( !publicKeyFile.canWrite() ) {
        throw new Exception("Файл " + publicKeyFile + "недоступен для записи");
      }
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }

  /**
   * Throws ClassCastException if the pair does not hold RsaPublicKey2 and RsaPrivateKey. An
   * existing non-empty store is loaded before the pair is set and the whole store is written back;
   * an empty file, as createKeyFiles leaves it, is not loaded.
   */
  private void savePrivateKey(KeyPair keyPair)
      throws IOException
  {
    RsaPublicKey2 publicKey = (RsaPublicKey2)keyPair.getPublic();
    RsaPrivateKey privateKey = (RsaPrivateKey)keyPair.getPrivate();

    KeyStoreFile keyStoreFile = new KeyStoreFile();

    if ( privateKeyFile.length() > 0 ) {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(privateKeyFile);
            keyStoreFile.load(fis);
        } finally {
            try {
                if (null != fis) {
                    fis.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    KeyPair newKeyPair = new KeyPair(publicKey, privateKey);
    keyStoreFile.setKeyPair(newKeyPair);

    FileOutputStream fos = null;
    try
    {
        fos = new FileOutputStream(privateKeyFile);
        keyStoreFile.save(fos);
    } finally {
        try {
            if (null != fos) {
                fos.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
  }

  private void savePublicKey(KeyPair keyPair)
      throws FileNotFoundException
  {
    RsaPublicKey2 publicKey = (RsaPublicKey2)keyPair.getPublic();

    FileOutputStream fos = new FileOutputStream(publicKeyFile);
    PrintWriter writer = new PrintWriter(fos, true);
    // Writes two lines, exponent first and then modulus, each as the Codec encoding of
    // toByteArray().
    writer.println("RSAPublicExponent="
                   + Codec.encode(publicKey.getExponent()
                              .toByteArray()));
    writer.println("RSAModulus="
                   + Codec.encode(publicKey.getModulus()
                              .toByteArray()));
    writer.close();
  }

  protected void logException(Throwable throwable)
  {
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);

    throwable.printStackTrace(printWriter);

    printWriter.flush();

    log(stringWriter.toString());
  }

  /**
   * The stack trace goes only to the log; the thrown RuntimeException keeps only the message text.
   */
  private void logAndThrow(String message, Throwable throwable)
  {
    log(message);
    logException(throwable);
    throw new RuntimeException(throwable.getMessage());
  }

  protected void log(String message)
  {
      Handler.writeLog(message);
  }

  // Пробрасывает любое исключение без объявления в throws
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast is unchecked, so the original throwable is thrown unchanged. The declared
    // RuntimeException return type only lets callers write throw rethrow(t).
    throw (T) thrown;
  }
}
