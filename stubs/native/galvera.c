/*
 * Stand-in for the native screen recorder library libgalvera.so that
 * GalveraNativeBridge loads with System.loadLibrary("galvera").
 *
 * A thin JNI shim: each native method of com.galvera.Galvera.communication.GalveraNativeBridge
 * is forwarded to a static method of the Java class galvera.standin.NativeRecorder (stubs/),
 * which keeps the recorder's state and calls the Java side back as the recorder would.
 * The class is looked up through the class loader of the bridge on every call.
 */
#include <jni.h>

#define RECORDER "galvera/standin/NativeRecorder"
#define CALL_SIG(ret) "(Ljava/lang/String;[Ljava/lang/Object;)" ret

static jclass recorder(JNIEnv *env) {
    return (*env)->FindClass(env, RECORDER);
}

static jmethodID method(JNIEnv *env, jclass cls, const char *name, const char *sig) {
    if (cls == NULL) return NULL;
    return (*env)->GetStaticMethodID(env, cls, name, sig);
}

JNIEXPORT jboolean JNICALL
Java_com_galvera_Galvera_communication_GalveraNativeBridge_callStaticBooleanMethodNative(
        JNIEnv *env, jclass bridge, jstring name, jobjectArray args) {
    jclass cls = recorder(env);
    jmethodID m = method(env, cls, "callBoolean", CALL_SIG("Z"));
    if (m == NULL) return JNI_FALSE;
    return (*env)->CallStaticBooleanMethod(env, cls, m, name, args);
}

JNIEXPORT jint JNICALL
Java_com_galvera_Galvera_communication_GalveraNativeBridge_callStaticIntMethodNative(
        JNIEnv *env, jclass bridge, jstring name, jobjectArray args) {
    jclass cls = recorder(env);
    jmethodID m = method(env, cls, "callInt", CALL_SIG("I"));
    if (m == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, cls, m, name, args);
}

JNIEXPORT jlong JNICALL
Java_com_galvera_Galvera_communication_GalveraNativeBridge_callStaticLongMethodNative(
        JNIEnv *env, jclass bridge, jstring name, jobjectArray args) {
    jclass cls = recorder(env);
    jmethodID m = method(env, cls, "callLong", CALL_SIG("J"));
    if (m == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, cls, m, name, args);
}

JNIEXPORT jfloat JNICALL
Java_com_galvera_Galvera_communication_GalveraNativeBridge_callStaticFloatMethodNative(
        JNIEnv *env, jclass bridge, jstring name, jobjectArray args) {
    jclass cls = recorder(env);
    jmethodID m = method(env, cls, "callFloat", CALL_SIG("F"));
    if (m == NULL) return 0.0f;
    return (*env)->CallStaticFloatMethod(env, cls, m, name, args);
}

JNIEXPORT jstring JNICALL
Java_com_galvera_Galvera_communication_GalveraNativeBridge_callStaticStringMethodNative(
        JNIEnv *env, jclass bridge, jstring name, jobjectArray args) {
    jclass cls = recorder(env);
    jmethodID m = method(env, cls, "callString", CALL_SIG("Ljava/lang/String;"));
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, name, args);
}

JNIEXPORT jobject JNICALL
Java_com_galvera_Galvera_communication_GalveraNativeBridge_callStaticObjectMethodNative(
        JNIEnv *env, jclass bridge, jstring name, jobjectArray args) {
    jclass cls = recorder(env);
    jmethodID m = method(env, cls, "callObject", CALL_SIG("Ljava/lang/Object;"));
    if (m == NULL) return NULL;
    return (*env)->CallStaticObjectMethod(env, cls, m, name, args);
}

JNIEXPORT void JNICALL
Java_com_galvera_Galvera_communication_GalveraNativeBridge_callStaticVoidMethodNative(
        JNIEnv *env, jclass bridge, jstring name, jobjectArray args) {
    jclass cls = recorder(env);
    jmethodID m = method(env, cls, "callVoid", CALL_SIG("V"));
    if (m == NULL) return;
    (*env)->CallStaticVoidMethod(env, cls, m, name, args);
}

JNIEXPORT void JNICALL
Java_com_galvera_Galvera_communication_GalveraNativeBridge_storeKeyChangedEventNative(
        JNIEnv *env, jclass bridge, jstring key, jobject value) {
    jclass cls = recorder(env);
    jmethodID m = method(env, cls, "keyChanged", "(Ljava/lang/String;Ljava/lang/Object;)V");
    if (m == NULL) return;
    (*env)->CallStaticVoidMethod(env, cls, m, key, value);
}
