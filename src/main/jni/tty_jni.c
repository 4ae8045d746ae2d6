/* Natives of com.cydaza.tty.TtyDevice. */
#include <jni.h>

#include "serial.h"

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeOpen(JNIEnv *env, jclass clazz, jstring path)
{
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = tty_open(cpath);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeInit(JNIEnv *env, jclass clazz, jint fd, jint rate,
        jint dataBits, jint stopBits, jint parity, jboolean block)
{
    return tty_init(fd, rate, dataBits, stopBits, parity, block);
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeRead(JNIEnv *env, jclass clazz, jint fd, jbyteArray buf,
        jint offset, jint len)
{
    jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
    int ret = tty_read(fd, data + offset, len);
    (*env)->ReleaseByteArrayElements(env, buf, data, 0);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeWrite(JNIEnv *env, jclass clazz, jint fd, jbyteArray buf,
        jint offset, jint len)
{
    jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
    int ret = tty_write(fd, data + offset, len);
    (*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_cydaza_tty_TtyDevice_nativeClose(JNIEnv *env, jclass clazz, jint fd)
{
    return tty_close(fd);
}
