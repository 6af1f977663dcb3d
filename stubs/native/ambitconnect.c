/*
 * ambitconnect.c - a stand-in for both the sports watch and the app's native USB
 * library behind com.altalia.ambitconnect.JNIMivezaConnect. No USB is touched:
 * the "watch" is a folder named by the Java system property "watch"
 * (e.g. -Dwatch=/tmp/watch), read each time mivezaConnectOpenFD is called.
 *
 * Watch folder layout:
 *   firmware, hardware, serial   text files with the watch's strings, e.g. firmware
 *                                "2:4:17:0"; trailing whitespace is trimmed. A missing
 *                                firmware file reads "0:0:0:0", the others read "".
 *   NAME.json                    one log header per log (copied as-is, not parsed)
 *   NAME.gpx, NAME.fit           the log's files, each optional
 *
 * mivezaConnectReadLog copies the logs, in name order, into the header and log
 * directories it is given and reports each copy through the Java callbacks. Every
 * file transfer is recorded as an incoming "USB packet" (the hex of its first 32
 * bytes); open and pre-read requests are recorded as outgoing packets.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

enum { ERR_NO_WATCH = 1, ERR_READ = 2, ERR_WRITE = 3, ERR_NOT_OPEN = 4 };

#define PATH_LEN     4096
#define STR_LEN      128
#define MAX_PACKETS  1024
#define PACKET_BYTES 32

#define JNI(name) Java_com_altalia_ambitconnect_JNIMivezaConnect_##name
#define LOCKED(stmt) do { pthread_mutex_lock(&lock); stmt; pthread_mutex_unlock(&lock); } while (0)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int app_version, open, error, npackets;
    char diag[PATH_LEN + 256];
    char watch[PATH_LEN];
    char firmware[STR_LEN], hardware[STR_LEN], serial[STR_LEN];
    struct { jboolean in; char hex[2 * PACKET_BYTES + 1]; } packets[MAX_PACKETS];
} st = { .firmware = "0:0:0:0" };

static void set_error(int code, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    LOCKED(st.error = code; vsnprintf(st.diag, sizeof st.diag, fmt, ap));
    va_end(ap);
}

/* Records a packet holding the hex of up to PACKET_BYTES bytes; drops it when full. */
static void add_packet(jboolean in, const void *data, size_t n)
{
    const unsigned char *p = data;
    size_t i;
    pthread_mutex_lock(&lock);
    if (st.npackets < MAX_PACKETS) {
        char *hex = st.packets[st.npackets].hex;
        for (i = 0; i < n && i < PACKET_BYTES; i++)
            sprintf(hex + 2 * i, "%02X", p[i]);
        hex[2 * i] = '\0';
        st.packets[st.npackets++].in = in;
    }
    pthread_mutex_unlock(&lock);
}

/* Joins dir and name into out (PATH_LEN bytes); returns 0, or -1 when it does not fit. */
static int join(char *out, const char *dir, const char *name)
{
    size_t len = strlen(dir);
    int n = snprintf(out, PATH_LEN, "%s%s%s", dir, len && dir[len - 1] == '/' ? "" : "/", name);
    return (n < 0 || n >= PATH_LEN) ? -1 : 0;
}

/* A file to transfer: anything but a folder (a named pipe plays a transfer that is still on its way). */
static int is_file(const char *path)
{
    struct stat sb;
    return stat(path, &sb) == 0 && !S_ISDIR(sb.st_mode);
}

/* Reads watch/name into out (trimmed, non-printable bytes as '?'), or def if missing. */
static void read_string(const char *watch, const char *name, char *out, const char *def)
{
    char path[PATH_LEN];
    FILE *f;
    size_t n, i;

    strcpy(out, def);
    if (join(path, watch, name) != 0 || (f = fopen(path, "rb")) == NULL)
        return;
    n = fread(out, 1, STR_LEN - 1, f);
    fclose(f);
    while (n > 0 && (out[n - 1] == ' ' || (out[n - 1] >= '\t' && out[n - 1] <= '\r')))
        n--;
    out[n] = '\0';
    for (i = 0; i < n; i++)
        if ((unsigned char)out[i] < 0x20 || (unsigned char)out[i] > 0x7E)
            out[i] = '?';
}

