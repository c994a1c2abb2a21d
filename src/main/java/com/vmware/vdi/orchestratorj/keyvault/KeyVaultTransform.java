/*
 * Parses a cipher specification of the form algorithm/mode/padding into enums, filling in defaults
 * for missing parts, and holds an optional IV and salt. The result can be turned back into a full
 * spec string, or into a PropertyBag that lists only non-default mode and padding plus any
 * non-empty IV and salt. IV and salt can be supplied, set directly, or generated from a lazily
 * created SecureRandom sized from a bit length.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import java.math.BigInteger;
import java.security.SecureRandom;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

public class KeyVaultTransform {
	private static final String TRANS_SEPARATOR = "/";

	public enum EncryptionName {
		AES, RSA;

		/**
		 * Case-insensitive through toUpperCase; an unknown name, including an empty string, throws
		 * IllegalArgumentException.
		 */
		public static EncryptionName fromString(String type) {
			return EncryptionName.valueOf(type.toUpperCase());
		}
	}

	public enum EncryptionMode {
		/**
		 * These integers are what toPropertyBag writes as KP_MODE; for example, ECB is written as
		 * "2".
		 */
		CBC(1), ECB(2), OFB(3), CFB(4), CTS(5);

		private final int mode;

		private EncryptionMode(int mode) {
			this.mode = mode;
		}

		public int asInteger() {
			return mode;
		}

		public String asIntegerString() {
			return Integer.toString(mode);
		}

		public static EncryptionMode fromString(String type) {
			return EncryptionMode.valueOf(type.toUpperCase());
		}

		public static EncryptionMode fromValue(int mode) {
			for (EncryptionMode m : values()) {
				if (m.asInteger() == mode) {
					return m;
				}
			}

			throw new IllegalArgumentException(Integer.toString(mode));
		}
	}

	public enum EncryptionPadding {
		NoPadding(0), PKCS5Padding(1), RandomPadding(2), ZeroPadding(3);

		private final int padding;

		private EncryptionPadding(int padding) {
			this.padding = padding;
		}

		public int asInteger() {
			return padding;
		}

		public String asIntegerString() {
			return Integer.toString(padding);
		}

		public static EncryptionPadding fromString(String type) {
			// Compares names ignoring case instead of upper-casing, because constants such as
			// PKCS5Padding are mixed-case and valueOf would never match them.
			for (EncryptionPadding p : values()) {
				if (p.name().equalsIgnoreCase(type)) {
					return p;
				}
			}

			throw new IllegalArgumentException(type);
		}

		public static EncryptionPadding fromValue(int padding) {
			for (EncryptionPadding p : values()) {
				if (p.asInteger() == padding) {
					return p;
				}
			}

			throw new IllegalArgumentException(Integer.toString(padding));
		}
	}

	private SecureRandom sr;
	private final EncryptionName algorithm;
	private final EncryptionMode mode;
	private final EncryptionPadding padding;

	private byte[] iv;
	private byte[] salt;

	public KeyVaultTransform(String specification) throws KeyVaultException {
		this(specification, null, null);
	}

	public KeyVaultTransform(String specification, byte[] iv, byte[] salt) throws KeyVaultException {
		if (specification == null) {
			throw new KeyVaultException("Empty transform specification");
		}

		// Splitting with limit 3 keeps any further slashes inside the padding part, so
		// "AES/CBC/NoPadding/x" fails as an invalid padding. An empty spec yields one empty
		// component and fails as an invalid algorithm.
		String[] components = specification.split("[" + TRANS_SEPARATOR + "]", 3);
		if (components.length == 0) {
			throw new KeyVaultException("Invalid transform specification: " + specification);
		}

		EncryptionName algorithm;
		try {
			algorithm = EncryptionName.fromString(components[0]);
		} catch (IllegalArgumentException e) {
			throw new KeyVaultException("Invalid algorithm in transform specification: " + e.getMessage());
		}

		// Defaults depend on the algorithm: "RSA" becomes RSA/ECB/PKCS5Padding, while "aes"
		// becomes AES/CBC/NoPadding and "AES/ECB" becomes AES/ECB/NoPadding.
		EncryptionMode mode = (EncryptionName.RSA.equals(algorithm)) ? EncryptionMode.ECB : EncryptionMode.CBC;
		if (components.length > 1) {
			try {
				mode = EncryptionMode.fromString(components[1]);
			} catch (IllegalArgumentException e) {
				throw new KeyVaultException("Invalid mode in transform specification: " + e.getMessage());
			}
		}

		EncryptionPadding padding = (EncryptionName.RSA.equals(algorithm)) ? EncryptionPadding.PKCS5Padding
				: EncryptionPadding.NoPadding;
		if (components.length > 2) {
			try {
				padding = EncryptionPadding.fromString(components[2]);
			} catch (IllegalArgumentException e) {
				throw new KeyVaultException("Invalid padding in transform specification: " + e.getMessage());
			}
		}

		this.algorithm = algorithm;
		this.mode = mode;
		this.padding = padding;
		// The arrays are stored as given, without copying, and may be null.
		this.iv = iv;
		this.salt = salt;
	}

	public byte[] getIV() {
		return iv;
	}

	public byte[] getSalt() {
		return salt;
	}

	public void setIV(byte[] iv) {
		this.iv = iv;
	}

	/**
	 * Takes a length in bits and creates an IV of keyLength / 8 random bytes; for example, 128
	 * gives 16 bytes. The SecureRandom is shared with setSalt.
	 */
	public void setIV(int keyLength) {
		if (sr == null) {
			sr = new SecureRandom();
		}

		iv = new byte[keyLength / 8];
		sr.nextBytes(iv);
	}

	public void setSalt(byte[] salt) {
		this.salt = salt;
	}

	public void setSalt(int keyLength) {
		if (sr == null) {
			sr = new SecureRandom();
		}

		// For the same length the salt is half the IV size, keyLength / 16 bytes; for example, 256
		// gives 16.
		salt = new byte[keyLength / 16];
		sr.nextBytes(salt);
	}

	public PropertyBag toPropertyBag() {
		PropertyBag transform = new PropertyBag();

		// CBC and NoPadding are left out, so AES/CBC/NoPadding yields no mode or padding entries,
		// while RSA/ECB/PKCS5Padding yields KP_MODE "2" and KP_PADDING "1".
		if (!EncryptionMode.CBC.equals(mode)) {
			transform.add("KP_MODE", mode.asIntegerString());
		}

		if (!EncryptionPadding.NoPadding.equals(padding)) {
			transform.add("KP_PADDING", padding.asIntegerString());
		}

		// Null and empty IV or salt arrays are both omitted.
		if (iv != null && iv.length > 0) {
			transform.addBinary("KP_IV", iv);
		}

		if (salt != null && salt.length > 0) {
			transform.addBinary("KP_SALT", salt);
		}

		return transform;
	}

	public String toSpec() {
		// Always writes all three parts, so a spec of "aes" comes back as "AES/CBC/NoPadding".
		return algorithm.name() + TRANS_SEPARATOR + mode.name() + TRANS_SEPARATOR + padding.name();
	}

	@Override
	public String toString() {
		// Renders bytes as unsigned hex without leading zeros; for example, {0x00, 0x1f} gives
		// "1f". A null array shows as "00".
		String i = (iv != null) ? new BigInteger(1, iv).toString(16) : "00";
		String s = (salt != null) ? new BigInteger(1, salt).toString(16) : "00";

		return "KeyVaultTransform[" + toSpec() + ", iv=" + i + ", salt=" + s + "]";
	}
}
