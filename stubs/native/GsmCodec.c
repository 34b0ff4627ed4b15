/* Stand-in for the GSM 6.10 codec library GsmCodec (szy.gsm.GSMCodec), not a codec: a "GSM" frame
 * here is PCM, which DecodeAudioData copies out. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_szy_gsm_GSMCodec_Init(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_szy_gsm_GSMCodec_DecodeAudioData(JNIEnv *env, jobject self, jbyteArray in,
        jint len, jbyteArray out, jint handle)
{
    jint n = (*env)->GetArrayLength(env, out);
    if (n > len)
        n = len;
    jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, n, data);
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    return n;
}

JNIEXPORT jint JNICALL Java_szy_gsm_GSMCodec_Release(JNIEnv *env, jobject self, jint handle)
{
    return 0;
}
