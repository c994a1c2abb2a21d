package net.calvero.workspace.windowsagent.orchestrator.servicedefinition;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

/**
 * Handles the messages of a service that are not annotated operations.
 */
public interface LegacyOperations {
	boolean MessageHandler(String operation, PropertyBag params, PropertyBag response);
}
