/*
 * Tests the messaging bridge with ContextService, which writes back the context a work item sees:
 * whether a response is wanted, abort state, impersonation, user name and logging NDC. Requests go
 * through MessageHandler.SendMsg or PostMsg. A posted message gets no response, so the service
 * puts its context on a shared blocking queue that the test polls. Other tests cover start rules,
 * streamed response fragments, NDC joining, log line format, queue references that wait for a late
 * service, readiness reporting and node-manager connects.
 */
package net.calvero.workspace.windowsagent.orchestrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vdi.logger.NDC;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MessagingTest {
	private static final String QUEUE = "Context";
	/**
	 * The service thread fills this for "post" messages and the test thread reads it; the blocking
	 * queue lets the test wait for work that finishes after PostMsg has returned.
	 */
	private static final BlockingQueue<PropertyBag> posted = new LinkedBlockingQueue<PropertyBag>();

	/** Reports its work item's context; streams as many fragments as asked for. */
	public static class ContextService implements IService {
		/**
		 * Returning true from Init and Exit lets the framework start and stop the service, and
		 * Pause and Continue have nothing to do.
		 */
		public boolean Init(String serviceName) {
			return true;
		}

		public boolean Exit() {
			return true;
		}

		public void Pause() {
		}

		public void Continue() {
		}

		public WorkItem CreateWorkItem() {
			return new WorkItem() {
				@Override
				public boolean MessageHandler(String hint, PropertyBag body, PropertyBag response) {
					// For a post the context goes into a fresh bag that is put on the queue, since
					// the sender gets no response back; every other hint writes into the response.
					PropertyBag context = "post".equals(hint) ? new PropertyBag() : response;
					context.addBool("wantResponse", wantResponse());
					context.addBool("aborted", isAborted());
					// Impersonate's result is recorded, and RevertToSelf undoes it before the
					// handler goes on.
					context.addBool("impersonated", Impersonate());
					RevertToSelf();
					context.add("user", UserDomainName());
					// The NDC joined with a space is the one the sender had pushed, as the test
					// that pushes "outer" shows.
					context.add("ndc", sysmsg.getNDC(" "));
					// The fragment count comes from the body's "fragments" value, defaulting to 0,
					// so hints without it stream nothing; each fragment carries its index.
					for (int i = 0; i < body.getInt("fragments", 0); i++) {
						PropertyBag fragment = new PropertyBag();
						fragment.addInt("n", i);
						SendResponseFragment(fragment);
					}
					if ("post".equals(hint)) {
						posted.add(context);
					}
					return true;
				}
			};
		}
	}

	@BeforeAll
	static void start() {
		// startServiceByRef takes the service class itself rather than a class path.
		assertTrue(MessageHandler.startServiceByRef(QUEUE, ContextService.class));
	}

	@Test
	void servicesStartOnlyOncePerQueueAndOnlyForRealClasses() {
		// A class path that cannot be loaded fails the start, and so does a second start on a
		// queue that already has a service.
		assertFalse(MessageHandler.startService("Missing", "no/such/Service"));
		assertFalse(MessageHandler.startServiceByRef(QUEUE, ContextService.class));
		assertEquals(MessageHandler.MsgNoQueueHandler,
				MessageHandler.SendMsg("nobody", "ping", new PropertyBag(), new PropertyBag()));
	}

	@Test
	void aWorkItemKnowsItsContext() {
		PropertyBag resp = new PropertyBag();
		// The NDC pushed by the sender is carried to the service thread. It is popped in finally
		// so later tests start with an empty stack, which getNDCJoinsTheStackAndLeavesIt relies
		// on.
		NDC.push("outer");
		try {
			assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg(QUEUE, "context", new PropertyBag(), resp));
		} finally {
			NDC.pop();
		}
		assertTrue(resp.getBool("wantResponse", false));
		assertFalse(resp.getBool("aborted", true));
		assertTrue(resp.getBool("impersonated", false));
		assertTrue(resp.get("user", "").endsWith("\\" + System.getProperty("user.name")), resp.get("user", ""));
		assertEquals("outer", resp.get("ndc", null));
	}

	@Test
	void aPostedMessageArrivesWithoutWantingAResponse() throws Exception {
		NDC.push("poster");
		try {
			MessageHandler.PostMsg(QUEUE, "post", new PropertyBag());
		} finally {
			NDC.pop();
		}
		// poll returns null if nothing arrives within 10 seconds.
		PropertyBag context = posted.poll(10, TimeUnit.SECONDS);
		assertFalse(context.getBool("wantResponse", true));
		assertEquals("poster", context.get("ndc", null), "the sender's NDC is in force");
	}

	@Test
	void aStreamedResponseArrivesInOrderWithItsClient() {
		final Object client = new Object();
		final List<PropertyBag> fragments = new ArrayList<PropertyBag>();
		// The receiver is called once per fragment, with the client object given to SendMsg,
		// compared by identity.
		IResponseFragment receiver = new IResponseFragment() {
			public void ProcessResponseFragment(PropertyBag fragment, Object userNotificationClient) {
				assertSame(client, userNotificationClient);
				fragments.add(fragment);
			}
		};
		PropertyBag bag = new PropertyBag();
		bag.addInt("fragments", 3);
		PropertyBag resp = new PropertyBag();
		assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg(QUEUE, "stream", bag, resp, receiver, client));
		// All fragments are delivered before SendMsg returns, in the order sent: n = 0, 1, 2.
		assertEquals(3, fragments.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(i, fragments.get(i).getInt("n", -1));
		}
		assertTrue(resp.getBool("wantResponse", false));
		// A body that asks for fragments still returns MsgOk when no receiver is given.
		assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg(QUEUE, "unasked", bag, new PropertyBag()));
	}

	@Test
	void getNDCJoinsTheStackAndLeavesIt() {
		// With nothing pushed, getNDC returns null rather than an empty string.
		assertNull(sysmsg.getNDC());
		NDC.push("a");
		NDC.push("b");
		try {
			assertEquals("a b", sysmsg.getNDC(" "));
			// Without a separator the entries are joined with a NUL character, and reading the NDC
			// leaves the stack at depth 2 with "b" on top.
			assertEquals("a\0b", sysmsg.getNDC());
			assertEquals(2, NDC.getDepth());
			assertEquals("b", NDC.pop());
		} finally {
			NDC.pop();
		}
	}

	@Test
	void logLinesCarryTheLevelNDCAndText() {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Stderr is swapped for an autoflushing capture so the log lines can be read, and the
		// original stream is put back in finally.
		System.setErr(new PrintStream(out, true));
		NDC.push("ctx");
		try {
			sysmsg.fatalerror("one");
			sysmsg.error("two");
			sysmsg.event("three");
			sysmsg.log("four");
			sysmsg.trace("five");
		} finally {
			NDC.pop();
			System.setErr(err);
		}
		// Each level writes one line of the form LEVEL [ndc] text, and \R splits on any line
		// ending.
		String[] lines = out.toString().split("\\R");
		assertEquals("FATAL [ctx] one", lines[0]);
		assertEquals("ERROR [ctx] two", lines[1]);
		assertEquals("EVENT [ctx] three", lines[2]);
		assertEquals("LOG [ctx] four", lines[3]);
		assertEquals("TRACE [ctx] five", lines[4]);
	}

	@Test
	void aQueueRefWaitsForItsQueue() throws Exception {
		PropertyBag resp = new PropertyBag();
		// No service ever starts on "Never", so after the 100 ms wait the send returns
		// MsgNoQueueHandler, and the same code is set as the response's error.
		FrameworkQueueRef never = new FrameworkQueueRef("Never", 100);
		assertEquals(MessageHandler.MsgNoQueueHandler, never.SendMsg("ping", new PropertyBag(), resp));
		assertEquals(MessageHandler.MsgNoQueueHandler, resp.getError());

		FrameworkQueueRef later = new FrameworkQueueRef("Later", 10000);
		// The service is started on another thread while SendMsg waits, and the ref's 10000 wait
		// lets the send succeed once "Later" has a handler.
		Thread starter = new Thread(() -> MessageHandler.startServiceByRef("Later", ContextService.class));
		starter.start();
		assertEquals(MessageHandler.MsgOk, later.SendMsg("context", new PropertyBag(), resp));
		assertEquals("Later", later.getName());
		starter.join();
	}

	@Test
	void aReadyServiceIsReported() throws Exception {
		LifeCycle.serviceReady("ReadyService");
		// The ready state is polled every 10 ms, up to 500 times (about five seconds), before the
		// assertion.
		for (int i = 0; i < 500 && StandInFramework.getServiceState("ReadyService") == null; i++) {
			Thread.sleep(10);
		}
		assertEquals("READY", StandInFramework.getServiceState("ReadyService"));
	}

	@Test
	void theNodeManagerConnects() {
		// Connects with default and with explicit arguments are all expected to report true.
		assertTrue(MessageHandler.connectWSNM());
		assertTrue(MessageHandler.connectWSNM("tcp", "localhost", "user", "secret"));
		assertTrue(MessageHandler.connectWSWC());
	}
}
