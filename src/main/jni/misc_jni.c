/* Natives of com.cydaza.misc.MiscDevice. */
#include <jni.h>

#include "serial.h"

JNIEXPORT jint JNICALL Java_com_cydaza_misc_MiscDevice_nativeSetPin(JNIEnv *env, jclass clazz, jstring path,
        jint magic, jint pin, jint level)
{
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    int ret = misc_set_pin(cpath, magic, pin, level);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_cydaza_misc_MiscDevice_nativeGetPin(JNIEnv *env, jclass clazz, jstring path,
        jint magic, jint pin)
{
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    int ret = misc_get_pin(cpath, magic, pin);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    return ret;
}
