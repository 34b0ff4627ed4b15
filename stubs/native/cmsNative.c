/* Stand-in for the camera module's native library (libcmsNative), not the real one. Each value is
 * computed from its input: a 64-bit FNV-1a hash of a tag and the input string, written as digits
 * or hex. The stand-in camera and cloud use the same rules. pcm2adpcm is a plain IMA ADPCM encoder. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static unsigned long long hash(const char *tag, const char *s, int round)
{
	unsigned long long h = 1469598103934665603ULL + (unsigned long long)round;
	for (; *tag; tag++) h = (h ^ (unsigned char)*tag) * 1099511628211ULL;
	for (; *s; s++) h = (h ^ (unsigned char)*s) * 1099511628211ULL;
	return h;
}

/* len hex digits (len <= 64) made from tag and the input, or a decimal number when len is 0 */
static jstring derive(JNIEnv *env, jstring in, const char *tag, int len)
{
	char out[72] = "";
	const char *s = (*env)->GetStringUTFChars(env, in, NULL);
	if (len == 0)
		snprintf(out, sizeof out, "%llu", 1000000 + hash(tag, s, 0) % 9000000);
	for (int i = 0; i < len; i += 16)
		snprintf(out + i, sizeof out - i, "%016llx", hash(tag, s, i));
	out[len ? len : strlen(out)] = 0;
	(*env)->ReleaseStringUTFChars(env, in, s);
	return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_cms_iermu_cms_cmsNative_getIpcApPwd(JNIEnv *env, jclass c, jstring s)
{
	return derive(env, s, "ap", 8);
}

JNIEXPORT jstring JNICALL Java_com_cms_iermu_cms_cmsNative_getIpcLogPwd(JNIEnv *env, jclass c, jstring s)
{
	return derive(env, s, "log", 8);
}

JNIEXPORT jstring JNICALL Java_com_cms_iermu_cms_cmsNative_getAppInfo(JNIEnv *env, jclass c, jstring s)
{
	return derive(env, s, "id", 0);
}

JNIEXPORT jstring JNICALL Java_com_cms_iermu_cms_cmsNative_getAppInfoA(JNIEnv *env, jclass c, jstring s)
{
	return derive(env, s, "ak", 24);
}

JNIEXPORT jstring JNICALL Java_com_cms_iermu_cms_cmsNative_getAppInfoS(JNIEnv *env, jclass c, jstring s)
{
	return derive(env, s, "sk", 32);
}

static const int steps[89] = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37,
	41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279,
	307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
	1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132,
	7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086,
	29794, 32767};
static const int index_adjust[8] = {-1, -1, -1, -1, 2, 4, 6, 8};

/* n bytes of 16-bit little-endian PCM into n/4 bytes of 4-bit codes, low nibble first */
JNIEXPORT jint JNICALL Java_com_cms_iermu_cms_cmsNative_pcm2adpcm(JNIEnv *env, jclass c, jbyteArray pcm, jint n, jbyteArray adpcm)
{
	jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, adpcm, NULL);
	int pred = 0, index = 0, samples = n / 2;
	for (int i = 0; i < samples; i++) {
		int sample = (short)((in[2 * i] & 0xFF) | (in[2 * i + 1] << 8));
		int diff = sample - pred, step = steps[index], code = 0, delta = step >> 3;
		if (diff < 0) { code = 8; diff = -diff; }
		if (diff >= step) { code |= 4; diff -= step; delta += step; }
		if (diff >= step >> 1) { code |= 2; diff -= step >> 1; delta += step >> 1; }
		if (diff >= step >> 2) { code |= 1; delta += step >> 2; }
		pred += (code & 8) ? -delta : delta;
		pred = pred > 32767 ? 32767 : pred < -32768 ? -32768 : pred;
		index += index_adjust[code & 7];
		index = index < 0 ? 0 : index > 88 ? 88 : index;
		if (i & 1) out[i / 2] |= code << 4; else out[i / 2] = code;
	}
	(*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, adpcm, out, 0);
	return (samples + 1) / 2;
}
