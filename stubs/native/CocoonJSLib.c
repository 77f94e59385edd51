/*
 * Stand-in for the engine's native library, which cannot be had here. It implements the four
 * native callbacks of AndroidFacebookService by handing each call to the NativeApplication
 * stand-in, which keeps and logs what reached the engine.
 */
#include <jni.h>

static void received(JNIEnv *env, const char *name, jlong pointer, jobject data, jstring error) {
    jclass app = (*env)->FindClass(env, "com/ideateca/core/framework/NativeApplication");
    jmethodID method = (*env)->GetStaticMethodID(env, app, "received",
            "(Ljava/lang/String;JLjava/lang/Object;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, app, method, (*env)->NewStringUTF(env, name), pointer, data, error);
}

JNIEXPORT void JNICALL Java_com_selvinex_facebook_AndroidFacebookService_nativeSessionStateChange(
        JNIEnv *env, jobject self, jlong pointer, jobject sessionData, jstring errorJSON) {
    received(env, "nativeSessionStateChange", pointer, sessionData, errorJSON);
}

JNIEXPORT void JNICALL Java_com_selvinex_facebook_AndroidFacebookService_nativeResponseCallback(
        JNIEnv *env, jobject self, jlong pointer, jstring response) {
    received(env, "nativeResponseCallback", pointer, response, NULL);
}

JNIEXPORT void JNICALL Java_com_selvinex_facebook_AndroidFacebookService_nativeSessionCallback(
        JNIEnv *env, jobject self, jlong pointer, jobject sessionData, jstring errorJSON) {
    received(env, "nativeSessionCallback", pointer, sessionData, errorJSON);
}

JNIEXPORT void JNICALL Java_com_selvinex_facebook_AndroidFacebookService_nativeLikeDialogCallback(
        JNIEnv *env, jobject self, jlong pointer, jboolean liked) {
    jclass booleanClass = (*env)->FindClass(env, "java/lang/Boolean");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, booleanClass, "valueOf", "(Z)Ljava/lang/Boolean;");
    received(env, "nativeLikeDialogCallback", pointer,
            (*env)->CallStaticObjectMethod(env, booleanClass, valueOf, liked), NULL);
}
