/*
 * Stand-in for the native audio engine (libSuperpoweredExample, built on a proprietary SDK that
 * can't be had here). It makes no sound: it keeps the settings it is given, reads each track's
 * WAV header inside the APK to know its duration, and moves a play position with real time at
 * the tabla's tempo rate, looping over the tabla track, so that MusicEngine.java runs unchanged.
 */
#include <jni.h>
#include <fcntl.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static long sampleRate, bufferSize;
static double durations[2];      /* ms: tabla, tanpura */
static float rates[2] = {1.0f, 1.0f};
static int volumes[2];
static int pitch, pitchCents;
static int playing;
static double position, anchor; /* position in ms at time anchor (ms) */

static double nowMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

/* Brings position up to now; call with the lock held. */
static double advance(void) {
    double now = nowMs();
    if (playing && durations[0] > 0) {
        position = fmod(position + (now - anchor) * rates[0], durations[0]);
    }
    anchor = now;
    return position;
}

static uint32_t le32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24);
}

/* Duration in ms of the WAV file stored at offset; -1 when it is not one. */
static double wavDuration(int fd, long offset, long length) {
    unsigned char head[12], chunk[8], fmt[16];
    uint32_t byteRate = 0;
    long at = offset + 12;
    if (pread(fd, head, 12, offset) != 12 || memcmp(head, "RIFF", 4) || memcmp(head + 8, "WAVE", 4))
        return -1;
    while (at + 8 <= offset + length && pread(fd, chunk, 8, at) == 8) {
        uint32_t size = le32(chunk + 4);
        if (!memcmp(chunk, "fmt ", 4)) {
            if (size < 16 || pread(fd, fmt, 16, at + 8) != 16) return -1;
            byteRate = le32(fmt + 8);
        } else if (!memcmp(chunk, "data", 4)) {
            return byteRate ? size * 1000.0 / byteRate : -1;
        }
        at += 8 + size + (size & 1);
    }
    return -1;
}

static void throwError(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

JNIEXPORT void JNICALL Java_com_evderio_rhythm_MusicEngine_init(JNIEnv *env, jobject self, jstring apk, jlongArray config) {
    jlong values[2];
    (*env)->GetLongArrayRegion(env, config, 0, 2, values);
    pthread_mutex_lock(&lock);
    sampleRate = (long) values[0];
    bufferSize = (long) values[1];
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_evderio_rhythm_MusicEngine_setPlayers(JNIEnv *env, jobject self, jstring apk, jlongArray tracks) {
    jlong v[4];
    double found[2];
    const char *path = (*env)->GetStringUTFChars(env, apk, NULL);
    int fd = open(path, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, apk, path);
    if (fd < 0) {
        throwError(env, "cannot open the APK");
        return;
    }
    (*env)->GetLongArrayRegion(env, tracks, 0, 4, v);
    found[0] = wavDuration(fd, (long) v[0], (long) v[1]);
    found[1] = wavDuration(fd, (long) v[2], (long) v[3]);
    close(fd);
    if (found[0] <= 0 || found[1] <= 0) {
        throwError(env, "a track is not a WAV file");
        return;
    }
    pthread_mutex_lock(&lock);
    durations[0] = found[0];
    durations[1] = found[1];
    position = 0;
    anchor = nowMs();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_evderio_rhythm_MusicEngine_onPlayPause(JNIEnv *env, jobject self, jboolean play) {
    pthread_mutex_lock(&lock);
    advance();
    playing = play;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_evderio_rhythm_MusicEngine_onChangeVolume(JNIEnv *env, jobject self, jint value, jint player) {
    pthread_mutex_lock(&lock);
    if (player == 1 || player == 2) volumes[player - 1] = value;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_evderio_rhythm_MusicEngine_setTempo(JNIEnv *env, jobject self, jint deck, jfloat rate) {
    pthread_mutex_lock(&lock);
    advance();
    if (deck == 1 || deck == 2) rates[deck - 1] = rate;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jdouble JNICALL Java_com_evderio_rhythm_MusicEngine_getDurationMs(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    double d = durations[0];
    pthread_mutex_unlock(&lock);
    return d;
}

JNIEXPORT jdouble JNICALL Java_com_evderio_rhythm_MusicEngine_getPositionMs(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    double p = advance();
    pthread_mutex_unlock(&lock);
    return p;
}

JNIEXPORT void JNICALL Java_com_evderio_rhythm_MusicEngine_setPitchB(JNIEnv *env, jobject self, jint cents) {
    pthread_mutex_lock(&lock);
    pitchCents = cents;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_evderio_rhythm_MusicEngine_setPitch(JNIEnv *env, jobject self, jint semitones) {
    pthread_mutex_lock(&lock);
    pitch = semitones;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_evderio_rhythm_MusicEngine_setSeekTo(JNIEnv *env, jobject self, jdouble ms) {
    pthread_mutex_lock(&lock);
    advance();
    position = durations[0] > 0 ? fmod(ms, durations[0]) : 0;
    pthread_mutex_unlock(&lock);
}
