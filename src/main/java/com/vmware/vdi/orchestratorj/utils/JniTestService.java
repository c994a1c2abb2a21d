/*
 * A test service for the native message bridge. CreateWorkItem hands out inner work items whose
 * MessageHandler sends a hint string, matched case-insensitively, to one of the private msg*
 * handlers. Their BroadcastHandler reacts only to a "wait" event of the service's own class. Init
 * must run first, because serviceName is used in every log line and is the default queue for
 * nesting. All work items share junkBag, and each access locks on it. Pause makes requests fail
 * with "Paused", and Exit wakes any thread sleeping in msgWait so that it reports "Interrupted".
 */
package com.vmware.vdi.orchestratorj.utils;

import com.vmware.vdi.logger.Logger;

import java.util.List;

import net.calvero.workspace.windowsagent.orchestrator.IService;
import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.PropertyItem;
import net.calvero.workspace.windowsagent.orchestrator.WorkItem;

public class JniTestService implements IService {
	private class JniTestWorkItem extends WorkItem {
	
		public JniTestWorkItem() {
		}
		
		public void AbortHandler() {
		}
		
		/**
		 * The response bag is created here and thrown away, so a failed wait (for example, one
		 * with no Timeout) is reported nowhere.
		 */
		public void BroadcastHandler(final String eventClass, final String eventName,
				final PropertyBag body) {
			String hint = eventClass + "/" + eventName;
			log.debug(serviceName + "::BroadcastHandler:start - " + hint);
			try {
				if (serviceName.equals(eventClass)) {
					if ("wait".equalsIgnoreCase(eventName)) {
						msgWait(body, new PropertyBag());
					}
				}
			} finally {
				log.debug(serviceName + "::BroadcastHandler:end - " + hint);
			}
		}
		
		/**
		 * Pause and unknown hints return false with an error in the response. An exception from a
		 * handler, as the "exception" hint causes, still passes through the finally block, so the
		 * end line is logged before it propagates.
		 */
		public boolean MessageHandler(final String hint, final PropertyBag body, 
				final PropertyBag response) {
			log.debug(serviceName + "::MessageHandler:start - " + hint);
			try {
				if (paused) {
					response.setError("Paused");
					return false;
				}
				switch (hint.toLowerCase()) {
				case "ping":
					return true;
				case "wait":
					return msgWait(body, response);
				case "nest":
					return msgNest(body, response);
				case "echo":
					return msgEcho(body, response);
				case "exception":
					return msgException(body, response);
				case "addjunk":
					return msgAddJunk(body, response);
				case "duplicatejunk":
					return msgDuplicateJunk(body, response);
				case "getjunk":
					return msgGetJunk(body, response);
				case "clearjunk":
					return msgClearJunk(body, response);
				case "sizejunk":
					return msgSizeJunk(body, response);
				case "gc":
					return msgGC(body, response);
				default:
					response.setError("Unknown message: " + hint);
					return false;
				}
			} finally {
				log.debug(serviceName + "::MessageHandler:end - " + hint);
			}
		}
	};
	
	private static final Logger log = Logger.getLogger(JniTestService.class); 

	/**
	 * One bag is shared by every work item of this service, so each junk handler locks on it while
	 * reading or changing it.
	 */
	private PropertyBag junkBag = new PropertyBag();
	/**
	 * Volatile so that Pause and Continue called on another thread are seen at once by work items.
	 */
	private volatile boolean paused = false;
	private String serviceName = null;
	private volatile boolean stopping = false;
	
	public JniTestService() {
		super();
	}
	
	public void Continue() {
		paused = false;
		return;
	}

	public WorkItem CreateWorkItem() {
		return new JniTestWorkItem();
	}
	
	/**
	 * stopping is set before notifyAll, so a sleeper that wakes sees it and returns false.
	 */
	public boolean Exit() {
		stopping = true;
		synchronized (this) {
			notifyAll();
		}
		return true;
	}
	
	public boolean Init(String serviceName) {
		this.serviceName = serviceName;
		return true;
	}
	
	/**
	 * The whole request body goes in as one nested "junk" item, so size grows by one per call.
	 */
	private boolean msgAddJunk(final PropertyBag body, final PropertyBag response) {
		synchronized (junkBag) {
			junkBag.addBag("junk", body);
			response.addInt("size", junkBag.size());
		}
		return true;
	}
	
