#include <jni.h>

/*
 * ErPaoShouActivity.GetEPSignature: reads the app's signature by calling the activity's own
 * getSignature(), which stores it in the activity's signature field.
 */
JNIEXPORT void JNICALL
Java_com_torteno_erzhanjuji_ErPaoShouActivity_GetEPSignature(JNIEnv *env, jobject activity)
{
    jclass cls = (*env)->GetObjectClass(env, activity);
    jmethodID getSignature = (*env)->GetMethodID(env, cls, "getSignature", "()Ljava/lang/String;");
    jobject signature = (*env)->CallObjectMethod(env, activity, getSignature);
    (*env)->DeleteLocalRef(env, signature);
    (*env)->DeleteLocalRef(env, cls);
}
