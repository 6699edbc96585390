/*
 * Stand-in for the native FIPS crypto module that
 * com.dalberex.internal.fips.FipsUtility loads with System.loadLibrary("fips").
 * The real module cannot be had; this one implements the same JNI methods
 * over OpenSSL 3 (libcrypto, EVP API):
 *
 *   nativeInitialize / nativeFinalize      library on / off
 *   nativeCryptInit32|64                   status[0] <- handle of a new context;
 *                                          mode 0 encrypt, 1 decrypt, 2 HMAC;
 *                                          algorithm "AES[/ECB|CBC|CTR[/NoPadding|PKCS5Padding]]"
 *                                          or "Hmac<digest>" (HmacSHA256 ...)
 *   nativeCryptUpdate32|64                 bytes written to outbuffer (0 for HMAC)
 *   nativeCryptFinal32|64                  bytes written to outbuffer; frees the context
 *
 * Errors throw FipsException with the codes FipsException lists.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <openssl/evp.h>
#include <openssl/core_names.h>
#include <openssl/params.h>

#define ERR_MEMORY "1"
#define ERR_SHORT_BUFFER "2"
#define ERR_PADDING "3"
#define ERR_KEY_SIZE "5"
#define ERR_PARAMS "6"
#define ERR_IV_LENGTH "7"
#define ERR_BLOCK_SIZE "8"
#define ERR_MISSING "10"
#define ERR_NOT_FIPS "12"
#define ERR_CRYPTO "13"
#define ERR_NOT_INIT "14"
#define ERR_ALGORITHM "16"

typedef struct {
	int mode;
	int padding;
	EVP_CIPHER_CTX *cipher;
	EVP_MAC_CTX *mac;
} fips_ctx;

static volatile int initialized = 0;

static void fail(JNIEnv *env, const char *code) {
	jclass cls = (*env)->FindClass(env, "com/dalberex/internal/fips/FipsException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, code);
}

static void free_ctx(fips_ctx *c) {
	if (c == NULL)
		return;
	EVP_CIPHER_CTX_free(c->cipher);
	EVP_MAC_CTX_free(c->mac);
	free(c);
}

/* status is an int[] (is64 == 0) or a long[] holding the context pointer in element 0. */
static fips_ctx *get_ctx(JNIEnv *env, jarray status, int is64) {
	if (status == NULL || (*env)->GetArrayLength(env, status) < 1)
		return NULL;
	if (is64) {
		jlong v;
		(*env)->GetLongArrayRegion(env, (jlongArray) status, 0, 1, &v);
		return (fips_ctx *) (intptr_t) v;
	}
	jint v;
	(*env)->GetIntArrayRegion(env, (jintArray) status, 0, 1, &v);
	return (fips_ctx *) (intptr_t) v;
}

static void set_ctx(JNIEnv *env, jarray status, int is64, fips_ctx *c) {
	if (is64) {
		jlong v = (jlong) (intptr_t) c;
		(*env)->SetLongArrayRegion(env, (jlongArray) status, 0, 1, &v);
	} else {
		jint v = (jint) (intptr_t) c;
		(*env)->SetIntArrayRegion(env, (jintArray) status, 0, 1, &v);
	}
}

static int range_ok(JNIEnv *env, jbyteArray a, jint off, jint len) {
	return a != NULL && off >= 0 && len >= 0 && off <= (*env)->GetArrayLength(env, a) - len;
}

static const EVP_CIPHER *aes_cipher(const char *mode, int keylen) {
	if (keylen != 16 && keylen != 24 && keylen != 32)
		return NULL;
	if (strcasecmp(mode, "ECB") == 0)
		return keylen == 16 ? EVP_aes_128_ecb() : keylen == 24 ? EVP_aes_192_ecb() : EVP_aes_256_ecb();
	if (strcasecmp(mode, "CBC") == 0)
		return keylen == 16 ? EVP_aes_128_cbc() : keylen == 24 ? EVP_aes_192_cbc() : EVP_aes_256_cbc();
	if (strcasecmp(mode, "CTR") == 0)
		return keylen == 16 ? EVP_aes_128_ctr() : keylen == 24 ? EVP_aes_192_ctr() : EVP_aes_256_ctr();
	return NULL;
}

