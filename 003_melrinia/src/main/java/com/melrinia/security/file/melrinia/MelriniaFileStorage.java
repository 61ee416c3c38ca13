/*
 * Implements one concrete file storage: an in-memory FileKeyStore, the password bytes used to
 * write it, and the inherited url it is written to. Creating or loading fills keystore and
 * password. create, deleteKeyByName, changePassword and addKey rewrite the whole store through
 * saveToUrl, which writes nothing while url is null. Generated keys stay in generatedKey until
 * copyKeyToKeyStore hands them to StoredPrivateKey.copyToStorage. The key-reading methods call
 * checkLoaded and throw IllegalStateException on an unloaded store.
 */
package com.melrinia.security.file.melrinia;

import com.melrinia.security.GepardManager;
import com.melrinia.security.KeyStorageException;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DstuKeyPairGenerator;
import com.melrinia.security.core.SBox;
import com.melrinia.security.core.SecureRng;
import com.melrinia.security.core.SeededRandomGenerator;
import com.melrinia.security.file.FileStorage;
import com.melrinia.security.file.FileStorageException;
import com.melrinia.security.gepard.CipherParam;
import com.melrinia.security.gepard.DSTU4145ECSignParams;
import com.melrinia.security.gepard.SignParamsSpec;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.DSTU4145Params;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

/**
 * MELRINIA keystore format: keys are held in a FileKeyStore in memory and written back to url after
 * every change.
 */
public class MelriniaFileStorage extends FileStorage
{
    
    private static final boolean DEBUG = false; 
    
    /**
     * Number of SecureRng bytes that seed key generation in generateSeedKey.
     */
    private static final int SEED_LENGTH = 40;
    /**
     * Given to every new store and used for a null password; encoded with the platform charset.
     */
    private static final byte[] DEFAULT_PASSWORD = "111111".getBytes();
    
    /**
     * Current store password in platform-charset bytes, used by every save; clear() zero-fills it.
     */
    private byte[] password;
    /**
     * Null until createKeystore or loadKeystore; isLoad and checkLoaded test it.
     */
    private FileKeyStore keystore;
    /**
     * Newest generated key, held only in memory until it is copied into a store.
     */
    private StoredPrivateKey generatedKey = null;
    
    
    @Override
    public String getVendorName(){
        return "MELRINIA";
    }

    @Override
    public String getProductName(){
        return "IBANK";
    }
    
    @Override
    public String getStorageName(){
        return "MELRINIA File Storage";
    }
    
  
    /**
     * Keeps the current url, so if one is set from an earlier load, saveToUrl overwrites that file
     * with the empty store; with url null nothing is written.
     */
    @Override
    public void createKeystore(){
        log("createKeystore()");
        keystore = new FileKeyStore();
        password = DEFAULT_PASSWORD.clone();
        saveToUrl();
    }

    /**
     * Replaces any loaded keys and writes the empty store to url at once with the default
     * password; a failed write throws 302 with keystore already replaced.
     */
    @Override
    public void createKeystore(URL url){
        log("createKeystore(URL)");
        keystore = new FileKeyStore();
        this.url = url;
        password = DEFAULT_PASSWORD.clone();
        saveToUrl();
    }
 
    /**
     * The given password, or the default for null, becomes the store password for this save and
     * all later ones; saveTo closes out.
     */
    @Override
    public void saveKeystore(OutputStream out, char[] password) {
        log("saveKeystore()");
        this.password = new String(passwordBytes(password)).getBytes();
        checkLoaded();
        saveTo(out);
    }
    
    /**
     * Always uses curve DSTU4145ECParams.DEFAULT_7 and SBox.sBox1; an unloaded store, or one below
     * format 2019, refuses.
     */
    @Override
    public void generateKeypair() {
        log("generateKeypair()");
        if (isInsertNewKeySupported() == false)
            throw new RuntimeException("generate key not allowed");

        SeededRandomGenerator rnd = generateSeedKey();
        DstuKeyPairGenerator gen = new DstuKeyPairGenerator(DSTU4145ECParams.DEFAULT_7, rnd);
        gen.generateKeyPair();

        generatedKey = new StoredPrivateKey(this,gen.getPrivateKey().getEncoded(),
                new DSTU4145ECSignParams(DSTU4145ECParams.DEFAULT_7), SBox.sBox1);
    }

