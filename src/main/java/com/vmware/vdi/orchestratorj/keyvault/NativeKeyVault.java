/*
 * Implements KeyVault by turning each call into a named request sent through
 * MessageHandler.SendMsg to the "[local]KeyVault" queue. Each method fills a new request
 * PropertyBag with fields keyed by the constants below and passes an empty response bag. Calls
 * that move bytes also pass a ByteBuffer input and a binaryResp output, and free the binaryResp in
 * a finally block. A response other than MsgOk becomes a KeyVaultException in most methods;
 * addMaster, clear, finish and removeData only log through report, while exists, init, latest and
 * list map failure to false, 0 or an empty array. No instance fields exist; only the static logger
 * and the static modeToInt table are shared.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import com.vmware.vdi.logger.Logger;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.binaryResp;

/**
 * Every method builds its own request and response bags, so no call depends on state left by an
 * earlier call on the same instance.
 */
public class NativeKeyVault implements KeyVault {
    private static final Logger log = Logger.getLogger(NativeKeyVault.class);

    /**
     * Destination of every request this class sends; each method picks the operation by the
     * request name passed alongside this queue.
     */
    private static final String QUEUE_NAME = "[local]KeyVault";
    /**
     * Field names for request and response bags. Renaming one changes the field a request sends or
     * the field a response is read from.
     */
    private static final String ACTION_PERFORMED = "actionPerformed";
    private static final String LENGTH = "length";
    private static final String COUNT = "count";
    private static final String NAMES = "names";
    private static final String NAME = "name";
    private static final String KEY_LENGTH = "keyLength";
    private static final String OVERWRITTEN = "OverWritten";
    private static final String DELETED = "Deleted";
    private static final String DERIVE_FROM_KEY = "deriveFromKey";
    private static final String ENCIPHER_NAME = "encipherName";
    private static final String RESULT = "result";
    private static final String PERSIST = "persist";
    private static final String CONTEXT = "context";
    private static final String REMOVE_CERTIFICATE = "removeCert";
    private static final String REKEY = "rekey";
    /**
     * "gen" is used both ways: decipher, exists, getData and info send it from a KeyName, and the
     * add, derive and put methods read it back as their result.
     */
    private static final String GENERATION = "gen";
    private static final String HOST_NAME = "hostName";
    private static final String BINARY_IS_CERT = "binaryIsCert";
    private static final String STORE_NAME = "storeName";
    private static final String ISSUER_NAME = "issuerName";
    private static final String COUNT_ONLY = "countOnly";
    private static final String FRIENDLY_NAME = "friendlyName";
    private static final String LIFETIME = "lifeTime";
    private static final String OVERWRITE_EXISTING = "overwriteExisting";
    private static final String ALGORITHM = "algorithm";
    private static final String SELECTION_MODE = "selectionMode";
    private static final String TRANSFORM = "transform";
    private static final String NEW_FRIENDLY_NAME = "newFriendlyName";

    /**
     * Response fields for the chain as a whole, read by validateCertificateChain.
     */
    private static final String CHAIN_POLICY_CODE   = "policyErrorCode";
    private static final String CHAIN_ERROR_CODE    = "chainErrorCode";
    private static final String CHAIN_INFO_CODE     = "chainInfoCode";
    private static final String CHAIN_INVALID_REASONS = "chainReasons";

    /**
     * Response fields for the end-entity certificate, read by validateCertificateChain.
     */
    private static final String CERT_ERROR_CODE     = "endErrorCode";
    private static final String CERT_INFO_CODE      = "endInfoCode";
    private static final String CERT_INVALID_REASONS = "endEntityReasons";
    private static final String CERT_SELF_SIGNED    = "selfSigned";

    /**
     * Compared with the int read from the response's "ErrorCode" field. Written as hex literals so
     * they keep the same 32-bit pattern even though their signed int value is negative.
     */
    private static final int WIN_ERR_KEY_NOT_EXPORTABLE    = 0x8009000B;
    private static final int WIN_ERR_CERT_SERVICE_UNAVAILABLE = 0x80090020;

