/*
 * Stand-in for the native core (libHexatech), which cannot be had here: written from the
 * adapter's callbacks in this project. It does no key exchange and moves no traffic; it calls the
 * adapter back as a core that connects does.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

enum { STATUS_CONNECTING = 0, STATUS_CONNECTED = 1, STATUS_DISCONNECTED = 4 };

static volatile jint status = STATUS_DISCONNECTED;
static volatile jboolean asleep = JNI_FALSE;
static int server_socket = -1;
static jint tun_fd;
static int exchanges;
static jobject adapter;
static char started_with[512];

static const char *text(JNIEnv *env, jstring string, char *out, size_t size) {
    const char *chars = string == NULL ? NULL : (*env)->GetStringUTFChars(env, string, NULL);
    snprintf(out, size, "%s", chars == NULL ? "null" : chars);
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, string, chars);
    }
    return out;
}

/* Calls the adapter back; once a callback has thrown, the rest are left out. */
static void call(JNIEnv *env, const char *name, const char *signature, ...) {
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    va_list args;
    va_start(args, signature);
    jclass cls = (*env)->GetObjectClass(env, adapter);
    jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
    if (method != NULL) {
        (*env)->CallVoidMethodV(env, adapter, method, args);
    }
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
}

static jbyteArray ipv6(JNIEnv *env, jbyte last) {
    jbyte address[16] = {(jbyte) 0xfd, 0, 0, 0x48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, last};
    jbyteArray array = (*env)->NewByteArray(env, 16);
    (*env)->SetByteArrayRegion(env, array, 0, 16, address);
    return array;
}

JNIEXPORT void JNICALL Java_tech_zenvirex_HexatechVpnService_initVPN(
        JNIEnv *env, jobject self, jobject callback, jstring server, jint key_exchange_port,
        jint connect_port, jstring key, jstring antiblock_url, jint key_expiration,
        jstring vpn_public_key, jstring secret_key, jstring certificate) {
    if (adapter != NULL) {
        (*env)->DeleteGlobalRef(env, adapter);
    }
    adapter = (*env)->NewGlobalRef(env, callback);
    char texts[6][128];
    snprintf(started_with, sizeof started_with, "%s %d %d %s %s %s %s %s",
             text(env, server, texts[0], 128), key_exchange_port, connect_port,
             text(env, key, texts[1], 128), text(env, antiblock_url, texts[2], 128),
             text(env, vpn_public_key, texts[3], 128), text(env, secret_key, texts[4], 128),
             text(env, certificate, texts[5], 128));
    status = STATUS_CONNECTING;
    call(env, "create", "()V");
    call(env, "stateChanged", "(I)V", STATUS_CONNECTING);
    server_socket = socket(AF_INET, SOCK_DGRAM, 0);
    call(env, "fdProtect", "(I)V", server_socket);
    if (key == NULL || (*env)->GetStringLength(env, key) == 0) {
        call(env, "keyExchangeFailed", "(IILjava/lang/String;)V", 1, 0,
             (*env)->NewStringUTF(env, "no key"));
        return;
    }
    if (vpn_public_key == NULL || key_expiration <= time(NULL)) {
        char public_key[32], secret[32], server_key[32], cert[32];
        exchanges++;
        snprintf(public_key, sizeof public_key, "public-key-%d", exchanges);
        snprintf(secret, sizeof secret, "secret-key-%d", exchanges);
        snprintf(server_key, sizeof server_key, "server-key-%d", exchanges);
        snprintf(cert, sizeof cert, "certificate-%d", exchanges);
        call(env, "saveKeyExchangeResults",
             "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
             (jint) (time(NULL) + 24 * 60 * 60), (*env)->NewStringUTF(env, public_key),
             (*env)->NewStringUTF(env, secret), (*env)->NewStringUTF(env, server_key),
             (*env)->NewStringUTF(env, cert));
    }
    call(env, "preUp", "()V");
    /* 10.72.0.2/24 with gateway and DNS 10.72.0.1 */
    call(env, "setNetwork", "(IBI)V", 0x0A480002, (jbyte) 24, 0x0A480001);
    jintArray dns = (*env)->NewIntArray(env, 1);
    jint dns_address = 0x0A480001;
    (*env)->SetIntArrayRegion(env, dns, 0, 1, &dns_address);
    call(env, "setDNS", "([I)V", dns);
    /* fd00:48::2/64 with gateway and DNS fd00:48::1 */
    call(env, "setNetworkv6", "([BB[B)V", ipv6(env, 2), (jbyte) 64, ipv6(env, 1));
    call(env, "setDNSv6", "([B)V", ipv6(env, 1));
    call(env, "postUp", "()V");
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, adapter);
    tun_fd = (*env)->CallIntMethod(env, adapter, (*env)->GetMethodID(env, cls, "tunFd", "()I"));
    status = STATUS_CONNECTED;
    call(env, "stateChanged", "(I)V", STATUS_CONNECTED);
}

JNIEXPORT void JNICALL Java_tech_zenvirex_HexatechVpnService_nativeDisconnect(
        JNIEnv *env, jobject self) {
    if (status == STATUS_DISCONNECTED) {
        return;
    }
    close(server_socket);
    server_socket = -1;
    status = STATUS_DISCONNECTED;
    call(env, "destroy", "()V");
}

JNIEXPORT jint JNICALL Java_tech_zenvirex_HexatechVpnService_nativeStatus(
        JNIEnv *env, jobject self) {
    return status;
}

JNIEXPORT void JNICALL Java_tech_zenvirex_HexatechVpnService_sleep(
        JNIEnv *env, jobject self, jboolean force_sleep) {
    asleep = force_sleep;
}

JNIEXPORT jlong JNICALL Java_tech_zenvirex_HexatechVpnService_totalSentBytes(
        JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_tech_zenvirex_HexatechVpnService_totalReceivedBytes(
        JNIEnv *env, jobject self) {
    return 0;
}

/* Read by the tests alone: what the core was started with, told to do and handed. */
JNIEXPORT jboolean JNICALL Java_tech_zenvirex_CoreProbe_asleep(JNIEnv *env, jclass cls) {
    return asleep;
}

JNIEXPORT jint JNICALL Java_tech_zenvirex_CoreProbe_tunFd(JNIEnv *env, jclass cls) {
    return tun_fd;
}

JNIEXPORT jstring JNICALL Java_tech_zenvirex_CoreProbe_startedWith(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, started_with);
}
