/* Stand-in for the AAC decoder library FaacDecode (szy.aac.AacDecoder), not a decoder: an "AAC"
 * frame here is PCM, which Decode copies out. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_szy_aac_AacDecoder_Init(JNIEnv *env, jobject self)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_szy_aac_AacDecoder_Decode(JNIEnv *env, jobject self, jbyteArray in, jint len,
        jbyteArray pcm, jint channels, jint pcmLen)
{
    jint n = (*env)->GetArrayLength(env, pcm);
    if (n > len)
        n = len;
    jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
    (*env)->SetByteArrayRegion(env, pcm, 0, n, data);
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    return n;
}

/* PCM carries no sample rate: 0, unknown. */
JNIEXPORT jint JNICALL Java_szy_aac_AacDecoder_GetSamplerates(JNIEnv *env, jobject self)
{
    return 0;
}
