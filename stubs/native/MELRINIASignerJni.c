/*
 * Stand-in for the native signer library MELRINIASignerJni (device-side, with its PKCS#11
 * modules; not part of this build). It lets 004's com.melrinia.signer.jni.Signer load and the
 * ticker start: getVersion names this stand-in, setLanguage and setLoadLibraryFolder keep their
 * value, and opening or closing a session fails as the library would with no key store, so no
 * key store or key is ever offered. Built by the README's ticker start into
 * target/native/lib/linux/libMELRINIASignerJni.so (the resource path NativeLibraryLoader reads).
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