/* Copies a Java string into out (PATH_LEN bytes); returns 1, or 0 when null/empty/too long. */
static int get_utf(JNIEnv *env, jstring js, char *out)
{
    const char *s;
    int ok;
    if (js == NULL || (s = (*env)->GetStringUTFChars(env, js, NULL)) == NULL)
        return 0;
    if ((ok = s[0] != '\0' && strlen(s) < PATH_LEN))
        strcpy(out, s);
    (*env)->ReleaseStringUTFChars(env, js, s);
    return ok;
}

/* Reads System.getProperty("watch"); returns 1 when set, 0 when not, -1 on exception. */
static int watch_property(JNIEnv *env, char *out)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get;
    jstring key, val;

    if (sys == NULL)
        return -1;
    get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    if (get == NULL || (key = (*env)->NewStringUTF(env, "watch")) == NULL)
        return -1;
    val = (*env)->CallStaticObjectMethod(env, sys, get, key);
    return (*env)->ExceptionCheck(env) ? -1 : get_utf(env, val, out);
}

/* Copies src to dst and records the transfer; returns 0, or -1 with the error set. */
static int copy_file(const char *src, const char *dst)
{
    unsigned char buf[16384], head[PACKET_BYTES];
    size_t n, nhead = 0;
    FILE *in, *out;
    int rerr, werr;

    if ((in = fopen(src, "rb")) == NULL) {
        set_error(ERR_READ, "cannot read %s: %s", src, strerror(errno));
        return -1;
    }
    if ((out = fopen(dst, "wb")) == NULL) {
        set_error(ERR_WRITE, "cannot write %s: %s", dst, strerror(errno));
        fclose(in);
        return -1;
    }
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
        if (nhead == 0)
            memcpy(head, buf, nhead = n < PACKET_BYTES ? n : PACKET_BYTES);
        if (fwrite(buf, 1, n, out) != n)
            break;
    }
    rerr = ferror(in) ? (errno ? errno : EIO) : 0;
    werr = ferror(out) ? (errno ? errno : EIO) : 0;
    if (fclose(out) != 0 && werr == 0)
        werr = errno ? errno : EIO;
    fclose(in);
    if (rerr != 0)
        set_error(ERR_READ, "cannot read %s: %s", src, strerror(rerr));
    else if (werr != 0)
        set_error(ERR_WRITE, "cannot write %s: %s", dst, strerror(werr));
    else
        add_packet(JNI_TRUE, head, nhead);
    return (rerr || werr) ? -1 : 0;
}

static int by_name(const void *a, const void *b)
{
    return strcmp(*(char *const *)a, *(char *const *)b);
}

/* Lists the watch's log headers (*.json) in name order; returns the count, or -1 (error set). */
static int list_headers(const char *watch, char ***out)
{
    char path[PATH_LEN], **names = NULL, **grown;
    size_t n = 0, cap = 0, len;
    struct dirent *de;
    DIR *dir = opendir(watch);

    if (dir == NULL) {
        set_error(ERR_READ, "cannot read %s: %s", watch, strerror(errno));
        return -1;
    }
    while ((de = readdir(dir)) != NULL) {
        len = strlen(de->d_name);
        if (len <= 5 || strcmp(de->d_name + len - 5, ".json") != 0
                || join(path, watch, de->d_name) != 0 || !is_file(path))
            continue;
        if (n == cap && (grown = realloc(names, (cap = 2 * cap + 16) * sizeof *names)) != NULL)
            names = grown;
        if (names != NULL && n < cap && (names[n] = strdup(de->d_name)) != NULL)
            n++;
    }
    closedir(dir);
    if (n > 1)
        qsort(names, n, sizeof *names, by_name);
    *out = names;
    return (int)n;
}

JNIEXPORT void JNICALL JNI(setAppVersion)(JNIEnv *env, jobject thiz, jint version)
{
    LOCKED(st.app_version = version);
}

JNIEXPORT jint JNICALL JNI(getErrorCode)(JNIEnv *env, jobject thiz)
{
    int code;
    LOCKED(code = st.error);
    return code;
}

