/* Stand-in for the game's native engine (libduokuplatform): only the four natives that
 * DuokuPlatform declares. setJavaObject keeps a global reference to the platform object;
 * each call is reported as one line on Java's System.out, with its arguments. */
#include <jni.h>
#include <stdio.h>

static jobject gPlatform = NULL;

static void report(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_zennobex_android_platform_duoku_DuokuPlatform_setJavaObject(JNIEnv *env, jobject thiz)
{
    if (gPlatform != NULL) {
        (*env)->DeleteGlobalRef(env, gPlatform);
    }
    gPlatform = (*env)->NewGlobalRef(env, thiz);
    report(env, "setJavaObject");
}

JNIEXPORT void JNICALL Java_com_zennobex_android_platform_duoku_DuokuPlatform_nativeOnLoginDone(JNIEnv *env, jobject thiz, jint result)
{
    char line[64];
    snprintf(line, sizeof line, "nativeOnLoginDone %d", (int) result);
    report(env, line);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_platform_duoku_DuokuPlatform_nativeOnLogout(JNIEnv *env, jobject thiz)
{
    report(env, "nativeOnLogout");
}

JNIEXPORT void JNICALL Java_com_zennobex_android_platform_duoku_DuokuPlatform_nativeOnPurchaseDone(JNIEnv *env, jobject thiz,
        jint status, jstring itemId, jstring price, jstring orderId, jstring userData, jstring extra)
{
    jstring args[5] = { itemId, price, orderId, userData, extra };
    char line[4096];
    int n = snprintf(line, sizeof line, "nativeOnPurchaseDone %d", (int) status);
    for (int i = 0; i < 5; ++i) {
        const char *s = args[i] == NULL ? "" : (*env)->GetStringUTFChars(env, args[i], NULL);
        if (n < (int) sizeof line) {
            n += snprintf(line + n, sizeof line - n, " %s", s);
        }
        if (args[i] != NULL) {
            (*env)->ReleaseStringUTFChars(env, args[i], s);
        }
    }
    report(env, line);
}
