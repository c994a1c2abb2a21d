/*
 * Stand-in for the native message framework (libws_java_native), which can't be had here.
 * Every native method of the bridge only forwards its arguments to the static method of the same
 * name in the stand-in's Java side, StandInFramework, and returns its result.
 */
#include <jni.h>

#define BUS_CLASS "net/calvero/workspace/windowsagent/orchestrator/StandInFramework"
#define BAG "Lnet/calvero/workspace/windowsagent/orchestrator/PropertyBag;"
#define STR "Ljava/lang/String;"

#define FORWARD(kind, name, sig, ...) \
	jclass bus = (*env)->FindClass(env, BUS_CLASS); \
	return (*env)->CallStatic##kind##Method(env, bus, \
		(*env)->GetStaticMethodID(env, bus, name, sig), ##__VA_ARGS__)

#define MH(name) Java_net_calvero_workspace_windowsagent_orchestrator_MessageHandler_##name
#define WI(name) Java_net_calvero_workspace_windowsagent_orchestrator_WorkItem_##name
#define SM(name) Java_net_calvero_workspace_windowsagent_orchestrator_sysmsg_##name

JNIEXPORT void JNICALL MH(PostMsg)(JNIEnv *env, jclass c, jstring queue, jstring hint, jobject bag,
		jstring ndc) {
	FORWARD(Void, "PostMsg", "(" STR STR BAG STR ")V", queue, hint, bag, ndc);
}

JNIEXPORT jint JNICALL MH(SendMsg__Ljava_lang_String_2Ljava_lang_String_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Ljava_lang_String_2)(
		JNIEnv *env, jclass c, jstring queue, jstring hint, jobject bag, jobject resp, jstring ndc) {
	FORWARD(Int, "SendMsg", "(" STR STR BAG BAG STR ")I", queue, hint, bag, resp, ndc);
}

JNIEXPORT jint JNICALL MH(SendMsg__Ljava_lang_String_2Ljava_lang_String_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Ljava_nio_ByteBuffer_2Lnet_calvero_workspace_windowsagent_orchestrator_binaryResp_2Ljava_lang_String_2)(
		JNIEnv *env, jclass c, jstring queue, jstring hint, jobject bag, jobject resp, jobject binIn,
		jobject binOut, jstring ndc) {
	FORWARD(Int, "SendMsg", "(" STR STR BAG BAG "Ljava/nio/ByteBuffer;"
		"Lnet/calvero/workspace/windowsagent/orchestrator/binaryResp;" STR ")I",
		queue, hint, bag, resp, binIn, binOut, ndc);
}

JNIEXPORT jint JNICALL MH(SendMsg__Ljava_lang_String_2Ljava_lang_String_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Lnet_calvero_workspace_windowsagent_orchestrator_PropertyBag_2Lnet_calvero_workspace_windowsagent_orchestrator_IResponseFragment_2Ljava_lang_Object_2Ljava_lang_String_2)(
		JNIEnv *env, jclass c, jstring queue, jstring hint, jobject bag, jobject resp, jobject fragments,
		jobject client, jstring ndc) {
	FORWARD(Int, "SendMsg", "(" STR STR BAG BAG
		"Lnet/calvero/workspace/windowsagent/orchestrator/IResponseFragment;Ljava/lang/Object;" STR ")I",
		queue, hint, bag, resp, fragments, client, ndc);
}

JNIEXPORT void JNICALL MH(BroadcastMsg)(JNIEnv *env, jclass c, jstring eventClass, jstring event,
		jobject bag, jstring ndc) {
	FORWARD(Void, "BroadcastMsg", "(" STR STR BAG STR ")V", eventClass, event, bag, ndc);
}

JNIEXPORT jboolean JNICALL MH(connectWSNM__)(JNIEnv *env, jclass c) {
	FORWARD(Boolean, "connectWSNM", "()Z");
}

JNIEXPORT jboolean JNICALL MH(connectWSWC)(JNIEnv *env, jclass c) {
	FORWARD(Boolean, "connectWSWC", "()Z");
}

JNIEXPORT jboolean JNICALL MH(connectWSNM__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2)(
		JNIEnv *env, jclass c, jstring tcp, jstring host, jstring user, jstring passwd) {
	FORWARD(Boolean, "connectWSNM", "(" STR STR STR STR ")Z", tcp, host, user, passwd);
}

JNIEXPORT jboolean JNICALL MH(startServiceNative)(JNIEnv *env, jclass c, jstring name, jstring serviceClass,
		jclass serviceRef) {
	FORWARD(Boolean, "startServiceNative", "(" STR STR "Ljava/lang/Class;)Z", name, serviceClass, serviceRef);
}

JNIEXPORT void JNICALL MH(bridgeShutdown)(JNIEnv *env, jclass c) {
	FORWARD(Void, "bridgeShutdown", "()V");
}

JNIEXPORT jboolean JNICALL WI(isAbortedInt)(JNIEnv *env, jclass c, jlong ref) {
	FORWARD(Boolean, "isAbortedInt", "(J)Z", ref);
}

JNIEXPORT jboolean JNICALL WI(wantResponseInt)(JNIEnv *env, jclass c, jlong ref) {
	FORWARD(Boolean, "wantResponseInt", "(J)Z", ref);
}

JNIEXPORT void JNICALL WI(SendResponseFragmentInt)(JNIEnv *env, jclass c, jlong ref, jobject body) {
	FORWARD(Void, "SendResponseFragmentInt", "(J" BAG ")V", ref, body);
}

JNIEXPORT jboolean JNICALL WI(ImpersonateInt)(JNIEnv *env, jclass c, jlong ref) {
	FORWARD(Boolean, "ImpersonateInt", "(J)Z", ref);
}

JNIEXPORT void JNICALL WI(RevertToSelfInt)(JNIEnv *env, jclass c, jlong ref) {
	FORWARD(Void, "RevertToSelfInt", "(J)V", ref);
}

JNIEXPORT jstring JNICALL WI(UserDomainNameInt)(JNIEnv *env, jclass c, jlong ref) {
	FORWARD(Object, "UserDomainNameInt", "(J)" STR, ref);
}

JNIEXPORT void JNICALL Java_net_calvero_workspace_windowsagent_orchestrator_binaryResp_freeResponseBuffer(
		JNIEnv *env, jclass c, jlong ref) {
	FORWARD(Void, "freeResponseBuffer", "(J)V", ref);
}

#define LOG(level) \
	JNIEXPORT void JNICALL SM(level)(JNIEnv *env, jclass c, jstring text, jstring ndc) { \
		FORWARD(Void, #level, "(" STR STR ")V", text, ndc); \
	}

LOG(fatalerror)
LOG(error)
LOG(event)
LOG(log)
LOG(trace)
