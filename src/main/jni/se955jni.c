/* Natives of com.cydaza.se955.SE955Device: its tty and its pins, on the C of ttyjni and miscjni. */
#include <jni.h>

#include "serial.h"

#define SE955_TTY "/dev/ttyMSM2"
#define SE955_MISC "/dev/SE955_MISC"
#define SE955_MAGIC 0xA3
#define BP_POWER_EN 1

JNIEXPORT jboolean JNICALL Java_com_cydaza_se955_SE955Device_nativeDeviceEnable(JNIEnv *env, jclass clazz)
{
    return misc_set_pin(SE955_MISC, SE955_MAGIC, BP_POWER_EN, 1) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_cydaza_se955_SE955Device_nativeDeviceDisable(JNIEnv *env, jclass clazz)
{
    return misc_set_pin(SE955_MISC, SE955_MAGIC, BP_POWER_EN, 0) == 0;
}

/* 8N1, non-blocking */
JNIEXPORT jint JNICALL Java_com_cydaza_se955_SE955Device_nativeDeviceOpen(JNIEnv *env, jclass clazz, jint baudRate)
{
    int fd = tty_open(SE955_TTY);
    if (fd > 0 && tty_init(fd, baudRate, 8, 1, 0, 0) != 0) {
        tty_close(fd);
        fd = -1;
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_com_cydaza_se955_SE955Device_nativeDeviceClose(JNIEnv *env, jclass clazz, jint fd)
{
    return tty_close(fd);
}

JNIEXPORT jint JNICALL Java_com_cydaza_se955_SE955Device_nativeDeviceRead(JNIEnv *env, jclass clazz, jint fd,
        jbyteArray readBuf)
{
    jbyte *data = (*env)->GetByteArrayElements(env, readBuf, NULL);
    int ret = tty_read(fd, data, (*env)->GetArrayLength(env, readBuf));
    (*env)->ReleaseByteArrayElements(env, readBuf, data, 0);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_cydaza_se955_SE955Device_nativeDeviceWrite(JNIEnv *env, jclass clazz, jint fd,
        jbyteArray data, jint dataLen)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int ret = tty_write(fd, bytes, dataLen);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return ret;
}

JNIEXPORT jboolean JNICALL Java_com_cydaza_se955_SE955Device_nativeSetPinState(JNIEnv *env, jclass clazz, jint pin,
        jint state)
{
    return misc_set_pin(SE955_MISC, SE955_MAGIC, pin, state) == 0;
}

JNIEXPORT jint JNICALL Java_com_cydaza_se955_SE955Device_nativeGetPinState(JNIEnv *env, jclass clazz, jint pin)
{
    return misc_get_pin(SE955_MISC, SE955_MAGIC, pin);
}
