/*
 * native-helpers: the JNI library behind com.sylador.pixelmotion.utils.NativeHelpers.
 *
 * Bitmaps are read and written through their own Java methods (getPixels/setPixels), and the Rect
 * through Rect.set, so the library needs no Android NDK headers. Method ids are looked up on each
 * object's own class (GetObjectClass), which also works when the classes come from a
 * non-system class loader.
 */
#include <jni.h>
#include <stdlib.h>

enum { MODE_CONTIGUOUS = 0, MODE_DIAGONAL = 1, MODE_GLOBAL = 2 };

static jint call_int(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, "()I");
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL) return -1;
    return (*env)->CallIntMethod(env, obj, mid);
}

/* Reads w*h ARGB pixels of bitmap into a new malloc'd buffer, or returns NULL. */
static jint *read_pixels(JNIEnv *env, jobject bitmap, jint w, jint h) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID mid = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL) return NULL;
    jintArray array = (*env)->NewIntArray(env, w * h);
    if (array == NULL) return NULL;
    (*env)->CallVoidMethod(env, bitmap, mid, array, 0, w, 0, 0, w, h);
    jint *buffer = NULL;
    if (!(*env)->ExceptionCheck(env)) {
        buffer = (jint *) malloc(sizeof(jint) * (size_t) w * (size_t) h);
        if (buffer != NULL) (*env)->GetIntArrayRegion(env, array, 0, w * h, buffer);
    }
    (*env)->DeleteLocalRef(env, array);
    return buffer;
}

static void write_pixels(JNIEnv *env, jobject bitmap, const jint *pixels, jint w, jint h) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID mid = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL) return;
    jintArray array = (*env)->NewIntArray(env, w * h);
    if (array == NULL) return;
    (*env)->SetIntArrayRegion(env, array, 0, w * h, pixels);
    (*env)->CallVoidMethod(env, bitmap, mid, array, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, array);
}

static int channel_close(jint a, jint b, int shift, int limit) {
    int d = ((a >> shift) & 0xFF) - ((b >> shift) & 0xFF);
    if (d < 0) d = -d;
    return d <= limit;
}

/* Every ARGB channel within limit (0..255) of the seed's. */
static int matches(jint pixel, jint seed, int limit) {
    return channel_close(pixel, seed, 24, limit) && channel_close(pixel, seed, 16, limit)
        && channel_close(pixel, seed, 8, limit) && channel_close(pixel, seed, 0, limit);
}

/*
 * floodFill(src, dst, mask, x, y, color, tolerance, mode): src is only read. dst gets color on
 * every pixel of the region and 0 everywhere else. The region holds the pixels whose every ARGB
 * channel lies within tolerance*255 of the seed pixel src[x,y]: mode 0 those connected to the seed
 * through edges, mode 1 through edges and corners, mode 2 all of them anywhere. A mask pixel with
 * alpha 0 is neither filled nor crossed; a seed there, or outside the bitmap, fills nothing.
 */
