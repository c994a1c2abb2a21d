package com.vmware.vdi.orchestratorj.keyvault;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * KeyVault provides an interface to the VMware KeyVault; providing key and
 * certificate storage enabling cryptographic operations.
 */
public interface KeyVault {

   /**
    * Certificate chain evaluation modes, see getCertificateChain()
    */
   public enum ChainSelectionMode {
      /**
       * FirstValid, EarliestStart and LatestExpiry decide which chain getCertificateChain(name,
       * store, mode) returns when more than one chain matches.
       */
      FirstValid, EarliestStart, LatestExpiry
   }

   /**
    * Supported X.509 certificate signature algorithms.
    */
   public enum SignatureAlgorithm {
      /**
       * Legacy SHA-1/RSA, OID is: 1.2.840.113549.1.1.5
       */
      RSA_SHA1RSA("1.2.840.113549.1.1.5"),

      /**
       * More secure SHA-256/RSA, OID is: 1.2.840.113549.1.1.11
       */
      RSA_SHA256RSA("1.2.840.113549.1.1.11");

      /**
       * Dotted OID string for the algorithm, as given in each constant's declaration.
       */
      final String oid;

      SignatureAlgorithm(String oid) {
         this.oid = oid;
      }
   }

   /**
    * Add a reference to a KeyVaultContext in a KeyVault.
    *
    * @param offset
    *           - offset within the MasterKey of any key, key pair or child
    *           context to use for the reference.
    * @param name
    *           - name of the reference.
    * 
    * @return - local identifier of the reference.
    *
    * @exception catch
    *               KeyVaultException on failure.
    */
   public int addContext(int offset, String name) throws KeyVaultException;

   /**
    * Add a KeyVaultKey to a KeyVault.
    *
    * @param iOffset
    *           - offset within the MasterKey to read or write from.
    * @param name
    *           - name of the key.
    * 
    * @return - local identifier of the key.
    *
    * @exception catch
    *               KeyVaultException on failure.
    */
   public int addKey(int iOffset, String name) throws KeyVaultException;

   /**
    * Add a KeyVaultKey to a KeyVault.
    *
    * @param iOffset
    *           - offset within the MasterKey to read or write from.
    * @param name
    *           - name of the key.
    * @param cipher
    *           - cipher used to encrypt the key.
    * @param persistent
    *           - 'true' if the key is to be saved to disk.
    * 
    * @return - local identifier of the key.
    *
    * @exception catch
    *               KeyVaultException on failure.
    */
   public int addKey(int iOffset, String name, String cipher, boolean persistent) throws KeyVaultException;

   /**
    * Add a KeyVaultKeyPair to a KeyVault.
    *
    * @param iOffset
    *           - offset within the MasterKey to read or write from.
    * @param name
    *           - name of the key pair.
    * 
    * @return - local identifier of the key pair.
    *
    * @exception catch
    *               KeyVaultException on failure.
    */
   public int addKeyPair(int iOffset, String name) throws KeyVaultException;

   /**
    * Add a KeyVaultKeyPair to a KeyVault.
    *
    * @param iOffset
    *           - offset within the MasterKey to read or write from.
    * @param name
    *           - name of the key pair.
    * @param cipher
    *           - cipher used to encrypt the key pair.
    * @param persistent
    *           - 'true' if the key pair is to be saved to disk.
    * 
    * @return - local identifier of the key pair.
    *
    * @exception catch
    *               KeyVaultException on failure.
    */
   public int addKeyPair(int iOffset, String name, String cipher, boolean persistent) throws KeyVaultException;

   /**
    * Load a KeyVaultMaster from a KeyVault.
    *
    * @param name
    *           - name of the key.
    */
   public int addMaster(String name);

   /**
    * Adds a self-signed certificate to a KeyVault object from the default
    * store.
    *
    * @param subjectName
    *           - to assign certificate with
    * @param keyLength
    *           - bitsize of certificates key
    * @param validDays
    *           - valid from now
    * @param provider
    *           - crypto provider to use
    * 
    * @return - X.509 self-signed certificate.
    * @exception KeyVaultException
    *               on failure.
    */
   public Certificate addSelfSignedCertificate(String subjectName, int keyLength, int validDays, String provider)
         throws KeyVaultException;

