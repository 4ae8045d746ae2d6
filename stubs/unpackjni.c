/*
 * Stand-in for unpackjni, not the card maker's photo decoder (which no registry serves): it does
 * not decode the card's compressed portrait. It fills the 102x126 RGB pixels that PortraitUtil
 * reads by repeating the raw bytes it is given, so the picture follows the input, and answers 1;
 * with no raw bytes it answers 0.
 */
#include <jni.h>

#define PORTRAIT_RGB_BYTES (102 * 126 * 3)

JNIEXPORT jint JNICALL Java_com_cydaza_samrfid_PortraitUtil_nativePortraitUnpack(JNIEnv *env, jclass clazz,
        jbyteArray srcData, jbyteArray dstData, jint bmpSave)
{
    jsize srcLen = srcData == NULL ? 0 : (*env)->GetArrayLength(env, srcData);
    jbyte *src, *dst;
    int i;

    if (srcLen == 0 || dstData == NULL || (*env)->GetArrayLength(env, dstData) < PORTRAIT_RGB_BYTES) {
        return 0;
    }
    src = (*env)->GetByteArrayElements(env, srcData, NULL);
    dst = (*env)->GetByteArrayElements(env, dstData, NULL);
    for (i = 0; i < PORTRAIT_RGB_BYTES; i++) {
        dst[i] = src[i % srcLen];
    }
    (*env)->ReleaseByteArrayElements(env, dstData, dst, 0);
    (*env)->ReleaseByteArrayElements(env, srcData, src, JNI_ABORT);
    return 1;
}
