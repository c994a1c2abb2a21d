/*
 * Tests how AnnotatedServiceOperation.configure fills public fields marked @ParameterMapping from
 * a PropertyBag, and how getName reads @Cmdlet. Small subclasses each declare one set of fields:
 * every supported type, a required parameter, and three unsupported declarations. Mapping failures
 * come out as AnnotatedServiceException, with a message that names the parameter and the reason.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation.Cmdlet;
import net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation.ParameterMapping;
import net.calvero.workspace.windowsagent.orchestrator.utils.OrchStringConverter;

import org.junit.jupiter.api.Test;

class AnnotatedServiceOperationTest {

	/**
	 * doWork is empty because only configure and getName are under test.
	 */
	abstract static class Op extends AnnotatedServiceOperation {
		@Override
		public void doWork(PropertyBag params, PropertyBag response) {
		}
	}

	@Cmdlet(Verb = "Get", Noun = "Everything")
	public static class AllTypes extends Op {
		@ParameterMapping("flag") public Boolean flag;
		@ParameterMapping("text") public String text;
		@ParameterMapping("number") public Integer number;
		@ParameterMapping("names") public List<String> names;
		@ParameterMapping("bags") public List<PropertyBag> bags;
		@ParameterMapping("when") public Date when;
		@ParameterMapping("bag") public PropertyBag bag;
		/**
		 * Has an initial value and no matching parameter, showing that configure leaves unmatched
		 * fields as they are.
		 */
		@ParameterMapping("absent") public String absent = "kept";
	}

	/**
	 * OperationName wins over Verb when both are given.
	 */
	@Cmdlet(OperationName = "needsId", Verb = "Ignored")
	public static class Required extends Op {
		@ParameterMapping(value = "id", Required = true) public Integer id;
	}

	public static class RawList extends Op {
		/**
		 * A raw List gives the mapper no element type to convert to.
		 */
		@ParameterMapping("list") @SuppressWarnings("rawtypes") public List list;
	}

	public static class OddType extends Op {
		/**
		 * Long is not one of the mapped types.
		 */
		@ParameterMapping("odd") public Long odd;
	}

	public static class OddList extends Op {
		/**
		 * Only List element types the mapper knows are accepted, and Integer is not one of them.
		 */
		@ParameterMapping("list") public List<Integer> list;
	}

	@Test
	void everySupportedTypeIsMapped() throws Exception {
		PropertyBag params = new PropertyBag();
		// The name is given in upper case, and the field is still set, so mapping ignores case.
		params.add("FLAG", "true");
		params.add("text", "hello");
		params.add("number", "42");
		params.add("names", "a");
		// Repeating a name fills a List<String> with every value in order.
		params.add("names", "b");
		PropertyBag one = new PropertyBag();
		one.add("x", "1");
		params.addBag("bags", one);
		// The empty bag counts too, so the bag list has 2 entries.
		params.addBag("bags", new PropertyBag());
		params.add("when", "2022-03-04-05:06:07");
		params.addBag("bag", one);
		AllTypes op = new AllTypes();
		op.configure(params);
		assertTrue(op.flag);
		assertEquals("hello", op.text);
		assertEquals(42, op.number);
		assertEquals(Arrays.asList("a", "b"), op.names);
		assertEquals(2, op.bags.size());
		assertEquals(OrchStringConverter.parseDate("2022-03-04-05:06:07"), op.when);
		assertEquals("1", op.bag.get("x", null));
		assertEquals("kept", op.absent);
	}

	@Test
	void missingOrUnparsableValuesAreRefused() {
		AnnotatedServiceException e = assertThrows(AnnotatedServiceException.class,
				() -> new Required().configure(new PropertyBag()));
		// A Required parameter that is absent is refused before anything else is checked.
		assertEquals("Required parameter id not found in request.", e.getMessage());

		PropertyBag params = new PropertyBag();
		params.add("id", "twelve");
		e = assertThrows(AnnotatedServiceException.class, () -> new Required().configure(params));
		// A value that cannot be parsed is reported with the parameter name and the bad value.
		assertTrue(e.getMessage().startsWith("Could not map parameter id. "), e.getMessage());
		assertTrue(e.getMessage().contains("twelve"), e.getMessage());

		PropertyBag date = new PropertyBag();
		// Month 13 is refused rather than rolled over.
		date.add("when", "2022-13-01-00:00:00");
		e = assertThrows(AnnotatedServiceException.class, () -> new AllTypes().configure(date));
		assertEquals("Could not map parameter when. The parameter value was not in the expected Date format.",
				e.getMessage());
	}

	@Test
	void unsupportedFieldTypesAreRefused() {
		PropertyBag params = new PropertyBag();
		params.add("list", "x");
		params.add("odd", "1");
		assertEquals("Could not map parameter list. The list field is not parameterized.",
				assertThrows(AnnotatedServiceException.class, () -> new RawList().configure(params)).getMessage());
		assertEquals("Could not map parameter odd. Unexpected parameter type: java.lang.Long",
				assertThrows(AnnotatedServiceException.class, () -> new OddType().configure(params)).getMessage());
		assertEquals("Could not map parameter list. Unexpected List type: class java.lang.Integer",
				assertThrows(AnnotatedServiceException.class, () -> new OddList().configure(params)).getMessage());
	}

	@Test
	void theNameComesFromTheCmdlet() {
		// Without OperationName the name is Verb then Noun, "Get" + "Everything"; with no @Cmdlet
		// it is null; and the factory reports the same name as its class.
		assertEquals("GetEverything", new AllTypes().getName());
		assertEquals("needsId", new Required().getName());
		assertNull(new RawList().getName());
		assertEquals("needsId", new AnnotatedServiceOpFactory(Required.class).getName());
	}
}
