/*
 * Stand-in for gojni, the Go library (built by gomobile) behind freeport.Freeport and weltaZo.WeltaZo.
 * getFreePort really finds a free TCP port on 127.0.0.1. WeltaZo, the tun-to-proxy engine, is a
 * plain stand-in that prints what it got and returns 0.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

/* Prints a line on Java's System.out, so that it keeps its place among the app's own output. */
static void say(JNIEnv *env, const char *line) {
  jclass system = (*env)->FindClass(env, "java/lang/System");
  jobject out = (*env)->GetStaticObjectField(env, system,
      (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
  jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
  (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_freeport_Freeport__1init(JNIEnv *env, jclass cls) {}

JNIEXPORT jlong JNICALL Java_freeport_Freeport_getFreePort(JNIEnv *env, jclass cls) {
  struct sockaddr_in addr = {0};
  socklen_t len = sizeof(addr);
  int fd = socket(AF_INET, SOCK_STREAM, 0);
  addr.sin_family = AF_INET;
  addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
  if (fd < 0 || bind(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0
      || getsockname(fd, (struct sockaddr *) &addr, &len) != 0) {
    if (fd >= 0) close(fd);
    return 0;
  }
  close(fd);
  return ntohs(addr.sin_port);
}

JNIEXPORT void JNICALL Java_weltaZo_WeltaZo__1init(JNIEnv *env, jclass cls) {}

JNIEXPORT jlong JNICALL Java_weltaZo_WeltaZo_start(JNIEnv *env, jclass cls, jlong tunFd,
    jstring proxyHost, jstring socksHost, jstring dnsHost, jlong mtu) {
  const char *proxy = (*env)->GetStringUTFChars(env, proxyHost, NULL);
  const char *socks = (*env)->GetStringUTFChars(env, socksHost, NULL);
  const char *dns = (*env)->GetStringUTFChars(env, dnsHost, NULL);
  char line[512];
  snprintf(line, sizeof(line), "weltaZo start: tun fd %lld, proxy %s, socks %s, dns %s, mtu %lld",
           (long long) tunFd, proxy, socks, dns, (long long) mtu);
  say(env, line);
  (*env)->ReleaseStringUTFChars(env, proxyHost, proxy);
  (*env)->ReleaseStringUTFChars(env, socksHost, socks);
  (*env)->ReleaseStringUTFChars(env, dnsHost, dns);
  return 0;
}

JNIEXPORT void JNICALL Java_weltaZo_WeltaZo_stop(JNIEnv *env, jclass cls) {
  say(env, "weltaZo stop");
}
