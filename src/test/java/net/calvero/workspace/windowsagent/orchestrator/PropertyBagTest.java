/*
 * Tests PropertyBag, an ordered list of named items that each hold a string, a nested bag or a
 * binary buffer. Single lookups ignore case and take the first matching item, list getters collect
 * every match, and typed getters parse the stored string or fall back to a default. Further tests
 * cover the error fields and how they are formatted with a send result, deep copies,
 * limitedCompare, conversion to and from maps, binary buffers and toString.
 */
package net.calvero.workspace.windowsagent.orchestrator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PropertyBagTest {

	/**
	 * Arguments alternate name, value, so their count must be even.
	 */
	private static PropertyBag bag(String... namesAndValues) {
		PropertyBag bag = new PropertyBag();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			bag.add(namesAndValues[i], namesAndValues[i + 1]);
		}
		return bag;
	}

	@Test
	void namesIgnoreCaseAndTheFirstDuplicateWins() {
		// Two strings and a bag end up under one name in three different cases.
		PropertyBag bag = bag("Name", "a", "NAME", "b");
		bag.addBag("name", bag("x", "1"));
		assertEquals("a", bag.get("nAmE", null));
		assertEquals("a", bag.find("name").value);
		// getAll and getValues list only the string items, skipping the bag, in insertion order.
		assertEquals(Arrays.asList("a", "b"), bag.getAll("name"));
		assertEquals(Arrays.asList("a", "b"), bag.getValues("NAME"));
		assertEquals(1, bag.getBags("Name").size());
		// getBag looks only at the first match, which is a string, so it returns null even though
		// a bag of that name exists.
		assertNull(bag.getBag("name"), "the first match is a value, not a bag");

		// set replaces the first match in place, giving [c, b].
		bag.set("name", "c");
		assertEquals(Arrays.asList("c", "b"), bag.getAll("name"));
		// With false only the first match is removed, leaving "b"; with true every match goes, the
		// bag included, so the size drops to 0.
		bag.remove("NAME", false);
		assertEquals("b", bag.get("name", null));
		bag.remove("name", true);
		assertEquals(0, bag.size());
		assertFalse(bag.contains("name"));
	}

	@Test
	void typedValuesFallBackToTheirDefaults() {
		PropertyBag bag = new PropertyBag();
		assertEquals(7, bag.getInt("i", 7));
		assertEquals(8L, bag.getLong("l", 8L));
		assertTrue(bag.getBool("b", true));
		assertEquals("d", bag.get("s", "d"));
		bag.setInt("i", -3);
		bag.setLong("l", 1L << 40);
		bag.setBool("b", false);
		// The item named "s" is a bag, not a string, so get still returns the default.
		bag.addBag("s", new PropertyBag());
		assertEquals(-3, bag.getInt("I", 0));
		assertEquals(1L << 40, bag.getLong("L", 0));
		assertFalse(bag.getBool("B", true));
		assertEquals("d", bag.get("s", "d"), "a bag is not a string");
		bag.set("i", "x");
		// A non-numeric string is not replaced by the default; getInt throws
		// NumberFormatException.
		assertThrows(NumberFormatException.class, () -> bag.getInt("i", 0));
	}

	@Test
	void errorsAndTheirText() {
		PropertyBag bag = bag("other", "1");
		// With no error set, getError is 0, formatError gives "" for MsgOk, and gives "Unspecified
		// error" for MsgError.
		assertEquals(0, bag.getError());
		assertEquals("", bag.formatError(MessageHandler.MsgOk));
		assertEquals("Unspecified error", bag.formatError(MessageHandler.MsgError));

		// setError with only text empties the bag, sets code -1 and stores the text.
		bag.setError("went wrong");
		assertFalse(bag.contains("other"), "setError clears the bag");
		assertEquals(-1, bag.getError());
		assertEquals("went wrong", bag.getErrorText());
		assertEquals("went wrong", bag.formatError(MessageHandler.MsgError));
		// Code -1 with empty text formats as "Unspecified error" even for MsgOk, so a set error
		// code is reported whatever the result.
		bag.setError(-1, "");
		assertEquals("Unspecified error", bag.formatError(MessageHandler.MsgOk));

		bag.setError(5, "bad");
		assertEquals(5, bag.getError());
		// Any code other than -1 is shown as " - ErrorCode = 5" after the text, or alone when the
		// text is empty.
		assertEquals("bad - ErrorCode = 5", bag.formatError(MessageHandler.MsgError));
		bag.setError(5, "");
		assertEquals("ErrorCode = 5", bag.formatError(MessageHandler.MsgOk));

		String[] names = { "MsgRoutingFailed", "MsgNoQueueHandler", "MsgNotAuthorized", "MsgTimeout",
				"MsgCancelled", "MsgShuttingDown", "MsgQueuePaused", "MsgSizeTooBig" };
		// These result constants are consecutive, so result - MsgRoutingFailed indexes the names
		// array; each formats as its own name even though the bag still holds code 5.
		for (int result = MessageHandler.MsgRoutingFailed; result <= MessageHandler.MsgSizeTooBig; result++) {
			assertEquals(names[result - MessageHandler.MsgRoutingFailed], bag.formatError(result));
		}
		// A result outside the known set formats as "Unknown SendMsgResult = " followed by the
		// number.
		assertEquals("Unknown SendMsgResult = 42", bag.formatError(42));
	}

	@Test
	void aCopyIsIndependentOfItsSource() {
		PropertyBag source = bag("a", "1");
		source.addBag("sub", bag("b", "2"));
		// The copy constructor copies nested bags too, so changing the copy's values, its sub-bag
		// or its size leaves the source alone.
		PropertyBag copy = new PropertyBag(source);
		copy.set("a", "changed");
		copy.getBag("sub").set("b", "changed");
		copy.add("c", "3");
		assertEquals("1", source.get("a", null));
		assertEquals("2", source.getBag("sub").get("b", null));
		assertEquals(2, source.size());
	}

	@Test
	void limitedCompareLooksAtValuesSubBagsAndSize() {
		PropertyBag one = bag("a", "1");
		one.addBag("sub", bag("b", "2"));
		PropertyBag two = bag("A", "1");
		two.addBag("SUB", bag("b", "2"));
		// Names match without regard to case, sub-bags compare by content, and null compares as
		// false.
		assertTrue(one.limitedCompare(two));
		assertFalse(one.limitedCompare(null));

		two.getBag("sub").set("b", "3");
		assertFalse(one.limitedCompare(two), "sub-bag value differs");
		two.getBag("sub").set("b", "2");
		two.set("a", "9");
		assertFalse(one.limitedCompare(two), "value differs");
		// set stores null as a value, and null against "1" counts as a difference.
		two.set("a", null);
		assertFalse(one.limitedCompare(two), "only one value is null");
		two.set("a", "1");
		two.set("sub", "not a bag");
		assertFalse(one.limitedCompare(two), "bag against value");
		PropertyBag three = bag("a", "1");
		three.addBag("a2", new PropertyBag());
		three.add("x", "y");
		// three matches "a" but has three items against two, so the size difference alone fails
		// the comparison.
		assertFalse(one.limitedCompare(three), "size differs");
		// Equal sizes with a name present on only one side also fail.
		assertFalse(bag("a", "1", "b", "2").limitedCompare(bag("a", "1", "c", "2")), "name missing");
	}

	@Test
	void mapsInAndOut() {
		Map<String, Object> inner = new LinkedHashMap<String, Object>();
		inner.put("x", "1");
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("s", "v");
		map.put("m", inner);
		map.put("b", ByteBuffer.wrap(new byte[] { 1, 2 }));
		map.put("skipped", Integer.valueOf(3));
		map.put("null", null);
		// From a map, strings become values, nested maps become bags and ByteBuffers become
		// binaries; the Integer and the null entry are dropped, leaving 3 items.
		PropertyBag bag = new PropertyBag(map);
		assertEquals(3, bag.size());
		assertEquals("1", bag.getBag("m").get("x", null));
		assertArrayEquals(new byte[] { 1, 2 }, bag.getBinaryByteArray("b"));

		bag.add("s", "second");
		// With a second "s" added, toMap still holds the first value, "v".
		Map<String, Object> out = bag.toMap();
		assertEquals("v", out.get("s"));
		// Sub-bags come back as maps equal to the original inner map, and binaries come back as
		// ByteBuffer.
		assertEquals(inner, out.get("m"));
		assertTrue(out.get("b") instanceof ByteBuffer);

		// With false, toStringMap keeps only string items; with true, sub-bags are included in
		// their toString form.
		Map<String, String> strings = bag.toStringMap(false);
		assertEquals("v", strings.get("s"));
		assertFalse(strings.containsKey("m"));
		assertFalse(strings.containsKey("b"));
		assertEquals("{ x=1 }", bag.toStringMap(true).get("m"));
	}

	@Test
	void binariesReadBackWhole() {
		PropertyBag bag = new PropertyBag();
		byte[] bytes = { 9, 8, 7 };
		bag.addBinary("bin", bytes);
		assertTrue(bag.isBinary("BIN"));
		// addBinary stores a direct buffer positioned at its start, so all 3 bytes remain to be
		// read.
		assertTrue(bag.getBinary("bin").isDirect());
		assertEquals(3, bag.getBinary("bin").remaining(), "the copy is readable from its start");
		assertArrayEquals(bytes, bag.getBinaryByteArray("bin"));
		// Reading the bytes does not move the stored buffer, so a second read gives the same
		// bytes.
		assertArrayEquals(bytes, bag.getBinaryByteArray("bin"), "a second read sees the same bytes");
		bag.setBinary("bin", new byte[] { 1 });
		assertArrayEquals(new byte[] { 1 }, bag.getBinaryByteArray("bin"));
		bag.set("bin", "text");
		// Once the name holds text, getBinaryByteArray returns null.
		assertNull(bag.getBinaryByteArray("bin"));
		List<PropertyItem> items = bag.getElements();
		// set turned the first element into a value item in place.
		assertTrue(items.get(0).isValue());
	}

	@Test
	void toStringShowsNestedItems() {
		PropertyBag bag = bag("a", "1");
		bag.addBag("sub", bag("b", "2"));
		// Items print as name=value, separated by ", " inside braces, with sub-bags nested the
		// same way.
		assertEquals("{ a=1, sub={ b=2 } }", bag.toString());
	}
}
