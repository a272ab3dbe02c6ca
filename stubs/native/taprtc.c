/*
 * Stand-in for the native game library "taprtc" that NativeBridge loads. The native game side is
 * the host and is not rebuilt: init keeps the invoke Method it is handed, and poll and
 * tickInMainThread, the native engine's hooks, do nothing here.
 */
#include <jni.h>

static jobject invokeMethod;

JNIEXPORT void JNICALL Java_com_taptap_taprtc_NativeBridge_init(JNIEnv *env, jclass clazz, jobject method) {
    invokeMethod = (*env)->NewGlobalRef(env, method);
}

JNIEXPORT void JNICALL Java_com_taptap_taprtc_NativeBridge_poll(JNIEnv *env, jclass clazz) {
}

JNIEXPORT void JNICALL Java_com_taptap_taprtc_NativeBridge_tickInMainThread(JNIEnv *env, jclass clazz) {
}
