/* Stand-in for the maker's native library libbeatplayer: the player of BeatPlayerActivityNative.
 * It reads the PCM WAV header of the media (local file or http URL) for the duration and runs
 * the media clock; it decodes, draws and plays nothing. */
#include "beat.h"
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* BeatPlayerActivity's command and state numbers */
enum { OPEN_STATE_CHANGED = 0, PLAY_STATE_CHANGED = 1, PLAY_SEEK_DONE = 4, PLAY_COMPLETED = 8,
       PLAY_ERROR = 9 };
enum { CLOSED = 0, LOADED = 2, OPENED = 3, STOPPED = 0, PAUSED = 1, PLAYING = 2 };

typedef struct {
  pthread_mutex_t mu;
  pthread_cond_t cv;
  pthread_t th;
  jweak self;
  jmethodID cb;
  char *url, msg[512];
  volatile int quit;
  int gen, open_job, opened, playing, fit, detached;
  double dur, pos, base, rate; /* media time is pos + (now - base) * rate while playing */
} player_t;

static unsigned le(const unsigned char *b, int n) {
  unsigned v = 0;
  while (n--) v = v << 8 | b[n];
  return v;
}

static int wav_duration(const unsigned char *b, long n, double *dur) {
  unsigned fmt = 0, rate = 0;
  if (n < 12 || memcmp(b, "RIFF", 4) || memcmp(b + 8, "WAVE", 4)) return E_INVALID_FORMAT;
  for (long p = 12; p + 8 <= n;) {
    unsigned size = le(b + p + 4, 4);
    if (!memcmp(b + p, "fmt ", 4) && p + 20 <= n) {
      fmt = le(b + p + 8, 2);
      rate = le(b + p + 16, 4);
    } else if (!memcmp(b + p, "data", 4)) {
      if (!rate || (fmt != 1 && fmt != 0xFFFE)) break;
      *dur = (double)size / rate;
      return 0;
    }
    p += 8 + (long)size + (size & 1);
  }
  return E_INVALID_FORMAT;
}

/* Reads the first bytes of the media and takes the duration from its WAV header. */
static int read_header(player_t *p, const char *url, double *dur, char *msg) {
  unsigned char b[4096];
  long n = 0, r;
  int e = 0;
  if (!strncmp(url, "http://", 7)) {
    http_t h;
    e = http_get(&h, url, 0, &p->quit);
    while (!e && n < (long)sizeof b && (r = http_read(&h, (char *)b + n, sizeof b - n, &p->quit)))
      if (r < 0) e = E_NETWORK_READ_ERROR;
      else n += r;
    http_close(&h);
    if (e) snprintf(msg, 512, "cannot open %s (error %d, HTTP %d)", url, e, h.status);
  } else {
    const char *path = strncmp(url, "file://", 7) ? url : url + 7;
    FILE *f = *path ? fopen(path, "rb") : NULL;
    if (!f) {
      e = !*path ? E_EMPTY_URL : errno == ENOENT ? E_FILE_NOT_FOUND : E_FILE_OPEN_ERROR;
      snprintf(msg, 512, "cannot open %s: %s", path, strerror(errno));
      return e;
    }
    n = fread(b, 1, sizeof b, f);
    fclose(f);
  }
  if (!e && (e = wav_duration(b, n, dur))) snprintf(msg, 512, "not a PCM WAV file: %s", url);
  return e;
}

static double now_time(player_t *p) {
  double t = p->pos + (p->playing ? (beat_now() - p->base) * p->rate : 0);
  return t < p->dur ? t : p->dur;
}

/* Re-bases the clock at the current media time t; call with the lock held. */
static void rebase(player_t *p, double t) {
  p->pos = t;
  p->base = beat_now();
  pthread_cond_signal(&p->cv);
}

