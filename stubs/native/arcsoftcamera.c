/*
 * Stand-in for the vendor face engine libarcsoftcamera (a device library): the natives that
 * SocialToolkit calls through com.melrolia.arcsoft.* (face tracking, face recognition, smile and
 * blink detection, jpeg2yuv). It has no face detector, so tracking finds no face, and smile and
 * blink detection find nothing. Recognition features are an 8x8 luma grid of each given face
 * rectangle and matching compares two features. jpeg2yuv decodes with libjpeg into NV21.
 * Each engine keeps one state per class, as SocialToolkit uses one engine of each kind at a time.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <setjmp.h>
#include <jpeglib.h>

#define MAX_FACES 16
#define FEATURE_SIZE 64
#define MAX_MEM_MGR 64
#define ERR_STATE 5     /* engine used before init or without input */

#define FN(cls, name) Java_com_melrolia_arcsoft_##cls##_##name

/* ---- memory managers: handle = slot + 1 ---- */
static void *sMemMgr[MAX_MEM_MGR];

static jint memMgrCreate(jlong size) {
    int i;
    if (size <= 0) return 0;
    for (i = 0; i < MAX_MEM_MGR; i++) {
        if (sMemMgr[i] == NULL) {
            sMemMgr[i] = malloc((size_t) size);
            return sMemMgr[i] ? i + 1 : 0;
        }
    }
    return 0;
}

static void memMgrDestroy(jint handle) {
    if (handle > 0 && handle <= MAX_MEM_MGR) {
        free(sMemMgr[handle - 1]);
        sMemMgr[handle - 1] = NULL;
    }
}

static int validMemMgr(jint handle) {
    return handle > 0 && handle <= MAX_MEM_MGR && sMemMgr[handle - 1] != NULL;
}

/* ---- shared engine state ---- */
typedef struct {
    int initialised;
    int width, height;
    unsigned char *luma;        /* copy of the Y plane of the input image */
    long rects[MAX_FACES * 4];  /* faces handed in: left, top, right, bottom */
    int faceCount;
} Engine;

static void engineSetImage(JNIEnv *env, Engine *e, jint w, jint h, jbyteArray data) {
    free(e->luma);
    e->luma = NULL;
    e->width = w;
    e->height = h;
    if (data != NULL && w > 0 && h > 0 && (*env)->GetArrayLength(env, data) >= w * h) {
        e->luma = malloc((size_t) w * h);
        (*env)->GetByteArrayRegion(env, data, 0, w * h, (jbyte *) e->luma);
    }
}

static jint engineSetFaces(JNIEnv *env, Engine *e, jlongArray rects, jlongArray oris, jlong n) {
    if (n < 0 || n > MAX_FACES) return ERR_STATE;
    if (n > 0 && (rects == NULL || oris == NULL
            || (*env)->GetArrayLength(env, rects) < n * 4
            || (*env)->GetArrayLength(env, oris) < n)) {
        return ERR_STATE;
    }
    if (n > 0) {
        (*env)->GetLongArrayRegion(env, rects, 0, (jsize) n * 4, (jlong *) e->rects);
    }
    e->faceCount = (int) n;
    return 0;
}

static void engineReset(Engine *e) {
    free(e->luma);
    memset(e, 0, sizeof(*e));
}

static jlongArray rectArray(JNIEnv *env, const long *rects, int count, jlong index) {
    jlong r[4] = {0, 0, 0, 0};
    jlongArray out = (*env)->NewLongArray(env, 4);
    if (index >= 0 && index < count) {
        int k;
        for (k = 0; k < 4; k++) r[k] = rects[index * 4 + k];
    }
    (*env)->SetLongArrayRegion(env, out, 0, 4, r);
    return out;
}

