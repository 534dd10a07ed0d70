/* Stand-in for the maker's native library libbeatplayer: declarations shared by its C files. */
#ifndef BEAT_H
#define BEAT_H
#include <jni.h>
#include <pthread.h>
#include <stddef.h>

/* BeatItem error codes used here (prefixed: netdb.h defines HOST_NOT_FOUND) */
enum { E_EMTPY_FILENAME = 101, E_FILE_NOT_FOUND = 102, E_FILE_OPEN_ERROR = 104,
       E_INVALID_FORMAT = 105, E_FILE_WRITE_ERROR = 108, E_GENERAL_NETWORK_ERROR = 200,
       E_HOST_NOT_FOUND = 201, E_EMPTY_URL = 204, E_NETWORK_READ_ERROR = 205,
       E_SERVER_FILE_NOT_FOUND = 211, E_SERVER_UNEXPECTED_RESPONSE = 212,
       E_DOWNLOAD_SIZE_MISMATCH = 300 };
#define STOPPED_BY_FLAG (-2)

void *beat_get(JNIEnv *env, jobject obj);            /* the object's nativeHandle */
void beat_set(JNIEnv *env, jobject obj, void *p);
jmethodID beat_method(JNIEnv *env, jobject obj, const char *name, const char *sig);
void beat_call(JNIEnv *env, jobject obj, jmethodID m, ...); /* void method; obj may be weak */
JNIEnv *beat_attach(void);                           /* for the library's own threads */
void beat_detach(void);
char *beat_dup(JNIEnv *env, jstring s);              /* malloc'd copy, "" for null */
jstring beat_str(JNIEnv *env, const char *s);
double beat_now(void);                               /* monotonic seconds */
void beat_wait(pthread_cond_t *cv, pthread_mutex_t *mu, double secs);

/* A small HTTP/1.0 GET client (http://host[:port]/path); stop, if given, aborts waits when set. */
typedef struct { int fd, have, off, status; long long total; char buf[8192]; } http_t;
int http_get(http_t *h, const char *url, long long from, volatile int *stop); /* 0 or error code */
long http_read(http_t *h, char *dst, long n, volatile int *stop); /* >0, 0 at end, <0 error */
void http_close(http_t *h);
#endif