/* Opens the media set by nativeOpen and ends playback at the duration. */
static void *player_main(void *arg) {
  player_t *p = arg;
  JNIEnv *env = beat_attach();
  pthread_mutex_lock(&p->mu);
  while (!p->quit) {
    if (p->open_job) {
      int gen = p->gen, e;
      char *url = strdup(p->url ? p->url : ""), msg[512];
      double dur = 0;
      p->open_job = 0;
      pthread_mutex_unlock(&p->mu);
      e = read_header(p, url, &dur, msg);
      free(url);
      pthread_mutex_lock(&p->mu);
      if (gen != p->gen || p->quit) continue; /* closed or reopened meanwhile */
      if (e) strcpy(p->msg, msg);
      p->dur = dur;
      p->opened = !e;
      pthread_mutex_unlock(&p->mu);
      if (e) beat_call(env, p->self, p->cb, (jint)PLAY_ERROR, (jint)e);
      else {
        beat_call(env, p->self, p->cb, (jint)OPEN_STATE_CHANGED, (jint)LOADED);
        beat_call(env, p->self, p->cb, (jint)OPEN_STATE_CHANGED, (jint)OPENED);
      }
      pthread_mutex_lock(&p->mu);
    } else if (p->playing) {
      double left = (p->dur - now_time(p)) / p->rate;
      if (left > 0) beat_wait(&p->cv, &p->mu, left);
      else {
        p->pos = p->dur;
        p->playing = 0;
        pthread_mutex_unlock(&p->mu);
        beat_call(env, p->self, p->cb, (jint)PLAY_COMPLETED, (jint)0);
        pthread_mutex_lock(&p->mu);
      }
    } else
      pthread_cond_wait(&p->cv, &p->mu);
  }
  pthread_mutex_unlock(&p->mu);
  if (p->detached) { /* disposed from this thread's own callback */
    (*env)->DeleteWeakGlobalRef(env, p->self);
    free(p->url);
    free(p);
  }
  beat_detach();
  return NULL;
}

#define PF(ret, name, ...) \
  JNIEXPORT ret JNICALL Java_net_zenritra_beatplayer_BeatPlayerActivityNative_##name( \
      JNIEnv *env, jobject thiz, ##__VA_ARGS__)
#define GETP(r)                      \
  player_t *p = beat_get(env, thiz); \
  if (!p) return r
#define LOCKED(stmt)               \
  pthread_mutex_lock(&p->mu);      \
  stmt;                            \
  pthread_mutex_unlock(&p->mu)

PF(jlong, nativeCreate) {
  player_t *p = beat_get(env, thiz);
  if (p) return (jlong)(size_t)p;
  p = calloc(1, sizeof *p);
  pthread_mutex_init(&p->mu, NULL);
  pthread_cond_init(&p->cv, NULL);
  p->self = (*env)->NewWeakGlobalRef(env, thiz);
  p->cb = beat_method(env, thiz, "playerCallback", "(II)V");
  p->rate = 1;
  p->fit = 1;
  pthread_create(&p->th, NULL, player_main, p);
  beat_set(env, thiz, p);
  return (jlong)(size_t)p;
}

PF(void, nativeDispose) {
  GETP();
  beat_set(env, thiz, NULL);
  pthread_mutex_lock(&p->mu);
  p->quit = 1;
  p->detached = pthread_equal(p->th, pthread_self());
  pthread_cond_signal(&p->cv);
  pthread_mutex_unlock(&p->mu);
  if (p->detached) {
    pthread_detach(p->th);
    return;
  }
  pthread_join(p->th, NULL);
  (*env)->DeleteWeakGlobalRef(env, p->self);
  pthread_mutex_destroy(&p->mu);
  pthread_cond_destroy(&p->cv);
  free(p->url);
  free(p);
}

PF(void, nativeFinalize) {
  Java_net_zenritra_beatplayer_BeatPlayerActivityNative_nativeDispose(env, thiz);
}

PF(void, nativeSetMovieUrl, jstring url) {
  GETP();
  char *u = beat_dup(env, url);
  LOCKED(free(p->url); p->url = u);
}

