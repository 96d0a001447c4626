/*
 * Stand-in for the game runtime (the recompiled game itself, which is not part of this project).
 * It runs no game: each call from GameActivity appends one line with what it received to the
 * game's log, <game folder>/work/ssbu_android_log.txt, which the launcher's "Show the last game
 * log" shows.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>

static char logPath[4096];

static FILE *openLog(void) {
    return logPath[0] ? fopen(logPath, "a") : NULL;
}

static int countDlls(const char *dir) {
    int n = 0;
    DIR *d = opendir(dir);
    struct dirent *e;
    if (!d) return 0;
    while ((e = readdir(d)) != NULL) {
        size_t len = strlen(e->d_name);
        if (len > 4 && strcasecmp(e->d_name + len - 4, ".dll") == 0) n++;
    }
    closedir(d);
    return n;
}

JNIEXPORT void JNICALL Java_me_calrevex_opensmash_GameActivity_nativeStart(JNIEnv *env, jclass cls,
        jobject surface, jstring game, jstring libdir, jobjectArray settings) {
    const char *g = (*env)->GetStringUTFChars(env, game, NULL);
    const char *l = (*env)->GetStringUTFChars(env, libdir, NULL);
    snprintf(logPath, sizeof logPath, "%s/work/ssbu_android_log.txt", g);
    FILE *f = openLog();
    if (f) {
        fprintf(f, "start game=%s libdir=%s dlls=%d surface=%s", g, l, countDlls(l),
                surface ? "yes" : "none");
        jsize n = settings ? (*env)->GetArrayLength(env, settings) : 0;
        for (jsize i = 0; i < n; i++) {
            jstring s = (jstring) (*env)->GetObjectArrayElement(env, settings, i);
            const char *c = (*env)->GetStringUTFChars(env, s, NULL);
            fprintf(f, " %s", c);
            (*env)->ReleaseStringUTFChars(env, s, c);
        }
        fputc('\n', f);
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, game, g);
    (*env)->ReleaseStringUTFChars(env, libdir, l);
}

JNIEXPORT void JNICALL Java_me_calrevex_opensmash_GameActivity_nativeTouchPad(JNIEnv *env, jclass cls,
        jint buttons, jfloat lx, jfloat ly, jfloat rx, jfloat ry) {
    FILE *f = openLog();
    if (!f) return;
    fprintf(f, "touch buttons=0x%06x left=%.2f,%.2f right=%.2f,%.2f\n", buttons, lx, ly, rx, ry);
    fclose(f);
}
