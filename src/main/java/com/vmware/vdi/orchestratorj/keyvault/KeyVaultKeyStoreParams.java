package com.vmware.vdi.orchestratorj.keyvault;

import java.security.KeyStore;

/**
 * Load parameters of a KeyVaultKeyStore: the entry is a certificate's friendly name in the vault,
 * the container its store (null for the default).
 */
public class KeyVaultKeyStoreParams implements KeyStore.LoadStoreParameter, KeyStore.ProtectionParameter {
	private final String callerName;
	private final String containerName;
	private final String entryName;
	private final KeyVault.ChainSelectionMode selectionMode;
	private final boolean dynamic;

	public KeyVaultKeyStoreParams(String callerName, String containerName, String entryName,
			KeyVault.ChainSelectionMode selectionMode, boolean dynamic) {
		this.callerName = callerName;
		this.containerName = containerName;
		this.entryName = entryName;
		this.selectionMode = selectionMode;
		this.dynamic = dynamic;
	}

	@Override
	public KeyStore.ProtectionParameter getProtectionParameter() {
		return this;
	}

	public String getCallerName() {
		return callerName;
	}

	public String getContainerName() {
		return containerName;
	}

	public String getEntryName() {
		return entryName;
	}

	public KeyVault.ChainSelectionMode getSelectionMode() {
		return selectionMode;
	}

	public boolean isDynamic() {
		return dynamic;
	}
}
