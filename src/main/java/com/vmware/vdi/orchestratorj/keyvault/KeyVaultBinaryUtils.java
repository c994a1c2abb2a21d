/*
 * Converts between vault replies and Java security objects. Bytes are copied into direct buffers
 * that start at position zero. Certificates are decoded with the X.509 CertificateFactory and
 * encoded as their DER bytes placed one after another. Private keys are decoded as RSA PKCS#8, and
 * serial numbers lose the sign byte that BigInteger adds. Missing certificate data passes through
 * as null, but a missing key or a required certificate throws.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;

import net.calvero.workspace.windowsagent.orchestrator.binaryResp;

/**
 * The binary formats on the key vault queue: DER certificates one after another, PKCS#8 private
 * keys and unsigned big-endian serial numbers, in direct buffers. Reading a buffer consumes it.
 */
public class KeyVaultBinaryUtils {

	public static ByteBuffer getDirectByteBuffer(byte[] data) {
		if (data == null) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
		buffer.put(data);
		// flip sets the limit to data.length and the position to 0, so a reader sees the whole
		// array.
		buffer.flip();
		return buffer;
	}

	/**
	 * A reply with no binary part gives null rather than an empty array.
	 */
	public static byte[] getBytesFromBinaryResp(binaryResp resp) {
		return (resp.bin == null) ? null : getBytes(resp.bin);
	}

	/**
	 * Copies from the position up to the limit and leaves the position at the limit, so a second
	 * read returns an empty array.
	 */
	private static byte[] getBytes(ByteBuffer buffer) {
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		return data;
	}

	/**
	 * Where the chain reader returns null for a null or empty buffer, this throws
	 * KeyVaultException instead, since a certificate is required here.
	 */
	public static X509Certificate bytesToCertificate(ByteBuffer buffer) throws KeyVaultException {
		X509Certificate[] chain = bytesToCertificateChain(buffer);
		if (chain == null) {
			throw new KeyVaultException("No certificate");
		}
		return chain[0];
	}

	public static X509Certificate[] bytesToCertificateChain(ByteBuffer buffer) throws KeyVaultException {
		if (buffer == null || !buffer.hasRemaining()) {
			return null;
		}
		try {
			// generateCertificates reads every certificate in the stream, so several DER
			// certificates placed back to back come out as a chain in the same order.
			Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509")
					.generateCertificates(new ByteArrayInputStream(getBytes(buffer)));
			return certs.toArray(new X509Certificate[0]);
		} catch (CertificateException e) {
			throw new KeyVaultException("Cannot decode certificate: " + e.getMessage());
		}
	}

	public static ByteBuffer renderAsCertificateBlob(X509Certificate certificate) throws KeyVaultException {
		return (certificate == null) ? null : renderAsCertificateBlob(new X509Certificate[] { certificate });
	}

	public static ByteBuffer renderAsCertificateBlob(X509Certificate[] chain) throws KeyVaultException {
		if (chain == null) {
			return null;
		}
		try {
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			// Appending each DER encoding in chain order gives the exact form that
			// bytesToCertificateChain reads back.
			for (X509Certificate cert : chain) {
				blob.writeBytes(cert.getEncoded());
			}
			return getDirectByteBuffer(blob.toByteArray());
		} catch (CertificateException e) {
			throw new KeyVaultException("Cannot encode certificate: " + e.getMessage());
		}
	}

	/**
	 * Drops a self-issued last certificate from a chain of more than one.
	 */
	public static X509Certificate[] removeRootFromChain(X509Certificate[] chain) {
		// A null chain or a single certificate is returned as it is, so a lone self-signed
		// certificate is kept.
		if (chain == null || chain.length < 2) {
			return chain;
		}
		X509Certificate last = chain[chain.length - 1];
		// The last certificate counts as self-issued only when its subject and issuer names are
		// equal; its signature is not checked.
		if (!last.getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
			return chain;
		}
		X509Certificate[] withoutRoot = new X509Certificate[chain.length - 1];
		System.arraycopy(chain, 0, withoutRoot, 0, withoutRoot.length);
		return withoutRoot;
	}

	public static PrivateKey bytesToPrivateKey(ByteBuffer buffer)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		// Unlike the certificate readers, a null buffer is an error here, not a null result.
		if (buffer == null) {
			throw new UnrecoverableKeyException("No private key");
		}
		try {
			// Only RSA keys can be decoded; a malformed encoding is reported as
			// UnrecoverableKeyException.
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(getBytes(buffer)));
		} catch (InvalidKeySpecException e) {
			throw new UnrecoverableKeyException("Cannot decode private key: " + e.getMessage());
		}
	}

	public static ByteBuffer renderAsSerialNumber(BigInteger serialNumber) {
		byte[] bytes = serialNumber.toByteArray();
		// toByteArray uses two's complement, so 255 gives {0x00, 0xFF} and the leading zero is
		// dropped, leaving {0xFF}; zero gives the single byte {0x00}, which is kept because length
		// > 1 fails.
		int sign = (bytes.length > 1 && bytes[0] == 0) ? 1 : 0;
		ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length - sign);
		buffer.put(bytes, sign, bytes.length - sign);
		buffer.flip();
		return buffer;
	}

	/**
	 * Reads exactly length bytes from the buffer's position as an unsigned number, so {0xFF} gives
	 * 255; ByteBuffer.get throws BufferUnderflowException if fewer bytes remain.
	 */
	public static BigInteger createBigInteger(ByteBuffer buffer, int length) {
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return new BigInteger(1, bytes);
	}
}