JNIEXPORT void JNICALL Java_com_sylador_pixelmotion_utils_NativeHelpers_floodFill(
        JNIEnv *env, jclass clazz, jobject src, jobject dst, jobject mask,
        jint x, jint y, jint color, jfloat tolerance, jint mode) {
    (void) clazz;
    if (src == NULL || dst == NULL) return;
    jint w = call_int(env, dst, "getWidth");
    jint h = call_int(env, dst, "getHeight");
    jint sw = call_int(env, src, "getWidth");
    jint sh = call_int(env, src, "getHeight");
    if ((*env)->ExceptionCheck(env) || w <= 0 || h <= 0) return;
    if (sw < w) w = sw;
    if (sh < h) h = sh;
    if (mask != NULL) {
        jint mw = call_int(env, mask, "getWidth");
        jint mh = call_int(env, mask, "getHeight");
        if (mw < w) w = mw;
        if (mh < h) h = mh;
    }
    jint dw = call_int(env, dst, "getWidth");
    jint dh = call_int(env, dst, "getHeight");

    jint *out = (jint *) calloc((size_t) dw * (size_t) dh, sizeof(jint));
    if (out == NULL) return;
    jint *pixels = NULL, *maskPixels = NULL;
    unsigned char *seen = NULL;
    int *stack = NULL;

    if (x < 0 || y < 0 || x >= w || y >= h) goto done;
    pixels = read_pixels(env, src, sw, sh);
    if (pixels == NULL) goto done;
    if (mask != NULL) {
        maskPixels = read_pixels(env, mask, call_int(env, mask, "getWidth"), call_int(env, mask, "getHeight"));
        if (maskPixels == NULL) goto done;
    }
    jint mw = mask != NULL ? call_int(env, mask, "getWidth") : 0;
#define SRC(px, py) pixels[(py) * sw + (px)]
#define OPEN(px, py) (maskPixels == NULL || ((maskPixels[(py) * mw + (px)] >> 24) & 0xFF) != 0)

    if (!OPEN(x, y)) goto done;
    float t = tolerance < 0 ? 0 : (tolerance > 1 ? 1 : tolerance);
    int limit = (int) (t * 255.0f + 0.5f);
    jint seed = SRC(x, y);

    if (mode == MODE_GLOBAL) {
        for (int py = 0; py < h; py++)
            for (int px = 0; px < w; px++)
                if (OPEN(px, py) && matches(SRC(px, py), seed, limit)) out[py * dw + px] = color;
        goto done;
    }

    seen = (unsigned char *) calloc((size_t) w * (size_t) h, 1);
    stack = (int *) malloc(sizeof(int) * (size_t) w * (size_t) h);
    if (seen == NULL || stack == NULL) goto done;
    int top = 0;
    stack[top++] = y * w + x;
    seen[y * w + x] = 1;
    int neighbours = mode == MODE_DIAGONAL ? 8 : 4;
    static const int dx[8] = {1, -1, 0, 0, 1, 1, -1, -1};
    static const int dy[8] = {0, 0, 1, -1, 1, -1, 1, -1};
    while (top > 0) {
        int index = stack[--top];
        int px = index % w, py = index / w;
        out[py * dw + px] = color;
        for (int k = 0; k < neighbours; k++) {
            int nx = px + dx[k], ny = py + dy[k];
            if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
            int n = ny * w + nx;
            if (seen[n]) continue;
            if (!OPEN(nx, ny) || !matches(SRC(nx, ny), seed, limit)) continue;
            seen[n] = 1;
            stack[top++] = n;
        }
    }
#undef SRC
#undef OPEN

done:
    if (!(*env)->ExceptionCheck(env)) write_pixels(env, dst, out, dw, dh);
    free(out);
    free(pixels);
    free(maskPixels);
    free(seen);
    free(stack);
}

/*
 * extractMaskInfo(mask, rect): sets rect to the bounds of the pixels with alpha other than 0
 * (right and bottom exclusive) and returns whether there are any; else rect = (0,0,0,0), false.
 */
JNIEXPORT jboolean JNICALL Java_com_sylador_pixelmotion_utils_NativeHelpers_extractMaskInfo(
        JNIEnv *env, jclass clazz, jobject mask, jobject rect) {
    (void) clazz;
    int left = 0, top = 0, right = 0, bottom = 0;
    jboolean any = JNI_FALSE;
    if (mask != NULL) {
        jint w = call_int(env, mask, "getWidth");
        jint h = call_int(env, mask, "getHeight");
        jint *pixels = (!(*env)->ExceptionCheck(env) && w > 0 && h > 0) ? read_pixels(env, mask, w, h) : NULL;
        if (pixels != NULL) {
            int minX = w, minY = h, maxX = -1, maxY = -1;
            for (int y = 0; y < h; y++) {
                const jint *row = pixels + (size_t) y * w;
                for (int x = 0; x < w; x++) {
                    if (((row[x] >> 24) & 0xFF) != 0) {
                        if (x < minX) minX = x;
                        if (x > maxX) maxX = x;
                        if (y < minY) minY = y;
                        maxY = y;
                    }
                }
            }
            free(pixels);
            if (maxX >= 0) {
                left = minX; top = minY; right = maxX + 1; bottom = maxY + 1;
                any = JNI_TRUE;
            }
        }
    }
    if (rect != NULL && !(*env)->ExceptionCheck(env)) {
        jclass cls = (*env)->GetObjectClass(env, rect);
        jmethodID set = (*env)->GetMethodID(env, cls, "set", "(IIII)V");
        (*env)->DeleteLocalRef(env, cls);
        if (set != NULL) (*env)->CallVoidMethod(env, rect, set, left, top, right, bottom);
    }
    return any;
}
