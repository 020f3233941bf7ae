/*
 * Stand-in for libwyse, the app's native library (not available here). It gives the keyboard
 * layout table the edit screens list, and a plain session engine: it takes the connection and
 * settings, reports connected, accepts scancodes and VNC key events, records the server in the
 * certificate folder when certificates are accepted, and ends on request. No remote protocol is
 * spoken; the app draws a blank screen of the chosen size. Every call is printed on standard error
 * and kept in a log that engineLog returns.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "com_welletro_pocketcloudfull_AutoRdpEditActivity.h"
#include "com_welletro_pocketcloudfull_RdpEditActivity.h"
#include "com_welletro_pocketcloudfull_session_AbstractSessionActivity.h"

static const struct { int code; const char *name; } layouts[] = {
    {1033, "English (United States)"}, {2057, "English (United Kingdom)"}, {1031, "German (Germany)"},
    {2055, "German (Switzerland)"}, {1036, "French (France)"}, {3084, "French (Canada)"},
    {4108, "French (Switzerland)"}, {1040, "Italian (Italy)"}, {3082, "Spanish (Spain)"},
    {1046, "Portuguese (Brazil)"}, {2070, "Portuguese (Portugal)"}, {1043, "Dutch (Netherlands)"},
    {1030, "Danish"}, {1053, "Swedish"}, {1044, "Norwegian (Bokmal)"}, {1035, "Finnish"},
    {1045, "Polish"}, {1049, "Russian"}, {1032, "Greek"}, {1055, "Turkish"},
    {1041, "Japanese"}, {1042, "Korean"}, {2052, "Chinese (Simplified)"}, {1028, "Chinese (Traditional)"},
};
#define LAYOUT_COUNT ((int) (sizeof(layouts) / sizeof(layouts[0])))

static int layout_code(int index) { return index >= 0 && index < LAYOUT_COUNT ? layouts[index].code : layouts[0].code; }
static int layout_index(int code) {
    for (int i = 0; i < LAYOUT_COUNT; i++) if (layouts[i].code == code) return i;
    return 0;
}
static jstring layout_name(JNIEnv *env, int index) {
    return (*env)->NewStringUTF(env, index >= 0 && index < LAYOUT_COUNT ? layouts[index].name : "");
}

JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfull_AutoRdpEditActivity_getLanguageCount(JNIEnv *env, jobject o) { return LAYOUT_COUNT; }
JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfull_AutoRdpEditActivity_getLanguageCode(JNIEnv *env, jobject o, jint i) { return layout_code(i); }
JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfull_AutoRdpEditActivity_getLanguageIndex(JNIEnv *env, jobject o, jint c) { return layout_index(c); }
JNIEXPORT jstring JNICALL Java_com_welletro_pocketcloudfull_AutoRdpEditActivity_getLanguageName(JNIEnv *env, jobject o, jint i) { return layout_name(env, i); }
JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfull_RdpEditActivity_getLanguageCount(JNIEnv *env, jobject o) { return LAYOUT_COUNT; }
JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfull_RdpEditActivity_getLanguageCode(JNIEnv *env, jobject o, jint i) { return layout_code(i); }
JNIEXPORT jint JNICALL Java_com_welletro_pocketcloudfull_RdpEditActivity_getLanguageIndex(JNIEnv *env, jobject o, jint c) { return layout_index(c); }
JNIEXPORT jstring JNICALL Java_com_welletro_pocketcloudfull_RdpEditActivity_getLanguageName(JNIEnv *env, jobject o, jint i) { return layout_name(env, i); }

/* ---- session engine ---- */
static int connected = 0;
static char *session_log = NULL;
static size_t log_len = 0;

static void record(const char *line, const char *printed) {
    size_t n = strlen(line);
    char *grown = realloc(session_log, log_len + n + 2);
    if (grown == NULL) return;
    session_log = grown;
    memcpy(session_log + log_len, line, n);
    log_len += n;
    session_log[log_len++] = '\n';
    session_log[log_len] = '\0';
    fprintf(stderr, "libwyse: %s\n", printed ? printed : line);
}

