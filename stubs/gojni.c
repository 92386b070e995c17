/*
 * Stand-in for libgojni, the native core behind io.dorvavo.bridge.mobile.Mobile. It keeps its
 * state in static variables and answers from it and the arguments; its one connection is the
 * bridge tunnel that start() opens. A function declares its parameters only up to the last one
 * it reads: JNI passes the rest, and the x86-64 and arm64 C calling conventions let a callee
 * leave trailing arguments unread.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <stdarg.h>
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

static char *log_text, transport[256];
static size_t log_length;
static jobject resolver, protector;
static int tunnel = -1, chunk = 65536, proxy_running, exit_running, channels;

static void add_log(const char *format, ...) {
    va_list args;
    char *line;
    va_start(args, format);
    int length = vasprintf(&line, format, args);
    va_end(args);
    log_text = realloc(log_text, log_length + length + 2);
    log_length += sprintf(log_text + log_length, "%s\n", line);
    free(line);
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
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = object ? (*env)->NewGlobalRef(env, object) : NULL;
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

static void close_tunnel(void) {
    shutdown(tunnel, SHUT_RDWR);
    close(tunnel);
    tunnel = -1;
}

static const char *open_tunnel(JNIEnv *env, const char *host, const char *port, const char *bridge) {
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *address;
    int status = getaddrinfo(host, port, &hints, &address), fd;
    if (status) return gai_strerror(status);
    const char *error = (fd = socket(address->ai_family, SOCK_STREAM, 0)) < 0 ? strerror(errno) : "";
    if (!*error && protector && !(*env)->CallBooleanMethod(env, protector, method(env, protector, "protect", "(J)Z"), (jlong) fd))
        error = "the socket protector refused the socket";
    if (!*error && connect(fd, address->ai_addr, address->ai_addrlen)) error = strerror(errno);
    freeaddrinfo(address);
    if (*error) {
        close(fd);
        return error;
    }
    close_tunnel();
    tunnel = fd;
    snprintf(transport, sizeof transport, "%s", bridge);
    return error;
}

FN(jstring, start)(JNIEnv *env, jclass cls, jstring server, jstring port, jstring key, jstring spass, jstring path, jstring bridge) {
    char *server_text = copy(env, server), *port_text = copy(env, port), *bridge_text = copy(env, bridge);
    add_log("start %s %s %s", server_text, port_text, bridge_text);
    jstring host = resolver ? (*env)->CallObjectMethod(env, resolver, method(env, resolver, "lookup", "(Ljava/lang/String;)Ljava/lang/String;"), server) : server, answer;
    jthrowable failure = (*env)->ExceptionOccurred(env);
    if (failure) {
        (*env)->ExceptionClear(env);
        answer = (*env)->CallObjectMethod(env, failure, method(env, failure, "getMessage", "()Ljava/lang/String;"));
    } else {
        char *host_text = copy(env, host);
        answer = STRING(open_tunnel(env, host_text, port_text, bridge_text));
        free(host_text);
    }
    free(server_text);
    free(port_text);
    free(bridge_text);
    return answer;
}

FN(jstring, send)(JNIEnv *env, jclass cls, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data), done = 0;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    ssize_t sent;
    while (done < length && (sent = send(tunnel, bytes + done, length - done, MSG_NOSIGNAL)) > 0) done += sent;
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return STRING(done < length ? strerror(errno) : "");
}

static jbyteArray receive(JNIEnv *env, int timeout) {
    struct pollfd ready = {.fd = tunnel, .events = POLLIN};
    char buffer[65536];
    ssize_t length = tunnel < 0 || poll(&ready, 1, timeout) <= 0 ? 0 : recv(tunnel, buffer, chunk, 0);
    if (length <= 0) return NULL;
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (jbyte *) buffer);
    return bytes;
}

FN(jbyteArray, readTimeout)(JNIEnv *env, jclass cls, jlong ms) { return receive(env, ms); }
ANSWER(jbyteArray, read, receive(env, -1))
FN(void, stop)(JNIEnv *env) { add_log("stop"); close_tunnel(); }
ANSWER(jboolean, isConnected, tunnel >= 0)
ANSWER(jstring, currentTransport, STRING(tunnel >= 0 ? transport : ""))
ANSWER(jstring, currentTransports, STRING(tunnel >= 0 ? transport : ""))
ANSWER(jstring, connectionMode, STRING(tunnel >= 0 ? "tunnel" : proxy_running ? "proxy" : exit_running ? "exit" : ""))
LOGGED(jboolean, networkChanged, tunnel >= 0)

LOGGED(jstring, startProxy, (proxy_running = 1, EMPTY))
LOGGED(jstring, startStreamProxy, (proxy_running = 1, EMPTY))
LOGGED(jstring, startSessionProxy, (proxy_running = 1, EMPTY))
FN(void, stopProxy)(JNIEnv *env) { add_log("stopProxy"); proxy_running = 0; }
ANSWER(jboolean, proxyIsRunning, proxy_running)
ANSWER(jboolean, proxyIsConnected, proxy_running)
ANSWER(jlong, proxyBytesSent, 0)
ANSWER(jlong, proxyBytesReceived, 0)

LOGGED(jstring, startExit, (exit_running = 1, EMPTY))
LOGGED(jstring, startSessionExit, (exit_running = 1, EMPTY))
LOGGED(jstring, startStreamPacket, (exit_running = 1, EMPTY))
FN(void, stopExit)(JNIEnv *env) { add_log("stopExit"); exit_running = 0; }
ANSWER(jboolean, exitIsRunning, exit_running)
ANSWER(jboolean, exitIsConnected, exit_running)
ANSWER(jlong, exitBytesSent, 0)
ANSWER(jlong, exitBytesReceived, 0)
ANSWER(jstring, streamExitIP, EMPTY)

LOGGED(jstring, startSession, EMPTY)
LOGGED(jstring, nodeConnect, EMPTY)
LOGGED(void, nodeDisconnect, )
LOGGED(jstring, nodeVerify, EMPTY)
LOGGED(void, nodeCancelVerify, )
LOGGED(jstring, nodeRemove, EMPTY)
LOGGED(jstring, nodePlan, EMPTY)
LOGGED(jstring, nodeCheckDocument, EMPTY)
LOGGED(jstring, nodeCreateCupsRooms, EMPTY)
LOGGED(jstring, nodeApply, EMPTY)

FN(jstring, nodeNewChannel)(JNIEnv *env) {
    char number[16];
    sprintf(number, "%d", ++channels);
    return STRING(number);
}

ANSWER(jboolean, pendingCaptchaRemote, 0)
ANSWER(jboolean, pendingCaptchaOwn, 0)
ANSWER(jstring, pendingCaptchaProxy, EMPTY)
ANSWER(jstring, pendingCaptchaReason, EMPTY)
ANSWER(jstring, pendingCaptchaURL, EMPTY)
ANSWER(jstring, pendingCaptchaHTML, EMPTY)
ANSWER(jstring, pendingCaptchaTransport, EMPTY)
LOGGED(void, cancelCaptcha, )
LOGGED(jstring, submitCaptchaCookies, EMPTY)
LOGGED(jstring, submitCaptchaData, EMPTY)
LOGGED(jstring, submitProviderCookies, EMPTY)
LOGGED(jstring, setCookieStorePath, EMPTY)
LOGGED(void, setInitialCookies, )

LOGGED(jstring, phpCall, EMPTY)
ANSWER(jstring, phpProgress, EMPTY)
LOGGED(void, phpCancel, )
