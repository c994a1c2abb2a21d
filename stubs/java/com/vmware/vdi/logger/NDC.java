// Stand-in for the maker's logging library (see the class comment); not part of the library.
package com.vmware.vdi.logger;

import java.util.Stack;

/**
 * Stand-in for the maker's nested diagnostic context: only the members the code calls, handing on
 * to reload4j's per-thread NDC stack.
 */
public class NDC {
	public static void push(String message) {
		org.apache.log4j.NDC.push(message);
	}

	public static String pop() {
		return org.apache.log4j.NDC.pop();
	}

	public static int getDepth() {
		return org.apache.log4j.NDC.getDepth();
	}

	public static Stack cloneStack() {
		return org.apache.log4j.NDC.cloneStack();
	}

	public static void inherit(Stack stack) {
		org.apache.log4j.NDC.inherit(stack);
	}
}