static const char *chars(JNIEnv *env, jstring s) { return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL; }
static void release(JNIEnv *env, jstring s, const char *c) { if (s) (*env)->ReleaseStringUTFChars(env, s, c); }

JNIEXPORT jboolean JNICALL Java_com_welletro_pocketcloudfull_session_AbstractSessionActivity_engineConnect(JNIEnv *env, jobject o,
        jstring protocol, jstring host, jint port, jstring user, jstring password, jstring domain, jint width, jint height,
        jint kb, jintArray settings, jint sound, jint accept_certs, jint tp_compact, jstring cert_dir,
        jint console, jint nla, jstring gateway) {
    const char *p = chars(env, protocol), *h = chars(env, host), *u = chars(env, user), *pw = chars(env, password),
               *d = chars(env, domain), *dir = chars(env, cert_dir), *gw = chars(env, gateway);
    char flags[64] = "", line[2048], printed[2048];
    jsize count = settings ? (*env)->GetArrayLength(env, settings) : 0;
    jint *s = settings ? (*env)->GetIntArrayElements(env, settings, NULL) : NULL;
    for (jsize i = 0; i < count && i < 16; i++) snprintf(flags + strlen(flags), sizeof(flags) - strlen(flags), i ? ",%d" : "%d", s[i]);
    if (s) (*env)->ReleaseIntArrayElements(env, settings, s, JNI_ABORT);
    free(session_log);
    session_log = NULL;
    log_len = 0;
    const char *fmt = "connect %s host=%s port=%d user=%s password=%s domain=%s size=%dx%d kb=%d settings=%s sound=%d certs=%d tp_compact=%d"
                      " console=%d nla=%d gateway=%s";
    snprintf(line, sizeof(line), fmt, p ? p : "", h ? h : "", port, u ? u : "", pw ? pw : "", d ? d : "", width, height, kb, flags, sound, accept_certs, tp_compact,
             console, nla, gw ? gw : "");
    snprintf(printed, sizeof(printed), fmt, p ? p : "", h ? h : "", port, u ? u : "", pw && *pw ? "(set)" : "", d ? d : "", width, height, kb, flags, sound, accept_certs, tp_compact,
             console, nla, gw ? gw : "");
    record(line, printed);
    if (accept_certs == 1 && dir && h) {
        char path[1024], name[512];
        snprintf(name, sizeof(name), "%s_%d.cert", h, port);
        for (char *c = name; *c; c++) if (*c == '/' || *c == ':') *c = '_';
        snprintf(path, sizeof(path), "%s/%s", dir, name);
        FILE *f = fopen(path, "w");
        if (f) {
            fprintf(f, "accepted certificate of %s:%d\n", h, port);
            fclose(f);
            snprintf(line, sizeof(line), "certificate %s", name);
            record(line, NULL);
        }
    }
    connected = h != NULL && *h != '\0';
    release(env, protocol, p); release(env, host, h); release(env, user, u);
    release(env, password, pw); release(env, domain, d); release(env, cert_dir, dir); release(env, gateway, gw);
    return connected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfull_session_AbstractSessionActivity_engineScancode(JNIEnv *env, jobject o, jint up, jint code) {
    char line[64];
    snprintf(line, sizeof(line), "scancode %s %d", up == 0 ? "down" : "up", code);
    if (connected) record(line, NULL);
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfull_session_AbstractSessionActivity_engineKey(JNIEnv *env, jobject o, jint down, jint keysym) {
    char line[64];
    snprintf(line, sizeof(line), "key %s %d", down ? "down" : "up", keysym);
    if (connected) record(line, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_welletro_pocketcloudfull_session_AbstractSessionActivity_engineIsConnected(JNIEnv *env, jobject o) {
    return connected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_welletro_pocketcloudfull_session_AbstractSessionActivity_engineDisconnect(JNIEnv *env, jobject o) {
    if (connected) record("disconnect", NULL);
    connected = 0;
}

JNIEXPORT jstring JNICALL Java_com_welletro_pocketcloudfull_session_AbstractSessionActivity_engineLog(JNIEnv *env, jobject o) {
    return (*env)->NewStringUTF(env, session_log ? session_log : "");
}
