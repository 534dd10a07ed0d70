/* Stand-in for the maker's native library libbeatplayer: JNI helpers, the HTTP client and the
 * version calls. */
#include "beat.h"
#include <netdb.h>
#include <poll.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

static JavaVM *vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
  vm = jvm;
  return JNI_VERSION_1_6;
}

static jfieldID handle_field(JNIEnv *env, jobject obj) {
  jclass c = (*env)->GetObjectClass(env, obj);
  jfieldID f = (*env)->GetFieldID(env, c, "nativeHandle", "J");
  (*env)->DeleteLocalRef(env, c);
  return f;
}

void *beat_get(JNIEnv *env, jobject obj) {
  return (void *)(intptr_t)(*env)->GetLongField(env, obj, handle_field(env, obj));
}

void beat_set(JNIEnv *env, jobject obj, void *p) {
  (*env)->SetLongField(env, obj, handle_field(env, obj), (jlong)(intptr_t)p);
}

jmethodID beat_method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
  jclass c = (*env)->GetObjectClass(env, obj);
  jmethodID m = (*env)->GetMethodID(env, c, name, sig);
  (*env)->DeleteLocalRef(env, c);
  return m;
}

void beat_call(JNIEnv *env, jobject obj, jmethodID m, ...) {
  jobject o = (*env)->NewLocalRef(env, obj); /* null once a weak reference is cleared */
  if (!o) return;
  va_list ap;
  va_start(ap, m);
  (*env)->CallVoidMethodV(env, o, m, ap);
  va_end(ap);
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
  }
  (*env)->DeleteLocalRef(env, o);
}

JNIEnv *beat_attach(void) {
  JNIEnv *env = NULL;
  (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
  return env;
}

void beat_detach(void) { (*vm)->DetachCurrentThread(vm); }

char *beat_dup(JNIEnv *env, jstring s) {
  if (!s) return strdup("");
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  char *r = strdup(c ? c : "");
  if (c) (*env)->ReleaseStringUTFChars(env, s, c);
  return r;
}

jstring beat_str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

double beat_now(void) {
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return t.tv_sec + t.tv_nsec / 1e9;
}

void beat_wait(pthread_cond_t *cv, pthread_mutex_t *mu, double secs) {
  struct timespec t;
  clock_gettime(CLOCK_REALTIME, &t);
  long long ns = t.tv_nsec + (long long)(secs * 1e9);
  t.tv_sec += ns / 1000000000;
  t.tv_nsec = ns % 1000000000;
  pthread_cond_timedwait(cv, mu, &t);
}

/* Waits up to 30 s for data in 200 ms steps, checking stop; then recv. */
static long rd(int fd, char *dst, long n, volatile int *stop) {
  struct pollfd p = {fd, POLLIN, 0};
  for (int i = 0; i < 150; i++) {
    if (stop && *stop) return STOPPED_BY_FLAG;
    int r = poll(&p, 1, 200);
    if (r > 0) return recv(fd, dst, n, 0);
    if (r < 0) return -1;
  }
  return -1;
}

int http_get(http_t *h, const char *url, long long from, volatile int *stop) {
  char host[256], port[8] = "80", req[4096];
  struct addrinfo hints = {0}, *ai, *a;
  memset(h, 0, sizeof *h);
  h->fd = -1;
  h->total = -1;
  if (!url || !*url) return E_EMPTY_URL;
  if (strncmp(url, "http://", 7)) return E_GENERAL_NETWORK_ERROR;
  const char *p = url + 7, *path = strchr(p, '/'), *end = path ? path : p + strlen(p);
  const char *colon = memchr(p, ':', end - p);
  size_t hl = (colon ? colon : end) - p;
  if (hl == 0 || hl >= sizeof host) return E_HOST_NOT_FOUND;
  memcpy(host, p, hl);
  host[hl] = 0;
  if (colon) snprintf(port, sizeof port, "%.*s", (int)(end - colon - 1), colon + 1);
  hints.ai_socktype = SOCK_STREAM;
  if (getaddrinfo(host, port, &hints, &ai)) return E_HOST_NOT_FOUND;
  for (a = ai; a && h->fd < 0; a = a->ai_next) {
    h->fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
    if (h->fd >= 0 && connect(h->fd, a->ai_addr, a->ai_addrlen)) {
      close(h->fd);
      h->fd = -1;
    }
  }
  freeaddrinfo(ai);
  if (h->fd < 0) return E_HOST_NOT_FOUND;
  int n = snprintf(req, sizeof req, "GET %s HTTP/1.0\r\nHost: %s:%s\r\nConnection: close\r\n",
                   path ? path : "/", host, port);
  if (from > 0) n += snprintf(req + n, sizeof req - n, "Range: bytes=%lld-\r\n", from);
  n += snprintf(req + n, sizeof req - n, "\r\n");
  if (n >= (int)sizeof req || send(h->fd, req, n, MSG_NOSIGNAL) != n) return E_NETWORK_READ_ERROR;
  char *eoh = NULL;
  while (!eoh) {
    if (h->have == sizeof h->buf - 1) return E_SERVER_UNEXPECTED_RESPONSE;
    long r = rd(h->fd, h->buf + h->have, sizeof h->buf - 1 - h->have, stop);
    if (r == STOPPED_BY_FLAG) return STOPPED_BY_FLAG;
    if (r <= 0) return E_NETWORK_READ_ERROR;
    h->have += r;
    h->buf[h->have] = 0;
    eoh = strstr(h->buf, "\r\n\r\n");
  }
  h->off = eoh + 4 - h->buf;
  *eoh = 0;
  char *sp = strchr(h->buf, ' ');
  h->status = sp ? atoi(sp + 1) : 0;
  for (char *l = strstr(h->buf, "\r\n"); l; l = strstr(l + 2, "\r\n")) {
    if (!strncasecmp(l + 2, "Content-Length:", 15) && h->status == 200)
      h->total = atoll(l + 17);
    else if (!strncasecmp(l + 2, "Content-Range:", 14) && h->status == 206) {
      char *slash = strchr(l + 16, '/');
      if (slash && slash[1] != '*') h->total = atoll(slash + 1);
    }
  }
  if (h->status == 404) return E_SERVER_FILE_NOT_FOUND;
  return h->status == 200 || h->status == 206 ? 0 : E_SERVER_UNEXPECTED_RESPONSE;
}

long http_read(http_t *h, char *dst, long n, volatile int *stop) {
  if (h->off < h->have) {
    long k = h->have - h->off < n ? h->have - h->off : n;
    memcpy(dst, h->buf + h->off, k);
    h->off += k;
    return k;
  }
  return rd(h->fd, dst, n, stop);
}

void http_close(http_t *h) {
  if (h->fd >= 0) close(h->fd);
  h->fd = -1;
}

#define VERSION(cls)                                                                       \
  JNIEXPORT jstring JNICALL Java_net_zenritra_beatplayer_##cls##_nativeVersion(JNIEnv *env, \
                                                                               jclass c) {  \
    return beat_str(env, "beatplayer stand-in 1.0");                                        \
  }
VERSION(BeatPlayerActivityNative)
VERSION(BeatDownloaderNative)
VERSION(BeatCryptNative)