   /**
    * Adds a self-signed certificate to a KeyVault object.
    *
    * @param subjectName
    *           - to assign certificate with
    * @param keyLength
    *           - bitsize of certificates key
    * @param validDays
    *           - valid from now
    * @param provider
    *           - crypto provider to use
    * @param store
    *           - to add certificate to - may be null
    * 
    * @return - X.509 self-signed certificate.
    * @exception KeyVaultException
    *               on failure.
    */
   public Certificate addSelfSignedCertificate(String subjectName, int keyLength, int validDays, String provider,
         String store) throws KeyVaultException;

   /**
    * Adds a self-signed certificate to a KeyVault object.
    *
    * @param subjectName
    *           - to assign certificate with
    * @param signatureAlgorithm
    *           - to sign certificate with, RSA_SHA1RSA or (more secure)
    *           RSA_SHA256RSA
    * @param keyLength
    *           - bitsize of certificates key
    * @param validDays
    *           - valid from now
    * @param provider
    *           - crypto provider to use
    * @param store
    *           - to add certificate to - may be null
    * @param isCA
    *           - add basic constraint extension flagging certificate as a CA
    * 
    * @return - X.509 self-signed certificate.
    * @exception KeyVaultException
    *               on failure.
    */
   public Certificate addSelfSignedCertificate(String subjectName, SignatureAlgorithm signatureAlgorithm, int keyLength,
         int validDays, String provider, String store, boolean isCA) throws KeyVaultException;

   /**
    * Purge certificates from specified store that match passed subject name and
    * which are either expired or are not trusted.
    *
    * @param subjectName
    *           - of certificates to purge
    * @param store
    *           - from which to read certificates from (local machine if null)
    */
   public void purgeInvalidCertificates(String subjectName, String store) throws KeyVaultException;

   /**
    * Remove all entries from a KeyVault, except any protected keys.
    */
   public int clear();

   /**
    * Decrypt data using a key stored in a KeyVault.
    *
    * @param key
    *           - to use for decryption.
    * @param data
    *           - to decrypt.
    * 
    * @return - decrypted data.
    *
    * @exception catch
    *               KeyVaultException on failure.
    */
   public byte[] decipher(KeyName key, byte[] data) throws KeyVaultException;

   /**
    * Decrypt (and de-serialize) data using a key stored in a KeyVault.
    *
    * @param key
    *           - to use for decryption.
    * @param transform
    *           - to use for de-serialization.
    * @param data
    *           - to decrypt.
    * 
    * @return - decrypted data.
    *
    * @exception catch
    *               KeyVaultException on failure.
    */
   public byte[] decipher(KeyName key, KeyVaultTransform transform, byte[] data) throws KeyVaultException;

   /**
    * Derive a key from a master key and store it in a KeyVault.
    *
    * The input master key is expected to be a binary large object.
    *
    * @param master
    *           - key to derive from.
    * @param derived
    *           - key to store in the vault.
    * @param diversity
    *           - input to derivation function.
    * 
    * @return - local identifier of the derive key.
    *
    * @exception catch
    *               KeyVaultException on failure.
    */
   public int deriveKey(String master, String derived, String diversity) throws KeyVaultException;

   /**
    * Encipher data using a key stored in a KeyVault.
    *
    * @param key
    *           - to use for encryption.
    * @param data
    *           - to encrypt.
    * 
    * @return - cipher data.
    *
    * @exception catch
    *               KeyVaultException on failure.
    */
   public byte[] encipher(String key, byte[] data) throws KeyVaultException;

   /**
    * Serialize and Encipher data using a key stored in a KeyVault.
    *
    * @param key
    *           - to use for encryption.
    * @param transform
    *           - to use for serialization.
    * @param data
    *           - to encrypt.
    * 
    * @return - cipher data.
    *
    * @exception catch
    *               KeyVaultException on failure.
    */
   public byte[] encipher(String key, KeyVaultTransform transform, byte[] data) throws KeyVaultException;

   /**
    * Check if an entry exists within a KeyVault.
    * 
    * @param name
    *           - name of the entry.
    */
   public boolean exists(KeyName name);

   /**
    * Finish and close a valid KeyVault handle.
    */
   public void finish();

   /**
    * Get one or more certificates from a KeyVault.
    *
    * Wildcard searches are supported (* and ?). Certificates are returned in
    * order.
    *
    * @param name
    *           (subject)of the certificates.
    * 
    * @return - array of X509Certificates from local machines default store
    *         (Currently 'MY').
    * @exception KeyVaultException
    *               on failure.
    */
   public Certificate[] getCertificateChain(String name) throws KeyVaultException;

