package net.calvero.workspace.windowsagent.orchestrator;

// shuts the bridge down when the JVM exits
public class ShutdownHandler implements Runnable {
	public void run() {
		MessageHandler.bridgeShutdown();
	}
}
