/*
 * Stands in for NativeLib, the request-token library that com.taldarel.mcpeaddons.Native loads.
 * Only CreateTokenFromNative is called: the token is the FNV-1a 64-bit digest of the inputs joined
 * with '|', as 16 hex digits.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_taldarel_mcpeaddons_Native_CreateTokenFromNative(JNIEnv *env, jobject self, jobjectArray parts)
{
    unsigned long long hash = 0xcbf29ce484222325ULL;
    jsize count = (*env)->GetArrayLength(env, parts);
    for (jsize i = 0; i < count; i++) {
        jstring part = (jstring) (*env)->GetObjectArrayElement(env, parts, i);
        const char *text = (*env)->GetStringUTFChars(env, part, NULL);
        if (i > 0) {
            hash = (hash ^ '|') * 0x100000001b3ULL;
        }
        for (const char *c = text; *c; c++) {
            hash = (hash ^ (unsigned char) *c) * 0x100000001b3ULL;
        }
        (*env)->ReleaseStringUTFChars(env, part, text);
        (*env)->DeleteLocalRef(env, part);
    }
    char token[17];
    snprintf(token, sizeof token, "%016llx", hash);
    return (*env)->NewStringUTF(env, token);
}
