/*
 * Covers NativeKeyVault's key and data functions on a vault made for each test method. The tests
 * cover generations of named keys, wildcard listing, the rules for removing keys and data, and
 * master keys surviving clear. They also cover derived keys, enciphering with symmetric keys and
 * key pairs, stored data, and random bytes. Results are checked through return values, info maps
 * and thrown KeyVaultException.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NativeKeyVaultTest {
	private static final byte[] TEXT = "some application data".getBytes(StandardCharsets.UTF_8);
	private final NativeKeyVault vault = new NativeKeyVault();

	@Test
	void keysHaveGenerations() throws Exception {
		assertTrue(vault.init(false));
		// addKey returns the new generation, 1 then 2 under one name, whatever the key length.
		assertEquals(1, vault.addKey(128, "gens"));
		assertEquals(2, vault.addKey(256, "gens"));
		assertEquals(2, vault.latest("gens"));
		// latest gives the highest generation, and 0 for a name never added.
		assertEquals(0, vault.latest("none"));
		assertTrue(vault.exists(new KeyName("gens", 1)));
		assertTrue(vault.exists(new KeyName("gens")));
		// Generation 3 does not exist yet, while the one-argument KeyName, generation 0, resolves
		// to generation 2.
		assertFalse(vault.exists(new KeyName("gens", 3)));
		// info describes a single generation: generation 1 still reports 128 after generation 2
		// was added.
		assertEquals("128", vault.info(new KeyName("gens", 1)).get("keyLength"));
		Map<String, String> info = vault.info(new KeyName("gens"));
		assertEquals("256", info.get("keyLength"));
		assertEquals("2", info.get("gen"));
		assertThrows(KeyVaultException.class, () -> vault.info(new KeyName("none")));
		// 100 is not an accepted key length.
		assertThrows(KeyVaultException.class, () -> vault.addKey(100, "bad"));
		// A refused master is reported by its return value, not by an exception.
		assertEquals(0, vault.addMaster(null), "a refused master is generation 0");
		vault.finish();
	}

	@Test
	void listMatchesWildcards() throws Exception {
		vault.addKey(128, "list-one");
		vault.addKeyPair(1024, "list-two");
		vault.addContext(64, "list");
		// Both the key and the key pair match "list-*"; the context named "list" does not, because
		// the pattern needs the hyphen.
		assertArrayEquals(new String[] { "list-one", "list-two" }, vault.list("list-*"));
		assertArrayEquals(new String[] { "list-one" }, vault.list("list-?ne"));
		// No match gives an array holding one empty string, not an empty array.
		assertEquals(0, vault.list("nothing*")[0].length());
	}

	@Test
	void aKeyIsRemovedOnlyWhenNothingIsStoredUnderIt() throws Exception {
		vault.addKey(256, "op");
		vault.putData(TEXT, "secret", "op");
		vault.addMaster("wrapper");
		// The four-argument addKey wraps the new key with the master "wrapper"; true appears in
		// info as persist=true.
		vault.addKey(128, "wrapped", "wrapper", true);
		assertEquals("true", vault.info(new KeyName("wrapped")).get("persist"));
		// A master that doesn't exist is refused.
		assertThrows(KeyVaultException.class, () -> vault.addKey(128, "orphan", "no-such-master", false));

		// A key still in use, either by stored data or as a wrapping master, cannot be removed.
		assertThrows(KeyVaultException.class, () -> vault.removeKey("op"));
		assertThrows(KeyVaultException.class, () -> vault.removeKey("wrapper"));
		// Each removal returns 1 for the one entry removed; removeData returns 0 when nothing is
		// left, while removeKey of an absent key throws.
		assertEquals(1, vault.removeData("secret"));
		assertEquals(1, vault.removeKey("op"));
		assertEquals(0, vault.removeData("secret"));
		assertThrows(KeyVaultException.class, () -> vault.removeKey("op"));
	}

	@Test
	void clearKeepsMasterKeys() throws Exception {
		assertEquals(1, vault.addMaster("keep"));
		vault.addKey(128, "gone");
		// clear returns how many entries it removed, at least the plain key, and leaves the
		// master.
		assertTrue(vault.clear() >= 1);
		assertTrue(vault.exists(new KeyName("keep")));
		assertFalse(vault.exists(new KeyName("gone")));
		// init(true) adds a generation to the master "keep", taking it from 1 to 2.
		assertTrue(vault.init(true));
		assertEquals(2, vault.latest("keep"), "rekey adds a master generation");
	}

	@Test
	void derivedKeysDependOnTheirContext() throws Exception {
		vault.addMaster("root-secret");
		KeyVaultTransform ecb = new KeyVaultTransform("AES/ECB/PKCS5Padding");
		// Each deriveKey adds a generation under "derived". The same master and context give the
		// same key, so ECB output, which uses no IV, repeats exactly; a new context changes it.
		assertEquals(1, vault.deriveKey("derived", "root-secret", "context one"));
		byte[] first = vault.encipher("derived", ecb, TEXT);
		assertEquals(2, vault.deriveKey("derived", "root-secret", "context one"));
		assertArrayEquals(first, vault.encipher("derived", ecb, TEXT));
		assertEquals(3, vault.deriveKey("derived", "root-secret", "context two"));
		assertFalse(Arrays.equals(first, vault.encipher("derived", ecb, TEXT)));
		assertThrows(KeyVaultException.class, () -> vault.deriveKey("derived", "no-such-key", "c"));
	}

	@Test
	void encipherAndDecipher() throws Exception {
		vault.addKey(256, "cipher");
		byte[] enciphered = vault.encipher("cipher", TEXT);
		// Checked from offset 16 onward, past the first 16 output bytes.
		assertFalse(Arrays.equals(TEXT, Arrays.copyOfRange(enciphered, 16, 16 + TEXT.length)));
		// The output alone is enough for decipher: generation 1 of "cipher" reads it back without
		// a transform.
		assertArrayEquals(TEXT, vault.decipher(new KeyName("cipher", 1), enciphered));

		// With an explicit transform, the same transform and its 16-byte zero IV must also be
		// given to decipher.
		KeyVaultTransform cbc = new KeyVaultTransform("AES/CBC/PKCS5Padding", new byte[16], null);
		enciphered = vault.encipher("cipher", cbc, TEXT);
		assertArrayEquals(TEXT, vault.decipher(new KeyName("cipher"), cbc, enciphered));

		vault.addKeyPair(1024, "pair");
		enciphered = vault.encipher("pair", TEXT);
		// A 1024-bit key pair gives 128 bytes of output (1024 / 8).
		assertEquals(128, enciphered.length);
		assertArrayEquals(TEXT, vault.decipher(new KeyName("pair"), enciphered));

		byte[] twice = enciphered;
		// Deciphering with a generation of "cipher" that was never added throws.
		assertThrows(KeyVaultException.class, () -> vault.decipher(new KeyName("cipher", 2), twice));
		assertThrows(KeyVaultException.class, () -> vault.encipher("no-such-key", TEXT));
	}

	@Test
	void dataIsStoredEnciphered() throws Exception {
		vault.addKey(128, "data-key");
		KeyVaultTransform transform = new KeyVaultTransform("AES/CBC/PKCS5Padding");
		// putData returns generation 1, and afterwards the transform holds a 16-byte IV and an
		// 8-byte salt for the 128-bit key.
		assertEquals(1, vault.putData(TEXT, "blob", "data-key", transform));
		assertEquals(16, transform.getIV().length);
		assertEquals(8, transform.getSalt().length);
		// With true, getData returns the plain text; with false, it returns the stored enciphered
		// bytes, which the filled-in transform deciphers under the data key.
		assertArrayEquals(TEXT, vault.getData(new KeyName("blob"), true));
		byte[] stored = vault.getData(new KeyName("blob", 1), false);
		assertFalse(Arrays.equals(TEXT, stored));
		assertArrayEquals(TEXT, vault.decipher(new KeyName("data-key"), transform, stored));

		// With a null key the data is stored as given, so false already returns the text.
		assertEquals(1, vault.putData(TEXT, "clear-blob", null));
		assertArrayEquals(TEXT, vault.getData(new KeyName("clear-blob"), false));
		assertThrows(KeyVaultException.class, () -> vault.putData(TEXT, "x", "no-such-key", transform));
		// Generation 2 of "blob" was never stored.
		assertThrows(KeyVaultException.class, () -> vault.getData(new KeyName("blob", 2), true));
	}

	@Test
	void randomData() throws Exception {
		assertEquals(32, vault.getRandom(32).length);
		// Two 16-byte draws are expected to differ.
		assertNotEquals(Arrays.toString(vault.getRandom(16)), Arrays.toString(vault.getRandom(16)));
		byte[] filled = new byte[64];
		vault.getRandom(filled);
		assertFalse(Arrays.equals(new byte[64], filled));
		// A named SecureRandom algorithm can be requested; an unknown name and a count of zero
		// throw.
		assertEquals(16, vault.getRandom(16, "SHA1PRNG").length);
		assertThrows(KeyVaultException.class, () -> vault.getRandom(16, "NoSuchRandom"));
		assertThrows(KeyVaultException.class, () -> vault.getRandom(0));
		// A 64-byte seed is accepted and a 10-byte one refused.
		vault.setRandomSeed(new byte[64]);
		assertThrows(KeyVaultException.class, () -> vault.setRandomSeed(new byte[10]));
	}
}
