package net.calvero.workspace.windowsagent.orchestrator;

import com.vmware.vdi.logger.NDC;
import com.vmware.vdi.orchestratorj.utils.JavaNativeLoader;

import java.util.Stack;

// loads the native library before any of the native log methods are used
public class sysmsg{
	static
	{
		JavaNativeLoader.loadLibrary();
	}

	public static void fatalerror(String messageText) {
		fatalerror(messageText, getNDC());
	}

	private static native void fatalerror(String messageText, String ndc);

	public static void error(String messageText) {
		error(messageText, getNDC());
	}
	private static native void error(String messageText, String ndc);

	public static void event(String messageText) {
		event(messageText,getNDC());
	}
	private static native void event(String messageText, String ndc);

	public static void log(String messageText) {
		log(messageText, getNDC());
	}
	private static native void log(String messageText, String ndc);

	public static void trace(String messageText) {
			trace(messageText, getNDC());
	}
	private static native void trace(String messageText, String ndc);

   public static String getNDC() {
	   // Joins the context entries with a NUL character.
	   return getNDC("\0");
   }
   /**
    * Returns null when the NDC stack is empty; otherwise the entries are joined from the bottom of
    * the stack to the top.
    */
   public static String getNDC(String joiner) {
      String ndc = null;
		Stack stack;
		StringBuilder sb;

      // we get the stack clone, destroy it, rebuild it
      // we do this so that this function doesn't disturb the NDC
      // we then restore the NDC stack

		 if(NDC.getDepth() != 0){
			 stack = NDC.cloneStack();
			 sb = new StringBuilder();
			 // Popping yields the newest entry first, so each entry is inserted at the front, e.g.
			 // stack [a, b] becomes "a" + joiner + "b".
			 while (NDC.getDepth() != 0) {
				 if (sb.length() > 0) {
					 sb.insert(0, joiner);
				 }
				 sb.insert(0, NDC.pop());
			 }

			 ndc = sb.toString();

			 // Popping emptied the live stack; handing back the clone restores it for the current
			 // thread.
			 NDC.inherit(stack);
		 }
      return ndc;
   }
}
