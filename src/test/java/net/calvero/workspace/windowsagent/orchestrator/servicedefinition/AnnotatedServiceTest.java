/*
 * Runs an AnnotatedService subclass on the "Annotated" queue and checks its dispatch. A message's
 * hint names an operation, which is configured from the body before its doWork fills the response.
 * Hints that match no registered operation go to the LegacyOperations handler. Registering a
 * duplicate or nameless operation makes the service fail to start. The last test calls Init and
 * Exit directly to show that a torn-down service stops handling operations.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition;

import static net.calvero.workspace.windowsagent.orchestrator.MessageHandler.MsgError;
import static net.calvero.workspace.windowsagent.orchestrator.MessageHandler.MsgOk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation.Cmdlet;
import net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation.ParameterMapping;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AnnotatedServiceTest {
	private static final String QUEUE = "Annotated";

	@Cmdlet(Verb = "Get", Noun = "User")
	public static class GetUser extends AnnotatedServiceOperation {
		@ParameterMapping(value = "prefix", Required = true) public String prefix;

		@Override
		public void doWork(PropertyBag params, PropertyBag response) {
			response.add("user", prefix + AnnotatedService.getUserName());
		}
	}

	@Cmdlet(OperationName = "Sum")
	public static class Sum extends AnnotatedServiceOperation {
		@ParameterMapping("values") public List<String> values;
		/**
		 * Falls back to 0 when no start is sent, and a start from an earlier message does not
		 * carry over.
		 */
		@ParameterMapping("start") public Integer start = 0;

		@Override
		public void doWork(PropertyBag params, PropertyBag response) {
			int sum = start;
			for (String value : values) {
				sum += Integer.parseInt(value);
			}
			response.addInt("sum", sum);
		}
	}

	public static class Nameless extends Sum {
	}

	public static class TestService extends AnnotatedService {
		@Override
		public void registerOperations() throws AnnotatedServiceException {
			registerOpFactory(new AnnotatedServiceOpFactory(GetUser.class));
			registerOpFactory(new AnnotatedServiceOpFactory(Sum.class));
		}

		@Override
		public LegacyOperations getLegacy() {
			// Gets the hint as the operation name and echoes it under "legacy".
			return (operation, params, response) -> {
				response.add("legacy", operation);
				return true;
			};
		}

		@Override
		public String getName() {
			return "TestService";
		}
	}

	/**
	 * Registers GetUser a second time, which registration refuses.
	 */
	public static class DuplicateService extends TestService {
		@Override
		public void registerOperations() throws AnnotatedServiceException {
			super.registerOperations();
			registerOpFactory(new AnnotatedServiceOpFactory(GetUser.class));
		}
	}

	/**
	 * Nameless has no name of its own, as its refusal shows, so registering it fails.
	 */
	public static class NamelessService extends TestService {
		@Override
		public void registerOperations() throws AnnotatedServiceException {
			registerOpFactory(new AnnotatedServiceOpFactory(Nameless.class));
		}
	}

	@BeforeAll
	static void start() {
		assertTrue(MessageHandler.startServiceByRef(QUEUE, TestService.class));
	}

	private static PropertyBag send(String operation, PropertyBag params, int expected) {
		PropertyBag resp = new PropertyBag();
		assertEquals(expected, MessageHandler.SendMsg(QUEUE, operation, params, resp), resp.toString());
		return resp;
	}

	@Test
	void operationsDispatchByNameIgnoringCase() {
		PropertyBag params = new PropertyBag();
		params.add("values", "1");
		params.add("values", "2");
		params.add("START", "10");
		// "sUM" matches Sum and "START" maps to start: 1 + 2 + 10 = 13.
		assertEquals(13, send("sUM", params, MsgOk).getInt("sum", 0));
		params.remove("start", true);
		// Without start the sum is 0 + 1 + 2 = 3, so a fresh operation is built for each message.
		assertEquals(3, send("Sum", params, MsgOk).getInt("sum", 0), "a fresh operation for every message");
	}

	@Test
	void theOperationSeesTheSendersUser() {
		PropertyBag params = new PropertyBag();
		params.add("prefix", "user:");
		String user = send("GETUSER", params, MsgOk).get("user", "");
		assertTrue(user.startsWith("user:") && user.endsWith("\\" + System.getProperty("user.name")), user);
	}

	@Test
	void aMissingRequiredParameterIsAnError() {
		// configure's error message becomes the error text of the MsgError response.
		assertEquals("Required parameter prefix not found in request.",
				send("GetUser", new PropertyBag(), MsgError).getErrorText());
	}

	@Test
	void otherNamesGoToTheLegacyHandler() {
		assertEquals("Other", send("Other", new PropertyBag(), MsgOk).get("legacy", null));
	}

	@Test
	void duplicateOrNamelessOperationsAreRefused() {
		// A failed registerOperations makes the start return false and leaves the queue without a
		// handler.
		assertFalse(MessageHandler.startServiceByRef("Duplicate", DuplicateService.class));
		assertFalse(MessageHandler.startServiceByRef("Nameless", NamelessService.class));
		assertEquals(MessageHandler.MsgNoQueueHandler,
				MessageHandler.SendMsg("Duplicate", "Sum", new PropertyBag(), new PropertyBag()));
	}

	@Test
	void exitTearsDown() {
		TestService service = new TestService();
		assertTrue(service.Init("Torn"));
		assertTrue(service.Exit());
		PropertyBag resp = new PropertyBag();
		// After Exit, a new work item refuses an operation it used to know, returning false with a
		// non-zero error code.
		assertFalse(service.CreateWorkItem().MessageHandler("Sum", new PropertyBag(), resp));
		assertNotEquals(0, resp.getError());
	}
}
