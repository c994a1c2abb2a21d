/*
 * The Java side of a native message bridge. The static block loads the JNI library, whose name
 * comes from a system property, and registers a shutdown hook before any native method here can
 * run. Each public PostMsg, SendMsg and BroadcastMsg overload calls a private native twin, passing
 * sysmsg.getNDC() as parentNDC. SendMsg returns one of the int result codes below, which
 * PropertyBag.formatError turns into text. Services are started by class name, or by Class object
 * in startServiceByRef.
 */
package net.calvero.workspace.windowsagent.orchestrator;

import com.vmware.vdi.orchestratorj.utils.JavaNativeLoader;

import java.nio.ByteBuffer;

public class MessageHandler {

	static {
	    JavaNativeLoader.loadLibrary();
	    Thread shutdownHandler = new Thread(new ShutdownHandler());
	    Runtime.getRuntime().addShutdownHook(shutdownHandler);
	}
	
	 /**
	  * MsgOk and MsgError mean the target handled the message and any error details are in the
	  * response bag; the other codes are bridge-level results.
	  */
	 public static final int MsgOk = 0;
	 public static final int MsgError = 1;
	 public static final int MsgRoutingFailed = 2;
	 public static final int MsgNoQueueHandler = 3;
	 public static final int MsgNotAuthorized = 4;
	 public static final int MsgTimeout = 5;
	 public static final int MsgCancelled = 6;
	 public static final int MsgShuttingDown = 7;
	 public static final int MsgQueuePaused = 8;
	 public static final int MsgSizeTooBig = 9;
	 
	
	/**
	 * Posting gives back no result code, unlike SendMsg.
	 */
	public static void PostMsg(String queue, String hint, PropertyBag bag) {
		PostMsg(queue, hint, bag, sysmsg.getNDC());
	}
	
	private static native void PostMsg(String queue, String hint, PropertyBag bag, String parentNDC);

	public static int SendMsg(String queue, String hint, PropertyBag bag,
			PropertyBag resp) {
		return SendMsg(queue, hint, bag, resp, sysmsg.getNDC());
	}
	
	private static native int SendMsg(String queue, String hint, PropertyBag bag,
			PropertyBag resp, String parentNDC);
	

	public static int SendMsg(String queue, String hint, PropertyBag bag,
			PropertyBag resp, ByteBuffer binaryIn, binaryResp binaryOut) {
		return SendMsg(queue, hint, bag, resp, binaryIn, binaryOut, sysmsg.getNDC());
	}
	
	private static native int SendMsg(String queue, String hint, PropertyBag bag,
			PropertyBag resp, ByteBuffer binaryIn, binaryResp binaryOut,
			String parentNDC);
	
	public static int SendMsg(String queue, String hint, PropertyBag bag,
			PropertyBag resp, IResponseFragment responseFragmentProcess,
			Object userNotificationClient) {
		return SendMsg(queue, hint, bag, resp, responseFragmentProcess, userNotificationClient, sysmsg.getNDC());
	}
		
	private static native int SendMsg(String queue, String hint, PropertyBag bag,
			PropertyBag resp, IResponseFragment responseFragmentProcess,
			Object userNotificationClient, String parentNDC);
	
	public static void BroadcastMsg(String EventClass, String event,
			PropertyBag bag) {
		BroadcastMsg(EventClass, event, bag, sysmsg.getNDC());
	}
	
	private static native void BroadcastMsg(String EventClass, String event,
			PropertyBag bag, String parentNDC);

	public static native boolean connectWSNM();

	public static native boolean connectWSWC();

	public static native boolean connectWSNM(String tcp, String host,
			String user, String passwd);

	/**
	 * The class name is passed as given, with no Class object.
	 */
	public static boolean startService(String serviceName, String serviceClass) {
		return startServiceNative(serviceName, serviceClass, null);
	}

	/**
	 * The binary class name is turned into slash form, for example "a.b.Svc" becomes "a/b/Svc",
	 * and the Class object is passed along with it.
	 */
	public static boolean startServiceByRef(String serviceName,
			Class<? extends IService> serviceRef) {
		String name = serviceRef.getName();
		String sc = name.replace('.', '/');
		return startServiceNative(serviceName, sc, serviceRef);
	}

	private static native boolean startServiceNative(String serviceName,
			String serviceClass, Class<? extends IService> serviceRef);

	public static native void bridgeShutdown();
}
