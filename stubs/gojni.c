/*
 * Stand-in for libgojni, the core behind Mobile: it answers from static state and the arguments,
 * and connects only the bridge tunnel. A function declares its parameters only up to the last it
 * reads: JNI passes the rest, which the x86-64 and arm64 C conventions let a callee leave unread.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_io_dorvavo_bridge_mobile_Mobile_##name
#define STRING(text) (*env)->NewStringUTF(env, text)
#define EMPTY STRING("")
#define ANSWER(type, name, answer) FN(type, name)(JNIEnv *env) { return answer; }
#define LOGGED(type, name, answer) FN(type, name)(JNIEnv *env) { add_log(#name); return answer; }
#define ANSWER_EMPTY(name) ANSWER(jstring, name, EMPTY)
#define LOGGED_EMPTY(name) LOGGED(jstring, name, EMPTY)
#define STARTS(name, running) LOGGED(jstring, name, (running = 1, EMPTY))

static char *log_text;
static jobject resolver, protector, transport;
static int log_length, tunnel = -1, chunk = 65536, proxy_running, exit_running, channels;

static void add_log(const char *line) {
    log_text = realloc(log_text, log_length + strlen(line) + 2);
    log_length += sprintf(log_text + log_length, "%s\n", line);
}

static char *copy(JNIEnv *env, jstring string) {
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    char *copied = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return copied;
}

static jmethodID method(JNIEnv *env, jobject object, const char *name, const char *signature) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, object), name, signature);
}

static void keep(JNIEnv *env, jobject *slot, jobject object) {
    (*env)->DeleteGlobalRef(env, *slot);
    *slot = (*env)->NewGlobalRef(env, object);
}

FN(void, _1init)(JNIEnv *env) { add_log("init"); }

FN(jstring, readLogs)(JNIEnv *env) {
    jstring logs = STRING(log_length ? log_text : "");
    log_length = 0;
    return logs;
}

FN(void, setHostResolver)(JNIEnv *env, jclass cls, jobject hr) { keep(env, &resolver, hr); }
FN(void, setSocketProtector)(JNIEnv *env, jclass cls, jobject spt) { keep(env, &protector, spt); }
FN(void, setLowMemory)(JNIEnv *env, jclass cls, jboolean enabled) { chunk = enabled ? 4096 : 65536; }
LOGGED(void, setDebugLevel, )

FN(jstring, start)(JNIEnv *env, jclass cls, jstring server, jstring port, jstring key, jstring spass, jstring path, jstring bridge) {
    char *name = copy(env, server), *service = copy(env, port), *via = copy(env, bridge), *line;
    asprintf(&line, "start %s %s %s", name, service, via);
    add_log(line);
    free(line), free(via), free(name);
    jstring host = resolver ? (*env)->CallObjectMethod(env, resolver, method(env, resolver, "lookup", "(Ljava/lang/String;)Ljava/lang/String;"), server) : server;
    jthrowable failure = (*env)->ExceptionOccurred(env);
    if (failure) {
        (*env)->ExceptionClear(env);
        free(service);
        return (*env)->CallObjectMethod(env, failure, method(env, failure, "getMessage", "()Ljava/lang/String;"));
    }
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *address;
    int status = getaddrinfo(name = copy(env, host), service, &hints, &address), fd = -1;
    free(name), free(service);
    const char *error = status ? gai_strerror(status) : (fd = socket(address->ai_family, SOCK_STREAM, 0)) < 0 ? strerror(errno) : "";
    if (!*error && protector && !(*env)->CallBooleanMethod(env, protector, method(env, protector, "protect", "(J)Z"), (jlong) fd))
        error = "the socket protector refused it";
    if (!*error && connect(fd, address->ai_addr, address->ai_addrlen)) error = strerror(errno);
    if (!status) freeaddrinfo(address);
    if (*error) {
        close(fd);
    } else {
        shutdown(tunnel, SHUT_RDWR), close(tunnel);
        tunnel = fd;
        keep(env, &transport, bridge);
    }
    return STRING(error);
}

FN(jstring, send)(JNIEnv *env, jclass cls, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    ssize_t sent = send(tunnel, bytes, length, MSG_NOSIGNAL);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return STRING(sent < length ? strerror(errno) : "");
}

static jbyteArray receive(JNIEnv *env, int timeout) {
    struct pollfd ready = {tunnel, POLLIN};
    jbyte buffer[65536];
    int length = tunnel < 0 || poll(&ready, 1, timeout) <= 0 ? 0 : recv(tunnel, buffer, chunk, 0);
    jbyteArray bytes = length > 0 ? (*env)->NewByteArray(env, length) : NULL;
    if (bytes) (*env)->SetByteArrayRegion(env, bytes, 0, length, buffer);
    return bytes;
}

FN(jbyteArray, readTimeout)(JNIEnv *env, jclass cls, jlong ms) { return receive(env, ms); }
ANSWER(jbyteArray, read, receive(env, -1))
FN(void, stop)(JNIEnv *env) { add_log("stop"); shutdown(tunnel, SHUT_RDWR), close(tunnel), tunnel = -1; }
ANSWER(jboolean, isConnected, tunnel >= 0)
ANSWER(jstring, currentTransport, tunnel >= 0 ? transport : EMPTY)
ANSWER(jstring, currentTransports, tunnel >= 0 ? transport : EMPTY)
ANSWER(jstring, connectionMode, STRING(tunnel >= 0 ? "tunnel" : proxy_running ? "proxy" : exit_running ? "exit" : ""))
LOGGED(jboolean, networkChanged, tunnel >= 0)

STARTS(startProxy, proxy_running)
STARTS(startStreamProxy, proxy_running)
STARTS(startSessionProxy, proxy_running)
FN(void, stopProxy)(JNIEnv *env) { add_log("stopProxy"); proxy_running = 0; }
ANSWER(jboolean, proxyIsRunning, proxy_running)
ANSWER(jboolean, proxyIsConnected, proxy_running)
ANSWER(jlong, proxyBytesSent, 0)
ANSWER(jlong, proxyBytesReceived, 0)

STARTS(startExit, exit_running)
STARTS(startSessionExit, exit_running)
STARTS(startStreamPacket, exit_running)
FN(void, stopExit)(JNIEnv *env) { add_log("stopExit"); exit_running = 0; }
ANSWER(jboolean, exitIsRunning, exit_running)
ANSWER(jboolean, exitIsConnected, exit_running)
ANSWER(jlong, exitBytesSent, 0)
ANSWER(jlong, exitBytesReceived, 0)
ANSWER_EMPTY(streamExitIP)

LOGGED_EMPTY(startSession)
LOGGED_EMPTY(nodeConnect)
LOGGED(void, nodeDisconnect, )
LOGGED_EMPTY(nodeVerify)
LOGGED(void, nodeCancelVerify, )
LOGGED_EMPTY(nodeRemove)
LOGGED_EMPTY(nodePlan)
LOGGED_EMPTY(nodeCheckDocument)
LOGGED_EMPTY(nodeCreateCupsRooms)
LOGGED_EMPTY(nodeApply)

FN(jstring, nodeNewChannel)(JNIEnv *env) {
    char number[16];
    sprintf(number, "%d", ++channels);
    return STRING(number);
}

ANSWER(jboolean, pendingCaptchaRemote, 0)
ANSWER(jboolean, pendingCaptchaOwn, 0)
ANSWER_EMPTY(pendingCaptchaProxy)
ANSWER_EMPTY(pendingCaptchaReason)
ANSWER_EMPTY(pendingCaptchaURL)
ANSWER_EMPTY(pendingCaptchaHTML)
ANSWER_EMPTY(pendingCaptchaTransport)
LOGGED(void, cancelCaptcha, )
LOGGED_EMPTY(submitCaptchaCookies)
LOGGED_EMPTY(submitCaptchaData)
LOGGED_EMPTY(submitProviderCookies)
LOGGED_EMPTY(setCookieStorePath)
LOGGED(void, setInitialCookies, )

LOGGED_EMPTY(phpCall)
ANSWER_EMPTY(phpProgress)
LOGGED(void, phpCancel, )

static jobject fail(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), message);
    return NULL;
}

static jstring link_of(JNIEnv *env, const char *format, jstring first, jstring second) {
    char *one = copy(env, first), *two = copy(env, second), *json, *link;
    int length = asprintf(&json, format, one, two);
    char *end = stpcpy(link = malloc(2 * length + 10), "bridge://");
    for (int i = 0; i < length; i++) end += sprintf(end, "%02x", (unsigned char) json[i]);
    jstring answer = STRING(link);
    free(one), free(two), free(json), free(link);
    return answer;
}

FN(jstring, makeShareLink)(JNIEnv *env, jclass cls, jstring json) { return link_of(env, "%s", json, json); }
FN(jstring, shareSessionSpecs)(JNIEnv *env, jclass cls, jstring json) { return link_of(env, "%s", json, json); }
FN(jstring, nodeShareLink)(JNIEnv *env, jclass cls, jstring group) { return link_of(env, "{\"group\":\"%s\"}", group, group); }
FN(jstring, exitShareLink)(JNIEnv *env, jclass cls, jstring mode, jstring key) { return link_of(env, "{\"mode\":\"%s\",\"key\":\"%s\"}", mode, key); }

static jstring json_in(JNIEnv *env, jstring text, int parsing) {
    char *json = copy(env, text), *hex = strstr(json, "bridge://");
    int found = hex && (!parsing || hex == json);
    size_t length = found ? strspn(hex += 9, "0123456789abcdef") / 2 : 0;
    for (size_t i = 0; i < length; i++) sscanf(hex + 2 * i, "%2hhx", (unsigned char *) json + i);
    json[length] = 0;
    jstring answer = found ? STRING(json) : parsing ? fail(env, "not a share link") : EMPTY;
    free(json);
    return answer;
}

FN(jstring, parseShareLink)(JNIEnv *env, jclass cls, jstring link) { return json_in(env, link, 1); }
FN(jstring, readShareLink)(JNIEnv *env, jclass cls, jstring text) { return json_in(env, text, 0); }
ANSWER(jbyteArray, shareQRPNG, fail(env, "the stand-in core draws no QR codes"))

ANSWER(jboolean, scriptEngineAvailable, 0)
ANSWER(jstring, scriptEngineSelfTest, STRING("no script engine"))
ANSWER_EMPTY(officialScriptKey)
LOGGED_EMPTY(scriptSettings)
LOGGED_EMPTY(inspectTransport)
LOGGED_EMPTY(checkScriptUpdate)
LOGGED_EMPTY(applyScriptUpdate)
LOGGED_EMPTY(rollbackScript)

/* Hashes JNI's modified UTF-8: UTF-8 but for NUL and characters past U+FFFF. */
FN(jstring, scriptFingerprint)(JNIEnv *env, jclass cls, jstring source) {
    char *text = copy(env, source), hex[17];
    unsigned long long hash = 0xcbf29ce484222325;
    for (char *c = text; *c; c++) hash = (hash ^ (unsigned char) *c) * 0x100000001b3;
    free(text);
    sprintf(hex, "%016llx", hash);
    return STRING(hex);
}

FN(jlong, compareScriptVersions)(JNIEnv *env, jclass cls, jstring a, jstring b) {
    char *first = copy(env, a), *second = copy(env, b), *x = first, *y = second;
    jlong order = 0;
    for (; !order && (*x || *y); x += *x == '.', y += *y == '.') {
        unsigned long long m = strtoull(x, NULL, 10), n = strtoull(y, NULL, 10);
        order = (m > n) - (m < n);
        x += strcspn(x, "."), y += strcspn(y, ".");
    }
    free(first), free(second);
    return order;
}
