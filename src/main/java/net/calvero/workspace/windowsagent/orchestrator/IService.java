package net.calvero.workspace.windowsagent.orchestrator;

/**
 * A service hosted by the framework: it is started on a queue with Init, and every message or
 * event it receives is handled by a fresh work item from CreateWorkItem.
 */
public interface IService {
	boolean Init(String serviceName);
	boolean Exit();
	WorkItem CreateWorkItem();
	void Pause();
	void Continue();
}
