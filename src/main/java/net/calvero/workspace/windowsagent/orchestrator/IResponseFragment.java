package net.calvero.workspace.windowsagent.orchestrator;

/**
 * The sender's side of a streamed response: called once for each fragment the handling work item
 * sends with WorkItem.SendResponseFragment, with the client object given to SendMsg.
 */
public interface IResponseFragment {
	void ProcessResponseFragment(PropertyBag fragment, Object userNotificationClient);
}
