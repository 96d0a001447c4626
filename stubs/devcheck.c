/*
 * Stand-in for libdevcheck, the native Vulkan check of the device report. This machine has no
 * Vulkan device: it says so, and names the driver it was asked to check.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_me_calrevex_opensmash_DeviceCheck_nativeReport(JNIEnv *env, jclass cls,
        jstring nativeLibDir) {
    char line[4200];
    if (nativeLibDir) {
        const char *p = (*env)->GetStringUTFChars(env, nativeLibDir, NULL);
        snprintf(line, sizeof line, "Vulkan: no Vulkan device on this machine (driver %s)\n", p);
        (*env)->ReleaseStringUTFChars(env, nativeLibDir, p);
    } else {
        snprintf(line, sizeof line, "Vulkan: no Vulkan device on this machine (the system driver)\n");
    }
    return (*env)->NewStringUTF(env, line);
}
