/* Stand-in for the maker's native library libbeatplayer: BeatCrypt in the shared AES format
 * (AES-256-CBC, key = SHA-256 of the password's UTF-8 bytes, random 16-byte IV before the
 * ciphertext, PKCS#7 padding, all as standard Base64 without line breaks). */
#include "beat.h"
#include <ctype.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <stdlib.h>
#include <string.h>

/* The string's UTF-8 bytes (String.getBytes("UTF-8")), malloc'd with a trailing 0. */
static unsigned char *utf8(JNIEnv *env, jstring s, int *n) {
  if (!s) return NULL;
  jmethodID m = beat_method(env, s, "getBytes", "(Ljava/lang/String;)[B");
  jbyteArray a = (*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "UTF-8"));
  if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
  if (!a) return NULL;
  *n = (*env)->GetArrayLength(env, a);
  unsigned char *b = malloc(*n + 1);
  (*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *)b);
  b[*n] = 0;
  return b;
}

static int sha256(JNIEnv *env, jstring password, unsigned char key[32]) {
  int n;
  unsigned char *p = utf8(env, password, &n);
  int ok = p && EVP_Digest(p, n, key, NULL, EVP_sha256(), NULL);
  free(p);
  return ok;
}

JNIEXPORT jstring JNICALL Java_net_zenritra_beatplayer_BeatCryptNative_nativeEncrypt(
    JNIEnv *env, jclass c, jstring plain, jstring password) {
  int n, len, fin;
  unsigned char key[32], *p = utf8(env, plain, &n), *out = NULL, *b64 = NULL;
  jstring r = NULL;
  EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
  if (p && sha256(env, password, key)) {
    out = malloc(n + 32);
    b64 = malloc((n + 34) / 3 * 4 + 1);
    if (RAND_bytes(out, 16) == 1 && EVP_EncryptInit_ex(ctx, EVP_aes_256_cbc(), NULL, key, out) &&
        EVP_EncryptUpdate(ctx, out + 16, &len, p, n) &&
        EVP_EncryptFinal_ex(ctx, out + 16 + len, &fin)) {
      EVP_EncodeBlock(b64, out, 16 + len + fin);
      r = (*env)->NewStringUTF(env, (char *)b64);
    }
  }
  EVP_CIPHER_CTX_free(ctx);
  free(p);
  free(out);
  free(b64);
  return r;
}

/* Null on bad Base64, a short or unaligned body, bad padding (wrong key) or a null argument. */
JNIEXPORT jstring JNICALL Java_net_zenritra_beatplayer_BeatCryptNative_nativeDecrypt(
    JNIEnv *env, jclass c, jstring encrypted, jstring password) {
  int n, m = 0, len, fin, pad = 0;
  unsigned char key[32], *s = utf8(env, encrypted, &n), *raw = NULL, *out = NULL;
  jstring r = NULL;
  EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
  if (s && sha256(env, password, key)) {
    for (int i = 0; i < n; i++)
      if (!isspace(s[i])) s[m++] = s[i];
    while (pad < 2 && pad < m && s[m - 1 - pad] == '=') pad++;
    raw = malloc(m / 4 * 3 + 1);
    out = malloc(m / 4 * 3 + 1);
    len = m % 4 ? -1 : EVP_DecodeBlock(raw, s, m) - pad;
    if (len >= 32 && len % 16 == 0 &&
        EVP_DecryptInit_ex(ctx, EVP_aes_256_cbc(), NULL, key, raw) &&
        EVP_DecryptUpdate(ctx, out, &m, raw + 16, len - 16) &&
        EVP_DecryptFinal_ex(ctx, out + m, &fin)) {
      jclass sc = (*env)->FindClass(env, "java/lang/String");
      jbyteArray a = (*env)->NewByteArray(env, m + fin);
      (*env)->SetByteArrayRegion(env, a, 0, m + fin, (jbyte *)out);
      jmethodID init = (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V");
      r = (*env)->NewObject(env, sc, init, a, (*env)->NewStringUTF(env, "UTF-8"));
    }
  }
  EVP_CIPHER_CTX_free(ctx);
  free(s);
  free(raw);
  free(out);
  return r;
}
