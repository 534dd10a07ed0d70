/* Stand-in for the maker's native library libbeatplayer: the downloader of BeatDownloaderNative.
 * One worker thread per downloader runs prepare / start / continue over HTTP. The media is written
 * to fileLocation + ".part" and renamed to fileLocation when complete, so the app sees a local file
 * only once it is whole; a cancelled or failed download leaves the part to continue from. */
#include "beat.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <limits.h>
#include <sys/stat.h>

/* BeatDownloader's command and state numbers */
enum { STATE_CHANGED = 0, DOWNLOAD_ERROR = 1 };
enum { PREPARING = 1, QUERYING_CONTINUE = 2, QUERYING_OVERWRITE = 3, PREPARED = 4,
       DOWNLOADING = 5, PAUSED = 6, COMPLETED = 7, CANCELLED = 8 };
enum { JOB_NONE, JOB_PREPARE, JOB_START, JOB_CONTINUE };

typedef struct {
  pthread_mutex_t mu;
  pthread_cond_t cv;
  pthread_t th;
  jweak self;
  jmethodID cb, progress;
  JNIEnv *env; /* the worker's */
  char *url, *file, msg[512];
  volatile int quit, cancel, pause, stop; /* stop = quit || cancel || pause, wakes the HTTP waits */
  int job, running, detached;
  long long server, done;
} dl_t;

static void report(dl_t *d, int cmd, int state) {
  if (!d->quit) beat_call(d->env, d->self, d->cb, (jint)cmd, (jint)state);
}

static void fail(dl_t *d, int code, const char *what) {
  pthread_mutex_lock(&d->mu);
  snprintf(d->msg, sizeof d->msg, "%s (error %d): %s", what, code, d->url);
  pthread_mutex_unlock(&d->mu);
  report(d, DOWNLOAD_ERROR, code);
}

static long long file_size(const char *path) {
  struct stat st;
  return stat(path, &st) ? 0 : st.st_size;
}

static const char *part(dl_t *d, char *buf) { /* buf: PATH_MAX */
  snprintf(buf, PATH_MAX, "%s.part", d->file);
  return buf;
}

static void prepare(dl_t *d) {
  char p[PATH_MAX];
  http_t h;
  report(d, STATE_CHANGED, PREPARING);
  int e = http_get(&h, d->url, 0, &d->stop);
  http_close(&h);
  if (e == STOPPED_BY_FLAG) return;
  if (e) return fail(d, e, "prepare failed");
  if (!*d->file) return fail(d, E_EMTPY_FILENAME, "no file location");
  long long have = file_size(part(d, p));
  d->server = h.total > 0 ? h.total : 0;
  d->done = have;
  report(d, STATE_CHANGED, file_size(d->file) || (have && have >= d->server) ? QUERYING_OVERWRITE
                           : have ? QUERYING_CONTINUE : PREPARED);
}

/* After a stop: waits out a pause; returns 1 to go on downloading, 0 when cancelled or quit. */
static int paused(dl_t *d) {
  if (d->pause && !d->cancel) report(d, STATE_CHANGED, PAUSED);
  pthread_mutex_lock(&d->mu);
  while (d->pause && !d->cancel && !d->quit) pthread_cond_wait(&d->cv, &d->mu);
  int go = !d->cancel && !d->quit;
  d->stop = !go;
  pthread_mutex_unlock(&d->mu);
  if (go) report(d, STATE_CHANGED, DOWNLOADING);
  return go;
}

static void download(dl_t *d, int resume) {
  char buf[1 << 15], p[PATH_MAX];
  http_t h;
  long r;
  int e;
  if (!*d->file) return fail(d, E_EMTPY_FILENAME, "no file location");
  d->done = resume ? file_size(part(d, p)) : 0;
  FILE *f = fopen(part(d, p), d->done ? "ab" : "wb");
  if (!f) return fail(d, E_FILE_WRITE_ERROR, "cannot write the file");
  report(d, STATE_CHANGED, DOWNLOADING);
  for (;;) {
    e = http_get(&h, d->url, d->done, &d->stop);
    if (!e && d->done && h.status == 200) { /* the server ignored the range: start over */
      f = freopen(p, "wb", f);
      d->done = 0;
    }
    if (!e && h.total >= 0) d->server = h.total;
    while (!e && f && (r = http_read(&h, buf, sizeof buf, &d->stop)) != 0) {
      if (r < 0) e = r == STOPPED_BY_FLAG ? r : E_NETWORK_READ_ERROR;
      else if (fwrite(buf, 1, r, f) != (size_t)r) e = E_FILE_WRITE_ERROR;
      else {
        d->done += r;
        if (!d->quit) beat_call(d->env, d->self, d->progress, (jlong)d->done);
      }
    }
    http_close(&h);
    if (e != STOPPED_BY_FLAG || !paused(d)) break;
  }
  if (!f || fclose(f)) e = e ? e : E_FILE_WRITE_ERROR;
  if (e == STOPPED_BY_FLAG) return; /* cancelled or disposed; the worker reports CANCELLED */
  if (e) return fail(d, e, e == E_FILE_WRITE_ERROR ? "cannot write the file" : "download failed");
  if (d->server > 0 && d->done != d->server)
    return fail(d, E_DOWNLOAD_SIZE_MISMATCH, "downloaded size differs from the server's");
  if (rename(p, d->file)) return fail(d, E_FILE_WRITE_ERROR, "cannot write the file");
  report(d, STATE_CHANGED, COMPLETED);
}