/* Returns an error code or NULL on success. */
static const char *init_cipher(fips_ctx *c, const char *alg, const unsigned char *key, int keylen,
		const unsigned char *iv, int ivlen, int encrypt) {
	char mode[16] = "ECB", padding[32] = "PKCS5Padding";
	const char *p = strchr(alg, '/');
	if (strncasecmp(alg, "AES", 3) != 0 || (alg[3] != '\0' && alg[3] != '/'))
		return ERR_NOT_FIPS;
	if (p != NULL) {
		const char *q = strchr(p + 1, '/');
		size_t n = q ? (size_t) (q - p - 1) : strlen(p + 1);
		if (n >= sizeof(mode) || (q && strlen(q + 1) >= sizeof(padding)))
			return ERR_ALGORITHM;
		memcpy(mode, p + 1, n);
		mode[n] = '\0';
		if (q)
			strcpy(padding, q + 1);
	}
	if (strcasecmp(padding, "NoPadding") == 0)
		c->padding = 0;
	else if (strcasecmp(padding, "PKCS5Padding") == 0)
		c->padding = 1;
	else
		return ERR_ALGORITHM;
	if (strcasecmp(mode, "ECB") && strcasecmp(mode, "CBC") && strcasecmp(mode, "CTR"))
		return ERR_NOT_FIPS;
	const EVP_CIPHER *cipher = aes_cipher(mode, keylen);
	if (cipher == NULL)
		return ERR_KEY_SIZE;
	int need = EVP_CIPHER_get_iv_length(cipher);
	if (need > 0 && iv == NULL)
		return ERR_MISSING;
	if (need > 0 && ivlen != need)
		return ERR_IV_LENGTH;
	c->cipher = EVP_CIPHER_CTX_new();
	if (c->cipher == NULL)
		return ERR_MEMORY;
	if (!EVP_CipherInit_ex(c->cipher, cipher, NULL, key, need > 0 ? iv : NULL, encrypt))
		return ERR_CRYPTO;
	EVP_CIPHER_CTX_set_padding(c->cipher, c->padding);
	return NULL;
}

static const char *init_mac(fips_ctx *c, const char *alg, const unsigned char *key, int keylen) {
	char digest[32];
	if (strlen(alg) - 4 >= sizeof(digest))
		return ERR_ALGORITHM;
	strcpy(digest, alg + 4);
	EVP_MD *md = EVP_MD_fetch(NULL, digest, NULL);
	if (md == NULL)
		return ERR_NOT_FIPS;
	EVP_MD_free(md);
	EVP_MAC *mac = EVP_MAC_fetch(NULL, "HMAC", NULL);
	if (mac == NULL)
		return ERR_CRYPTO;
	c->mac = EVP_MAC_CTX_new(mac);
	EVP_MAC_free(mac);
	if (c->mac == NULL)
		return ERR_MEMORY;
	OSSL_PARAM params[] = {
		OSSL_PARAM_construct_utf8_string(OSSL_MAC_PARAM_DIGEST, digest, 0),
		OSSL_PARAM_construct_end()
	};
	if (keylen == 0)
		return ERR_KEY_SIZE;
	if (!EVP_MAC_init(c->mac, key, keylen, params))
		return ERR_CRYPTO;
	return NULL;
}

