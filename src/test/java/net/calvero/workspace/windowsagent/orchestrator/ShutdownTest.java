/*
 * Runs ShutdownHandler while two requests are in progress and checks what each one gets back. A
 * JniTest wait ends with error "Interrupted". AbortableService's handler ends once the framework
 * calls its AbortHandler and returns Ok with isAborted true. The service's Exit must have run, and
 * after bridgeShutdown a send is refused with MsgShuttingDown. Sender threads, a latch and
 * volatile flags carry state between the test thread and the framework's threads.
 */
package net.calvero.workspace.windowsagent.orchestrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Shuts the bridge down, so it has a JVM of its own (Surefire forks one per test class). */
class ShutdownTest {
	/**
	 * Set by Exit on a framework thread and read by the test thread, so it is volatile.
	 */
	private static volatile boolean exited = false;
	/**
	 * Counted down once the work item is running, so shutdown does not start before the work is in
	 * progress.
	 */
	private static final CountDownLatch working = new CountDownLatch(1);

	/** Its work runs until the framework calls its AbortHandler. */
	public static class AbortableService implements IService {
		public boolean Init(String serviceName) {
			return true;
		}

		public boolean Exit() {
			exited = true;
			return true;
		}

		public void Pause() {
		}

		public void Continue() {
		}

		public WorkItem CreateWorkItem() {
			return new WorkItem() {
				// Written by AbortHandler on another thread while MessageHandler spins on it, so
				// it is volatile.
				private volatile boolean abortHandled = false;

				@Override
				public void AbortHandler() {
					abortHandled = true;
				}

				@Override
				public boolean MessageHandler(String hint, PropertyBag body, PropertyBag response) {
					working.countDown();
					// The spin ends when the abort arrives or after 10 seconds, so a missed abort
					// makes the handler return false instead of hanging.
					long end = System.currentTimeMillis() + 10000;
					while (!abortHandled && System.currentTimeMillis() < end) {
						Thread.onSpinWait();
					}
					response.addBool("aborted", isAborted());
					// The result is true only when the abort was seen, which the test then sees as
					// MsgOk.
					return abortHandled;
				}
			};
		}
	}

	private static Thread sender(String queue, String hint, PropertyBag bag, PropertyBag resp, AtomicInteger result) {
		// Each send runs on its own thread because it blocks until answered; the result starts at
		// -1, so a send that never finished shows as a mismatch.
		Thread sender = new Thread(() -> result.set(MessageHandler.SendMsg(queue, hint, bag, resp)));
		sender.start();
		return sender;
	}

	@Test
	void shutdownAbortsWorkExitsServicesAndRefusesMessages() throws Exception {
		assertTrue(MessageHandler.startService("JniTest", "com/vmware/vdi/orchestratorj/utils/JniTestService"));
		assertTrue(MessageHandler.startServiceByRef("Abortable", AbortableService.class));
		PropertyBag waitBag = new PropertyBag();
		waitBag.addInt("Timeout", 60000);
		PropertyBag waitResp = new PropertyBag();
		AtomicInteger waitResult = new AtomicInteger(-1);
		Thread waiter = sender("JniTest", "wait", waitBag, waitResp, waitResult);
		PropertyBag abortResp = new PropertyBag();
		AtomicInteger abortResult = new AtomicInteger(-1);
		Thread aborted = sender("Abortable", "work", new PropertyBag(), abortResp, abortResult);
		assertTrue(working.await(10, TimeUnit.SECONDS));
		// Polls until the waiting sender thread is in a timed wait, as a sign that its request is
		// in flight before shutdown begins.
		while (waiter.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}

		// run is called directly here rather than through a JVM shutdown hook.
		new ShutdownHandler().run();
		waiter.join(10000);
		aborted.join(10000);
		assertEquals(MessageHandler.MsgError, waitResult.get());
		assertEquals("Interrupted", waitResp.getErrorText());
		assertEquals(MessageHandler.MsgOk, abortResult.get());
		assertTrue(abortResp.getBool("aborted", false));
		assertTrue(exited);

		// After bridgeShutdown, a send to a queue that had a service returns MsgShuttingDown.
		MessageHandler.bridgeShutdown();
		assertEquals(MessageHandler.MsgShuttingDown,
				MessageHandler.SendMsg("JniTest", "ping", new PropertyBag(), new PropertyBag()));
	}
}
