/*
 * Checks KeyVaultTransform's parsing of algorithm/mode/padding specs and their defaults, which
 * specs it refuses, and how toPropertyBag writes only the parts that differ from the defaults. It
 * also checks the IV and salt sizes it picks from a key length.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

import org.junit.jupiter.api.Test;

class KeyVaultTransformTest {

	@Test
	void defaultsDependOnTheAlgorithm() throws Exception {
		// Names are case-insensitive and come back in canonical form; a missing mode and padding
		// default to CBC/NoPadding for AES but ECB/PKCS5Padding for RSA.
		assertEquals("AES/CBC/NoPadding", new KeyVaultTransform("aes").toSpec());
		assertEquals("RSA/ECB/PKCS5Padding", new KeyVaultTransform("RSA").toSpec());
		assertEquals("AES/OFB/NoPadding", new KeyVaultTransform("AES/ofb").toSpec());
		assertEquals("AES/ECB/PKCS5Padding", new KeyVaultTransform("AES/ECB/pkcs5padding").toSpec());
	}

	@Test
	void badPartsAreRefused() {
		// null, an unknown algorithm, mode or padding, and a fourth part all throw
		// KeyVaultException.
		for (String bad : new String[] { null, "DES", "AES/XYZ", "AES/CBC/NoSuchPadding", "AES/CBC/NoPadding/x" }) {
			assertThrows(KeyVaultException.class, () -> new KeyVaultTransform(bad), String.valueOf(bad));
		}
	}

	@Test
	void thePropertyBagLeavesOutDefaultsAndEmptyParts() throws Exception {
		// The AES defaults with an empty IV and no salt write nothing at all.
		PropertyBag defaults = new KeyVaultTransform("AES/CBC/NoPadding", new byte[0], null).toPropertyBag();
		assertEquals(0, defaults.size());

		byte[] iv = { 1, 2, 3 };
		byte[] salt = { 4, 5 };
		PropertyBag bag = new KeyVaultTransform("AES/CFB/PKCS5Padding", iv, salt).toPropertyBag();
		// Mode and padding are written as integer codes, 4 for CFB and 1 for PKCS5Padding; the IV
		// and salt are written as binary items.
		assertEquals(4, bag.getInt("KP_MODE", 0));
		assertEquals(1, bag.getInt("KP_PADDING", 0));
		assertArrayEquals(iv, bag.getBinaryByteArray("KP_IV"));
		assertArrayEquals(salt, bag.getBinaryByteArray("KP_SALT"));
	}

	@Test
	void ivAndSaltAreSizedFromAKeyLength() throws Exception {
		KeyVaultTransform transform = new KeyVaultTransform("AES");
		// With 256 the test expects a 32-byte IV and a 16-byte salt.
		transform.setIV(256);
		transform.setSalt(256);
		assertEquals(32, transform.getIV().length);
		assertEquals(16, transform.getSalt().length);
		assertFalse(transform.toString().contains("iv=00,"));
	}
}
