/*
 * libstreamerr: the app's streamer. It plays the display's RTSP stream with FFmpeg, scales each
 * decoded frame to RGB_565 into the bitmap that MainActivity.createBitmap hands out, and reports
 * to the activity through the callbacks it names (setStreamingState, setConnectingErrorState,
 * MFDConnectionErrorState, createBitmap, frameReady).
 */
#include <jni.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/imgutils.h>
#include <libavutil/time.h>
#include <libswscale/swscale.h>
#include <libavutil/log.h>

#define TAG "streamerr: "
/* Socket I/O timeout for RTSP, in microseconds. */
#define IO_TIMEOUT "5000000"

static jobject listener;
/* Streams are numbered as they start; teardownStream stops every stream up to the newest. */
static atomic_int newestStream;
static atomic_int stoppedUpTo;
static atomic_int activeStreams;
/* The RGB_565 pixels that the last stream kept, and the direct buffer over them; freeMemory frees them. */
static pthread_mutex_t keptLock = PTHREAD_MUTEX_INITIALIZER;
static uint8_t *keptPixels;
static jobject keptBuffer;

static int stopped(int stream) {
    return stream <= atomic_load(&stoppedUpTo);
}

static int interruptCallback(void *opaque) {
    return stopped(*(int *) opaque);
}

static int clearException(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static void callVoid(JNIEnv *env, jobject target, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, target);
    jmethodID method = (*env)->GetMethodID(env, cls, name, "()V");
    (*env)->DeleteLocalRef(env, cls);
    if (method != NULL) {
        (*env)->CallVoidMethod(env, target, method);
    }
    clearException(env);
}

/* Frees what the last stream kept and keeps the given pixels and buffer instead. */
static void keep(JNIEnv *env, uint8_t *pixels, jobject buffer) {
    pthread_mutex_lock(&keptLock);
    if (keptBuffer != NULL) {
        (*env)->DeleteGlobalRef(env, keptBuffer);
    }
    av_free(keptPixels);
    keptPixels = pixels;
    keptBuffer = buffer;
    pthread_mutex_unlock(&keptLock);
}

/*
 * createBitmap waits, holding the activity's monitor, until the player screen has set streamView;
 * the UI thread needs that monitor (getState) on its way to the player screen. So the player screen
 * is awaited here first. Returns 0 when teardownStream came first.
 */