#define LIFECYCLE(cls) \
    JNIEXPORT void JNICALL FN(cls, native_1init)(JNIEnv *env, jclass c) {} \
    JNIEXPORT void JNICALL FN(cls, native_1setup)(JNIEnv *env, jobject o) {} \
    JNIEXPORT void JNICALL FN(cls, native_1finalize)(JNIEnv *env, jobject o) {} \
    JNIEXPORT jint JNICALL FN(cls, MMemMgrCreate)(JNIEnv *env, jobject o, jlong size) { \
        return memMgrCreate(size); } \
    JNIEXPORT void JNICALL FN(cls, MMemMgrDestroy)(JNIEnv *env, jobject o, jint h) { \
        memMgrDestroy(h); }

#define SET_INPUT_IMAGE(cls, name, engine) \
    JNIEXPORT jint JNICALL FN(cls, name)(JNIEnv *env, jobject o, jint format, jint w, jint h, \
            jint a, jint b, jint c, jint d, jbyteArray data, jint len, jint p, jint q) { \
        engineSetImage(env, &engine, w, h, data); \
        return engine.luma ? 0 : ERR_STATE; }

/* ---- face tracking: no detector, so no face is ever found ---- */
static Engine sAft;
static int sAftFaces;

LIFECYCLE(ArcSoftFaceTracking)
SET_INPUT_IMAGE(ArcSoftFaceTracking, AFT_1SetInputImage, sAft)

