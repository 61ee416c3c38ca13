/*
 * Singleton bridge to native token functions. Creating INSTANCE loads authorjni through
 * AuthorNativeLoader, then asks the native loadLibrary to load nkidll, and turns any failure into
 * IllegalStateException. The native methods return int values; createContext takes an int array,
 * while the other calls take the int context.
 */
package com.melrinia.security.token;

public class AuthorJNI
{

    private static native void loadLibrary(String libraryName);

    public native int enumDevices(int mode, boolean refresh, byte buffer[]);

    public native int createContext(int context[]);

    public native int destroyContext(int context);

    public native int openSession(int context, String deviceName);

    public native int closeSession(int context);

    public native int getUID(int context, long uid[]);

    public native int checkPin(int context, byte pin[]);

    public native int forgetPin(int context);

    public native int changePin(int context, byte oldPin[], byte newPin[], int mode);

    public native int getOwnerPublicKey(int context, byte key[], byte keyType);

    public native int createFutureKey(int context);

    public native int activateFutureKey(int context);

    public native int getFutureKey(int context, byte key[], byte keyType);

    public native int signHash(int context, byte hash[], byte signature[]);

    public native int signHashWithFutureKey(int context, byte hash[], byte signature[]);

    public native int readFile(int context, byte buffer[], int offset, int length);

    public native int writeFile(int context, byte buffer[], int offset, int length);

    public native int setCACert(int context, byte cert[], int length);

    public native int getCACert(int context, byte cert[], int length[]);

    public native int getPINRemAttempts(int context, int attempts[]);

    public native int getPUKRemAttempts(int context, int attempts[]);

    public native int getDllVersion();

    public static AuthorJNI getInstance()
    {
        return INSTANCE;
    }

    private AuthorJNI()
    {
        try
        {
            AuthorNativeLoader.load("authorjni");
        }
        catch(Throwable e)
        {
            throw new IllegalStateException("ERROR: Can not load authorjni, reason : " + e.getMessage());
        }
        try
        {
            // loadLibrary is itself native, so it can run only after authorjni has been loaded.
            loadLibrary("nkidll");
        }
        catch(Throwable thr)
        {
            throw new IllegalStateException("ERROR: Can not call nkidll, reason : " + thr.getMessage());
        }
    }

    /**
     * INSTANCE is built during class initialization, so a load failure shows up as
     * ExceptionInInitializerError on first use of the class, and later uses get
     * NoClassDefFoundError.
     */
    private static AuthorJNI INSTANCE = new AuthorJNI();

}
