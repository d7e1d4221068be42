/*
 * The native library mitck: the one-time codes, the registration by SMS and the password of
 * MainActivity and MainService. Its state is the text file mitck.dat in the calling Context's
 * files dir: line 1 the token key in hex (empty when not registered), line 2 the password check
 * (empty when none). HMAC-SHA1 and SHA-256 come from OpenSSL's libcrypto.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/sha.h>

#define KEY_HEX 40

typedef struct {
	char key[256];
	char check[256];
} State;

static void state_path(JNIEnv *env, jobject context, char *path, size_t size) {
	jclass contextClass = (*env)->GetObjectClass(env, context);
	jobject dir = (*env)->CallObjectMethod(env, context,
			(*env)->GetMethodID(env, contextClass, "getFilesDir", "()Ljava/io/File;"));
	jclass fileClass = (*env)->GetObjectClass(env, dir);
	jstring name = (*env)->CallObjectMethod(env, dir,
			(*env)->GetMethodID(env, fileClass, "getPath", "()Ljava/lang/String;"));
	const char *dirName = (*env)->GetStringUTFChars(env, name, NULL);
	snprintf(path, size, "%s/mitck.dat", dirName);
	(*env)->ReleaseStringUTFChars(env, name, dirName);
}

static void read_line(FILE *file, char *out, size_t size) {
	if (file && fgets(out, size, file)) out[strcspn(out, "\r\n")] = 0;
}

static void load(JNIEnv *env, jobject context, State *state) {
	char path[4096];
	state_path(env, context, path, sizeof path);
	memset(state, 0, sizeof *state);
	FILE *file = fopen(path, "r");
	read_line(file, state->key, sizeof state->key);
	read_line(file, state->check, sizeof state->check);
	if (file) fclose(file);
}

static void save(JNIEnv *env, jobject context, const State *state) {
	char path[4096];
	state_path(env, context, path, sizeof path);
	FILE *file = fopen(path, "w");
	if (file) {
		fprintf(file, "%s\n%s\n", state->key, state->check);
		fclose(file);
	}
}

/* RFC 4226: HMAC-SHA1 of the 8-byte big-endian counter, dynamic truncation, modulo 10^digits. */
static jstring hotp(JNIEnv *env, const unsigned char *key, int keyLength, unsigned long long counter, int digits) {
	unsigned char message[8], mac[EVP_MAX_MD_SIZE];
	unsigned int macLength;
	char code[16];
	unsigned long modulus = 1;
	for (int i = 7; i >= 0; i--, counter >>= 8) message[i] = counter & 0xff;
	HMAC(EVP_sha1(), key, keyLength, message, sizeof message, mac, &macLength);
	int offset = mac[macLength - 1] & 0x0f;
	unsigned long binary = (unsigned long) (mac[offset] & 0x7f) << 24 | mac[offset + 1] << 16
			| mac[offset + 2] << 8 | mac[offset + 3];
	for (int i = 0; i < digits; i++) modulus *= 10;
	snprintf(code, sizeof code, "%0*lu", digits, binary % modulus);
	return (*env)->NewStringUTF(env, code);
}

/* The password check: lower-case hex SHA-256 of uuid followed by password. */
static void password_check(JNIEnv *env, jstring password, jstring uuid, char *out) {
	const char *p = (*env)->GetStringUTFChars(env, password, NULL);
	const char *u = (*env)->GetStringUTFChars(env, uuid, NULL);
	unsigned char digest[SHA256_DIGEST_LENGTH];
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
	EVP_DigestUpdate(ctx, u, strlen(u));
	EVP_DigestUpdate(ctx, p, strlen(p));
	EVP_DigestFinal_ex(ctx, digest, NULL);
	EVP_MD_CTX_free(ctx);
	for (int i = 0; i < SHA256_DIGEST_LENGTH; i++) sprintf(out + 2 * i, "%02x", digest[i]);
	(*env)->ReleaseStringUTFChars(env, uuid, u);
	(*env)->ReleaseStringUTFChars(env, password, p);
}

/* A password is stored and this one matches it. */
static int password_right(JNIEnv *env, const State *state, jstring password, jstring uuid) {
	char check[sizeof state->check];
	if (!state->check[0]) return 0;
	password_check(env, password, uuid, check);
	return strcmp(check, state->check) == 0;
}

static int is_empty(JNIEnv *env, jstring text) {
	return (*env)->GetStringUTFLength(env, text) == 0;
}