    /**
     * Used by the methods that swallow failures. Always logs "Failed to " plus context at error
     * level, for example "Failed to clear". The detailed formatError text is built only when debug
     * logging is on.
     */
    private static void report(int respType, PropertyBag bag, String context) {
        final String problem = "Failed to " + context;
        log.error(problem);
        if (log.isDebugEnabled()) {
            log.debug(problem + ": " + bag.formatError(respType));
        }
    }

    @Override
    public int addContext(int length, String name) throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        bag.addInt(LENGTH, length);
        bag.add(NAME, name);
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "addContext", bag, resp);
        if (respType != MessageHandler.MsgOk) {
            throw new KeyVaultException("add operational context: " + resp.formatError(respType));
        }
        // The default of 0 means a successful response without a "gen" field also yields 0.
        return resp.getInt(GENERATION, 0);
    }

    @Override
    public int addKey(int length, String name) throws KeyVaultException {
        // Delegates with no master key name and persist set to false.
        return addKey(length, name, null, false);
    }

    @Override
    public int addKey(int length, String name, String master, boolean persist) throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        bag.addInt(LENGTH, length);
        bag.add(NAME, name);
        if (master != null) {
            bag.add(ENCIPHER_NAME, master);
        }
        bag.addBool(PERSIST, persist);
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "addKey", bag, resp);
        if (respType != MessageHandler.MsgOk) {
            throw new KeyVaultException("add key: " + resp.formatError(respType));
        }
        return resp.getInt(GENERATION, 0);
    }

    @Override
    public int addKeyPair(int length, String name) throws KeyVaultException {
        // Delegates with no master key name and persist set to false.
        return addKeyPair(length, name, null, false);
    }

    @Override
    public int addKeyPair(int length, String name, String master, boolean persist) throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        bag.addInt(LENGTH, length);
        bag.add(NAME, name);
        if (master != null) {
            bag.add(ENCIPHER_NAME, master);
        }
        bag.addBool(PERSIST, persist);
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "addKeyPair", bag, resp);
        if (respType != MessageHandler.MsgOk) {
            throw new KeyVaultException("add keypair: " + resp.formatError(respType));
        }
        return resp.getInt(GENERATION, 0);
    }

    @Override
    public int addMaster(String name) {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        bag.add(NAME, name);
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "addMaster", bag, resp);
        if (respType != MessageHandler.MsgOk) {
            report(respType, resp, "add master key");
            return 0;
        }
        return resp.getInt(GENERATION, 0);
    }

    @Override
    public Certificate addSelfSignedCertificate(String name, int keyLength, int lifetime, String friendlyName)
            throws KeyVaultException {
        // Defaults to RSA_SHA1RSA, no store name, and overwriting an existing certificate.
        return addSelfSignedCertificate(
                name, SignatureAlgorithm.RSA_SHA1RSA, keyLength, lifetime, friendlyName, null, true);
    }

    @Override
    public Certificate addSelfSignedCertificate(
            String name, int keyLength, int lifetime, String friendlyName, String storeName) throws KeyVaultException {
        // Same defaults as the four-argument form, but with the given store name.
        return addSelfSignedCertificate(
                name, SignatureAlgorithm.RSA_SHA1RSA, keyLength, lifetime, friendlyName, storeName, true);
    }

    @Override
    public Certificate addSelfSignedCertificate(
            String name,
            SignatureAlgorithm signatureAlgorithm,
            int keyLength,
            int lifetime,
            String friendlyName,
            String storeName,
            boolean overwriteExisting) throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        binaryResp ret = new binaryResp();
        // Guarded so the message string is only built when trace is enabled.
        if (log.isTraceEnabled()) {
            log.trace("Creating self-signed certificate: name=" + name + ", friendlyName=" + friendlyName +
                    ", algorithm=" + signatureAlgorithm +
                    ", storeName=" + storeName + ", overwriteExisting=" + overwriteExisting);
        }
        bag.add(NAME,  name);
        // The algorithm goes over as the enum's oid field, not its name.
        bag.add(ALGORITHM, signatureAlgorithm.oid);
        bag.addInt(KEY_LENGTH, keyLength);
        bag.addInt(LIFETIME, lifetime);
        bag.add(FRIENDLY_NAME, friendlyName);
        bag.addBool(OVERWRITE_EXISTING, overwriteExisting);
        if (null != storeName) {
            bag.add(STORE_NAME, storeName);
        }
        try {
            // The ByteBuffer cast selects the six-argument overload that can return binary data;
            // no input bytes are sent.
            int respType = MessageHandler.SendMsg(QUEUE_NAME, "AddSelfSignedCertificate", bag, resp, (ByteBuffer)null, ret);
            if (respType != MessageHandler.MsgOk) {
                switch (resp.getInt("ErrorCode", 0)) {
                case WIN_ERR_CERT_SERVICE_UNAVAILABLE:
                    throw new KeyVaultUnavailableException("Add self-signed certificate: " + resp.formatError(respType));
                default:
                    throw new KeyVaultException("Add self-signed certificate: " + resp.formatError(respType));
                }
            }
            // A success status without certificate bytes is still treated as a failure.
            if (ret.bin == null) {
                throw new KeyVaultException("Add self-signed certificate: Unexpectedly returned without a cert");
            }
            // The certificate is parsed before the finally block frees ret, so the returned object
            // does not depend on ret's buffer.
            return KeyVaultBinaryUtils.bytesToCertificate(ret.bin);
        } finally {
            ret.free();
        }
    }

    @Override
    public int clear() {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "clear", bag, resp);
        if (respType != MessageHandler.MsgOk) {
            report(respType, resp, "clear");
            return 0;
        }
        return resp.getInt(COUNT, 0);
    }

    @Override
    public byte[] decipher(KeyName keyname, byte[] data) throws KeyVaultException {
        // Delegates with no transform.
        return decipher(keyname, null, data);
    }

    @Override
    public byte[] decipher(KeyName keyname, KeyVaultTransform transform, byte[] data) throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        ByteBuffer bin = KeyVaultBinaryUtils.getDirectByteBuffer(data);
        binaryResp ret = new binaryResp();
        bag.add(NAME, keyname.name);
        bag.addInt(GENERATION, keyname.gen);
        if (transform != null) {
            bag.addBag(TRANSFORM, transform.toPropertyBag());
        }
        try {
            int respType = MessageHandler.SendMsg(QUEUE_NAME, "decipher", bag, resp, bin, ret);
            if (respType != MessageHandler.MsgOk) {
                throw new KeyVaultException("decipher: " + resp.formatError(respType));
            }
            return KeyVaultBinaryUtils.getBytesFromBinaryResp(ret);
        } finally {
            ret.free();
        }
    }

    @Override
    public int deriveKey(String name, String master, String context) throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        bag.add(NAME, name);
        bag.add(DERIVE_FROM_KEY, master);
        bag.add(CONTEXT, context);
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "deriveKey", bag, resp);
        if (respType != MessageHandler.MsgOk) {
            throw new KeyVaultException("derive operational key: " + resp.formatError(respType));
        }
        return resp.getInt(GENERATION, 0);
    }

    @Override
    public byte[] encipher(String keyname, byte[] data) throws KeyVaultException {
        // Delegates with no transform.
        return encipher(keyname, null, data);
    }

    @Override
    public byte[] encipher(String keyname, KeyVaultTransform transform, byte[] data) throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        ByteBuffer bin = KeyVaultBinaryUtils.getDirectByteBuffer(data);
        binaryResp ret = new binaryResp();
        bag.add(NAME, keyname);
        if (transform != null) {
            bag.addBag(TRANSFORM, transform.toPropertyBag());
        }
        try {
            int respType = MessageHandler.SendMsg(QUEUE_NAME, "encipher", bag, resp, bin, ret);
            if (respType != MessageHandler.MsgOk) {
                throw new KeyVaultException("encipher: " + resp.formatError(respType));
            }
            return KeyVaultBinaryUtils.getBytesFromBinaryResp(ret);
        } finally {
            ret.free();
        }
    }

    @Override
    public boolean exists(KeyName keyname) {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        bag.add(NAME, keyname.name);
        bag.addInt(GENERATION, keyname.gen);
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "exist", bag, resp);
        return respType == MessageHandler.MsgOk;
    }

    @Override
    public void finish() {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "finish", bag, resp);
        if (respType != MessageHandler.MsgOk) {
            report(respType, resp, "finish");
        }
    }

    @Override
    public Certificate[] getCertificateChain(String friendlyName) throws KeyVaultException {
        // Chains to the two-argument form, which then calls the three-argument form with a null
        // mode.
        return getCertificateChain(friendlyName, null);
    }

    @Override
    public Certificate[] getCertificateChain(String friendlyName, String storeName, ChainSelectionMode mode)
            throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        binaryResp ret = new binaryResp();
        bag.add(FRIENDLY_NAME, friendlyName);
        if (null != storeName) {
            bag.add(STORE_NAME, storeName);
        }
        if (null != mode) {
            bag.addInt(SELECTION_MODE, modeToInt.get(mode));
        }
        X509Certificate[] chain;
        try {
            int respType = MessageHandler.SendMsg(QUEUE_NAME, "getCertificateChain", bag, resp, (ByteBuffer)null, ret);
            if (respType != MessageHandler.MsgOk) {
                throw new KeyVaultException("get certificate chain: " + resp.formatError(respType));
            }
            chain = KeyVaultBinaryUtils.bytesToCertificateChain(ret.bin);
            chain = KeyVaultBinaryUtils.removeRootFromChain(chain);
        } finally {
            ret.free();
        }
        // A null result from the parse and trim steps is reported as an empty chain, not returned.
        if (chain == null) {
            throw new KeyVaultException("get certificate chain: empty");
        }
        return chain;
    }

    @Override
    public Certificate[] getCertificateChain(String friendlyName, String storeName) throws KeyVaultException {
        return getCertificateChain(friendlyName, storeName, null);
    }

    @Override
    public CertificateStoreCounts getCertificateCounts(String friendlyName) throws KeyVaultException {
        return getCertificateCounts(friendlyName, null);
    }

    @Override
    public CertificateStoreCounts getCertificateCounts(String friendlyName, String storeName) throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        bag.add(FRIENDLY_NAME, friendlyName);
        if (null != storeName) {
            bag.add(STORE_NAME, storeName);
        }
        // The flag is added as the string "true" rather than through addBool.
        bag.add(COUNT_ONLY, "true");
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "getCertificateChain", bag, resp);
        if (respType != MessageHandler.MsgOk) {
            throw new KeyVaultException("get certificate counts: " + resp.formatError(respType));
        }
        return new CertificateStoreCounts(resp.getInt("certsChecked", 0), resp.getInt("certsValid", 0),
                resp.getInt("certsTimeInvalid", 0));
    }

    @Override
    @Deprecated
    public PrivateKey getCertificateKey(String friendlyName) throws KeyVaultException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        // Delegates with no store name.
        return getCertificateKey(friendlyName, null);
    }

    /**
     * Shared by the three public lookups. The bag carries the identifying fields, and serial
     * carries either a rendered serial number, a certificate blob or nothing. A failure with
     * ErrorCode WIN_ERR_KEY_NOT_EXPORTABLE becomes UnrecoverableKeyException; any other failure
     * becomes KeyVaultException. The key is parsed from ret.bin before ret is freed.
     */
    private PrivateKey getCertificateKey(PropertyBag bag, ByteBuffer serial) throws UnrecoverableKeyException,
            KeyVaultException, NoSuchAlgorithmException {
        PropertyBag resp = new PropertyBag();
        binaryResp ret = new binaryResp();
        try {
            int respType = MessageHandler.SendMsg(QUEUE_NAME, "getCertificateKey", bag, resp, serial, ret);
            if (respType != MessageHandler.MsgOk) {
                switch (resp.getInt("ErrorCode", 0)) {
                case WIN_ERR_KEY_NOT_EXPORTABLE:
                    throw new UnrecoverableKeyException("Private key is not exportable");
                default:
                    throw new KeyVaultException("Unable to get certificate private key: " + resp.formatError(respType));
                }
            }
            return KeyVaultBinaryUtils.bytesToPrivateKey(ret.bin);
        } finally {
            ret.free();
        }
    }

    @Override
    @Deprecated
    public PrivateKey getCertificateKey(String friendlyName, String storeName) throws KeyVaultException,
            NoSuchAlgorithmException, UnrecoverableKeyException {
        // Identifies the certificate by friendly name only, so no binary input is sent.
        PropertyBag bag = new PropertyBag();
        bag.add(FRIENDLY_NAME, friendlyName);
        if (null != storeName) {
            bag.add(STORE_NAME, storeName);
        }
        return getCertificateKey(bag, null);
    }

    @Override
    @Deprecated
    public PrivateKey getCertificateKey(X500Principal issuer, BigInteger serialNumber, String storeName)
            throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException {
        PropertyBag bag = new PropertyBag();
        if (null != issuer) {
            bag.add(ISSUER_NAME, issuer.getName(X500Principal.RFC1779));
        }
        ByteBuffer serial = null;
        if (null != serialNumber) {
            serial = KeyVaultBinaryUtils.renderAsSerialNumber(serialNumber);
        }
        if (null != storeName) {
            bag.add(STORE_NAME, storeName);
        }
        if (log.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder("Requesting certificate key");
            if (null != issuer) {
                sb.append(", issuer: ").append(bag.get(ISSUER_NAME, ""));
            }
            if (null != serial) {
                BigInteger bi = KeyVaultBinaryUtils.createBigInteger(serial, serial.remaining());
                // Resets the buffer position to zero after createBigInteger has read from it, so
                // that read does not shorten what SendMsg later sends.
                serial.rewind();
                sb.append(", serial: ").append(bi);
                if (!bi.equals(serialNumber)) {
                    sb.append(" (MISMATCH)");
                }
            }
            if (null != storeName) {
                sb.append(", store: ").append(bag.get(STORE_NAME, ""));
            }
            log.trace(sb.toString());
        }
        return getCertificateKey(bag, serial);
    }

    @Override
    public PrivateKey getCertificateKey(X509Certificate certificate) throws KeyVaultException,
            NoSuchAlgorithmException, UnrecoverableKeyException {
        // Delegates with no store name.
        return getCertificateKey(certificate, null);
    }

    @Override
    public PrivateKey getCertificateKey(X509Certificate certificate, String storeName) throws KeyVaultException,
            NoSuchAlgorithmException, UnrecoverableKeyException {
        PropertyBag bag = new PropertyBag();
        ByteBuffer blob = KeyVaultBinaryUtils.renderAsCertificateBlob(certificate);
        bag.addBool(BINARY_IS_CERT, true);
        if (null != storeName) {
            bag.add(STORE_NAME, storeName);
        }
        if (log.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder("Requesting certificate key");
            if (null != blob) {
                X509Certificate cert = KeyVaultBinaryUtils.bytesToCertificate(blob);
                // Same position reset as in the issuer and serial lookup, so the blob reaches
                // SendMsg from its start.
                blob.rewind();
                sb.append(", certificate: ").append(cert);
                if (!cert.equals(certificate)) {
                    sb.append(" (MISMATCH)");
                }
            }
            if (null != storeName) {
                sb.append(", store: ").append(bag.get(STORE_NAME, ""));
            }
            log.trace(sb.toString());
        }
        return getCertificateKey(bag, blob);
    }

    @Override
    public byte[] getData(KeyName keyname, boolean decipher) throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        bag.add(NAME, keyname.name);
        bag.addInt(GENERATION, keyname.gen);
        bag.addBool("decipher", decipher);
        binaryResp ret = new binaryResp();
        try {
            int respType = MessageHandler.SendMsg(QUEUE_NAME, "getData", bag, resp, (ByteBuffer)null, ret);
            if (respType != MessageHandler.MsgOk) {
                throw new KeyVaultException("get application data: " + resp.formatError(respType));
            }
            return KeyVaultBinaryUtils.getBytesFromBinaryResp(ret);
        } finally {
            ret.free();
        }
    }

    @Override
    public byte[] getRandom(int numBytes) throws KeyVaultException {
        // Chains through getRandom(numBytes, null) into the private form with no seed.
        return getRandom(numBytes, null);
    }

    @Override
    public byte[] getRandom(int numBytes, String algorithm) throws KeyVaultException {
        return getRandom(numBytes, null, algorithm);
    }

    @Override
    public void getRandom(byte[] seed) throws KeyVaultException {
        getRandom(seed, null);
    }

    @Override
    public void getRandom(byte[] seed, String algorithm) throws KeyVaultException {
        getRandom(0, seed, algorithm);
    }

    /**
     * Has two modes. With a null seed, LENGTH is sent only when numBytes > 0, and the response
     * bytes are returned. With a seed, no LENGTH is sent, the seed goes as binary input, and the
     * first seed.length response bytes overwrite seed. For example, a 16-byte seed with a 32-byte
     * response copies bytes 0 to 15 and returns all 32. A response shorter than the seed throws
     * before seed is changed.
     */
    private byte[] getRandom(int numBytes, byte[] seed, String algorithm) throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        if ((seed == null) && (numBytes > 0)) {
            bag.addInt(LENGTH, numBytes);
        }
        if (algorithm != null) {
            bag.add(ALGORITHM, algorithm);
        }
        ByteBuffer bin = (seed == null) ? null : KeyVaultBinaryUtils.getDirectByteBuffer(seed);
        binaryResp ret = new binaryResp();
        try {
            int respType = MessageHandler.SendMsg(QUEUE_NAME, "getRandom", bag, resp, bin, ret);
            if (respType != MessageHandler.MsgOk) {
                throw new KeyVaultException("get random: " + resp.formatError(respType));
            }
            byte[] rand = KeyVaultBinaryUtils.getBytesFromBinaryResp(ret);
            if (rand == null) {
                throw new KeyVaultException("get random: no response");
            }
            if (seed != null) {
                if (rand.length < seed.length) {
                    throw new KeyVaultException("get random: short response");
                }
                for (int i = 0; i < seed.length; ++i) {
                    seed[i] = rand[i];
                }
            }
            return rand;
        } finally {
            ret.free();
        }
    }

    @Override
    public void setRandomSeed(byte[] seed) throws KeyVaultException {
        setRandomSeed(seed, null);
    }

    @Override
    public void setRandomSeed(byte[] seed, String algorithm) throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        if (algorithm != null) {
            bag.add(ALGORITHM, algorithm);
        }
        ByteBuffer bin = KeyVaultBinaryUtils.getDirectByteBuffer(seed);
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "setRandomSeed", bag, resp, bin, null);
        if (respType != MessageHandler.MsgOk) {
            throw new KeyVaultException("set random seed: " + resp.formatError(respType));
        }
    }

    @Override
    public boolean init(boolean rekey) {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        bag.addBool(REKEY, rekey);
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "init", bag, resp);
        return respType == MessageHandler.MsgOk;
    }

    @Override
    public int latest(String name) {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        bag.add(NAME, name);
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "latest", bag, resp);
        if (respType != MessageHandler.MsgOk) {
            return 0;
        }
        return resp.getInt(GENERATION, 0);
    }

    @Override
    public String[] list(String name) {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        bag.add(NAME, name);
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "list", bag, resp);
        if (respType != MessageHandler.MsgOk) {
            return new String[0];
        }
        int count = resp.getInt(COUNT, 0);
        String names = resp.get(NAMES, "");
        String[] list = names.split(", ");
        if (list.length != count) {
            log.debug("list mismatch due to splitter usage");
        }
        return list;
    }

    @Override
    public Map<String, String> info(KeyName keyname) throws Exception {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        bag.add(NAME, keyname.name);
        bag.addInt(GENERATION, keyname.gen);
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "info", bag, resp);
        if (respType != MessageHandler.MsgOk) {
            throw new KeyVaultException("info: " + resp.formatError(respType));
        }
        return resp.toStringMap(true);
    }

    @Override
    public int putData(byte[] data, String name, String opKey) throws KeyVaultException {
        return putData(data, name, opKey, null);
    }

    @Override
    public int putData(byte[] data, String name, String opKey, KeyVaultTransform transform) throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        ByteBuffer bin = KeyVaultBinaryUtils.getDirectByteBuffer(data);
        bag.add(NAME, name);
        bag.add(ENCIPHER_NAME, opKey);
        if (transform != null) {
            if ((transform.getIV() == null) || (transform.getSalt() == null)) {
                int keyLength;
                try {
                    Map<String, String> keyInfo = info(new KeyName(opKey));
                    keyLength = Integer.parseInt(keyInfo.get(KEY_LENGTH));
                } catch (Exception e) {
                    throw new KeyVaultException("Failed to get operational key length: " + e.getMessage());
                }
                if (transform.getIV() == null) {
                    transform.setIV(keyLength);
                }
                if (transform.getSalt() == null) {
                    transform.setSalt(keyLength);
                }
            }
            bag.addBag(TRANSFORM, transform.toPropertyBag());
        }
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "putData", bag, resp, bin, null);
        if (respType != MessageHandler.MsgOk) {
            throw new KeyVaultException("put application data: " + resp.formatError(respType));
        }
        return resp.getInt(GENERATION, 0);
    }

    @Override
    public int removeData(String name) {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        bag.add(NAME, name);
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "remove", bag, resp);
        if (respType != MessageHandler.MsgOk) {
            report(respType, resp, "remove application data");
            return 0;
        }
        return resp.getInt(COUNT, 0);
    }

    @Override
    public int removeKey(String name) throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        bag.add(NAME, name);
        bag.addBool("checkDependents", true);
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "remove", bag, resp);
        if (respType != MessageHandler.MsgOk) {
            throw new KeyVaultException("remove key: " + resp.formatError(respType));
        }
        return resp.getInt(COUNT, 0);
    }

    @Override
    public Certificate[] getEndEntityCertificates(String friendlyName) throws KeyVaultException {
        // Delegates with no store name.
        return getEndEntityCertificates(friendlyName, null);
    }

    @Override
    public Certificate[] getEndEntityCertificates(String friendlyName, String storeName) throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        binaryResp ret = new binaryResp();
        bag.add(FRIENDLY_NAME, friendlyName);
        if (null != storeName) {
            bag.add(STORE_NAME, storeName);
        }
        X509Certificate[] certs;
        try {
            int respType = MessageHandler.SendMsg(QUEUE_NAME, "getEndEntityCertificates", bag, resp, (ByteBuffer)null, ret);
            if (respType != MessageHandler.MsgOk) {
                throw new KeyVaultException("getEndEntityCertificates: " + resp.formatError(respType));
            }
            certs = KeyVaultBinaryUtils.bytesToCertificateChain(ret.bin);
        } finally {
            ret.free();
        }
        if (certs == null) {
            certs = new X509Certificate[0];
        }
        return certs;
    }

    @Override
    public void purgeInvalidCertificates(String friendlyName, String storeName) throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        bag.add(FRIENDLY_NAME, friendlyName);
        if (null != storeName) {
            bag.add(STORE_NAME, storeName);
        }
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "purgeInvalidCertificates", bag, resp);
        if (respType != MessageHandler.MsgOk) {
            throw new KeyVaultException("purgeInvalidCertificates: " + resp.formatError(respType));
        }
    }

    @Override
    public void removeCertificate(X500Principal issuer, BigInteger serialNumber, String storeName)
            throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        if (null != issuer) {
            bag.add(ISSUER_NAME, issuer.getName(X500Principal.RFC1779));
        }
        ByteBuffer serial = null;
        if (null != serialNumber) {
            serial = KeyVaultBinaryUtils.renderAsSerialNumber(serialNumber);
        }
        if (null != storeName) {
            bag.add(STORE_NAME, storeName);
        }
        if (log.isTraceEnabled()) {
            log.trace("Requesting remove certificate: issuer=" + bag.get(ISSUER_NAME, "") +
                    ", store=" + bag.get(STORE_NAME, ""));
        }
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "removeCertificate", bag, resp, serial, null);
        if (respType != MessageHandler.MsgOk) {
            throw new KeyVaultException("removeCertificate: " + resp.formatError(respType));
        }
    }

    @Override
    public void setFriendlyName(
            X500Principal issuer, BigInteger serialNumber, String storeName, String newFriendlyName)
            throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        bag.add(NEW_FRIENDLY_NAME, newFriendlyName);
        if (null != issuer) {
            bag.add(ISSUER_NAME, issuer.getName(X500Principal.RFC1779));
        }
        ByteBuffer serial = null;
        if (null != serialNumber) {
            serial = KeyVaultBinaryUtils.renderAsSerialNumber(serialNumber);
        }
        if (null != storeName) {
            bag.add(STORE_NAME, storeName);
        }
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "setFriendlyName", bag, resp, serial, null);
        if (respType != MessageHandler.MsgOk) {
            throw new KeyVaultException("setFriendlyName: " + resp.formatError(respType));
        }
    }

    @Override
    public CertificateValidationResults validateCertificateChain(X509Certificate[] chain, String subject)
            throws KeyVaultException {
        PropertyBag bag = new PropertyBag();
        PropertyBag resp = new PropertyBag();
        ByteBuffer blob = KeyVaultBinaryUtils.renderAsCertificateBlob(chain);
        bag.add(HOST_NAME, subject);
        int respType = MessageHandler.SendMsg(QUEUE_NAME, "validateCertificateChain", bag, resp, blob, null);
        if (log.isTraceEnabled()) {
            log.trace("validateCertificateChain response: " + resp);
        }
        if (respType != MessageHandler.MsgOk) {
            throw new KeyVaultException("validateCertificateChain: " + resp.formatError(respType));
        }
        return new CertificateValidationResults(chain, subject, true,
                resp.get(RESULT, null),
                resp.get(CERT_INVALID_REASONS, null), resp.get(CHAIN_INVALID_REASONS, null),
                resp.getInt(CERT_ERROR_CODE, 0), resp.getInt(CERT_INFO_CODE, 0),
                resp.getInt(CHAIN_ERROR_CODE, 0), resp.getInt(CHAIN_INFO_CODE, 0), resp.getInt(CHAIN_POLICY_CODE, 0),
                resp.getBool(CERT_SELF_SIGNED, false));
    }

    /**
     * Builds a results object without sending any request. It passes a null subject and false as
     * the third argument, where validateCertificateChain passes true.
     */
    public CertificateValidationResults generateCertificateValidationResults(
            X509Certificate[] chain, String result, String certReasons, String chainReasons,
            int certError, int certInfo, int chainError, int chainInfo, int chainPolicy,
            boolean selfSigned) {
        return new CertificateValidationResults(chain, null, false,
                result, certReasons, chainReasons,
                certError, certInfo, chainError, chainInfo, chainPolicy, selfSigned);
    }

    /**
     * Integers sent as SELECTION_MODE by getCertificateChain: FirstValid is 0, LatestExpiry is 1
     * and EarliestStart is 2. Filled once in the static block below.
     */
    protected static final Map<ChainSelectionMode, Integer> modeToInt = new HashMap<ChainSelectionMode, Integer>();
    static {
        modeToInt.put(ChainSelectionMode.FirstValid, 0);
        modeToInt.put(ChainSelectionMode.LatestExpiry, 1);
        modeToInt.put(ChainSelectionMode.EarliestStart, 2);
    }
}