static int awaitPlayerScreen(JNIEnv *env, jobject target, int stream) {
    jclass cls = (*env)->GetObjectClass(env, target);
    jfieldID field = (*env)->GetFieldID(env, cls, "streamView", "Lcom/selvirex/RayControl/StreamView;");
    (*env)->DeleteLocalRef(env, cls);
    if (field == NULL) {
        clearException(env);
        return !stopped(stream);
    }
    while (!stopped(stream)) {
        jobject view = (*env)->GetObjectField(env, target, field);
        if (view != NULL) {
            (*env)->DeleteLocalRef(env, view);
            return 1;
        }
        usleep(10000);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_selvirex_RayControl_MainActivity_registerListener(JNIEnv *env, jobject thiz) {
    if (listener != NULL) {
        (*env)->DeleteGlobalRef(env, listener);
    }
    listener = (*env)->NewGlobalRef(env, thiz);
    av_log_set_level(AV_LOG_ERROR);
    return 0;
}

JNIEXPORT void JNICALL Java_com_selvirex_RayControl_MainActivity_teardownStream(JNIEnv *env, jobject thiz) {
    atomic_store(&stoppedUpTo, atomic_load(&newestStream));
}

JNIEXPORT jboolean JNICALL Java_com_selvirex_RayControl_MainActivity_isStreamNotActive(JNIEnv *env, jobject thiz) {
    return atomic_load(&activeStreams) > 0 ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_selvirex_RayControl_MainActivity_freeMemory(JNIEnv *env, jobject thiz, jint freeImmediately) {
    keep(env, NULL, NULL);
}

JNIEXPORT jint JNICALL Java_com_selvirex_RayControl_MainActivity_startPlaying(JNIEnv *env, jobject thiz,
        jstring jaddress, jobject jbitmap, jboolean useSocket) {
    jobject target = listener != NULL ? listener : thiz;
    int stream = atomic_fetch_add(&newestStream, 1) + 1;
    atomic_fetch_add(&activeStreams, 1);

    AVFormatContext *format = avformat_alloc_context();
    format->interrupt_callback.callback = interruptCallback;
    format->interrupt_callback.opaque = &stream;
    AVDictionary *options = NULL;
    if (useSocket) {
        av_dict_set(&options, "rtsp_transport", "tcp", 0);
    }
    av_dict_set(&options, "timeout", IO_TIMEOUT, 0);
    const char *address = (*env)->GetStringUTFChars(env, jaddress, NULL);
    fprintf(stderr, TAG "opening %s (%s)\n", address, useSocket ? "tcp" : "udp");
    int ret = avformat_open_input(&format, address, NULL, &options);
    (*env)->ReleaseStringUTFChars(env, jaddress, address);
    av_dict_free(&options);

    AVCodecContext *decoder = NULL;
    int videoStream = -1;
    if (ret >= 0 && (ret = avformat_find_stream_info(format, NULL)) >= 0) {
        const AVCodec *codec = NULL;
        videoStream = av_find_best_stream(format, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0);
        if (videoStream >= 0) {
            decoder = avcodec_alloc_context3(codec);
            avcodec_parameters_to_context(decoder, format->streams[videoStream]->codecpar);
            ret = avcodec_open2(decoder, codec, NULL);
        } else {
            ret = videoStream;
        }
    }
    if (ret < 0 || decoder->width <= 0 || decoder->height <= 0) {
        fprintf(stderr, TAG "cannot open the stream: %s\n", av_err2str(ret));
        avcodec_free_context(&decoder);
        avformat_close_input(&format);
        atomic_fetch_sub(&activeStreams, 1);
        if (!stopped(stream)) {
            callVoid(env, target, "setConnectingErrorState");
        }
        return ret < 0 ? ret : -1;
    }

    const int width = decoder->width;
    const int height = decoder->height;
    AVRational timeBase = format->streams[videoStream]->time_base;
    callVoid(env, target, "setStreamingState");

    jobject bitmap = NULL;
    if (awaitPlayerScreen(env, target, stream)) {
        jclass cls = (*env)->GetObjectClass(env, target);
        jmethodID createBitmap = (*env)->GetMethodID(env, cls, "createBitmap", "(II)Landroid/graphics/Bitmap;");
        (*env)->DeleteLocalRef(env, cls);
        bitmap = (*env)->CallObjectMethod(env, target, createBitmap, width, height);
        clearException(env);
    }

    jclass activityClass = (*env)->GetObjectClass(env, target);
    jmethodID frameReady = (*env)->GetMethodID(env, activityClass, "frameReady", "(JI)V");
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jmethodID copyPixels = (*env)->GetMethodID(env, bitmapClass, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V");
    jclass bufferClass = (*env)->FindClass(env, "java/nio/Buffer");
    jmethodID rewind = (*env)->GetMethodID(env, bufferClass, "rewind", "()Ljava/nio/Buffer;");
    uint8_t *pixels = bitmap != NULL ? av_malloc((size_t) width * height * 2) : NULL;
    jobject buffer = NULL;
    if (pixels != NULL) {
        jobject local = (*env)->NewDirectByteBuffer(env, pixels, (jlong) width * height * 2);
        buffer = (*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
    }

    AVPacket *packet = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    struct SwsContext *scaler = NULL;
    int frameNumber = 0;
    while (buffer != NULL && !stopped(stream)) {
        ret = av_read_frame(format, packet);
        if (ret < 0) {
            if (!stopped(stream) && ret != AVERROR_EOF) {
                fprintf(stderr, TAG "read failed: %s\n", av_err2str(ret));
                callVoid(env, target, "MFDConnectionErrorState");
            }
            break;
        }
        if (packet->stream_index == videoStream && avcodec_send_packet(decoder, packet) >= 0) {
            while (avcodec_receive_frame(decoder, frame) >= 0) {
                scaler = sws_getCachedContext(scaler, frame->width, frame->height, frame->format,
                        width, height, AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
                uint8_t *planes[4] = { pixels, NULL, NULL, NULL };
                int strides[4] = { width * 2, 0, 0, 0 };
                sws_scale(scaler, (const uint8_t * const *) frame->data, frame->linesize, 0, frame->height,
                        planes, strides);
                jobject rewound = (*env)->CallObjectMethod(env, buffer, rewind);
                (*env)->DeleteLocalRef(env, rewound);
                (*env)->CallVoidMethod(env, bitmap, copyPixels, buffer);
                if (clearException(env)) {
                    continue;
                }
                int64_t ms = frame->best_effort_timestamp != AV_NOPTS_VALUE
                        ? av_rescale_q(frame->best_effort_timestamp, timeBase, (AVRational) { 1, 1000 })
                        : av_gettime() / 1000;
                (*env)->CallVoidMethod(env, target, frameReady, (jlong) ms, (jint) ++frameNumber);
                clearException(env);
            }
        }
        av_packet_unref(packet);
    }
    fprintf(stderr, TAG "stream ended after %d frames\n", frameNumber);

    sws_freeContext(scaler);
    av_frame_free(&frame);
    av_packet_free(&packet);
    avcodec_free_context(&decoder);
    avformat_close_input(&format);
    (*env)->DeleteLocalRef(env, activityClass);
    (*env)->DeleteLocalRef(env, bitmapClass);
    (*env)->DeleteLocalRef(env, bufferClass);
    if (bitmap != NULL) {
        (*env)->DeleteLocalRef(env, bitmap);
    }
    keep(env, pixels, buffer);
    atomic_fetch_sub(&activeStreams, 1);
    return 0;
}

/* Scales 30 synthetic 800 x 480 YUV frames to RGB_565 and returns the time it took, in ms. */
JNIEXPORT jlong JNICALL Java_com_selvirex_RayControl_Benchmarking_benchmark(JNIEnv *env, jclass cls) {
    const int width = 800, height = 480;
    uint8_t *source[4], *target[4];
    int sourceStrides[4], targetStrides[4];
    if (av_image_alloc(source, sourceStrides, width, height, AV_PIX_FMT_YUV420P, 32) < 0) {
        return -1;
    }
    if (av_image_alloc(target, targetStrides, width, height, AV_PIX_FMT_RGB565LE, 32) < 0) {
        av_freep(&source[0]);
        return -1;
    }
    struct SwsContext *scaler = sws_getContext(width, height, AV_PIX_FMT_YUV420P, width, height,
            AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
    int64_t start = av_gettime_relative();
    for (int i = 0; i < 30; i++) {
        for (int y = 0; y < height; y++) {
            source[0][y * sourceStrides[0] + (i * 7) % width] = (uint8_t) (y + i);
        }
        sws_scale(scaler, (const uint8_t * const *) source, sourceStrides, 0, height, target, targetStrides);
    }
    int64_t elapsed = av_gettime_relative() - start;
    sws_freeContext(scaler);
    av_freep(&source[0]);
    av_freep(&target[0]);
    return (jlong) (elapsed / 1000);
}
