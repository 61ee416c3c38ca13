/*
 * Stand-in for the native signer library MELRINIASignerJni (device-side, with its PKCS#11
 * modules; not part of this build) that 004's com.melrinia.signer.jni.Signer and Session load.
 * getVersion names this stand-in, setLanguage and setLoadLibraryFolder keep their value. The
 * sessions and the Session members the ticker calls (getKeyStoreList, setKeystore, forgetKeystore,
 * setPin, listKeys, setKey, setKeyPassword, cmsSign) are forwarded through JNI to the static
 * methods of the Java host com.melrinia.stubs.signer.SignerHost, which keeps the sessions and does
 * the work for file key stores (the program's key files; tokens are device-side, none is listed);
 * the entities it builds and the exceptions it throws reach the caller as they are. Built by the
 * README's ticker start into target/native/lib/linux/libMELRINIASignerJni.so (the resource path
 * NativeLibraryLoader reads).
 *
 * The same file stands in for MELRINIASigner, the JSON form of that library which 001's
 * com.melrinia.signer.NativeTransmitter loads (the README's offline app start builds it as
 * libMELRINIASigner.so): transmit answers GET_PLUGIN_INFO with this stand-in's name,
 * SET_LOAD_LIBRARY_FOLDER with an empty result, and every other command with an error, as the
 * library would with no key store.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <stdlib.h>

static jint language;

JNIEXPORT jstring JNICALL Java_com_melrinia_signer_jni_Signer_getVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in (no native signer library)");
}

JNIEXPORT void JNICALL Java_com_melrinia_signer_jni_Signer_setLanguage(JNIEnv *env, jclass cls, jint code) {
    language = code;
}

JNIEXPORT void JNICALL Java_com_melrinia_signer_jni_Signer_setLoadLibraryFolder(JNIEnv *env, jclass cls, jstring path) {
}

#define HOST "com/melrinia/stubs/signer/SignerHost"
#define STR "Ljava/lang/String;"
#define ENTITY(name) "Lcom/melrinia/signer/entities/" name ";"

/* The host's static method; NULL with the Java error pending when it is not there. */
static jmethodID host(JNIEnv *env, jclass *cls, const char *name, const char *signature) {
    *cls = (*env)->FindClass(env, HOST);
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, signature);
}

JNIEXPORT jstring JNICALL Java_com_melrinia_signer_jni_Signer_openSession(JNIEnv *env, jclass cls, jboolean forceFirst) {
    jclass h; jmethodID m = host(env, &h, "openSession", "(Z)" STR);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, h, m, forceFirst);
}

JNIEXPORT void JNICALL Java_com_melrinia_signer_jni_Signer_closeSession(JNIEnv *env, jclass cls, jstring sessionId) {
    jclass h; jmethodID m = host(env, &h, "closeSession", "(" STR ")V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, h, m, sessionId);
}

JNIEXPORT jobjectArray JNICALL Java_com_melrinia_signer_jni_Session_getKeyStoreList(JNIEnv *env, jclass cls, jstring sessionId, jint type) {
    jclass h; jmethodID m = host(env, &h, "getKeyStoreList", "(" STR "I)[" STR);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, h, m, sessionId, type);
}

JNIEXPORT jobject JNICALL Java_com_melrinia_signer_jni_Session_setKeystore(JNIEnv *env, jclass cls, jstring sessionId, jint type, jstring id, jboolean create) {
    jclass h; jmethodID m = host(env, &h, "setKeystore", "(" STR "I" STR "Z)" ENTITY("KeystoreInfo"));
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, h, m, sessionId, type, id, create);
}

JNIEXPORT void JNICALL Java_com_melrinia_signer_jni_Session_forgetKeystore(JNIEnv *env, jclass cls, jstring sessionId) {
    jclass h; jmethodID m = host(env, &h, "forgetKeystore", "(" STR ")V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, h, m, sessionId);
}

JNIEXPORT void JNICALL Java_com_melrinia_signer_jni_Session_setPin(JNIEnv *env, jclass cls, jstring sessionId, jstring pin) {
    jclass h; jmethodID m = host(env, &h, "setPin", "(" STR STR ")V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, h, m, sessionId, pin);
}

JNIEXPORT jobjectArray JNICALL Java_com_melrinia_signer_jni_Session_listKeys(JNIEnv *env, jclass cls, jstring sessionId) {
    jclass h; jmethodID m = host(env, &h, "listKeys", "(" STR ")[" ENTITY("KeyInfo"));
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, h, m, sessionId);
}

JNIEXPORT jobject JNICALL Java_com_melrinia_signer_jni_Session_setKey(JNIEnv *env, jclass cls, jstring sessionId, jstring id) {
    jclass h; jmethodID m = host(env, &h, "setKey", "(" STR STR ")" ENTITY("KeyInfo"));
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, h, m, sessionId, id);
}

JNIEXPORT void JNICALL Java_com_melrinia_signer_jni_Session_setKeyPassword(JNIEnv *env, jclass cls, jstring sessionId, jstring password) {
    jclass h; jmethodID m = host(env, &h, "setKeyPassword", "(" STR STR ")V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, h, m, sessionId, password);
}

JNIEXPORT jbyteArray JNICALL Java_com_melrinia_signer_jni_Session_cmsSign(JNIEnv *env, jclass cls, jstring sessionId, jobject signData) {
    jclass h; jmethodID m = host(env, &h, "cmsSign", "(" STR ENTITY("SignData") ")[B");
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, h, m, sessionId, signData);
}

/* The "id" member of the request JSON, -1 if absent. */
static long command_id(const char *json) {
    const char *p = strstr(json, "\"id\"");
    if (p == NULL) return -1;
    p = strchr(p, ':');
    return p == NULL ? -1 : strtol(p + 1, NULL, 10);
}

JNIEXPORT jstring JNICALL Java_com_melrinia_signer_NativeTransmitter_transmit(JNIEnv *env, jobject obj, jstring request) {
    const char *json = (*env)->GetStringUTFChars(env, request, NULL);
    long id = command_id(json);
    (*env)->ReleaseStringUTFChars(env, request, json);
    char answer[256];
    if (id == 0x05) {
        snprintf(answer, sizeof answer, "{\"result\":{\"id\":\"MELRINIASigner\",\"name\":\"stand-in (no native signer library)\","
                "\"osFamily\":\"linux\",\"bit\":%d,\"version\":{\"major\":0,\"minor\":0}}}", (int) (8 * sizeof(void *)));
    } else if (id == 0x0f) {
        snprintf(answer, sizeof answer, "{\"result\":null}");
    } else {
        snprintf(answer, sizeof answer, "{\"error\":{\"code\":%ld,\"message\":\"native signer library MELRINIASigner is not present\"}}", id);
    }
    return (*env)->NewStringUTF(env, answer);
}
