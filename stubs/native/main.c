/*
 * Stand-in for the game engine, native library "main": the JNI methods the Java side declares,
 * plain. kdMainNative creates and realizes the main window on its first call after kdInitNative
 * and answers true until the window is closed. The calls it gets are kept in a log that
 * EngineLog.take() hands to the start and the tests.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int g_WindowCreated;
static int g_Closed;
static char g_Log[8192];

static void logCall(const char *text)
{
	if (strlen(g_Log) + strlen(text) + 2 > sizeof(g_Log))
		g_Log[0] = 0;
	strcat(g_Log, text);
	strcat(g_Log, "\n");
}

JNIEXPORT jstring JNICALL Java_com_g5e_EngineLog_take(JNIEnv *env, jclass cls)
{
	jstring log = (*env)->NewStringUTF(env, g_Log);
	g_Log[0] = 0;
	return log;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeActivity_kdInitNative(JNIEnv *env, jobject activity, jint width,
	jint height, jint densityDpi, jstring internalDataPath, jstring externalDataPath, jstring deviceId)
{
	char text[64];
	g_WindowCreated = 0;
	g_Closed = 0;
	snprintf(text, sizeof(text), "init %dx%d", width, height);
	logCall(text);
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeActivity_kdMainNative(JNIEnv *env, jobject activity,
	jobjectArray commandLine)
{
	if (!g_WindowCreated) {
		jclass activityClass = (*env)->GetObjectClass(env, activity);
		jmethodID create = (*env)->GetMethodID(env, activityClass, "kdCreateWindow", "(I)Lcom/g5e/KDNativeWindow;");
		jobject window = (*env)->CallObjectMethod(env, activity, create, 1);
		jclass windowClass = (*env)->GetObjectClass(env, window);
		jmethodID realize = (*env)->GetMethodID(env, windowClass, "realize", "()Landroid/view/Surface;");
		(*env)->CallObjectMethod(env, window, realize);
		g_WindowCreated = 1;
		logCall("window realized");
	}
	return g_Closed ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_g5e_KDNativeActivity_kdEventsPendingNative(JNIEnv *env, jobject activity)
{
	return 0;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeActivity_kdPauseNative(JNIEnv *env, jobject activity)
{
	logCall("pause");
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeActivity_kdResumeNative(JNIEnv *env, jobject activity)
{
	logCall("resume");
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeActivity_kdShutdownNative(JNIEnv *env, jobject activity)
{
	logCall("shutdown");
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_kdHandleCharEventNative(JNIEnv *env, jclass cls,
	jint handle, jint keyCode)
{
	char text[32];
	snprintf(text, sizeof(text), "char %d", keyCode);
	logCall(text);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWindow_kdHandleCloseNative(JNIEnv *env, jclass cls, jint handle)
{
	g_Closed = 1;
	logCall("close");
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWindow_kdHandleFocusChangeNative(JNIEnv *env, jclass cls,
	jint handle, jboolean hasFocus)
{
	logCall(hasFocus ? "focus on" : "focus off");
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_kdHandleKeyEventNative(JNIEnv *env, jclass cls,
	jint handle, jint action, jint keyCode)
{
	char text[32];
	snprintf(text, sizeof(text), "key %d %d", action, keyCode);
	logCall(text);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_kdHandlePointerEventNative(JNIEnv *env, jclass cls,
	jint handle, jint pointer, jint action, jfloat x, jfloat y)
{
	char text[64];
	snprintf(text, sizeof(text), "pointer %d %d %.0f %.0f", pointer, action, x, y);
	logCall(text);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWindow_kdHandleSurfaceReadyNative(JNIEnv *env, jclass cls,
	jint handle, jobject surface)
{
	logCall(surface ? "surface ready" : "surface gone");
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_kdHandlePageStarted(JNIEnv *env, jclass cls, jint handle)
{
	logCall("page started");
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_kdHandlePageFinished(JNIEnv *env, jclass cls, jint handle)
{
	logCall("page finished");
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_kdHandleReceivedError(JNIEnv *env, jclass cls, jint handle)
{
	logCall("page error");
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWebWindow_kdHandleUrlLoad(JNIEnv *env, jclass cls, jint handle,
	jstring url)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeStore_kdStoreEndPurchase(JNIEnv *env, jclass cls, jint handle,
	jstring productId, jint state)
{
	char text[160];
	const char *id = (*env)->GetStringUTFChars(env, productId, NULL);
	snprintf(text, sizeof(text), "purchase %s %d", id, state);
	(*env)->ReleaseStringUTFChars(env, productId, id);
	logCall(text);
	return JNI_TRUE;
}
