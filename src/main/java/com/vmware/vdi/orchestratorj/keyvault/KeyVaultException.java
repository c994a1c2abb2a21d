package com.vmware.vdi.orchestratorj.keyvault;

/**
 * A key vault request failed or its reply could not be used.
 */
public class KeyVaultException extends Exception {
	private static final long serialVersionUID = 1L;

	public KeyVaultException(String message) {
		super(message);
	}
}