PF(void, nativeOpen, jboolean fromCallback) {
  GETP();
  LOCKED(p->gen++; p->open_job = 1; p->opened = p->playing = 0; p->pos = p->dur = 0;
         pthread_cond_signal(&p->cv));
}

PF(void, nativeClose, jboolean fromCallback) {
  GETP();
  LOCKED(p->gen++; p->open_job = p->opened = p->playing = 0; p->pos = p->dur = 0);
  beat_call(env, thiz, p->cb, (jint)OPEN_STATE_CHANGED, (jint)CLOSED);
}

PF(void, nativePlay, jboolean fromCallback) {
  GETP();
  int ok;
  LOCKED(ok = p->opened; if (ok) {
    double t = now_time(p);
    p->playing = 1;
    rebase(p, t < p->dur ? t : 0);
  });
  if (ok) beat_call(env, thiz, p->cb, (jint)PLAY_STATE_CHANGED, (jint)PLAYING);
}

PF(void, nativePause, jboolean fromCallback) {
  GETP();
  LOCKED(double t = now_time(p); p->playing = 0; rebase(p, t));
  beat_call(env, thiz, p->cb, (jint)PLAY_STATE_CHANGED, (jint)PAUSED);
}

PF(void, nativeStop, jboolean fromCallback) {
  GETP();
  LOCKED(p->playing = 0; rebase(p, 0));
  beat_call(env, thiz, p->cb, (jint)PLAY_STATE_CHANGED, (jint)STOPPED);
}

PF(void, nativeSetCurrentTime, jdouble t, jboolean keyFrame) {
  GETP();
  LOCKED(if (p->opened) rebase(p, t < 0 ? 0 : t < p->dur ? t : p->dur));
  beat_call(env, thiz, p->cb, (jint)PLAY_SEEK_DONE, (jint)0);
}

PF(void, nativeSetPlayRate, jdouble rate) {
  GETP();
  LOCKED(if (rate > 0) {
    double t = now_time(p);
    p->rate = rate;
    rebase(p, t);
  });
  beat_call(env, thiz, p->cb, (jint)PLAY_SEEK_DONE, (jint)0);
}

PF(jdouble, nativeCurrentTime) {
  GETP(0);
  double t;
  LOCKED(t = now_time(p));
  return t;
}

PF(jdouble, nativeDuration) {
  GETP(0);
  double d;
  LOCKED(d = p->dur);
  return d;
}

PF(jdouble, nativePlayRate) {
  GETP(1);
  double r;
  LOCKED(r = p->rate);
  return r;
}

PF(jboolean, nativeStreaming) {
  GETP(0);
  int s;
  LOCKED(s = p->url && !strncmp(p->url, "http", 4));
  return s;
}

PF(jboolean, nativeHasAudio) {
  GETP(0);
  return p->opened;
}

PF(jboolean, nativeHasVideo) { return 0; }
PF(jboolean, nativeHasSubtitle) { return 0; }
PF(jint, nativeVideoWidth) { return 0; }
PF(jint, nativeVideoHeight) { return 0; }
PF(jint, nativeCheckDRM) { return 0; }

PF(jboolean, nativeFitToScreen) {
  GETP(1);
  return p->fit;
}

PF(void, nativeSetFitToScreen, jboolean fit) {
  GETP();
  p->fit = fit;
}

PF(jstring, nativePlayedTime) {
  char s[32];
  GETP(beat_str(env, "0.0"));
  LOCKED(snprintf(s, sizeof s, "%.1f", now_time(p)));
  return beat_str(env, s);
}

PF(jstring, nativeGetLastMessage) {
  char s[512];
  GETP(beat_str(env, ""));
  LOCKED(strcpy(s, p->msg));
  return beat_str(env, s);
}

PF(void, nativeSetSubtitleUrl, jstring url) {}
PF(void, nativeSetOption, jstring option) {}
PF(void, nativeOnLowMemory) {}
PF(void, nativeOnPause) {}
PF(void, nativeOnResume) {}
PF(void, nativeOnSurfaceChanged) {}
PF(void, nativeOnSurfaceDestoryed) {}
