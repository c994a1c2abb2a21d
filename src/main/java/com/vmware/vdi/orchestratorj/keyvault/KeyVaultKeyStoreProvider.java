package com.vmware.vdi.orchestratorj.keyvault;

import java.security.Provider;

/**
 * Security provider "KeyVault": the KeyStore type and KeyManagerFactory algorithm over the vault.
 */
public class KeyVaultKeyStoreProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public KeyVaultKeyStoreProvider() {
		super("KeyVault", "1.0", "KeyStore and KeyManagerFactory over the key vault");
		put("KeyStore." + KeyVaultKeyStore.NAME, KeyVaultKeyStore.class.getName());
		put("KeyManagerFactory." + KeyVaultKeyManagerFactory.NAME, KeyVaultKeyManagerFactory.class.getName());
	}
}
