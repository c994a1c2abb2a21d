// Stand-in for the native message framework (see the class comment); not part of the library.
package net.calvero.workspace.windowsagent.orchestrator;

import com.vmware.vdi.logger.NDC;
import com.vmware.vdi.orchestratorj.keyvault.KeyVaultBinaryUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import standin.KeyVaultService;

/**
 * Stand-in for the native message framework, which can't be had here: the Java side that the
 * stand-in libws_java_native forwards every native call to. An in-process message bus: services
 * serve the queues they are started on, the queue "system" answers the framework's own hints, and
 * the key vault stand-in serves "[local]KeyVault" from the start.
 */
public class StandInFramework {
	private static final String KEY_VAULT_QUEUE = "[local]KeyVault";

	/** What the WorkItem natives find by a work item's handle. */
	private static class Request {
		final WorkItem item;
		final boolean wantResponse;
		final IResponseFragment fragments;
		final Object client;

		Request(WorkItem item, boolean wantResponse, IResponseFragment fragments, Object client) {
			this.item = item;
			this.wantResponse = wantResponse;
			this.fragments = fragments;
			this.client = client;
		}
	}

	private static final Map<String, IService> services = new ConcurrentHashMap<String, IService>();
	private static final Map<Long, Request> requests = new ConcurrentHashMap<Long, Request>();
	private static final Map<Long, ByteBuffer> buffers = new ConcurrentHashMap<Long, ByteBuffer>();
	private static final Map<String, String> serviceStates = new ConcurrentHashMap<String, String>();
	private static final AtomicLong handles = new AtomicLong();
	private static final KeyVaultService keyVault = new KeyVaultService();
	private static volatile boolean shuttingDown = false;

	// the framework's own controls

	public static void pauseService(String serviceName) {
		services.get(serviceName).Pause();
	}

	public static void continueService(String serviceName) {
		services.get(serviceName).Continue();
	}

	/** The state last reported by setWindowsServiceState for that name, or null. */
	public static String getServiceState(String name) {
		return serviceStates.get(name);
	}

	// MessageHandler natives

	static boolean startServiceNative(String serviceName, String serviceClass, Class<? extends IService> serviceRef) {
		try {
			Class<?> c = (serviceRef != null) ? serviceRef : Class.forName(serviceClass.replace('/', '.'));
			if (isServed(serviceName)) {
				return false;
			}
			IService service = (IService) c.getDeclaredConstructor().newInstance();
			if (!service.Init(serviceName) || services.putIfAbsent(serviceName, service) != null) {
				return false;
			}
		} catch (Throwable t) {
			log("ERROR", "Cannot start service " + serviceName + ": " + t, null);
			return false;
		}
		synchronized (services) {
			services.notifyAll();
		}
		return true;
	}

	static int SendMsg(String queue, String hint, PropertyBag bag, PropertyBag resp, String parentNDC) {
		return deliver(queue, hint, bag, resp, null, null, true, null, null, parentNDC);
	}

	static int SendMsg(String queue, String hint, PropertyBag bag, PropertyBag resp, ByteBuffer binaryIn,
			binaryResp binaryOut, String parentNDC) {
		return deliver(queue, hint, bag, resp, binaryIn, binaryOut, true, null, null, parentNDC);
	}

	static int SendMsg(String queue, String hint, PropertyBag bag, PropertyBag resp,
			IResponseFragment fragments, Object client, String parentNDC) {
		return deliver(queue, hint, bag, resp, null, null, true, fragments, client, parentNDC);
	}

	static void PostMsg(final String queue, final String hint, final PropertyBag bag, final String parentNDC) {
		Thread poster = new Thread(new Runnable() {
			public void run() {
				deliver(queue, hint, bag, null, null, null, false, null, null, parentNDC);
			}
		}, "PostMsg " + queue);
		poster.setDaemon(true);
		poster.start();
	}

	static void BroadcastMsg(String eventClass, String event, PropertyBag bag, String parentNDC) {
		if (shuttingDown) {
			return;
		}
		for (IService service : services.values()) {
			WorkItem item = service.CreateWorkItem();
			long handle = begin(new Request(item, false, null, null));
			Stack saved = enterNDC(parentNDC);
			try {
				item.BroadcastHandler(eventClass, event, bag);
			} catch (Throwable t) {
				log("ERROR", "BroadcastHandler failed: " + t, parentNDC);
			} finally {
				requests.remove(handle);
				NDC.inherit(saved);
			}
		}
	}

	static boolean connectWSNM() {
		return true;
	}

	static boolean connectWSNM(String tcp, String host, String user, String passwd) {
		return true;
	}

	static boolean connectWSWC() {
		return true;
	}

	static void bridgeShutdown() {
		synchronized (StandInFramework.class) {
			if (shuttingDown) {
				return;
			}
			shuttingDown = true;
		}
		for (Request request : requests.values()) {
			request.item.AbortHandler();
		}
		for (IService service : services.values()) {
			service.Exit();
		}
	}

	// WorkItem natives

	static boolean isAbortedInt(long ref) {
		return shuttingDown;
	}

