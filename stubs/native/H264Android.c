/* Stand-in for the H.264 decoder library H264Android (h264.com.h264Decoder), not a decoder: the
 * stand-in data server sends each frame already as pixels, u16 width and u16 height (little-endian)
 * followed by width*height RGB565 pixels, and "decoding" copies those pixels out. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_h264_com_h264Decoder_InitDecoder(JNIEnv *env, jobject self)
{
    return 0;
}

/* Copies the frame's pixels into out and its size into pWidthHeight; 0 if in is no whole frame
 * or out is too small. */
JNIEXPORT jint JNICALL Java_h264_com_h264Decoder_DecoderNal(JNIEnv *env, jobject self, jbyteArray in,
        jint insize, jint rotate, jbyteArray out, jintArray pWidthHeight, jint l, jint r, jint t)
{
    jbyte head[4];
    if (insize < 4)
        return 0;
    (*env)->GetByteArrayRegion(env, in, 0, 4, head);
    jint size[2] = { (head[0] & 0xff) | (head[1] & 0xff) << 8, (head[2] & 0xff) | (head[3] & 0xff) << 8 };
    jint length = size[0] * size[1] * 2;
    if (length == 0 || insize < 4 + length || (*env)->GetArrayLength(env, out) < length)
        return 0;
    jbyte *pixels = (*env)->GetByteArrayElements(env, in, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, length, pixels + 4);
    (*env)->ReleaseByteArrayElements(env, in, pixels, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, pWidthHeight, 0, 2, size);
    return length;
}

JNIEXPORT jint JNICALL Java_h264_com_h264Decoder_UninitDecoder(JNIEnv *env, jobject self, jint handle)
{
    return 0;
}