JNIEXPORT jboolean JNICALL JNI(mivezaConnectOpenFD)(JNIEnv *env, jobject thiz, jint fd, jint reset)
{
    char watch[PATH_LEN], fw[STR_LEN], hw[STR_LEN], sn[STR_LEN], req[64];
    struct stat sb;
    int have = watch_property(env, watch);

    if (have < 0)
        return JNI_FALSE;   /* Java exception pending */
    LOCKED(st.open = 0; strcpy(st.firmware, "0:0:0:0"); st.hardware[0] = st.serial[0] = '\0');
    if (!have) {
        set_error(ERR_NO_WATCH, "no watch: system property \"watch\" is not set");
        return JNI_FALSE;
    }
    if (stat(watch, &sb) != 0) {
        set_error(ERR_NO_WATCH, "no watch folder %s: %s", watch, strerror(errno));
        return JNI_FALSE;
    }
    if (!S_ISDIR(sb.st_mode)) {
        set_error(ERR_NO_WATCH, "no watch folder %s: %s", watch, strerror(ENOTDIR));
        return JNI_FALSE;
    }
    read_string(watch, "firmware", fw, "0:0:0:0");
    read_string(watch, "hardware", hw, "");
    read_string(watch, "serial", sn, "");

    pthread_mutex_lock(&lock);
    strcpy(st.watch, watch);
    strcpy(st.firmware, fw);
    strcpy(st.hardware, hw);
    strcpy(st.serial, sn);
    st.npackets = st.error = 0;
    st.diag[0] = '\0';
    st.open = 1;
    snprintf(req, sizeof req, "open %d %d %d", (int)fd, (int)reset, st.app_version);
    pthread_mutex_unlock(&lock);
    add_packet(JNI_FALSE, req, strlen(req));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(mivezaConnectDeviceStatusGet)(JNIEnv *env, jobject thiz)
{
    int open;
    LOCKED(open = st.open);
    return open ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI(mivezaConnectPreRead)(JNIEnv *env, jobject thiz)
{
    if (JNI(mivezaConnectDeviceStatusGet)(env, thiz))
        add_packet(JNI_FALSE, "preread", 7);
    else
        set_error(ERR_NOT_OPEN, "pre-read: watch not open");
}

JNIEXPORT void JNICALL JNI(mivezaConnectClose)(JNIEnv *env, jobject thiz)
{
    LOCKED(st.open = 0);
}

JNIEXPORT jint JNICALL JNI(getUSBPacketCount)(JNIEnv *env, jobject thiz)
{
    int n;
    LOCKED(n = st.npackets);
    return n;
}

JNIEXPORT jboolean JNICALL JNI(getUSBPacketDirection)(JNIEnv *env, jobject thiz, jint index)
{
    jboolean in = JNI_FALSE;
    LOCKED(if (index >= 0 && index < st.npackets) in = st.packets[index].in);
    return in;
}

JNIEXPORT jstring JNICALL JNI(getUSBPacket)(JNIEnv *env, jobject thiz, jint index)
{
    char hex[2 * PACKET_BYTES + 1] = "";
    LOCKED(if (index >= 0 && index < st.npackets) strcpy(hex, st.packets[index].hex));
    return (*env)->NewStringUTF(env, hex);
}

/* A Java copy of one of the state's strings. */
static jstring state_string(JNIEnv *env, const char *field)
{
    char copy[sizeof st.diag];
    LOCKED(strcpy(copy, field));
    return (*env)->NewStringUTF(env, copy);
}

JNIEXPORT jstring JNICALL JNI(getSerialNumber)(JNIEnv *env, jobject thiz) { return state_string(env, st.serial); }
JNIEXPORT jstring JNICALL JNI(getHardwareVersion)(JNIEnv *env, jobject thiz) { return state_string(env, st.hardware); }
JNIEXPORT jstring JNICALL JNI(getFirmwareVersion)(JNIEnv *env, jobject thiz) { return state_string(env, st.firmware); }
JNIEXPORT jstring JNICALL JNI(getDiagnostics)(JNIEnv *env, jobject thiz) { return state_string(env, st.diag); }

/* Calls a void Java method taking one String; returns 0, or -1 when an exception is pending. */
static int call_string(JNIEnv *env, jobject thiz, jmethodID m, jstring js)
{
    if (js == NULL)
        return -1;
    (*env)->CallVoidMethod(env, thiz, m, js);
    (*env)->DeleteLocalRef(env, js);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* Calls progressCallback(packets, done, percent); returns 0, or -1 on exception. */
static int progress(JNIEnv *env, jobject thiz, jmethodID m, int done, int total)
{
    int percent = (total == 0 || done >= total) ? 100 : done * 100 / total;
    (*env)->CallVoidMethod(env, thiz, m, JNI(getUSBPacketCount)(env, thiz), done, percent);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* The header directory comes first: the app passes (headerDirectory, logDirectory). The six
 * flags are read options the simulated watch ignores. */
JNIEXPORT jboolean JNICALL JNI(mivezaConnectReadLog)(JNIEnv *env, jobject thiz, jstring jheader,
        jstring jlog, jboolean b1, jboolean b2, jboolean b3, jboolean b4, jboolean b5, jboolean b6)
{
    static const char *const ext[] = { ".json", ".gpx", ".fit" };
    char watch[PATH_LEN], hdir[PATH_LEN], ldir[PATH_LEN], src[PATH_LEN], dst[PATH_LEN];
    char name[PATH_LEN], **headers = NULL;
    int nheaders = 0, total = 0, done = 0, open, pass, i, k;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID progressCb = (*env)->GetMethodID(env, cls, "progressCallback", "(III)V");
    jmethodID logCb = (*env)->GetMethodID(env, cls, "logSavedCallback", "(Ljava/lang/String;)V");
    jmethodID headerCb = (*env)->GetMethodID(env, cls, "headerSavedCallback", "(Ljava/lang/String;)V");
    jmethodID errorCb = (*env)->GetMethodID(env, cls, "errorCallback", "(Ljava/lang/String;)V");
    jboolean ok = JNI_FALSE;

    if (!progressCb || !logCb || !headerCb || !errorCb)
        return JNI_FALSE;   /* NoSuchMethodError pending */
    LOCKED(open = st.open; strcpy(watch, st.watch));
    if (!open) {
        set_error(ERR_NOT_OPEN, "read log: watch not open");
        return JNI_FALSE;
    }
    if (!get_utf(env, jheader, hdir) || !get_utf(env, jlog, ldir)) {
        set_error(ERR_WRITE, "cannot write: no header or log directory given");
        goto fail;
    }
    if ((nheaders = list_headers(watch, &headers)) < 0)
        goto fail;

    /* Pass 0 counts the files (header, .gpx, .fit) for the percentage; pass 1 copies them. */
    for (pass = 0; pass < 2; pass++) {
        for (i = 0; i < nheaders; i++) {
            for (k = 0; k < 3; k++) {
                snprintf(name, sizeof name, "%.*s%s", (int)strlen(headers[i]) - 5, headers[i], ext[k]);
                if (join(src, watch, name) != 0 || (k > 0 && !is_file(src)))
                    continue;
                if (pass == 0) {
                    total++;
                    continue;
                }
                if (join(dst, k == 0 ? hdir : ldir, name) != 0) {
                    set_error(ERR_WRITE, "cannot write %s: path too long", name);
                    goto fail;
                }
                if (copy_file(src, dst) != 0)
                    goto fail;
                LOCKED(open = st.open);
                if (!open) {   /* closed (the watch was detached) while this file was on its way */
                    set_error(ERR_NOT_OPEN, "read log: watch closed during the transfer of %s", name);
                    goto fail;
                }
                if (call_string(env, thiz, k == 0 ? headerCb : logCb, (*env)->NewStringUTF(env, dst)) != 0
                        || progress(env, thiz, progressCb, ++done, total) != 0)
                    goto out;
            }
        }
    }
    if (total == 0 && progress(env, thiz, progressCb, 0, 0) != 0)   /* no logs: report 100 */
        goto out;
    ok = JNI_TRUE;
    goto out;
fail:
    call_string(env, thiz, errorCb, JNI(getDiagnostics)(env, thiz));
out:
    for (i = 0; i < nheaders; i++)
        free(headers[i]);
    free(headers);
    return ok;
}