	private boolean msgClearJunk(final PropertyBag body, final PropertyBag response) {
		synchronized (junkBag) {
			junkBag.clear();
			response.addInt("size", junkBag.size());
		}
		return true;
	}
	
	/**
	 * The snapshot is taken first because echoing junkBag into itself would walk a list that is
	 * growing. For example, 3 items with count 2 give 3 + 3 + 3 = 9.
	 */
	private boolean msgDuplicateJunk(final PropertyBag body, final PropertyBag response) {
		int count = body.getInt("count", 1);
		synchronized (junkBag) {
			PropertyBag shallowCopy = new PropertyBag();
			shallowCopy.getElements().addAll(junkBag.getElements());
			for (int i = 0; i < count; i++) {
				msgEcho(shallowCopy, junkBag);
			}
			response.addInt("size", junkBag.size());
		}
		return true;
	}
	
	/**
	 * Items are appended after whatever the response already holds, one new PropertyItem per
	 * source item.
	 */
	private boolean msgEcho(final PropertyBag body, final PropertyBag response) {
		List<PropertyItem> responseItems = response.getElements();
		for (PropertyItem item : body.getElements()) {
			responseItems.add(new PropertyItem(item));
		}
		return true;
	}
	
	/**
	 * Never returns normally; the message is taken from "message", or "(default)" if that is
	 * absent.
	 */
	private boolean msgException(final PropertyBag body, final PropertyBag response) {
		String msg = "Deliberate exception:" + body.get("message", "(default)");
		throw new java.lang.IllegalArgumentException(msg);
	}
	
	private boolean msgGC(final PropertyBag body, final PropertyBag response) {
		System.gc();
		return true;
	}
	
	private boolean msgGetJunk(final PropertyBag body, final PropertyBag response) {
		synchronized (junkBag) {
			msgEcho(junkBag, response);
		}
		return true;
	}
	
	/**
	 * The same body and response go to NestedQueue, which defaults to this service, with hint
	 * NestedHint, which defaults to "wait". On MsgError the response is left as the target filled
	 * it. Other codes get text from formatError, which is computed before setError clears the bag.
	 */
	private boolean msgNest(final PropertyBag body, final PropertyBag response) {
		String hint = body.get("NestedHint", "wait");
		String queue = body.get("NestedQueue", serviceName); 
		int result = MessageHandler.SendMsg(queue, hint, body, response);
		switch (result) {
		case MessageHandler.MsgOk:
			return true;
		case MessageHandler.MsgError:
			return false;
		default:
			response.setError(response.formatError(result));
			return false;
		}
	}
	
	/**
	 * The junk is replaced by items bags of subItems string pairs each; the defaults give 1024 ×
	 * 1024 = 1,048,576 pairs. new String makes every name and value a separate object instead of a
	 * shared literal.
	 */
	private boolean msgSizeJunk(final PropertyBag body, final PropertyBag response) {
		int subItems = body.getInt("subitems", 1024);
		int items = body.getInt("items", 1024);
		synchronized (junkBag) {
			junkBag.clear();
			for (int i = 0; i < items; i++) {
				PropertyBag subBag = new PropertyBag();
				for (int j = 0; j < subItems; j++) {
					subBag.add(new String("item"), new String("value"));
				}
				junkBag.addBag(new String("junk"), subBag);
			}
			response.addInt("size", junkBag.size());
		}
		return true;
	}
	
	/**
	 * Timeout is in milliseconds, as Object.wait takes it. Zero is refused because wait(0) would
	 * block until notified, and a negative value makes wait throw IllegalArgumentException.
	 */
	private boolean msgWait(final PropertyBag body, final PropertyBag response) {
		int timeout = body.getInt("Timeout", 0);
		if (0 == timeout) {
			response.setError("Must specify timeout");
			return false;
		}
		if (!sleep(timeout)) {
			response.setError("Interrupted");
			return false;
		}
		return true;
	}
	
	public void Pause() {
		paused = true;
		return;
	}

	/**
	 * An interrupt or an early wake-up only ends the wait sooner. The result is false only when
	 * Exit has set stopping.
	 */
	private boolean sleep(int timeout) {
		synchronized (this) {
			try {
				wait(timeout);
			} catch (InterruptedException e) {
			}
		}
		return !stopping;
	}
}