static void *dl_main(void *arg) {
  dl_t *d = arg;
  d->env = beat_attach();
  pthread_mutex_lock(&d->mu);
  while (!d->quit) {
    if (d->job) {
      int job = d->job;
      d->job = 0;
      d->running = 1;
      pthread_mutex_unlock(&d->mu);
      if (job == JOB_PREPARE) prepare(d);
      else download(d, job == JOB_CONTINUE);
      pthread_mutex_lock(&d->mu);
      d->running = 0;
    } else if (d->cancel) {
      d->cancel = d->pause = d->stop = 0;
      pthread_mutex_unlock(&d->mu);
      report(d, STATE_CHANGED, CANCELLED);
      pthread_mutex_lock(&d->mu);
    } else
      pthread_cond_wait(&d->cv, &d->mu);
  }
  pthread_mutex_unlock(&d->mu);
  if (d->detached) { /* disposed from this thread's own callback */
    (*d->env)->DeleteWeakGlobalRef(d->env, d->self);
    free(d->url);
    free(d->file);
    free(d);
  }
  beat_detach();
  return NULL;
}

#define DF(ret, name, ...) \
  JNIEXPORT ret JNICALL Java_net_zenritra_beatplayer_BeatDownloaderNative_##name( \
      JNIEnv *env, jobject thiz, ##__VA_ARGS__)
#define GETD(r)                  \
  dl_t *d = beat_get(env, thiz); \
  if (!d) return r

DF(jlong, nativeCreate) {
  dl_t *d = beat_get(env, thiz);
  if (d) return (jlong)(size_t)d;
  d = calloc(1, sizeof *d);
  pthread_mutex_init(&d->mu, NULL);
  pthread_cond_init(&d->cv, NULL);
  d->self = (*env)->NewWeakGlobalRef(env, thiz);
  d->cb = beat_method(env, thiz, "downloaderCallback", "(II)V");
  d->progress = beat_method(env, thiz, "downloaderProgress", "(J)V");
  d->url = strdup("");
  d->file = strdup("");
  pthread_create(&d->th, NULL, dl_main, d);
  beat_set(env, thiz, d);
  return (jlong)(size_t)d;
}

DF(void, nativeDispose) {
  GETD();
  beat_set(env, thiz, NULL);
  pthread_mutex_lock(&d->mu);
  d->quit = d->stop = 1;
  d->detached = pthread_equal(d->th, pthread_self());
  pthread_cond_signal(&d->cv);
  pthread_mutex_unlock(&d->mu);
  if (d->detached) {
    pthread_detach(d->th);
    return;
  }
  pthread_join(d->th, NULL);
  (*env)->DeleteWeakGlobalRef(env, d->self);
  pthread_mutex_destroy(&d->mu);
  pthread_cond_destroy(&d->cv);
  free(d->url);
  free(d->file);
  free(d);
}

DF(void, nativeFinalize) {
  Java_net_zenritra_beatplayer_BeatDownloaderNative_nativeDispose(env, thiz);
}

/* url and file are read by the worker without the lock: they are set before a job starts. */
DF(void, nativeSetMovieUrl, jstring url) {
  GETD();
  char *old = d->url;
  d->url = beat_dup(env, url);
  free(old);
}

DF(void, nativeSetFileLocation, jstring file) {
  GETD();
  char *old = d->file;
  d->file = beat_dup(env, file);
  free(old);
}

static void queue(dl_t *d, int job) {
  pthread_mutex_lock(&d->mu);
  d->job = job;
  d->cancel = d->pause = d->stop = 0;
  pthread_cond_signal(&d->cv);
  pthread_mutex_unlock(&d->mu);
}

DF(void, nativePrepare) { GETD(); queue(d, JOB_PREPARE); }
DF(void, nativeStart) { GETD(); queue(d, JOB_START); }
DF(void, nativeStartContinue) { GETD(); queue(d, JOB_CONTINUE); }

DF(void, nativePause) {
  GETD();
  pthread_mutex_lock(&d->mu);
  if (d->running) d->pause = d->stop = 1;
  pthread_mutex_unlock(&d->mu);
}

DF(void, nativeResume) {
  GETD();
  pthread_mutex_lock(&d->mu);
  d->pause = 0;
  pthread_cond_signal(&d->cv);
  pthread_mutex_unlock(&d->mu);
}

DF(void, nativeCancel) {
  GETD();
  pthread_mutex_lock(&d->mu);
  d->job = 0;
  d->cancel = d->stop = 1;
  pthread_cond_signal(&d->cv);
  pthread_mutex_unlock(&d->mu);
}

DF(jlong, nativeSizeOnServer) {
  GETD(0);
  return d->server;
}

DF(jlong, nativeSizeDownloaded) {
  GETD(0);
  return d->done;
}

DF(jstring, nativeGetLastMessage) {
  char s[512];
  GETD(beat_str(env, ""));
  pthread_mutex_lock(&d->mu);
  strcpy(s, d->msg);
  pthread_mutex_unlock(&d->mu);
  return beat_str(env, s);
}

DF(void, nativeSetOption, jstring option) {}
DF(void, nativeSetSubtitleUrl, jstring url) {}
DF(void, nativeSetMeta, jstring meta) {}