   /**
    * Get one or more certificates from a KeyVault.
    *
    * Wildcard searches are supported (* and ?). Certificates are returned in
    * order.
    *
    * @param name
    *           (subject)of the certificates.
    * @param store
    *           - to retrieve certificate from, may be null to specify local
    *           machine.
    * 
    * @return - array of X509Certificates from the KeyVault.
    * @exception KeyVaultException
    *               on failure.
    */
   public Certificate[] getCertificateChain(String name, String store) throws KeyVaultException;

   /**
    * Get one or more certificates from a KeyVault.
    *
    * Wildcard searches are supported (* and ?). Certificates are returned in
    * order.
    *
    * @param name
    *           - name (subject) of the certificates.
    * @param store
    *           - to retrieve certificate from, may be null to specify local
    *           machine.
    * @param selectionMode
    *           - policy used to select a chain if multiple chains are returned
    *           by the underlying implementation.
    * 
    * @return - array of X509Certificates from the KeyVault.
    * @exception KeyVaultException
    *               on failure.
    */
   public Certificate[] getCertificateChain(String name, String store, ChainSelectionMode selectionMode)
         throws KeyVaultException;

   /**
    * Get the end-entity certificates matching a name from the default store.
    *
    * @param name
    *           - name (subject) of the certificates.
    * 
    * @return - array of matching end-entity certificates.
    * @exception KeyVaultException
    *               on failure.
    */
   public Certificate[] getEndEntityCertificates(String name) throws KeyVaultException;

   /**
    * Get the end-entity certificates matching a name from a specific store.
    *
    * @param name
    *           - name (subject) of the certificates.
    * @param store
    *           - to retrieve certificates from.
    * 
    * @return - array of matching end-entity certificates.
    * @exception KeyVaultException
    *               on failure.
    */
   public Certificate[] getEndEntityCertificates(String name, String store) throws KeyVaultException;

   /**
    * Returns the total number of certificates, number with private keys and the
    * number which would be returned from library, e.g. not flagged as CA, from
    * the machine and then user certificate stores.
    *
    * @param name
    *           - name (subject) of the certificate - standard wildcards
    *           supported
    * 
    * @return - a class containing the certificate counts
    * @exception KeyVaultException
    *               on failure
    */
   public CertificateStoreCounts getCertificateCounts(String name) throws KeyVaultException;

   /**
    * Returns the total number of certificates, number with private keys and the
    * number which would be returned from library, e.g. not flagged as CA, from
    * specific store.
    *
    * @param name
    *           - name (subject) of the certificate - standard wildcards
    *           supported
    * @param store
    *           - name from which to retrieve certificate (local machine store
    *           if null)
    * 
    * @return - a class containing the certificate counts
    * @exception KeyVaultException
    *               on failure
    */
   public CertificateStoreCounts getCertificateCounts(String name, String store) throws KeyVaultException;

   /**
    * Get a private key associated with one or more certificates from a
    * KeyVault.
    *
    * Wildcard searches are supported (* and ?).
    *
    * @param name
    *           to match (subject) - may contain a wildcard
    * 
    * @return - matching private key from local machines default (MY) store
    * @exception KeyVaultException
    *               on failure.
    * @deprecated - use method which takes a specific X509Certificate
    *             {@link com.vmware.vdi.orchestratorj.keyvault.KeyVault}
    *             .getCertificateKey(X509Certificate cert)
    */
   @Deprecated
   public PrivateKey getCertificateKey(String name) throws KeyVaultException, NoSuchAlgorithmException,
         UnrecoverableKeyException;

   /**
    * Get a private key associated with one or more certificates from a
    * KeyVault.
    *
    * Wildcard searches are supported (* and ?).
    *
    * @param name
    *           to match (subject).
    * @param store
    *           - to retrieve certificate from, may be null to specify local
    *           machine.
    * 
    * @return - matching private key from the KeyVault.
    * @exception KeyVaultException
    *               on failure.
    * @deprecated - use method which takes a specific X509Certificate
    *             {@link com.vmware.vdi.orchestratorj.keyvault.KeyVault}
    *             .getCertificateKey(X509Certificate cert)
    */
   @Deprecated
   public PrivateKey getCertificateKey(String name, String store) throws KeyVaultException, NoSuchAlgorithmException,
         UnrecoverableKeyException;