    /**
     * Генерация пары ключей
     * @param algorithmIdentifier
     * @throws KeyStorageException
     */
    @Override
    public void generateKeypair(byte[] algorithmIdentifier){

        if (algorithmIdentifier == null){
            log("algorithmIdentifier == null");
            generateKeypair();
            return;
        }
        
        log("generateKeypair(aid)");
        // Curve, signature parameters and S-box all come from the encoded AlgorithmIdentifier via
        // GepardManager. Any failure, including the refusal thrown just below, becomes
        // KeyStorageException 101.
        try{  
            if (isInsertNewKeySupported() == false)
                throw new RuntimeException("generate key not allowed");
            AlgorithmIdentifier aid = AlgorithmIdentifier.getInstance(algorithmIdentifier);
            DSTU4145Params dstu4145Params = GepardManager.getDSTU4145Params(aid);
            DSTU4145ECParams dstu4145ECParams = GepardManager.getDSTU4145EcParams(aid.getAlgorithm(), dstu4145Params);
            SBox sbox = GepardManager.getGOST28147CipherParams(dstu4145Params);
            
            SeededRandomGenerator rnd = generateSeedKey();
            DstuKeyPairGenerator gen = new DstuKeyPairGenerator(dstu4145ECParams, rnd);
            gen.generateKeyPair();
            generatedKey = new StoredPrivateKey(this,gen.getPrivateKey().getEncoded(),
                    new DSTU4145ECSignParams(dstu4145ECParams),sbox);
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new KeyStorageException(101);
        }
    }
    
    /**
     * passwordBytes already stores a non-null password; for null, the default copy is assigned
     * here. A bare stream leaves url unchanged, so later saves go to the url set before, or
     * nowhere.
     */
    @Override
    public void loadKeystore(InputStream in, char[] password) {
        log("loadKeystore()");
        this.password = passwordBytes(password);
        keystore = FileKeyStore.open(in,this.password);
    }
    
    /**
     * Collections.list copies the aliases into a list, wrapped in a new Vector the caller may
     * change.
     */
    @Override
    public Vector getKeyNames(){
        checkLoaded();
        return new Vector(Collections.list(keystore.getAliases()));        
    }
    
    @Override
    public Vector getKeyIds(){
        checkLoaded();
        return keystore.getKeyIds();        
    }
    
    /**
     * Существует ли в хранилище ключ с таким именем
     * @param name
     * @return true - если ключ с именем `name` содержится в хранилице
     * иначе - false
     */
    @Override
    public boolean containsKey(String name){
        log("containsKey(), name = "+name);
        checkLoaded();
        return keystore.containsAlias(name);
    }

    /**
     * The removal is persisted at once by rewriting the whole store.
     */
    @Override
    public void deleteKeyByName(String name){
        log("deleteKeyByName(), name = "+name);
        keystore.removeAlias(name);
        saveToUrl();
    }
    
    /**
     * Allowed when oldPassword is null while the default is still in use, or when oldPassword's
     * bytes equal the current password; otherwise code 300. Example: on a fresh store,
     * changePassword(null, p) succeeds and rewrites the file under p.
     */
    @Override
    public void changePassword(char[] oldPassword, char[] newPassword) {
        log("changePassword()");
        if (oldPassword == null && Arrays.equals(password, DEFAULT_PASSWORD) ||
            Arrays.equals(password, (new String(oldPassword)).getBytes())) {
            password = (new String(newPassword)).getBytes().clone();
            saveToUrl();
        } else {
            throw new FileStorageException(300);
        }
    }
    
    @Override
    public PrivateKey getPrivateKey(String name, char[] password) {
        log("getPrivateKey()");
        SignParamsSpec signParams = null;
        SBox sbox = null;
        checkLoaded();
        // Parameters come first from the leaf certificate's public-key AlgorithmIdentifier. If
        // there is no chain or parsing fails (only printed), the per-key values in the store are
        // used, and sbox stays null if the store has none.
        Vector v = keystore.getChain(name);
        if ((v != null) && (v.size() > 0)) {
            try {
                Certificate cert = Certificate.getInstance((byte[])v.firstElement());
                AlgorithmIdentifier aid = cert.getInfo().getSubjectPublicKeyInfo().getAlgorithmIdentifier();
                signParams = GepardManager.getSignParamSpec(aid);
                sbox = GepardManager.getGOST28147CipherParams(aid);
            } catch (PKIXException e) {
                e.printStackTrace();
            }
        }
        if (signParams == null) {
            signParams = keystore.getSignParams(name);
        }

        if (sbox == null && keystore.getCipherParams(name) != null) {
            sbox = SBox.fromRows(keystore.getCipherParams(name).getSBox());
        }
        // Decrypts with the password passed in, not the store password, and gives the same bytes
        // to the StoredPrivateKey.
        return new StoredPrivateKey(this,keystore.decrypt(name,new String(password).getBytes()),
                signParams,sbox,new String(password).getBytes(),
                keystore.getKeyInfo(name),keystore.getChain(name));
    }
    
