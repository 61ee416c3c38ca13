/*
 * Stand-in for the native signer library MELRINIASignerJni (device-side, with its PKCS#11
 * modules; not part of this build). It lets 004's com.melrinia.signer.jni.Signer load and the
 * ticker start: getVersion names this stand-in, setLanguage and setLoadLibraryFolder keep their
 * value, and opening or closing a session fails as the library would with no key store, so no
 * key store or key is ever offered. Built by the README's ticker start into
 * target/native/lib/linux/libMELRINIASignerJni.so (the resource path NativeLibraryLoader reads).
 */
#include <jni.h>

static jint language;

JNIEXPORT jstring JNICALL Java_com_melrinia_signer_jni_Signer_getVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in (no native signer library)");
}

JNIEXPORT void JNICALL Java_com_melrinia_signer_jni_Signer_setLanguage(JNIEnv *env, jclass cls, jint code) {
    language = code;
}

JNIEXPORT void JNICALL Java_com_melrinia_signer_jni_Signer_setLoadLibraryFolder(JNIEnv *env, jclass cls, jstring path) {
}

static void absent(JNIEnv *env) {
    jclass err = (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError");
    (*env)->ThrowNew(env, err, "native signer library MELRINIASignerJni is not present");
}

JNIEXPORT jstring JNICALL Java_com_melrinia_signer_jni_Signer_openSession(JNIEnv *env, jclass cls, jboolean forceFirst) {
    absent(env);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_melrinia_signer_jni_Signer_closeSession(JNIEnv *env, jclass cls, jstring sessionId) {
    absent(env);
}