   /**
    * Get a private key associated with one or more certificates from a
    * KeyVault.
    *
    * Wildcard searches are supported (* and ?).
    *
    * @param subject
    * @param serialNumber
    *           to match
    * @param store
    *           - to retrieve certificate from, may be null to specify local
    *           machine.
    * 
    * @return - matching private key from the KeyVault.
    * @exception KeyVaultException
    *               on failure.
    * @deprecated - use method which takes a specific X509Certificate
    *             {@link com.vmware.vdi.orchestratorj.keyvault.KeyVault}
    *             .getCertificateKey(X509Certificate cert)
    */
   @Deprecated
   public PrivateKey getCertificateKey(X500Principal subject, BigInteger serialNumber, String store)
         throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException;

   /**
    * Get a private key associated with a given certificate from a default
    * KeyStore provider - MY. This is a replacement for method
    * {@link com.vmware.vdi.orchestratorj.keyvault.KeyVault}
    * .getCertificateKey(String name, String store).
    *
    * @param x509Certificate
    * 
    * @return - matching private key from the store.
    * @exception KeyVaultException
    *               on failure.
    */
   public PrivateKey getCertificateKey(X509Certificate x509Certificate) throws KeyVaultException,
         NoSuchAlgorithmException, UnrecoverableKeyException;

   /**
    * Get a private key associated with a given certificate from a Windows
    * certificate KeyStore provider. This is a replacement for method
    * {@link com.vmware.vdi.orchestratorj.keyvault.KeyVault}
    * .getCertificateKey(String name, String store).
    *
    * @param x509Certificate
    *           - Private key certificate
    * @param store
    *           - to retrieve certificate from, may be null to specify local
    *           machine.
    * 
    * @return - matching private key from the KeyVault.
    * @exception KeyVaultException
    *               on failure.
    */
   public PrivateKey getCertificateKey(X509Certificate x509Certificate, String store) throws KeyVaultException,
         NoSuchAlgorithmException, UnrecoverableKeyException;

   /**
    * Read a data from the KeyVault.
    *
    * @param name
    *           of the data to retrieve.
    * @param bUnwrap
    *           'true' if the protection is to be removed from the data.
    * 
    * @return - the read data.
    *
    * @exception catch
    *               KeyVaultException on failure.
    */
   public byte[] getData(KeyName name, boolean bUnwrap) throws KeyVaultException;

   /**
    * Retrieve random data from a KeyVault using the default source.
    * 
    * @param length
    *           The amount of random data to get in bytes.
    * 
    * @return The random data retrieved, or null on error.
    * 
    * @exception KeyVaultException
    *               KeyVault related error.
    */
   public byte[] getRandom(int length) throws KeyVaultException;

   /**
    * Retrieve random data from a KeyVault using the specified source.
    * 
    * @param length
    *           The amount of random data to get in bytes.
    * @param source
    *           The name of the CryptoAPI cryptographic provider of the source
    *           to use.
    * 
    * @return The random data retrieved, or null on error.
    * 
    * @exception KeyVaultException
    *               KeyVault related error.
    */
   public byte[] getRandom(int length, String source) throws KeyVaultException;

   /**
    * Retrieve random data from a KeyVault using the default source, filling the
    * passed array, which can be non-zero to take pseudo-random additional
    * entropy, with the amount requested.
    * 
    * @param output
    *           An array returned filled with the random data.
    * 
    * @exception KeyVaultException
    *               KeyVault related error.
    */
   void getRandom(byte[] output) throws KeyVaultException;

   /**
    * Retrieve random data from a KeyVault using the specified source.
    * 
    * @param output
    *           An array to filled with the random data.
    * 
    * @param source
    *           The name of the CryptoAPI cryptographic provider of the source
    *           to use.
    * 
    * @exception KeyVaultException
    *               KeyVault related error.
    */
   void getRandom(byte[] output, String source) throws KeyVaultException;

   /**
    * Set the internal seed for FIPS-140-2 compliant Random XT generator in FIPS
    * mode. The System providers always assign 64 bytes to the internal seed and
    * reject the operation if the seed to small.
    * 
    * @param seed
    *           Data to seed the internal generator with
    * 
    * @exception KeyVaultException
    *               KeyVault related error.
    */
   public void setRandomSeed(byte[] seed) throws KeyVaultException;