	static boolean wantResponseInt(long ref) {
		Request request = requests.get(ref);
		return request != null && request.wantResponse;
	}

	static void SendResponseFragmentInt(long ref, PropertyBag body) {
		Request request = requests.get(ref);
		if (request != null && request.fragments != null) {
			request.fragments.ProcessResponseFragment(body, request.client);
		}
	}

	static boolean ImpersonateInt(long ref) {
		return true;
	}

	static void RevertToSelfInt(long ref) {
	}

	static String UserDomainNameInt(long ref) {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			host = "localhost";
		}
		return host + "\\" + System.getProperty("user.name");
	}

	// binaryResp native

	static void freeResponseBuffer(long ref) {
		buffers.remove(ref);
	}

	// sysmsg natives

	static void fatalerror(String text, String ndc) {
		log("FATAL", text, ndc);
	}

	static void error(String text, String ndc) {
		log("ERROR", text, ndc);
	}

	static void event(String text, String ndc) {
		log("EVENT", text, ndc);
	}

	static void log(String text, String ndc) {
		log("LOG", text, ndc);
	}

	static void trace(String text, String ndc) {
		log("TRACE", text, ndc);
	}

	private static void log(String level, String text, String ndc) {
		System.err.println(level + " [" + (ndc == null ? "" : ndc.replace('\0', ' ')) + "] " + text);
	}

	// delivery

	private static boolean isServed(String queue) {
		return KEY_VAULT_QUEUE.equals(queue) || services.containsKey(queue);
	}

	private static long begin(Request request) {
		long handle = handles.incrementAndGet();
		request.item.SetInternalReference(handle);
		requests.put(handle, request);
		return handle;
	}

	/** Puts the sender's NDC entries in force on this thread, returning the stack to restore. */
	private static Stack enterNDC(String parentNDC) {
		Stack saved = NDC.cloneStack();
		while (NDC.getDepth() > 0) {
			NDC.pop();
		}
		if (parentNDC != null) {
			for (String entry : parentNDC.split("\0")) {
				NDC.push(entry);
			}
		}
		return saved;
	}

	private static int deliver(String queue, String hint, PropertyBag bag, PropertyBag resp, ByteBuffer binaryIn,
			binaryResp binaryOut, boolean wantResponse, IResponseFragment fragments, Object client,
			String parentNDC) {
		if (shuttingDown) {
			return MessageHandler.MsgShuttingDown;
		}
		if (resp == null) {
			resp = new PropertyBag();
		}
		if ("system".equals(queue)) {
			return system(hint, bag, resp, parentNDC);
		}
		if (KEY_VAULT_QUEUE.equals(queue)) {
			return keyVault(hint, bag, resp, binaryIn, binaryOut);
		}
		IService service = services.get(queue);
		if (service == null) {
			return MessageHandler.MsgNoQueueHandler;
		}
		WorkItem item = service.CreateWorkItem();
		long handle = begin(new Request(item, wantResponse, fragments, client));
		Stack saved = enterNDC(parentNDC);
		try {
			return item.MessageHandler(hint, bag, resp) ? MessageHandler.MsgOk : MessageHandler.MsgError;
		} catch (Throwable t) {
			resp.setError(t.getMessage());
			return MessageHandler.MsgError;
		} finally {
			requests.remove(handle);
			NDC.inherit(saved);
		}
	}

	private static int keyVault(String hint, PropertyBag bag, PropertyBag resp, ByteBuffer binaryIn,
			binaryResp binaryOut) {
		byte[] in = null;
		if (binaryIn != null) {
			ByteBuffer b = binaryIn.duplicate();
			in = new byte[b.remaining()];
			b.get(in);
		}
		try {
			byte[] out = keyVault.handle(hint, bag, in, resp);
			if (out != null && binaryOut != null) {
				ByteBuffer buffer = KeyVaultBinaryUtils.getDirectByteBuffer(out);
				long ref = handles.incrementAndGet();
				buffers.put(ref, buffer);
				binaryOut.setBinary(ref, buffer);
			}
			return MessageHandler.MsgOk;
		} catch (Exception e) {
			resp.setError(String.valueOf(e.getMessage()));
			return MessageHandler.MsgError;
		}
	}

	private static int system(String hint, PropertyBag bag, PropertyBag resp, String parentNDC) {
		if ("IsWorkerInstalled".equals(hint)) {
			String queue = bag.get("QueueName", null);
			long end = System.currentTimeMillis() + bag.getLong("Timeout", 0);
			synchronized (services) {
				for (long left = end - System.currentTimeMillis(); !isServed(queue) && left > 0;
						left = end - System.currentTimeMillis()) {
					try {
						services.wait(left);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			return isServed(queue) ? MessageHandler.MsgOk : MessageHandler.MsgTimeout;
		} else if ("setWindowsServiceState".equals(hint)) {
			serviceStates.put(bag.get("name", ""), bag.get("state", ""));
			log("EVENT", "service " + bag.get("name", "") + " is " + bag.get("state", ""), parentNDC);
			return MessageHandler.MsgOk;
		}
		resp.setError("Unknown system message: " + hint);
		return MessageHandler.MsgError;
	}
}
