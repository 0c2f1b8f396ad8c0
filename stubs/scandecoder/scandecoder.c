/* Stand-in for the scanner maker's decoder libraries that nativeMethod loads from /usr/lib: its seven native functions, decoding through zbar. */
#include <jni.h>
#include <pthread.h>
#include <zbar.h>

#define JNI_LIB_VERSION 1140511 /* the first version that reports code types */
#define LIB_ID 0                /* decoder that takes the code order of EnableCodeOrder */
#define USE_SPEAKER 1           /* beep mode: the app beeps through the speaker */

/* ScanDecoderParameter.H_CODE_* bit, zbar symbology, CodeType constant */
static const struct { jlong bit; zbar_symbol_type_t symbol; int codeType; } codes[] = {
    {0x20000000, ZBAR_EAN8, 2},     {0x20000000, ZBAR_EAN13, 3},     {0x20000000, ZBAR_UPCA, 4},
    {0x20000000, ZBAR_UPCE, 5},     {0x00000080, ZBAR_CODE39, 7},    {0x00000100, ZBAR_CODE93, 8},
    {0x00000040, ZBAR_CODE128, 9},  {0x00000004, ZBAR_CODABAR, 11},  {0x00002000, ZBAR_I25, 14},
    {0x01000000, ZBAR_DATABAR, 25}, {0x01000000, ZBAR_DATABAR_EXP, 25}, {0x00100000, ZBAR_PDF417, 103},
    {0x00800000, ZBAR_QRCODE, 105}, {0x00000200, ZBAR_COMPOSITE, 108},
};
#define NCODES (sizeof(codes) / sizeof(codes[0]))

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static zbar_image_scanner_t *scanner;
static jlong codeOrder = -1; /* every code until EnableCodeOrder says otherwise */

static void applyCodeOrder(void) {
    zbar_image_scanner_set_config(scanner, ZBAR_NONE, ZBAR_CFG_ENABLE, 0);
    for (unsigned i = 0; i < NCODES; i++) {
        zbar_image_scanner_set_config(scanner, codes[i].symbol, ZBAR_CFG_ENABLE, (codeOrder & codes[i].bit) != 0);
    }
    /* the code's own bytes: the Java side guesses their charset */
    zbar_image_scanner_set_config(scanner, ZBAR_QRCODE, ZBAR_CFG_BINARY, 1);
}

/* Decodes the luminance plane (the first width*height bytes) of a YUV preview frame. Returns a Result,
 * or null when no enabled code is in the frame. Mode 1 gives the code as bytes, 0 as text. */
JNIEXPORT jobject JNICALL Java_com_landicorp_android_scan_decode_nativeMethod_nativeDecode(
        JNIEnv *env, jobject self, jint libId, jbyteArray img, jint width, jint height, jint mode) {
    jobject result = NULL;
    if (img == NULL || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, img) < width * height) {
        return NULL;
    }
    jbyte *pixels = (*env)->GetByteArrayElements(env, img, NULL);
    pthread_mutex_lock(&lock);
    if (scanner != NULL) {
        zbar_image_t *image = zbar_image_create();
        zbar_image_set_format(image, zbar_fourcc('Y', '8', '0', '0'));
        zbar_image_set_size(image, width, height);
        zbar_image_set_data(image, pixels, (unsigned long) width * height, NULL);
        if (zbar_scan_image(scanner, image) > 0) {
            const zbar_symbol_t *symbol = zbar_image_first_symbol(image);
            const char *data = zbar_symbol_get_data(symbol);
            jint length = (jint) zbar_symbol_get_data_length(symbol);
            jint codeType = 0;
            for (unsigned i = 0; i < NCODES; i++) {
                if (codes[i].symbol == zbar_symbol_get_type(symbol)) codeType = codes[i].codeType;
            }
            jclass cls = (*env)->FindClass(env, "com/landicorp/android/scan/decode/Result");
            if (mode == 1) {
                jbyteArray bytes = (*env)->NewByteArray(env, length);
                (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) data);
                result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "([BII)V"), bytes, codeType, length);
            } else {
                jstring text = (*env)->NewStringUTF(env, data);
                result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;II)V"), text, codeType, length);
            }
        }
        zbar_image_destroy(image);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, img, pixels, JNI_ABORT);
    return result;
}

/* Whether a test has granted the licence through standin.scandecoder.DecoderLicence; nothing else grants it. */
static int licensed(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "standin/scandecoder/DecoderLicence");
    jfieldID granted = cls == NULL ? NULL : (*env)->GetStaticFieldID(env, cls, "granted", "Z");
    if (granted == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return (*env)->GetStaticBooleanField(env, cls, granted);
}

/* 0 when the decoder is ready; 4 when the device has no licence; 1 when it could not be made.
 * maxDecodeCounts and the certification path belong to the maker's decoders and have no use here. */
JNIEXPORT jint JNICALL Java_com_landicorp_android_scan_decode_nativeMethod_nativeInitDecoder(
        JNIEnv *env, jobject self, jint libId, jint maxDecodeCounts, jstring path) {
    if (!licensed(env)) {
        return 4;
    }
    pthread_mutex_lock(&lock);
    if (scanner != NULL) zbar_image_scanner_destroy(scanner);
    scanner = zbar_image_scanner_create();
    if (scanner != NULL) applyCodeOrder();
    pthread_mutex_unlock(&lock);
    return scanner != NULL ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_scan_decode_nativeMethod_nativeExitDecoder(
        JNIEnv *env, jobject self, jint libId) {
    pthread_mutex_lock(&lock);
    if (scanner != NULL) zbar_image_scanner_destroy(scanner);
    scanner = NULL;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* The codes to decode: an OR of ScanDecoderParameter.H_CODE_* bits. */
JNIEXPORT jint JNICALL Java_com_landicorp_android_scan_decode_nativeMethod_nativeEnableCodeOrder(
        JNIEnv *env, jobject self, jlong order) {
    pthread_mutex_lock(&lock);
    codeOrder = order;
    if (scanner != NULL) applyCodeOrder();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_scan_decode_nativeMethod_nativeGetBeepMode(
        JNIEnv *env, jobject self, jint deviceId) {
    return USE_SPEAKER;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_scan_decode_nativeMethod_nativeGetJniLibVersion(
        JNIEnv *env, jobject self, jint deviceId) {
    return JNI_LIB_VERSION;
}

JNIEXPORT jint JNICALL Java_com_landicorp_android_scan_decode_nativeMethod_nativeGetDecodeLibID(
        JNIEnv *env, jobject self, jint deviceId) {
    return LIB_ID;
}
