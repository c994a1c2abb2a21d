/*
 * Answers JSSE's alias, chain and key questions from the KeyStore it is given. Each alias lookup
 * walks every alias in the store and keeps those whose certificate's public-key algorithm name
 * equals the requested key type, for example "RSA". Choosing an alias takes the first match for
 * the first key type that has any match; issuers and sockets are ignored. Store errors come back
 * as null, which JSSE reads as no alias, chain or key.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Key manager over a KeyVaultKeyStore: an alias is offered only for a key type that matches its
 * certificate's public-key algorithm.
 */
public class KeyVaultKeyManager extends X509ExtendedKeyManager {
	private final KeyStore ks;

	public KeyVaultKeyManager(KeyStore ks) {
		this.ks = ks;
	}

	private String[] getAliases(String keyType) {
		List<String> aliases = new ArrayList<String>();
		try {
			for (String alias : Collections.list(ks.aliases())) {
				Certificate cert = ks.getCertificate(alias);
				// Entries without a certificate are skipped; the algorithm name must match
				// exactly, including case.
				if (cert != null && cert.getPublicKey().getAlgorithm().equals(keyType)) {
					aliases.add(alias);
				}
			}
		} catch (KeyStoreException e) {
			// A store error is reported the same way as finding no match.
			return null;
		}
		// No match gives null rather than an empty array.
		return aliases.isEmpty() ? null : aliases.toArray(new String[0]);
	}

	private String chooseAlias(String[] keyTypes) {
		// Key types are tried in the caller's order, so {"EC", "RSA"} with only an RSA entry
		// yields the first RSA alias.
		for (String keyType : keyTypes) {
			String[] aliases = getAliases(keyType);
			if (aliases != null) {
				return aliases[0];
			}
		}
		return null;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return getAliases(keyType);
	}

	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		return chooseAlias(keyTypes);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return getAliases(keyType);
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		// The single key type is wrapped in an array so that server choice follows the same
		// first-match rule as client choice.
		return chooseAlias(new String[] { keyType });
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		try {
			Certificate[] chain = ks.getCertificateChain(alias);
			if (chain == null) {
				return null;
			}
			X509Certificate[] x509 = new X509Certificate[chain.length];
			for (int i = 0; i < chain.length; i++) {
				// Each element is cast, so the store's chains must hold only X.509 certificates.
				x509[i] = (X509Certificate) chain[i];
			}
			return x509;
		} catch (KeyStoreException e) {
			return null;
		}
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		try {
			// The key is fetched with a null password, and any failure to get it gives null.
			return (PrivateKey) ks.getKey(alias, null);
		} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
			return null;
		}
	}
}