    /**
     * Only keys from this storage class are accepted, and the target must be loaded and at format
     * 2019 or later; the key object performs the copy.
     */
    @Override
    public void copyKeyToKeyStore(PrivateKey key, Date notAfter) {
        log("copyKeyToKeyStore()");
        if (!(key instanceof StoredPrivateKey))
            throw new RuntimeException("invalid privkey storage");
        if (isInsertNewKeySupported() == false)
            throw new RuntimeException("copy key not allowed");
        StoredPrivateKey skey = (StoredPrivateKey)key;
        skey.copyToStorage(this, notAfter);
    }

    /**
     * Zero-fills the password bytes before dropping them. url is reset, so a later
     * createKeystore() writes nothing. generatedKey is kept.
     */
    @Override
    public void clear() {
        if (password != null) {
            Arrays.fill(password, (byte)0);
            password = null;
        }
        if (keystore != null) {
            keystore.clear();
            keystore = null;
        }
        url = null;
    }
    
    @Override
    public boolean isLoad(){
        return (keystore != null);
    }
    
    @Override
    public boolean isKeypairGenerated() {
        log("isKeypairGenerated()");
        return generatedKey != null;
    }

    @Override
    public PrivateKey getGeneratedPrivateKey() {
        log("getGeneratedPrivateKey()");
        return generatedKey;
    }

    @Override
    public Vector getCertificates(String name)
    {
        log("getCertificates(), name = "+name);
        return keystore.getChain(name);
    }

    @Override
    public boolean canDisplayText() {
        return false;
    }

    /**
     * Example: a format version of 2019 passes and 2018 fails; failing stores take no generated or
     * copied keys.
     */
    @Override
    public boolean isInsertNewKeySupported() {
        log("isInsertNewKeySupported()");
        if (keystore == null) return false;
        return keystore.getFormatVersion() >= 2019;
    }

    /**
     * Package-private entry for storing an encrypted key with its metadata. sbox must be non-null,
     * since it is saved as rows in a CipherParam. The store is rewritten at once.
     */
    void addKey(byte[] encryptedKey, KeyInfo keyInfo, byte[] name, Date date,
            SignParamsSpec signParams, SBox sbox, Vector certChain) {
        log("addKey()");
        keystore.addKey(keyInfo,encryptedKey,signParams,new CipherParam(sbox.toRows()),name,date,certChain);
        saveToUrl();
    }

    /**
     * SEED_LENGTH SecureRng bytes pass once through a SeededRandomGenerator whose nextBytes fills
     * the same array, and that result seeds the returned generator.
     */
    private static SeededRandomGenerator generateSeedKey() {
        byte[] seed = new byte[SEED_LENGTH];
        SecureRng rnd = new SecureRng();
        rnd.fillBytes(seed);
        SeededRandomGenerator seedGenerator = new SeededRandomGenerator(seed);
        seedGenerator.nextBytes(seed);
        return new SeededRandomGenerator(seed);
    }
    
    /**
     * While url is null the store stays in memory only. Failures opening the output map to 302,
     * and write failures to 304 in saveTo.
     */
    private void saveToUrl() {
        log("saveKeystore()");
        checkLoaded();
        if (url != null) {
            try {
                saveTo(openOutputStream(url));
            } catch (IOException e) {
                e.printStackTrace();
                throw new FileStorageException(302);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                throw new FileStorageException(302);
            }
        }
    }
    
    private void saveTo(OutputStream stream)
    {
        log("saveKeystore()");
        checkLoaded();
        
        try
        {
            // The stream is closed in finally, including on failure, so callers cannot reuse it.
            try {
                keystore.save(stream, password);
            } finally {
                if (stream != null)
                    stream.close();
            }
        } catch(IOException e) {
            e.printStackTrace();
            throw new FileStorageException(304);
        }
    }
    
    /**
     * file URLs get a FileOutputStream, which truncates the existing file before the store is
     * written; other protocols use a URLConnection with output enabled.
     */
    private OutputStream openOutputStream(URL file) throws IOException, URISyntaxException
    {
        String protocol = file.getProtocol();
        String path = new File(file.toURI()).getAbsolutePath();
        if ("file".equalsIgnoreCase(protocol)) {
            return new FileOutputStream(path);
        } else {
            URLConnection connection = file.openConnection();
            connection.setDoOutput(true);
            return connection.getOutputStream();
        }
    }

    private void checkLoaded(){
        if (keystore == null)
            throw new IllegalStateException("Keystore not loaded");
    }
    
    /**
     * Side effect: a non-null password replaces this.password with its platform-charset bytes, and
     * that same array is returned. null returns a copy of the default and leaves this.password as
     * it was.
     */
    private byte[] passwordBytes(char[] password) {
        byte[] result;
        if (password != null) {
            this.password = new String(password).getBytes().clone();
            result = this.password;
        } else
            result = DEFAULT_PASSWORD.clone();
        return result;
    }
    
    static void log(String issue) {
        if (DEBUG)
            System.err.println(issue);
    }


}
