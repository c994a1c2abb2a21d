/*
 * An ordered list of named items, each holding a string, a nested bag or binary data, used as
 * message body and response. Names may repeat. Lookups by name are linear and case-insensitive and
 * take the first match; add appends, while set overwrites the first match or appends. Numbers and
 * booleans are stored as strings and parsed on read. Errors are kept as ErrorCode and ErrorText
 * entries, which setError writes after clearing and which getError and formatError read.
 */
package net.calvero.workspace.windowsagent.orchestrator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PropertyBag {

	/**
	 * Public, and getElements returns this same list, so callers can change it directly.
	 */
	public ArrayList<PropertyItem> elements;

	public PropertyBag() {
		elements = new ArrayList<PropertyItem>();
	}

	public PropertyBag(int initialCapacity) {
		elements = new ArrayList<PropertyItem>(initialCapacity);
	}

	/**
	 * Builds a new list with a new PropertyItem for each item, so the source list is not shared.
	 */
	public PropertyBag(PropertyBag bag) {
		elements = new ArrayList<PropertyItem>(bag.size());
		for (PropertyItem item : bag.elements) {
			elements.add(new PropertyItem(item));
		}
	}

	/**
	 * A null map gives an empty bag.
	 */
	public PropertyBag(Map<String, ?> map) {
		if (map != null) {
			elements = new ArrayList<PropertyItem>(map.size());
			loadMap(map);
		} else {
			elements = new ArrayList<PropertyItem>();
		}
	}

	public void add(String name, String value) {
		elements.add(new PropertyItem(name, value));
	}

	public void addBag(String name, PropertyBag value) {
		elements.add(new PropertyItem(name, value));
	}

	public void addBinary(String name, ByteBuffer value, boolean allocateCopy) {
		elements.add(new PropertyItem(name, value, allocateCopy));
	}

	public void addBinary(String name, ByteBuffer value) {
		addBinary(name, value, false);
	}

	/**
	 * ByteBuffer.wrap is backed by the array, so later changes to the array show through.
	 */
	public void addBinary(String name, byte[] value) {
		// Convert binary to ByteBuffer
		addBinary(name, ByteBuffer.wrap(value), false);
	}

	// Adds a copy of binary data received from native code, then frees the native reference
	public void addBinaryFromC(String name, ByteBuffer value, long CRef) {
		addBinary(name, value, true);
		binaryResp binOut = new binaryResp();
		binOut.setBinary(CRef, value);
		binOut.free();
	}

	public void addBool(String name, boolean value) {
		add(name, Boolean.toString(value));
	}

	public void addInt(String name, int value) {
		add(name, Integer.toString(value));
	}

	public void addLong(String name, long value) {
		add(name, Long.toString(value));
	}

	public void clear() {
		elements.clear();
	}

	public boolean contains(String name) {
		PropertyItem item = find(name);
		return item != null;
	}

	/**
	 * Matching ignores case, so "errortext" finds "ErrorText"; null when nothing matches.
	 */
	public PropertyItem find(String name) {
		for (PropertyItem item : elements) {
			if (item.name.equalsIgnoreCase(name)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * For MsgOk and MsgError, text is built from the bag. Code -1 gives ErrorText, or "Unspecified
	 * error" if that is empty. A nonzero code with text "Denied" and code 5 gives "Denied -
	 * ErrorCode = 5". Code 0 with no text gives "Unspecified error" for MsgError but "" for MsgOk.
	 * Every other result maps to a fixed name and ignores the bag.
	 */
	public String formatError(int SendMsgResult) {
		String text = "";

		switch (SendMsgResult) {
		case MessageHandler.MsgOk:
		case MessageHandler.MsgError:
			int code = getInt("ErrorCode", 0);
			text = get("ErrorText", "");
			if (code == -1) {
				if (text.length() == 0) {
					text = "Unspecified error";
				}
			} else if (code != 0) {
				if (text.length() != 0) {
					text += " - ";
				}
				text += "ErrorCode = ";
				text += code;
			} else if ((text.length() == 0)
					&& (SendMsgResult != MessageHandler.MsgOk)) {
				text = "Unspecified error";
			}
			break;
		case MessageHandler.MsgRoutingFailed:
			text = "MsgRoutingFailed";
			break;
		case MessageHandler.MsgNoQueueHandler:
			text = "MsgNoQueueHandler";
			break;
		case MessageHandler.MsgNotAuthorized:
			text = "MsgNotAuthorized";
			break;
		case MessageHandler.MsgTimeout:
			text = "MsgTimeout";
			break;
		case MessageHandler.MsgCancelled:
			text = "MsgCancelled";
			break;
		case MessageHandler.MsgShuttingDown:
			text = "MsgShuttingDown";
			break;
		case MessageHandler.MsgQueuePaused:
			text = "MsgQueuePaused";
			break;
		case MessageHandler.MsgSizeTooBig:
			text = "MsgSizeTooBig";
			break;
		default:
			text = "Unknown SendMsgResult = " + SendMsgResult;
			break;
		}
		return text;
	}

	/**
	 * Only the first item of that name is checked; if it is a bag or binary, the default is
	 * returned even when a later item of that name is a string.
	 */
	public String get(String name, String defVal) {
		String value;

		PropertyItem item = find(name);
		if ((item != null) && (item.isValue())) {
			value = item.value;
		} else {
			value = defVal;
		}
		return value;
	}

	/**
	 * Collects every string item of that name in order, unlike get, which stops at the first
	 * match.
	 */
	public List<String> getAll(String name) {
		List<String> result = new ArrayList<String>();
		for (PropertyItem item : elements) {
			if ((item.isValue()) && (item.name.equalsIgnoreCase(name))) {
				result.add(item.value);
			}
		}
		return result;
	}

	public PropertyBag getBag(String name) {
		PropertyItem item = find(name);
		return (item != null) && (item.isBag()) ? item.subbag : null;
	}

	public ByteBuffer getBinary(String name) {
		PropertyItem item = find(name);
		return (item != null) && (item.isBinary()) ? item.binary : null;
	}

	/**
	 * clear() resets position to 0 and limit to capacity without erasing data, so the whole
	 * capacity is copied. A buffer of capacity 16 with limit 4 yields 16 bytes, and its position
	 * is left at 16.
	 */
	public byte[] getBinaryByteArray(String name) {
		byte[] theBytes;
		PropertyItem item = find(name);
		if ((item != null) && (item.isBinary())) {
			item.binary.clear();
			theBytes = new byte[item.binary.capacity()];
			item.binary.get(theBytes, 0, theBytes.length);
			return theBytes;
		}
		return null;
	}

	public List<PropertyBag> getBags(String name) {
		List<PropertyBag> items = new ArrayList<PropertyBag>();
		for (PropertyItem item : elements) {
			if ((item.subbag != null) && (item.name.equalsIgnoreCase(name))) {
				items.add(item.subbag);
			}
		}
		return items;
	}

	public boolean getBool(String name, boolean defVal) {
		String value = get(name, null);
		return (value != null) ? Boolean.parseBoolean(value) : defVal;
	}

	public List<PropertyItem> getElements() {
		return elements;
	}

	/**
	 * If ErrorCode is 0 or missing but ErrorText exists, -1 is returned; setError("x") therefore
	 * reads back as -1.
	 */
	public int getError() {
		int error;

		error = getInt("ErrorCode", 0);
		if ((error == 0) && (contains("ErrorText"))) {
			error = -1;
		}
		return error;
	}

	public String getErrorText() {
		return get("ErrorText", null);
	}

	/**
	 * A missing or non-string item gives defVal, but a string that is not a number makes parseInt
	 * throw NumberFormatException.
	 */
	public int getInt(String name, int defVal) {
		String value = get(name, null);
		return (value != null) ? Integer.parseInt(value) : defVal;
	}

	public long getLong(String name, long defVal) {
		String value = get(name, null);
		return (value != null) ? Long.parseLong(value) : defVal;
	}

	/**
	 * An index at or past size gives null; a negative index makes ArrayList.get throw.
	 */
	public PropertyItem getPropertyItem(int index) {
		PropertyItem item = null;

		if (index < size()) {
			item = elements.get(index);
		}
		return item;
	}

	public List<String> getValues(String name) {
		List<String> items = new ArrayList<String>();
		for (PropertyItem item : elements) {
			if ((item.value != null) && (item.name.equalsIgnoreCase(name))) {
				items.add(item.value);
			}
		}
		return items;
	}

	public boolean isBag(String name) {
		PropertyItem item = find(name);
		return (item != null) && (item.isBag());
	}

	public boolean isBinary(String name) {
		PropertyItem item = find(name);
		return (item != null) && (item.isBinary());
	}

	public boolean isString(String name) {
		PropertyItem item = find(name);
		return (item != null) && (item.isValue());
	}

	/**
	 * With all false, only the first matching item is removed.
	 */
	public void remove(String name, boolean all) {
		Iterator<PropertyItem> i = elements.iterator();
		while (i.hasNext()) {
			PropertyItem item = i.next();
			if (item.name.equalsIgnoreCase(name)) {
				i.remove();
				if (!all) {
					break;
				}
			}
		}
	}

	/**
	 * Overwrites the first match and clears its bag and binary so the item holds a string only;
	 * later items with the same name stay.
	 */
	public void set(String name, String value) {
		PropertyItem item = find(name);
		if (item == null) {
			add(name, value);
		} else {
			item.value = value;
			item.subbag = null;
			item.binary = null;
		}
	}

	public void setBag(String name, PropertyBag value) {
		PropertyItem item = find(name);
		if (item == null) {
			addBag(name, value);
		} else {
			item.value = null;
			item.subbag = value;
			item.binary = null;
		}
	}

	public void setBinary(String name, ByteBuffer value, boolean allocateCopy) {
		PropertyItem item = find(name);
		if (item == null) {
			addBinary(name, value, allocateCopy);
		} else {
			item.setBinary(value, allocateCopy);
		}
	}

	public void setBinary(String name, ByteBuffer value) {
		setBinary(name, value, false);
	}

	public void setBinary(String name, byte[] value) {
		// Convert binary to ByteBuffer
		setBinary(name, ByteBuffer.wrap(value), false);
	}

	public void setBool(String name, boolean value) {
		set(name, Boolean.toString(value));
	}

	/**
	 * Clearing first leaves only the error entries, so any partial results are dropped.
	 */
	public void setError(String errorText) {
		clear();
		set("ErrorText", errorText);
	}

	public void setError(int errorCode, String errorText) {
		clear();
		setInt("ErrorCode", errorCode);
		set("ErrorText", errorText);
	}

	public void addNTError(String errorText) {
		add("__NTError", errorText);
	}

	public void addWarning(String text) {
		add("__Warn", text);
	}

	public void setInt(String name, int value) {
		set(name, Integer.toString(value));
	}

	public void setLong(String name, long value) {
		set(name, Long.toString(value));
	}

	public int size() {
		return elements.size();
	}

	/**
	 * Sizes must match, and each item here is looked up by first match in b2. So {a=1, a=1} equals
	 * {a=1, b=2}, because both a items match the same one. Names ignore case, string values do
	 * not, and binary items count as equal when both values are null.
	 */
	public boolean limitedCompare(PropertyBag b2) {
		if ((b2 == null) || (b2.size() != this.size())) {
			return false;
		} else {
			for (PropertyItem item1 : this.elements) {
				String name = item1.name;
				if (item1.subbag == null) /* is the item a name/value pair? */{
					PropertyItem item2 = b2.find(name);
					if (item2 == null) {
						// they don't both have this item so they're not equal
						return false;
					} else if (item2.subbag != null) {
						// the item is a property bag in one but not the other
						// so the bags are not equal
						return false;
					} else if ((item1.value == null) != (item2.value == null)) {
						// only one item has a null value so the bags are not
						// equal
						return false;
					} else if ((item1.value != null)
							&& (!item1.value.equals(item2.value))) {
						// both items have a value but the values aren't equal
						return false;
					}
				} else {
					PropertyBag b3 = b2.getBag(name);
					if (b3 == null) {
						// one of the items is a bag, the other is not (or is
						// missing) so these bags are not equal
						return false;
					} else if (item1.subbag.limitedCompare(b3) == false) {
						// the subbags are not equal
						return false;
					}
				}
			}

			return true;
	  }
	}

	/**
	 * Nested maps become nested bags recursively, and items follow the map's iteration order.
	 */
	public void loadMap(final Map<String, ?> map) {
		// Values that are not a String, Map or ByteBuffer (including null) are skipped
		if (map != null) {
			for (Map.Entry<String, ?> entry : map.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if (value instanceof String) {
					add(key, (String)value);
				} else if (value instanceof Map) {
					@SuppressWarnings("unchecked")
					PropertyBag subBag = new PropertyBag( (Map<String, ?>)value );
					addBag(key, subBag);
				} else if (value instanceof ByteBuffer) {
					addBinary(key, (ByteBuffer)value);
				}				
			}
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendMyString(sb);
		return sb.toString();
	}

	/**
	 * Nested bags are written inline, for example { a=1, b={ c=2 } }.
	 */
	private void appendMyString(StringBuilder sb) {
		sb.append("{ ");
		boolean comma = false;
		for (PropertyItem pi : elements) {
			if (comma) {
				sb.append(", ");
			}
			comma = true;

			if (pi == null) {
				sb.append("(null)"); // defensive - shouldn't happen
			} else if (pi.isValue()) {
				sb.append(pi.name).append('=').append(pi.value);
			} else if (pi.isBag()) {
				sb.append(pi.name).append('=');
				pi.subbag.appendMyString(sb);
			} else if (pi.isBinary()) {
				sb.append(pi.name).append('=').append(pi.toString());
			}
		}
		sb.append(" }");
	}

	/**
	 * Nested bags become nested maps, and binary items are stored as the same ByteBuffer object.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		for (PropertyItem item : this.elements) {
			if (map.containsKey(item.name)) {
				// ignore duplicates - take the first one, as getBag does
			} else if (item.isValue()) {
				map.put(item.name, item.value);
			} else if (item.isBag()) {
				map.put(item.name, item.subbag.toMap());
			} else if (item.isBinary()) {
				map.put(item.name, item.binary);
			}
		}
		return map;
	}

	/**
	 * Binary items are left out; bags appear as their toString text only when includeBags is true.
	 */
	public Map<String, String> toStringMap(boolean includeBags) {
		Map<String, String> map = new HashMap<String, String>();
		for (PropertyItem item : this.elements) {
			if (map.containsKey(item.name)) {
				// ignore duplicates - take the first one
			} else if (item.isValue()) {
				map.put(item.name, item.value);
			} else if (includeBags && item.isBag()) {
				map.put(item.name, item.subbag.toString());
			}
		}
		return map;
	}
}
