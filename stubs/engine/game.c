/*
 * Stand-in for the game engine's native half (libgame.so). The real engine is C++ and is not part
 * of this project; this library only gives each JNI native that the Java side declares a body that
 * prints the call on stdout ("game: PurchaseManager.OnSuccessfull(sku1)") and hands it to
 * com.telvinix.engine.EngineRecorder, so that runs and tests can see what reached the engine.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void record(JNIEnv *env, const char *call)
{
    printf("game: %s\n", call);
    fflush(stdout);
    jclass recorder = (*env)->FindClass(env, "com/telvinix/engine/EngineRecorder");
    if (recorder == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, recorder, "record", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, call);
    (*env)->CallStaticVoidMethod(env, recorder, method, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, recorder);
}

/* Copies a Java string into buf; null becomes "null". */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL) {
        snprintf(buf, size, "null");
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return buf;
}

static void record0(JNIEnv *env, const char *name)
{
    char call[256];
    snprintf(call, sizeof call, "%s()", name);
    record(env, call);
}

static void record1(JNIEnv *env, const char *name, jstring a)
{
    char call[2048], b1[1024];
    snprintf(call, sizeof call, "%s(%s)", name, str(env, a, b1, sizeof b1));
    record(env, call);
}

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_OnSuccessfull(JNIEnv *env, jclass c, jstring id)
{
    record1(env, "PurchaseManager.OnSuccessfull", id);
}

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_OnFail(JNIEnv *env, jclass c, jstring id, jint code)
{
    char call[2048], b1[1024];
    snprintf(call, sizeof call, "PurchaseManager.OnFail(%s, %d)", str(env, id, b1, sizeof b1), (int) code);
    record(env, call);
}

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_OnAlreadyPurchased(JNIEnv *env, jclass c, jstring id)
{
    record1(env, "PurchaseManager.OnAlreadyPurchased", id);
}

JNIEXPORT void JNICALL Java_com_telvinix_offers_manager_OffersManager_OnOfferInstalled(JNIEnv *env, jclass c, jstring id, jdouble count)
{
    char call[2048], b1[1024];
    snprintf(call, sizeof call, "OffersManager.OnOfferInstalled(%s, %.1f)", str(env, id, b1, sizeof b1), (double) count);
    record(env, call);
}

JNIEXPORT void JNICALL Java_com_telvinix_resourcesmanager_ResourcesManager_setResourcesPaths(JNIEnv *env, jclass c, jstring main, jstring patch)
{
    char call[2200], b1[1024], b2[1024];
    snprintf(call, sizeof call, "ResourcesManager.setResourcesPaths(%s, %s)",
             str(env, main, b1, sizeof b1), str(env, patch, b2, sizeof b2));
    record(env, call);
}

JNIEXPORT void JNICALL Java_com_telvinix_inappbillingv3_GooglePlayBillingWrapper_onSuccess(JNIEnv *env, jclass c, jstring sku)
{
    record1(env, "GooglePlayBillingWrapper.onSuccess", sku);
}

JNIEXPORT void JNICALL Java_com_telvinix_inappbillingv3_GooglePlayBillingWrapper_onFail(JNIEnv *env, jclass c, jstring sku)
{
    record1(env, "GooglePlayBillingWrapper.onFail", sku);
}

JNIEXPORT void JNICALL Java_com_telvinix_tstore_TStore_setPurchaseComplete(JNIEnv *env, jclass c)
{
    record0(env, "TStore.setPurchaseComplete");
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onBackButton(JNIEnv *env, jclass c)
{
    record0(env, "CAndroidApplication.onBackButton");
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onMenuButton(JNIEnv *env, jclass c)
{
    record0(env, "CAndroidApplication.onMenuButton");
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onSearchButton(JNIEnv *env, jclass c)
{
    record0(env, "CAndroidApplication.onSearchButton");
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onTouch(JNIEnv *env, jclass c, jint action, jint pointer, jfloat x, jfloat y)
{
    char call[256];
    snprintf(call, sizeof call, "CAndroidApplication.onTouch(%d, %d, %.1f, %.1f)", (int) action, (int) pointer, (double) x, (double) y);
    record(env, call);
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_MediaManager_onPause(JNIEnv *env, jclass c)
{
    record0(env, "MediaManager.onPause");
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_MediaManager_onResume(JNIEnv *env, jclass c)
{
    record0(env, "MediaManager.onResume");
}
