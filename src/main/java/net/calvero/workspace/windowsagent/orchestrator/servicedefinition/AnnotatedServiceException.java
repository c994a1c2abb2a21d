/*
 * Checked exception for service registration and parameter-mapping failures, optionally carrying
 * the underlying cause.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition;

public class AnnotatedServiceException extends Exception {
	
	public AnnotatedServiceException(String message) {
		super(message);
	}
	
	public AnnotatedServiceException(String message, Exception cause) {
		super(message, cause);
	}
	

}
