/*
 * Exposes a vault-backed certificate and private key as a read-only KeyStore that holds at most
 * one alias, the entry name taken from KeyVaultKeyStoreParams. engineLoad(LoadStoreParameter) must
 * succeed first; until then the name getters return null and the caller name falls back to
 * NO_CALLER. Container, caller, entry and selection mode are read lazily from the params and
 * cached, or re-read on every call when the params are dynamic. Whether the alias exists depends
 * on the qualifying certificate count from the shared native vault. Chains and keys are fetched
 * from the vault on each request, and mutations and stream load or store always throw.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.logger.NDC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

public class KeyVaultKeyStore extends KeyStoreSpi {
	private static final Logger log = Logger.getLogger(KeyVaultKeyStore.class);
	/**
	 * Static, so every KeyVaultKeyStore instance in the process queries the same vault object.
	 */
	private static final KeyVault vaultInstance = new NativeKeyVault();

	/**
	 * Security provider identifier (type).
	 */
	public static final String NAME = "KeyVault";
	/**
	 * Null until engineLoad receives a KeyVaultKeyStoreParams; each getter below checks it before
	 * reading.
	 */
	private KeyVaultKeyStoreParams params = null;
	private KeyVault.ChainSelectionMode mode = null;
	/**
	 * Copied from params at load; when true the getters bypass their caches and re-read params on
	 * every call.
	 */
	private boolean dynamic = false;

	private String container = null;
	private String caller = null;
	private String entry = null;

	/**
	 * Cached qualifying certificate count; zero also means not yet fetched, so an empty vault is
	 * queried again on every getCount call.
	 */
	private int count = 0;

	public KeyVaultKeyStore() {
		log.trace("KeyVaultKeyStore instantiated");
	}

	@Override
	public Enumeration<String> engineAliases() {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineAliases");
			}

			// The enumeration yields the entry name at most once, and only when the vault reports
			// a qualifying certificate.
			final int maxCount = getCount() > 0 ? 1 : 0;
			return new Enumeration<String>() {
				int count = 0;

				@Override
				public boolean hasMoreElements() {
					// Each call consumes a slot. With maxCount 1, the first call sees 0 < 1 and
					// returns true, and any later call sees 1 < 1 and returns false, whether or
					// not nextElement ran.
					return count++ < maxCount;
				}

				@Override
				public String nextElement() {
					// Reads the entry name when called, after the NDC of engineAliases has been
					// popped, so dynamic params can yield a different name than at creation.
					return getEntryName();
				}
			};
		} finally {
			NDC.pop();
		}
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineContainsAlias(" + alias + ")");
			}

			// Both a matching alias and a count above zero are required; a matching alias with no
			// qualifying certificate reports false.
			return getEntryName().equals(alias) && getCount() > 0;
		} finally {
			NDC.pop();
		}
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineGetCertificate(" + alias + ")");
			}

			// Unlike engineContainsAlias, no count check is made here; the head of a freshly
			// fetched chain is returned, or null when the vault fails.
			if (!getEntryName().equals(alias)) {
				return null;
			}

			return getEndEntityCertificate();
		} finally {
			NDC.pop();
		}
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineGetCertificateAlias(cert)");
			}

			// Goes through engineGetCertificate, which pushes the caller onto the NDC a second
			// time and pops it again before returning.
			Certificate endEntity = engineGetCertificate(getEntryName());
			if (endEntity == null) {
				return null;
			} else if (!endEntity.equals(cert)) {
				return null;
			}

			return getEntryName();
		} finally {
			NDC.pop();
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineGetCertificateChain(" + alias + ")");
			}

			if (!getEntryName().equals(alias)) {
				log.warn("Attempt to access certificate chain with the wrong alias, expected alias: " + getEntryName()
						+ ", requested alias: " + alias);
				return null;
			}

			// The vault's result is returned unchanged, so callers receive null after a vault
			// failure, or whatever array the vault gave, even an empty one.
			Certificate[] chain = getChain();
			if (chain == null || chain.length == 0) {
				log.warn("Certificate chain not found for alias: " + getEntryName());
			} else if (log.isTraceEnabled()) {
				log.trace("Returning certificate chain with head: " + getEndEntityCertificate(chain));
			}

			return chain;
		} finally {
			NDC.pop();
		}
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineGetCreationDate(" + alias + ")");
			}

			if (!getEntryName().equals(alias) || getCount() <= 0) {
				return null;
			}

			// No stored date is consulted; every call for a present alias returns the current
			// time.
			return new Date();
		} finally {
			NDC.pop();
		}
	}

	@Override
	public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineGetEntry(" + alias + ")");
			}

			if (!getEntryName().equals(alias)) {
				log.warn("Attempt to access certificate entry with the wrong alias, expected alias: " + getEntryName()
						+ ", requested alias: " + alias);
				return null;
			}

			if (log.isTraceEnabled() && protParam != null) {
				log.trace("engineGetEntry: protParam supplied, but ignored: " + protParam);
			}

			Certificate[] chain = getChain();
			// The head is taken from this same chain, so the key lookup needs no second chain
			// fetch. With no chain, cert is null and getKey throws UnrecoverableKeyException.
			X509Certificate cert = getEndEntityCertificate(chain);
			if (chain == null || chain.length == 0) {
				log.warn("Certificate chain not found for alias: " + getEntryName());
			} else if (log.isTraceEnabled()) {
				log.trace("Returning certificate entry with head: " + cert);
			}

			return new KeyStore.PrivateKeyEntry(getKey(cert), chain);
		} finally {
			NDC.pop();
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineGetKey(" + alias + ")");
			}

			if (!getEntryName().equals(alias)) {
				return null;
			} else if (password != null) {
				// Any non-null password, including an empty array, is refused; only the alias
				// selects the key.
				throw new UnrecoverableKeyException("Password must be null");
			}

			// getKey() fetches the chain from the vault again to find its head before the key
			// lookup.
			return getKey();
		} finally {
			NDC.pop();
		}
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineIsCertificateEntry(" + alias + ")");
			}

			return false;// unimplemented
		} finally {
			NDC.pop();
		}
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineIsKeyEntry(" + alias + ")");
			}

			// Same test as engineContainsAlias: the single alias is a key entry exactly when it
			// exists.
			return getEntryName().equals(alias) && getCount() > 0;
		} finally {
			NDC.pop();
		}
	}

	/**
	 * Load KeyStore with an instance of KeyVaultKeyStoreParams parameters.
	 *
	 * Subsequent loads replace the parameters and log a warning. The reload warning is logged
	 * before the null check, so a failed reload still warns and keeps the earlier parameters.
	 */
	@Override
	public void engineLoad(KeyStore.LoadStoreParameter param)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		if (params != null) {
			NDC.push(getCaller());
			log.warn("Reloading keystore");
			NDC.pop();
		}

		if (log.isTraceEnabled()) {
			log.trace("+ KeyVaultKeyStore.engineLoad(param)");
		}

		if (null == param) {
			throw new IOException("Param must not be null");
		}

		// Only the protection parameter is used. Anything other than a KeyVaultKeyStoreParams,
		// including null, throws and leaves earlier params in place.
		KeyStore.ProtectionParameter p = param.getProtectionParameter();
		if (p instanceof KeyVaultKeyStoreParams) {
			params = (KeyVaultKeyStoreParams) p;
			dynamic = params.isDynamic();
		} else {
			throw new IOException("Param must contain instance of KeyVaultKeyStoreParams");
		}
	}

	@Override
	public int engineSize() {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineSize");
			}

			// Reports the qualifying certificate count itself, so the size can exceed the single
			// alias that engineAliases yields; for example, 3 valid certificates give a size of 3.
			return getCount();
		} finally {
			NDC.pop();
		}
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineDeleteEntry(" + alias + ")");
			}

			// Unsupported like every mutation here; the finally block keeps the NDC balanced even
			// though the call always throws.
			throw new KeyStoreException("not implemented");
		} finally {
			NDC.pop();
		}
	}

	@Override
	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		if (params != null) {
			NDC.push(getCaller());
			log.warn("Attempted reload of keystore");
			NDC.pop();
		}

		if (log.isTraceEnabled()) {
			log.trace("+ KeyVaultKeyStore.engineLoad(stream)");
		}

		// Stream loading is never supported; the reload warning above is logged even though this
		// call always throws.
		throw new IOException("not implemented");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineSetCertificateEntry(" + alias + ")");
			}

			throw new KeyStoreException("not implemented");
		} finally {
			NDC.pop();
		}
	}

	@Override
	public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
			throws KeyStoreException {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineSetEntry(" + alias + ")");
			}

			throw new KeyStoreException("not implemented");
		} finally {
			NDC.pop();
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineSetKeyEntry(" + alias + ")");
			}

			throw new KeyStoreException("not implemented");
		} finally {
			NDC.pop();
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
			throws KeyStoreException {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineSetKeyEntry(" + alias + ")");
			}

			throw new KeyStoreException("not implemented");
		} finally {
			NDC.pop();
		}
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		NDC.push(getCaller());
		try {
			if (log.isTraceEnabled()) {
				log.trace("+ KeyVaultKeyStore.engineStore(stream)");
			}

			throw new IOException("not implemented");
		} finally {
			NDC.pop();
		}
	}

	/**
	 * Re-reads the caller when dynamic or not yet known. The NO_CALLER fallback keeps NDC.push
	 * from receiving null before a load.
	 */
	private String getCaller() {
		if (dynamic || caller == null) {
			if (params != null) {
				caller = params.getCallerName();
			}
		}

		if (caller == null) {
			return "NO_CALLER";
		}

		return caller;
	}

	/**
	 * A null result means no container; getCounts then picks the entry-only vault call, and
	 * getChain passes null.
	 */
	private String getContainerName() {
		if (dynamic || container == null) {
			if (params != null) {
				container = params.getContainerName();
			}
		}

		return container;
	}

	private String getEntryName() {
		if (dynamic || entry == null) {
			if (params != null) {
				entry = params.getEntryName();
			}
		}

		return entry;
	}

	private KeyVault.ChainSelectionMode getSelectionMode() {
		if (dynamic || mode == null) {
			if (params != null) {
				mode = params.getSelectionMode();
			}
		}

		return mode;
	}

	private int getCount() {
		if (dynamic || count == 0) {
			count = getCounts();
		}

		return count;
	}

	/**
	 * Turns the vault's certificate counts into the number the class treats as existence of the
	 * alias. A vault exception or null result gives 0, which getCount does not treat as cached.
	 */
	private int getCounts() {
		String containerName = getContainerName();
		CertificateStoreCounts counts = null;

		try {
			if (null == containerName) {
				counts = vaultInstance.getCertificateCounts(getEntryName());
			} else {
				counts = vaultInstance.getCertificateCounts(getEntryName(), containerName);
			}
		} catch (KeyVaultException kve) {
			log.error("Cannot get certificate counts: " + kve.getMessage());
			return 0;
		}

		if (counts == null) {
			log.error("Cannot get certificate counts: call failed");
			return 0;
		}

		if (log.isTraceEnabled()) {
			log.trace("Certificate counts: checked=" + counts.total + ", valid=" + counts.valid + ", expired="
					+ counts.exValidityPeriod);
		}

		// With no valid certificates, the expired count is returned instead, so an all-expired
		// vault still exposes its alias. For valid 0, expired 2 and total 5 it warns, logs others
		// as 3 and returns 2; with expired also 0 it returns 0.
		if (counts.valid == 0) {
			if (counts.exValidityPeriod == 0) {
				log.error("No qualifying certificates in keystore");
				if (log.isDebugEnabled()) {
					log.debug("Qualifying certificates: 0, others: " + counts.total);
				}
			} else {
				log.warn("All qualifying certificates in keystore have expired");
				if (log.isDebugEnabled()) {
					log.debug("Valid certificates: 0, expired: " + counts.exValidityPeriod + ", others: "
							+ (counts.total - counts.exValidityPeriod));
				}
			}

			return counts.exValidityPeriod;
		}

		return counts.valid;
	}

	/**
	 * Fetches the chain anew on every call, using the selection mode from params. A
	 * KeyVaultException is logged and turned into null, which callers treat as no chain.
	 */
	private Certificate[] getChain() {
		String containerName = getContainerName();
		String entryName = getEntryName();
		KeyVault.ChainSelectionMode selectionMode = getSelectionMode();

		try {
			if (null == containerName) {
				return vaultInstance.getCertificateChain(entryName, null, selectionMode);
			} else {
				return vaultInstance.getCertificateChain(entryName, containerName, selectionMode);
			}
		} catch (KeyVaultException kve) {
			log.warn("Failed to get certificate chain for: \"" + entryName + "\""
					+ (containerName == null ? "" : "in \"" + containerName + "\""));
			if (log.isDebugEnabled()) {
				log.debug(kve, kve);
			}
			return null;
		}
	}

	private X509Certificate getEndEntityCertificate() {
		return getEndEntityCertificate(getChain());
	}

	private X509Certificate getEndEntityCertificate(Certificate[] chain) {
		if (chain == null || chain.length <= 0) {
			return null;
		}
		// The first element is treated as the end entity, which engineGetEntry and getKey rely on.
		return (X509Certificate) chain[0];
	}

	private PrivateKey getKey() throws NoSuchAlgorithmException, UnrecoverableKeyException {
		return getKey(getEndEntityCertificate());
	}

	/**
	 * Returns null, not an exception, when the vault has no key; a missing certificate or a vault
	 * failure throws.
	 */
	private PrivateKey getKey(X509Certificate cert) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		String containerName = getContainerName();
		String entryName = getEntryName();

		try {
			// This UnrecoverableKeyException is not a KeyVaultException, so it passes the catch
			// below and reaches the caller unwrapped.
			if (cert == null) {
				throw new UnrecoverableKeyException("No certificate for key");
			}

			// A null container name is passed straight through to the vault lookup.
			PrivateKey key = vaultInstance.getCertificateKey(cert, containerName);
			if (key == null) {
				log.error("Failed to find key for certificate, container: " + containerName + ", issuer: "
						+ cert.getIssuerX500Principal() + ", serial: " + cert.getSerialNumber());
			}
			return key;
		} catch (KeyVaultException kve) {
			log.warn("Failed to find key for: \"" + entryName + "\""
					+ (containerName == null ? "" : "in \"" + containerName + "\""));
			if (log.isDebugEnabled()) {
				log.debug(kve, kve);
			}
			// Rewraps the vault failure as UnrecoverableKeyException with the original as cause,
			// matching the checked exceptions the engine methods declare.
			throw (UnrecoverableKeyException) new UnrecoverableKeyException(kve.getMessage()).initCause(kve);
		}
	}
}
