/*
 * Posts setWindowsServiceState to the system queue, marking the named Windows service READY
 * without waiting for a reply.
 */
package net.calvero.workspace.windowsagent.orchestrator;

public class LifeCycle {

	public static void serviceReady(final String windowsServiceName) {
		final PropertyBag bag = new PropertyBag();
		bag.add("state", "READY");
		bag.add("name", windowsServiceName);
		MessageHandler.PostMsg("system", "setWindowsServiceState", bag);
	}
}