   /**
    * Set the internal seed for FIPS-140-2 compliant Random XT generator in FIPS
    * mode. The System providers always assign 64 bytes to the internal seed and
    * reject the operation if the seed to small. Note: this version assumes that
    * the Random XT generator could be a Windows CAPI provider; if certain APIs
    * are not found the call will fail.
    * 
    * @param seed
    *           Data to seed the internal generator with
    * 
    * @param source
    *           The name of the CryptoAPI cryptographic provider of the source
    *           to use
    * 
    * @exception KeyVaultException
    *               KeyVault related error.
    */
   public void setRandomSeed(byte[] seed, String source) throws KeyVaultException;

   /**
    * Get information on an entry within a KeyVault as a map.
    * 
    * Map includes the entry's size, creation time, modified time and
    * accessed/used time.
    *
    * @param name
    *           of the entry.
    * 
    * @return - returns a map with location, size and date information as string
    *         keyed pairs.
    *
    * @exception KeyVaultException
    *               on failure.
    */
   public Map<String, String> info(KeyName name) throws Exception;

   /**
    * Initialize a KeyVault handle for access to the VMwareKeyVault API.
    *
    * @param bFips
    *           - Use a FIPS 140-2 compliant crypto provider.
    * 
    * @return - 'true' if successful and 'false' on failure.
    */
   public boolean init(boolean bFips);

   /**
    * Gets the latest version of an entry within a KeyVault.
    * 
    * @param name
    *           of the entry.
    * 
    * @return - the local identifier of the latest entry in the KeyVault.
    */
   public int latest(String name);

   /**
    * List all the entries within a KeyVault matching a specified name.
    * 
    * @param name
    *           to match.
    * 
    * @return - the matching entries.
    */
   public String[] list(String name);

   /**
    * Add a data entry to a KeyVault.
    * 
    * @param input
    *           - data to add.
    * @param name
    *           - name of the data.
    * @param cipher
    *           - cipher used to encrypt the key data, may be null for default.
    * 
    * @return - the local identifier of the added data.
    *
    * @exception catch
    *               KeyVaultException on failure.
    */
   public int putData(byte[] input, String name, String cipher) throws KeyVaultException;

   /**
    * Serialize and add a data entry to a KeyVault.
    * 
    * @param input
    *           - data to add.
    * @param name
    *           - name of the data.
    * @param cipher
    *           - cipher used to encrypt the key data, may be null for default.
    * @param transform
    *           - to encode for serialization.
    * 
    * @return - the local identifier of the added data.
    *
    * @exception catch
    *               KeyVaultException on failure.
    */
   public int putData(byte[] input, String name, String cipher, KeyVaultTransform transform) throws KeyVaultException;

   /**
    * Remove a data entry from a KeyVault.
    * 
    * @param name
    *           - of the entry to remove.
    * 
    * @return - result of the removal.
    */
   public int removeData(String name);

   /**
    * Remove all versions of a key entry from a KeyVault.
    * 
    * @param name
    *           - of the entry to remove.
    * 
    * @return - result of the removal.
    */
   public int removeKey(String name) throws KeyVaultException;

   /**
    * Removes a certificate from a store with the same X500 distinguished name.
    * This removes the specific certificate installed to the store, as several
    * could reference the same X500 subject name.
    *
    * @param distinguishedName
    *           X500 distinguished name of the certificate
    * @param serialNumber
    *           to match
    * @param store
    *           to remove certificate from, local machine if NULL
    */
   public void removeCertificate(X500Principal distinguishedName, BigInteger serialNumber, String store)
         throws KeyVaultException;

   /**
    * Sets the friendly name for the certificate with the same X500
    * distinguished name. This sets the friendly name of a specific certificate,
    * as several in the store could reference the same X500 subject name.
    *
    * @param distinguishedName
    *           X500 distinguished name of the certificate
    * @param serialNumber
    *           to match
    * @param store
    *           containing the certificate, local machine if NULL
    * @param friendlyName
    *           name of certificate
    */
   public void setFriendlyName(X500Principal distinguishedName, BigInteger serialNumber, String store,
         String friendlyName) throws KeyVaultException;

   /**
    * Verifies certificate validity.
    *
    * @param chain
    *           to validate
    * @param host
    *           the server the client is trying to contact
    */
   public CertificateValidationResults validateCertificateChain(X509Certificate[] chain, String host)
         throws KeyVaultException;

}
