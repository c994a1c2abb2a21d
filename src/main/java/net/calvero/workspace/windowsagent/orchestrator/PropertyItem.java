package net.calvero.workspace.windowsagent.orchestrator;

import java.nio.ByteBuffer;

/**
 * Holds exactly one kind of content: a string value, a nested bag, or a binary buffer; the other
 * two fields stay null.
 */
public class PropertyItem
{
	// construct given the name and value
	public PropertyItem(String theName, String theValue)
	{
		name = theName;
		value = theValue;
		subbag = null;
		binary = null;
	}
	// construct given the name and bag
	public PropertyItem(String theName, PropertyBag theSubbag)
	{
		name = theName;
		value = null;
		subbag = theSubbag;
		binary = null;
	}
	// construct given a binary property
	public PropertyItem(String theName, ByteBuffer theBinary, boolean alwaysCopy)
	{
		name = theName;
		this.setBinary(theBinary, alwaysCopy);
	}

	public void setBinary(ByteBuffer theBinary, boolean alwaysCopy) {
		value = null;
		subbag = null;
		// A direct buffer is kept as is unless a copy is forced; heap buffers are always copied
		// into a new direct buffer.
		if (!alwaysCopy && theBinary.isDirect()) {
			binary = theBinary;
		} else {
			binary = ByteBuffer.allocateDirect(theBinary.remaining());
			binary.put(theBinary);
			// put advances both buffers to their limits; flipping the copy makes it readable from
			// its start, flipping the source leaves the caller's buffer readable from its start only
			// if it began at position zero.
			binary.flip();
			theBinary.flip();
		}
	}

	public PropertyItem(PropertyItem item)
	{
		name = new String(item.name);
		value = item.value == null ? null : new String(item.value);
		subbag = item.subbag == null ? null : new PropertyBag(item.subbag);
		// The binary buffer is shared with the source item, not copied, so both items see the same
		// bytes.
		binary = item.binary;
	}

	/**
	 * A value item is one with neither a bag nor a binary, so an item whose value is null still
	 * counts as a value.
	 */
	public boolean isValue() { return subbag == null && binary == null; }
	public boolean isBag() { return subbag != null; }
	public boolean isBinary() {return binary != null; }

	public String name;
	public String value;
	public PropertyBag subbag;
	public ByteBuffer binary;
}