static jint crypt_init(JNIEnv *env, jarray status, int is64, jbyteArray key, jint mode, jstring algorithm,
		jbyteArray iv) {
	if (!initialized) {
		fail(env, ERR_NOT_INIT);
		return -1;
	}
	if (status == NULL || (*env)->GetArrayLength(env, status) < 1 || mode < 0 || mode > 2) {
		fail(env, ERR_PARAMS);
		return -1;
	}
	if (key == NULL || algorithm == NULL) {
		fail(env, ERR_MISSING);
		return -1;
	}
	fips_ctx *c = calloc(1, sizeof(fips_ctx));
	if (c == NULL) {
		fail(env, ERR_MEMORY);
		return -1;
	}
	c->mode = mode;
	const char *alg = (*env)->GetStringUTFChars(env, algorithm, NULL);
	jsize keylen = (*env)->GetArrayLength(env, key);
	jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
	jbyte *v = iv ? (*env)->GetByteArrayElements(env, iv, NULL) : NULL;
	const char *err;
	if (mode == 2)
		err = strncasecmp(alg, "HMAC", 4) == 0 ? init_mac(c, alg, (unsigned char *) k, keylen) : ERR_ALGORITHM;
	else
		err = init_cipher(c, alg, (unsigned char *) k, keylen, (unsigned char *) v,
				iv ? (*env)->GetArrayLength(env, iv) : 0, mode == 0);
	memset(k, 0, keylen);
	(*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
	if (v)
		(*env)->ReleaseByteArrayElements(env, iv, v, JNI_ABORT);
	(*env)->ReleaseStringUTFChars(env, algorithm, alg);
	if (err != NULL) {
		free_ctx(c);
		fail(env, err);
		return -1;
	}
	set_ctx(env, status, is64, c);
	return 0;
}

/* Runs EVP update or final into a scratch buffer, then copies out if the output buffer has room. */
static jint crypt_step(JNIEnv *env, jarray status, int is64, jbyteArray in, jint off, jint len,
		jbyteArray out, jint outoff, int final) {
	fips_ctx *c = get_ctx(env, status, is64);
	if (c == NULL) {
		fail(env, ERR_NOT_INIT);
		return -1;
	}
	if (!final && len != 0 && !range_ok(env, in, off, len)) {
		fail(env, ERR_PARAMS);
		return -1;
	}
	const char *err = NULL;
	int n = 0;
	unsigned char *buf = NULL;
	if (c->mode == 2) {
		if (final) {
			size_t maclen = EVP_MAC_CTX_get_mac_size(c->mac);
			buf = malloc(maclen);
			if (buf == NULL || !EVP_MAC_final(c->mac, buf, &maclen, maclen))
				err = buf ? ERR_CRYPTO : ERR_MEMORY;
			n = (int) maclen;
		} else if (len > 0) {
			jbyte *p = (*env)->GetByteArrayElements(env, in, NULL);
			if (!EVP_MAC_update(c->mac, (unsigned char *) p + off, len))
				err = ERR_CRYPTO;
			(*env)->ReleaseByteArrayElements(env, in, p, JNI_ABORT);
		}
	} else {
		buf = malloc((size_t) len + 2 * EVP_MAX_BLOCK_LENGTH);
		if (buf == NULL) {
			err = ERR_MEMORY;
		} else if (final) {
			if (!EVP_CipherFinal_ex(c->cipher, buf, &n))
				err = c->padding && !EVP_CIPHER_CTX_is_encrypting(c->cipher) ? ERR_PADDING : ERR_BLOCK_SIZE;
		} else if (len > 0) {
			jbyte *p = (*env)->GetByteArrayElements(env, in, NULL);
			if (!EVP_CipherUpdate(c->cipher, buf, &n, (unsigned char *) p + off, len))
				err = ERR_CRYPTO;
			(*env)->ReleaseByteArrayElements(env, in, p, JNI_ABORT);
		}
	}
	if (err == NULL && n > 0) {
		if (out == NULL || outoff < 0 || outoff > (*env)->GetArrayLength(env, out) - n)
			err = ERR_SHORT_BUFFER;
		else
			(*env)->SetByteArrayRegion(env, out, outoff, n, (jbyte *) buf);
	}
	if (buf)
		OPENSSL_cleanse(buf, n > 0 ? n : 0), free(buf);
	if (final || err != NULL) {
		free_ctx(c);
		set_ctx(env, status, is64, NULL);
	}
	if (err != NULL) {
		fail(env, err);
		return -1;
	}
	return n;
}

JNIEXPORT jint JNICALL Java_com_dalberex_internal_fips_FipsUtility_nativeInitialize(JNIEnv *env, jobject self) {
	initialized = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalberex_internal_fips_FipsUtility_nativeFinalize(JNIEnv *env, jclass cls) {
	initialized = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalberex_internal_fips_FipsUtility_nativeCryptInit32(JNIEnv *env, jobject self,
		jintArray status, jbyteArray key, jint mode, jstring algorithm, jbyteArray iv) {
	return crypt_init(env, status, 0, key, mode, algorithm, iv);
}

JNIEXPORT jint JNICALL Java_com_dalberex_internal_fips_FipsUtility_nativeCryptInit64(JNIEnv *env, jobject self,
		jlongArray status, jbyteArray key, jint mode, jstring algorithm, jbyteArray iv) {
	return crypt_init(env, status, 1, key, mode, algorithm, iv);
}

JNIEXPORT jint JNICALL Java_com_dalberex_internal_fips_FipsUtility_nativeCryptUpdate32(JNIEnv *env, jobject self,
		jintArray status, jbyteArray in, jint off, jint len, jbyteArray out, jint outoff) {
	return crypt_step(env, status, 0, in, off, len, out, outoff, 0);
}

JNIEXPORT jint JNICALL Java_com_dalberex_internal_fips_FipsUtility_nativeCryptUpdate64(JNIEnv *env, jobject self,
		jlongArray status, jbyteArray in, jint off, jint len, jbyteArray out, jint outoff) {
	return crypt_step(env, status, 1, in, off, len, out, outoff, 0);
}

JNIEXPORT jint JNICALL Java_com_dalberex_internal_fips_FipsUtility_nativeCryptFinal32(JNIEnv *env, jobject self,
		jintArray status, jbyteArray out, jint outoff) {
	return crypt_step(env, status, 0, NULL, 0, 0, out, outoff, 1);
}

JNIEXPORT jint JNICALL Java_com_dalberex_internal_fips_FipsUtility_nativeCryptFinal64(JNIEnv *env, jobject self,
		jlongArray status, jbyteArray out, jint outoff) {
	return crypt_step(env, status, 1, NULL, 0, 0, out, outoff, 1);
}
