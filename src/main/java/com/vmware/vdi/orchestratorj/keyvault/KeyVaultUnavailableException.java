/*
 * Marks a vault failure as a distinct KeyVaultException subtype carrying only a message.
 */
package com.vmware.vdi.orchestratorj.keyvault;

public class KeyVaultUnavailableException extends KeyVaultException {
	private static final long serialVersionUID = 1L;

	public KeyVaultUnavailableException(String message) {
		super(message);
	}
}
