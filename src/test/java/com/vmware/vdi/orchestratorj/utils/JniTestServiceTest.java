/*
 * Exercises a message service that is loaded by class path into the "JniTest" queue. Each hint
 * goes through MessageHandler.SendMsg, and the test checks both the result code and the response
 * bag. The service is started once for the whole class, so every test shares it and any state it
 * keeps, such as the junk list that grows across addjunk calls. The tests cover echo of values,
 * sub-bags and binaries, that junk list, timed waits, exceptions turned into errors, nested sends,
 * pausing and broadcasts.
 */
package com.vmware.vdi.orchestratorj.utils;

import static net.calvero.workspace.windowsagent.orchestrator.MessageHandler.MsgError;
import static net.calvero.workspace.windowsagent.orchestrator.MessageHandler.MsgOk;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.StandInFramework;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JniTestServiceTest {
	/**
	 * Every send and broadcast in the class targets this queue, except the one broadcast that is
	 * meant to be ignored.
	 */
	private static final String QUEUE = "JniTest";

	@BeforeAll
	static void start() {
		// A false result here fails the whole class before any test runs, which is what happens
		// when the class path cannot be loaded or the queue already has a service.
		assertTrue(MessageHandler.startService(QUEUE, "com/vmware/vdi/orchestratorj/utils/JniTestService"));
	}

	private static PropertyBag bag(String name, String value) {
		PropertyBag bag = new PropertyBag();
		bag.add(name, value);
		return bag;
	}

	/** Sends and checks the result, returning the response. */
	private static PropertyBag send(String hint, PropertyBag bag, int expected) {
		PropertyBag resp = new PropertyBag();
		// The response is put into the failure message, so a wrong result code also shows the
		// error text the service wrote.
		assertEquals(expected, MessageHandler.SendMsg(QUEUE, hint, bag, resp), hint + ": " + resp);
		return resp;
	}

	@Test
	void pingAndUnknownHints() {
		send("PING", new PropertyBag(), MsgOk);
		// "PING" here and "ping" in the pause test both succeed, while an unrecognised hint comes
		// back as MsgError with the hint named in the text.
		assertEquals("Unknown message: bogus", send("bogus", new PropertyBag(), MsgError).formatError(MsgError));
	}

	@Test
	void echoGivesBackEveryKindOfItem() {
		PropertyBag bag = bag("value", "1");
		bag.addBag("sub", bag("inner", "2"));
		bag.addBinary("bin", new byte[] { 1, 2, 3 });
		PropertyBag resp = send("echo", bag, MsgOk);
		assertTrue(bag.limitedCompare(resp), resp.toString());
		assertEquals("2", resp.getBag("sub").get("inner", null));
		assertArrayEquals(new byte[] { 1, 2, 3 }, resp.getBinaryByteArray("bin"));
	}

	@Test
	void junk() {
		// Clearing first puts the list at zero whatever an earlier run left in it, and a null body
		// is accepted.
		assertEquals(0, send("clearjunk", null, MsgOk).getInt("size", -1));
		for (int i = 1; i <= 3; i++) {
			assertEquals(i, send("addjunk", bag("n", "" + i), MsgOk).getInt("size", -1));
		}
		// The list goes from 3 entries to 9, which matches two extra copies of the three entries
		// appended in order.
		assertEquals(9, send("duplicatejunk", bag("count", "2"), MsgOk).getInt("size", -1));
		PropertyBag junk = send("getjunk", null, MsgOk);
		assertEquals(9, junk.getBags("junk").size());
		// Index 8 is the last entry and holds "3", so the final copy keeps the original order.
		assertEquals("3", junk.getBags("junk").get(8).get("n", null));

		PropertyBag sizes = bag("items", "3");
		sizes.addInt("subitems", 2);
		// sizejunk rebuilds the list as 3 items of 2 sub-items each, which is why the item at
		// index 2 has size 2.
		assertEquals(3, send("sizejunk", sizes, MsgOk).getInt("size", -1));
		assertEquals(2, send("getjunk", null, MsgOk).getBags("junk").get(2).size());
		assertEquals(0, send("clearjunk", null, MsgOk).getInt("size", -1));
		send("gc", null, MsgOk);
	}

	@Test
	void waitNeedsATimeout() {
		// Without a Timeout value the wait is refused with this text instead of blocking.
		assertEquals("Must specify timeout", send("wait", new PropertyBag(), MsgError).getErrorText());
		// Timeout is in milliseconds, as the broadcast test shows when 500 takes at least 450 ms.
		send("wait", bag("Timeout", "10"), MsgOk);
	}

	@Test
	void anExceptionBecomesAnErrorResponse() {
		// The exception's message is appended to "Deliberate exception:", and the caller sees
		// MsgError instead of a thrown exception.
		assertEquals("Deliberate exception:boom", send("exception", bag("message", "boom"), MsgError).getErrorText());
	}

	@Test
	void nestedSends() {
		PropertyBag bag = bag("NestedHint", "echo");
		bag.add("marker", "m");
		// NestedHint makes the service forward the body to that hint, so the echoed marker comes
		// back.
		assertEquals("m", send("nest", bag, MsgOk).get("marker", null));
		PropertyBag missing = bag("NestedQueue", "nobody");
		// A NestedQueue with no handler reports the result constant's name as the error text.
		assertEquals("MsgNoQueueHandler", send("nest", missing, MsgError).getErrorText());
		assertEquals("Must specify timeout", send("nest", new PropertyBag(), MsgError).getErrorText());
	}

	@Test
	void pausedUntilContinued() {
		// While the queue is paused, the framework answers with error text "Paused".
		StandInFramework.pauseService(QUEUE);
		try {
			assertEquals("Paused", send("ping", null, MsgError).getErrorText());
		} finally {
			// Continuing in finally keeps a failed assertion from leaving the shared queue paused
			// for the other tests.
			StandInFramework.continueService(QUEUE);
		}
		send("ping", null, MsgOk);
	}

	@Test
	void aBroadcastWaitReachesTheService() {
		PropertyBag bag = bag("Timeout", "500");
		long start = System.nanoTime();
		MessageHandler.BroadcastMsg(QUEUE, "wait", bag);
		// BroadcastMsg returns only after the service has waited, so at least 450 ms of the 500 ms
		// timeout must pass; the 50 ms gap allows for timer coarseness.
		assertTrue(System.nanoTime() - start >= 450_000_000L, "the service waited");
		start = System.nanoTime();
		// A broadcast under another name does not reach this service, so it returns well before
		// the timeout.
		MessageHandler.BroadcastMsg("another", "wait", bag);
		assertTrue(System.nanoTime() - start < 450_000_000L, "another event class is ignored");
	}
}
