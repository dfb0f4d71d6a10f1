/*
 * Replacement for the app's native core library "yuncore": the JNI side of
 * com.altavel.libs.MainIni. initService() starts and downService() stops the core's stand-in,
 * the Java server yuncore.Core (stubs/java/yuncore), in this process by calling its static
 * start()/stop(); both are no-ops when it already runs / is stopped. An exception thrown there
 * stays pending and reaches the Java caller.
 */
#include <jni.h>

static jclass core;

static void call(JNIEnv *env, const char *name)
{
	if (core == NULL) {
		/* from inside a native method this uses MainIni's class loader */
		jclass c = (*env)->FindClass(env, "yuncore/Core");
		if (c == NULL)
			return;
		core = (*env)->NewGlobalRef(env, c);
	}
	jmethodID m = (*env)->GetStaticMethodID(env, core, name, "()V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, core, m);
}

JNIEXPORT void JNICALL Java_com_altavel_libs_MainIni_initService(JNIEnv *env, jobject self)
{
	call(env, "start");
}

JNIEXPORT void JNICALL Java_com_altavel_libs_MainIni_downService(JNIEnv *env, jobject self)
{
	call(env, "stop");
}