JNIEXPORT jint JNICALL FN(ArcSoftFaceTracking, AFT_1InitialFaceEngine)(JNIEnv *env, jobject o,
        jint mem, jlong orientPriority, jlong scale, jlong maxFace) {
    if (!validMemMgr(mem)) return ERR_STATE;
    sAft.initialised = 1;
    sAftFaces = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(ArcSoftFaceTracking, AFT_1FaceFeatureDetect)(JNIEnv *env, jobject o,
        jint mem, jlong orient, jint a, jint b, jint c, jint d) {
    if (!sAft.initialised || sAft.luma == NULL) return ERR_STATE;
    sAftFaces = 0;
    return 0;
}

JNIEXPORT jlong JNICALL FN(ArcSoftFaceTracking, AFT_1GetNumberOfFaces)(JNIEnv *env, jobject o) {
    return sAftFaces;
}

JNIEXPORT jlong JNICALL FN(ArcSoftFaceTracking, AFT_1GetFaceOrient)(JNIEnv *env, jobject o) {
    return 1; /* AFT_FOC_0 */
}

JNIEXPORT jlongArray JNICALL FN(ArcSoftFaceTracking, AFT_1GetFaceRect)(JNIEnv *env, jobject o,
        jlong index) {
    return rectArray(env, sAft.rects, sAftFaces, index);
}

JNIEXPORT jint JNICALL FN(ArcSoftFaceTracking, AFT_1UninitialFaceEngine2)(JNIEnv *env, jobject o,
        jint mem) {
    int was = sAft.initialised;
    engineReset(&sAft);
    sAftFaces = 0;
    return was ? 0 : ERR_STATE;
}

/* ---- face recognition: an 8x8 mean luma grid per face, compared byte by byte ---- */
static Engine sAfr;
static unsigned char sFeatures[MAX_FACES][FEATURE_SIZE];
static int sFeatureCount;
static unsigned char *sRef, *sProb;
static long sRefSize, sProbSize;
static float sMatchScore;

LIFECYCLE(ArcSoftFaceRecognition)
SET_INPUT_IMAGE(ArcSoftFaceRecognition, AFR_1SetInputImage, sAfr)

JNIEXPORT jint JNICALL FN(ArcSoftFaceRecognition, AFR_1InitialEngine)(JNIEnv *env, jobject o,
        jint mem) {
    if (!validMemMgr(mem)) return ERR_STATE;
    sAfr.initialised = 1;
    sFeatureCount = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(ArcSoftFaceRecognition, AFR_1UninitialEngine)(JNIEnv *env, jobject o,
        jint mem) {
    int was = sAfr.initialised;
    engineReset(&sAfr);
    sFeatureCount = 0;
    free(sRef); free(sProb);
    sRef = sProb = NULL;
    sRefSize = sProbSize = 0;
    return was ? 0 : ERR_STATE;
}

JNIEXPORT jint JNICALL FN(ArcSoftFaceRecognition, AFR_1SetFaceInput)(JNIEnv *env, jobject o,
        jlongArray rects, jlongArray oris, jlong n) {
    return engineSetFaces(env, &sAfr, rects, oris, n);
}

JNIEXPORT jint JNICALL FN(ArcSoftFaceRecognition, AFR_1ExtractFRFeature)(JNIEnv *env, jobject o,
        jint mem, jint faceIndex, jint faceOrient) {
    int f, gx, gy;
    if (!sAfr.initialised || sAfr.luma == NULL) return ERR_STATE;
    sFeatureCount = 0;
    for (f = 0; f < sAfr.faceCount; f++) {
        long l = sAfr.rects[f * 4], t = sAfr.rects[f * 4 + 1];
        long r = sAfr.rects[f * 4 + 2], b = sAfr.rects[f * 4 + 3];
        if (l < 0) l = 0;
        if (t < 0) t = 0;
        if (r > sAfr.width) r = sAfr.width;
        if (b > sAfr.height) b = sAfr.height;
        if (r - l < 8 || b - t < 8) return ERR_STATE;
        for (gy = 0; gy < 8; gy++) {
            for (gx = 0; gx < 8; gx++) {
                long x0 = l + (r - l) * gx / 8, x1 = l + (r - l) * (gx + 1) / 8;
                long y0 = t + (b - t) * gy / 8, y1 = t + (b - t) * (gy + 1) / 8;
                long x, y, sum = 0;
                for (y = y0; y < y1; y++)
                    for (x = x0; x < x1; x++) sum += sAfr.luma[y * sAfr.width + x];
                sFeatures[f][gy * 8 + gx] = (unsigned char) (sum / ((x1 - x0) * (y1 - y0)));
            }
        }
        sFeatureCount++;
    }
    return 0;
}

JNIEXPORT jlong JNICALL FN(ArcSoftFaceRecognition, AFR_1GetFaceNumber)(JNIEnv *env, jobject o) {
    return sFeatureCount;
}

JNIEXPORT jlong JNICALL FN(ArcSoftFaceRecognition, AFR_1GetFeatureSize)(JNIEnv *env, jobject o,
        jlong index) {
    return (index >= 0 && index < sFeatureCount) ? FEATURE_SIZE : 0;
}

JNIEXPORT jbyteArray JNICALL FN(ArcSoftFaceRecognition, AFR_1GetFeature)(JNIEnv *env, jobject o,
        jlong index) {
    jbyteArray out;
    if (index < 0 || index >= sFeatureCount) return NULL;
    out = (*env)->NewByteArray(env, FEATURE_SIZE);
    (*env)->SetByteArrayRegion(env, out, 0, FEATURE_SIZE, (jbyte *) sFeatures[index]);
    return out;
}

static jint copyFeature(JNIEnv *env, jbyteArray feature, jlong size, unsigned char **dst,
        long *dstSize) {
    free(*dst);
    *dst = NULL;
    *dstSize = 0;
    if (feature == NULL || size <= 0 || (*env)->GetArrayLength(env, feature) < size) {
        return ERR_STATE;
    }
    *dst = malloc((size_t) size);
    (*env)->GetByteArrayRegion(env, feature, 0, (jsize) size, (jbyte *) *dst);
    *dstSize = (long) size;
    return 0;
}

JNIEXPORT jint JNICALL FN(ArcSoftFaceRecognition, AFR_1SetRefFaceFeature)(JNIEnv *env, jobject o,
        jbyteArray feature, jlong size) {
    return copyFeature(env, feature, size, &sRef, &sRefSize);
}

JNIEXPORT jint JNICALL FN(ArcSoftFaceRecognition, AFR_1SetProbFaceFeature)(JNIEnv *env, jobject o,
        jbyteArray feature, jlong size) {
    return copyFeature(env, feature, size, &sProb, &sProbSize);
}

JNIEXPORT jint JNICALL FN(ArcSoftFaceRecognition, AFR_1FacePairMatching)(JNIEnv *env, jobject o,
        jint mem) {
    long i, diff = 0;
    sMatchScore = 0;
    if (sRef == NULL || sProb == NULL || sRefSize != sProbSize) return ERR_STATE;
    for (i = 0; i < sRefSize; i++) diff += abs((int) sRef[i] - (int) sProb[i]);
    sMatchScore = 1.0f - (float) diff / (255.0f * sRefSize);
    return 0;
}

JNIEXPORT jfloat JNICALL FN(ArcSoftFaceRecognition, AFR_1GetSmileScore)(JNIEnv *env, jobject o) {
    return sMatchScore;
}

/* ---- smile detection: no classifier, so no smile is found ---- */
static Engine sAssd;
static int sSmiles;

LIFECYCLE(ArcSoftSmileDetection)
SET_INPUT_IMAGE(ArcSoftSmileDetection, ASSD_1SetInputImage, sAssd)

JNIEXPORT jint JNICALL FN(ArcSoftSmileDetection, ASSD_1InitSmileEngine)(JNIEnv *env, jobject o,
        jint mem) {
    if (!validMemMgr(mem)) return ERR_STATE;
    sAssd.initialised = 1;
    return 0;
}

JNIEXPORT jint JNICALL FN(ArcSoftSmileDetection, ASSD_1UninitSmileEngine)(JNIEnv *env, jobject o) {
    int was = sAssd.initialised;
    engineReset(&sAssd);
    sSmiles = 0;
    return was ? 0 : ERR_STATE;
}

JNIEXPORT jint JNICALL FN(ArcSoftSmileDetection, ASSD_1SetFaceInput)(JNIEnv *env, jobject o,
        jlongArray rects, jlongArray oris, jlong n) {
    return engineSetFaces(env, &sAssd, rects, oris, n);
}

JNIEXPORT jint JNICALL FN(ArcSoftSmileDetection, ASSD_1SmileDetect)(JNIEnv *env, jobject o,
        jint mode, jint level) {
    if (!sAssd.initialised || sAssd.luma == NULL) return ERR_STATE;
    sSmiles = 0;
    return 0;
}

JNIEXPORT jlong JNICALL FN(ArcSoftSmileDetection, ASSD_1GetSmileNumber)(JNIEnv *env, jobject o) {
    return sSmiles;
}

JNIEXPORT jlongArray JNICALL FN(ArcSoftSmileDetection, ASSD_1GetSmileRectArray)(JNIEnv *env,
        jobject o, jlong index) {
    return rectArray(env, sAssd.rects, sSmiles, index);
}

/* ---- blink detection: no eye finder, so no eye is found ---- */
static Engine sAsbd;
static int sEyes;

LIFECYCLE(ArcSoftBlinkDetection)
SET_INPUT_IMAGE(ArcSoftBlinkDetection, ASBD_1SetInputImage, sAsbd)

JNIEXPORT jint JNICALL FN(ArcSoftBlinkDetection, ASBD_1InitBlinkEngine)(JNIEnv *env, jobject o,
        jint mem) {
    if (!validMemMgr(mem)) return ERR_STATE;
    sAsbd.initialised = 1;
    return 0;
}

JNIEXPORT jint JNICALL FN(ArcSoftBlinkDetection, ASBD_1UninitBlinkEngine)(JNIEnv *env, jobject o) {
    int was = sAsbd.initialised;
    engineReset(&sAsbd);
    sEyes = 0;
    return was ? 0 : ERR_STATE;
}

JNIEXPORT jint JNICALL FN(ArcSoftBlinkDetection, ASBD_1SetFaceInput)(JNIEnv *env, jobject o,
        jlongArray rects, jlongArray oris, jlong n) {
    return engineSetFaces(env, &sAsbd, rects, oris, n);
}

JNIEXPORT jint JNICALL FN(ArcSoftBlinkDetection, ASBD_1BlinkDetect)(JNIEnv *env, jobject o,
        jint mem, jint callback) {
    if (!sAsbd.initialised || sAsbd.luma == NULL) return ERR_STATE;
    sEyes = 0;
    return 0;
}

JNIEXPORT jlong JNICALL FN(ArcSoftBlinkDetection, ASBD_1GetEyeNumber)(JNIEnv *env, jobject o) {
    return sEyes;
}

JNIEXPORT jlong JNICALL FN(ArcSoftBlinkDetection, ASBD_1GetFlagArray)(JNIEnv *env, jobject o,
        jlong index) {
    return 1; /* eye open */
}

JNIEXPORT jlongArray JNICALL FN(ArcSoftBlinkDetection, ASBD_1GetEyeRectArray)(JNIEnv *env,
        jobject o, jlong index) {
    return rectArray(env, sAsbd.rects, sEyes, index);
}

/* ---- jpeg2yuv: JPEG to NV21 of width x height (nearest sample when the sizes differ) ---- */
struct jpegError {
    struct jpeg_error_mgr mgr;
    jmp_buf jump;
};

static void jpegErrorExit(j_common_ptr cinfo) {
    longjmp(((struct jpegError *) cinfo->err)->jump, 1);
}

JNIEXPORT jbyteArray JNICALL FN(ArcSoftJpeg2yuv, jpeg2yuv)(JNIEnv *env, jobject o, jint width,
        jint height, jint format, jbyteArray input) {
    struct jpeg_decompress_struct cinfo;
    struct jpegError err;
    unsigned char *volatile jpeg = NULL;
    unsigned char *volatile pixels = NULL;
    unsigned char *out = NULL;
    jbyteArray result = NULL;
    jsize len;
    int w, h, x, y;
    long outSize;

    if (input == NULL || width <= 0 || height <= 0 || format != 2) return NULL;
    len = (*env)->GetArrayLength(env, input);
    jpeg = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, input, 0, len, (jbyte *) jpeg);

    cinfo.err = jpeg_std_error(&err.mgr);
    err.mgr.error_exit = jpegErrorExit;
    if (setjmp(err.jump)) {
        jpeg_destroy_decompress(&cinfo);
        free(jpeg);
        free(pixels);
        return NULL;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_mem_src(&cinfo, jpeg, (unsigned long) len);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = JCS_YCbCr;
    jpeg_start_decompress(&cinfo);
    w = cinfo.output_width;
    h = cinfo.output_height;
    pixels = malloc((size_t) w * h * 3);
    while (cinfo.output_scanline < cinfo.output_height) {
        JSAMPROW row = pixels + (size_t) cinfo.output_scanline * w * 3;
        jpeg_read_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_decompress(&cinfo);
    jpeg_destroy_decompress(&cinfo);

    outSize = (long) width * height + 2L * ((width + 1) / 2) * ((height + 1) / 2);
    out = malloc((size_t) outSize);
    for (y = 0; y < height; y++) {
        for (x = 0; x < width; x++) {
            const unsigned char *p = pixels + ((size_t) (y * (long) h / height) * w
                    + (size_t) (x * (long) w / width)) * 3;
            out[(long) y * width + x] = p[0];
            if ((x & 1) == 0 && (y & 1) == 0) {
                long vu = (long) width * height + (long) (y / 2) * 2 * ((width + 1) / 2) + x;
                out[vu] = p[2];     /* V (Cr) */
                out[vu + 1] = p[1]; /* U (Cb) */
            }
        }
    }
    result = (*env)->NewByteArray(env, (jsize) outSize);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) outSize, (jbyte *) out);
    free(jpeg);
    free(pixels);
    free(out);
    return result;
}
