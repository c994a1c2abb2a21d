/*
 * Supplies JSSE with one KeyVaultKeyManager built over a KeyStore whose provider is
 * KeyVaultKeyStoreProvider. engineInit(KeyStore, null) must run before engineGetKeyManagers, which
 * otherwise throws IllegalStateException. Init through ManagerFactoryParameters is always
 * rejected.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import com.vmware.vdi.logger.Logger;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

public class KeyVaultKeyManagerFactory extends KeyManagerFactorySpi {
	private static final Logger log = Logger.getLogger(KeyVaultKeyManagerFactory.class);

	/**
	 * Security provider identifier (algorithm).
	 */
	public static final String NAME = "KeyVault";
	/**
	 * Set together with ready in engineInit; a later successful init replaces the manager.
	 */
	private KeyVaultKeyManager km;
	private boolean ready;

	public KeyVaultKeyManagerFactory() {
		log.trace("KeyVaultKeyManagerFactory instantiated");
	}

	@Override
	protected KeyManager[] engineGetKeyManagers() {
		if (log.isTraceEnabled()) {
			log.trace("+ KeyVaultKeyManagerFactory.engineGetKeyManagers");
		}

		if (!ready) {
			throw new IllegalStateException("KeyVaultKeyManagerFactory is not initialized");
		}

		// Returns a fresh one-element array on each call, but every array holds the same manager
		// instance.
		return new KeyManager[] { km };
	}

	@Override
	protected void engineInit(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException {
		if (log.isTraceEnabled()) {
			log.trace("+ KeyVaultKeyManagerFactory.engineInit(params)");
		}

		throw new InvalidAlgorithmParameterException("KeyVaultKeyManager does not use ManagerFactoryParameters");
	}

	@Override
	protected void engineInit(KeyStore ks, char[] password)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		if (log.isTraceEnabled()) {
			log.trace("+ KeyVaultKeyManagerFactory.engineInit(ks, pass)");
		}

		// The store is identified by its provider because the public KeyStore object does not
		// expose its SPI class. Any non-null password, even an empty array, is rejected.
		if (ks == null || !(ks.getProvider() instanceof KeyVaultKeyStoreProvider)) {
			throw new KeyStoreException("KeyStore parameter must be an instance of KeyVaultKeyStore");
		} else if (password != null) {
			throw new KeyStoreException("KeyVaultKeyManager does not use passwords");
		}

		km = new KeyVaultKeyManager(ks);
		ready = true;
	}
}