/* The text registers when it is exactly 40 hex digits: the key is stored in lower case. */
static jboolean register_key(JNIEnv *env, jobject context, jstring text) {
	const char *key = (*env)->GetStringUTFChars(env, text, NULL);
	size_t length = strlen(key);
	int valid = length == KEY_HEX;
	for (size_t i = 0; valid && i < length; i++) valid = isxdigit((unsigned char) key[i]);
	if (valid) {
		State state;
		load(env, context, &state);
		for (size_t i = 0; i < length; i++) state.key[i] = tolower((unsigned char) key[i]);
		state.key[length] = 0;
		save(env, context, &state);
	}
	(*env)->ReleaseStringUTFChars(env, text, key);
	return valid ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_my_bririlia_isluap_mitck_MainService_methodOneWithParam1(
		JNIEnv *env, jobject self, jstring smsReceived) {
	return register_key(env, self, smsReceived);
}

JNIEXPORT jboolean JNICALL Java_my_bririlia_isluap_mitck_MainActivity_methodThirteenWithParam1(
		JNIEnv *env, jobject self, jstring sms, jstring uuid) {
	return register_key(env, self, sms);
}

JNIEXPORT jboolean JNICALL Java_my_bririlia_isluap_mitck_MainActivity_methodThree(JNIEnv *env, jobject self) {
	State state;
	load(env, self, &state);
	return state.key[0] ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_my_bririlia_isluap_mitck_MainActivity_methodFour(JNIEnv *env, jobject self) {
	State state;
	load(env, self, &state);
	return state.check[0] ? JNI_TRUE : JNI_FALSE;
}

/* The device code: 8-digit HOTP keyed by the uuid, counter = Unix time / 300. */
JNIEXPORT jstring JNICALL Java_my_bririlia_isluap_mitck_MainActivity_methodTen(
		JNIEnv *env, jobject self, jstring uuid) {
	const char *u = (*env)->GetStringUTFChars(env, uuid, NULL);
	jstring code = hotp(env, (const unsigned char *) u, strlen(u), time(NULL) / 300, 8);
	(*env)->ReleaseStringUTFChars(env, uuid, u);
	return code;
}

/* Seconds left in the device code's 5-minute window. */
JNIEXPORT jint JNICALL Java_my_bririlia_isluap_mitck_MainActivity_methodTwelve(JNIEnv *env, jobject self) {
	return 300 - time(NULL) % 300;
}

/* The registered code: 6-digit TOTP (60 s step) of the stored key, when the password is right
 * (the empty one when none is stored); else "". */
JNIEXPORT jstring JNICALL Java_my_bririlia_isluap_mitck_MainActivity_methodNineWithParam1(
		JNIEnv *env, jobject self, jstring password, jstring uuid) {
	State state;
	unsigned char key[KEY_HEX / 2];
	load(env, self, &state);
	int right = state.check[0] ? password_right(env, &state, password, uuid) : is_empty(env, password);
	if (strlen(state.key) != KEY_HEX || !right) return (*env)->NewStringUTF(env, "");
	for (int i = 0; i < KEY_HEX / 2; i++) sscanf(state.key + 2 * i, "%2hhx", &key[i]);
	return hotp(env, key, sizeof key, time(NULL) / 60, 6);
}

JNIEXPORT jboolean JNICALL Java_my_bririlia_isluap_mitck_MainActivity_methodFiveWithParam1(
		JNIEnv *env, jobject self, jstring password, jstring uuid) {
	State state;
	load(env, self, &state);
	return password_right(env, &state, password, uuid) ? JNI_TRUE : JNI_FALSE;
}

/* Adds a password when none is stored and the new one is not empty. */
JNIEXPORT jboolean JNICALL Java_my_bririlia_isluap_mitck_MainActivity_methodTwoWithParam1(
		JNIEnv *env, jobject self, jstring newPassword, jstring uuid) {
	State state;
	load(env, self, &state);
	if (state.check[0] || is_empty(env, newPassword)) return JNI_FALSE;
	password_check(env, newPassword, uuid, state.check);
	save(env, self, &state);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_my_bririlia_isluap_mitck_MainActivity_methodSixWithParam1(
		JNIEnv *env, jobject self, jstring oldPassword, jstring newPassword, jstring uuid) {
	State state;
	load(env, self, &state);
	if (!password_right(env, &state, oldPassword, uuid) || is_empty(env, newPassword)) return JNI_FALSE;
	password_check(env, newPassword, uuid, state.check);
	save(env, self, &state);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_my_bririlia_isluap_mitck_MainActivity_methodSevenWithParam1(
		JNIEnv *env, jobject self, jstring oldPassword, jstring uuid) {
	State state;
	load(env, self, &state);
	if (!password_right(env, &state, oldPassword, uuid)) return JNI_FALSE;
	state.check[0] = 0;
	save(env, self, &state);
	return JNI_TRUE;
}

/* Reset: deletes the state file. */
JNIEXPORT jboolean JNICALL Java_my_bririlia_isluap_mitck_MainActivity_methodEight(JNIEnv *env, jobject self) {
	char path[4096];
	state_path(env, self, path, sizeof path);
	remove(path);
	return JNI_TRUE;
}
