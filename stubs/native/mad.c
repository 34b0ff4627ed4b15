/* Stand-in for the MP3 decoder library mad (com.mp3.MP3Decoder), not a decoder: the stand-in data
 * server sends PCM in its "MP3" audio packets; AddMP3Data queues it and GetPcmData hands it out. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jbyte *queued;
static jint length;

JNIEXPORT jint JNICALL Java_com_mp3_MP3Decoder_Init(JNIEnv *env, jobject self)
{
    length = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_mp3_MP3Decoder_AddMP3Data(JNIEnv *env, jobject self, jbyteArray data, jint len)
{
    jbyte *grown = realloc(queued, length + len);
    if (grown == NULL)
        return -1;
    queued = grown;
    (*env)->GetByteArrayRegion(env, data, 0, len, queued + length);
    length += len;
    return len;
}

/* The real library decodes on this call's thread; here the PCM is ready as it is queued. */
JNIEXPORT jint JNICALL Java_com_mp3_MP3Decoder_StartDecode(JNIEnv *env, jobject self)
{
    return 0;
}

/* Moves up to pcm's length of queued PCM into pcm; the count moved. */
JNIEXPORT jint JNICALL Java_com_mp3_MP3Decoder_GetPcmData(JNIEnv *env, jobject self, jbyteArray pcm)
{
    jint n = (*env)->GetArrayLength(env, pcm);
    if (n > length)
        n = length;
    (*env)->SetByteArrayRegion(env, pcm, 0, n, queued);
    memmove(queued, queued + n, length - n);
    length -= n;
    return n;
}

JNIEXPORT jint JNICALL Java_com_mp3_MP3Decoder_Release(JNIEnv *env, jobject self)
{
    free(queued);
    queued = NULL;
    length = 0;
    return 0;
}
