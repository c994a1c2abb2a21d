/*
 * Exercises the vault's certificate functions on a NativeKeyVault field, which JUnit's default
 * lifecycle makes anew for each test method. It covers making self-signed certificates and finding
 * their chains and keys by friendly name, store, wildcard, issuer and serial, or the certificate
 * itself. It also covers picking among several matches by selection mode, counting, purging,
 * renaming, removing, and validating a chain for a host name. A key is tied to a certificate by
 * comparing RSA moduli.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

import com.vmware.vdi.orchestratorj.keyvault.KeyVault.ChainSelectionMode;
import com.vmware.vdi.orchestratorj.keyvault.KeyVault.SignatureAlgorithm;

import org.junit.jupiter.api.Test;

class CertificateTest {
	private final NativeKeyVault vault = new NativeKeyVault();

	/**
	 * Fixes RSA with SHA-256, 1024-bit keys and a false final flag; a lifetime of -1 gives a
	 * certificate that the tests below count as outside its validity period.
	 */
	private X509Certificate add(String subject, int lifetime, String friendlyName, String store) throws Exception {
		return (X509Certificate) vault.addSelfSignedCertificate(
				subject, SignatureAlgorithm.RSA_SHA256RSA, 1024, lifetime, friendlyName, store, false);
	}

	/**
	 * A private key belongs to a certificate when its modulus equals the modulus of the
	 * certificate's public key; both casts hold only for RSA.
	 */
	private static void assertKeyOf(X509Certificate cert, PrivateKey key) {
		assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), ((RSAPrivateCrtKey) key).getModulus());
	}

	@Test
	void aSelfSignedCertificateAndItsKey() throws Exception {
		X509Certificate cert = (X509Certificate) vault.addSelfSignedCertificate("CN=web.example", 1024, 30, "web");
		// The four-argument form signs with SHA1withRSA, not the SHA-256 the helper asks for.
		assertEquals("SHA1withRSA", cert.getSigAlgName());
		assertEquals("CN=web.example", cert.getSubjectX500Principal().getName());
		assertArrayEquals(new Certificate[] { cert }, vault.getCertificateChain("web"));
		// The pattern "W?b*" finds "web" in store MY, so names match by wildcard and without
		// regard to case.
		assertArrayEquals(new Certificate[] { cert }, vault.getCertificateChain("W?b*", "MY"));
		assertArrayEquals(new Certificate[] { cert }, vault.getEndEntityCertificates("web"));

		assertKeyOf(cert, vault.getCertificateKey("web"));
		assertKeyOf(cert, vault.getCertificateKey("web", "MY"));
		// A lookup by issuer and serial with a null store finds the key as well.
		assertKeyOf(cert, vault.getCertificateKey(cert.getIssuerX500Principal(), cert.getSerialNumber(), null));
		assertKeyOf(cert, vault.getCertificateKey(cert));

		X509Certificate replacement = (X509Certificate) vault.addSelfSignedCertificate("CN=web.example", 1024, 30,
				"web", "MY");
		// Adding the same name again in MY leaves one match, and the first certificate's key can
		// no longer be found.
		assertEquals(1, vault.getCertificateCounts("web").total, "the short forms overwrite");
		assertThrows(KeyVaultException.class, () -> vault.getCertificateKey(cert));
		assertKeyOf(replacement, vault.getCertificateKey(replacement, "MY"));

		// An unknown name throws for chain and key lookups but gives an empty array of end-entity
		// certificates.
		assertThrows(KeyVaultException.class, () -> vault.getCertificateChain("nothing"));
		assertThrows(KeyVaultException.class, () -> vault.getCertificateKey("nothing", "MY"));
		assertEquals(0, vault.getEndEntityCertificates("nothing").length);
	}

	@Test
	void selectionModesCountsAndPurging() throws Exception {
		X509Certificate expired = add("CN=expired", -1, "pick", "PICK");
		// The later certificates start in a different second from the expired one, so
		// EarliestStart has only one answer.
		Thread.sleep(1100); // certificate times have whole seconds
		X509Certificate shorter = add("CN=shorter", 10, "pick", "PICK");
		X509Certificate longer = add("CN=longer", 30, "pick", "PICK");
		// FirstValid skips the expired certificate and takes "shorter", added before "longer";
		// LatestExpiry takes the one whose validity ends last; EarliestStart takes the oldest,
		// which is the expired one.
		assertEquals(shorter, vault.getCertificateChain("pick", "PICK", ChainSelectionMode.FirstValid)[0]);
		assertEquals(longer, vault.getCertificateChain("pick", "PICK", ChainSelectionMode.LatestExpiry)[0]);
		assertEquals(expired, vault.getCertificateChain("pick", "PICK", ChainSelectionMode.EarliestStart)[0]);

		// total counts every match, split here into 2 valid and 1 outside its period (2 + 1 = 3).
		CertificateStoreCounts counts = vault.getCertificateCounts("pick", "PICK");
		assertEquals(3, counts.total);
		assertEquals(2, counts.valid);
		assertEquals(1, counts.exValidityPeriod);
		assertEquals(3, vault.getEndEntityCertificates("p*", "PICK").length);

		// In store PICK the purge removes all three matches, the valid ones too; in ROOT it
		// removes only the expired one.
		vault.purgeInvalidCertificates("pick", "PICK");
		assertEquals(0, vault.getCertificateCounts("pick", "PICK").total, "none is trusted");
		add("CN=trusted", 10, "anchor", "ROOT");
		add("CN=stale", -1, "anchor", "ROOT");
		vault.purgeInvalidCertificates("anchor", "ROOT");
		CertificateStoreCounts roots = vault.getCertificateCounts("anchor", "ROOT");
		assertEquals(1, roots.total);
		assertEquals(1, roots.valid);
	}

	@Test
	void renameAndRemove() throws Exception {
		X509Certificate cert = add("CN=rename", 5, "before", "REN");
		// Renaming addresses the certificate by issuer, serial and store; afterwards only the new
		// name finds it.
		vault.setFriendlyName(cert.getIssuerX500Principal(), cert.getSerialNumber(), "REN", "after");
		assertEquals(cert, vault.getCertificateChain("after", "REN")[0]);
		assertThrows(KeyVaultException.class, () -> vault.getCertificateChain("before", "REN"));

		vault.removeCertificate(cert.getIssuerX500Principal(), cert.getSerialNumber(), "REN");
		assertEquals(0, vault.getCertificateCounts("after", "REN").total);
		// Removing an absent certificate throws.
		assertThrows(KeyVaultException.class,
				() -> vault.removeCertificate(cert.getIssuerX500Principal(), cert.getSerialNumber(), "REN"));
	}

	@Test
	void chainsAreValidatedForAHost() throws Exception {
		X509Certificate trusted = add("CN=trusted.example", 5, "trusted", "ROOT");
		X509Certificate[] chain = { trusted };
		// The host name differs from the subject only in case and still validates, with chain
		// policy code 0.
		CertificateValidationResults ok = vault.validateCertificateChain(chain, "TRUSTED.example");
		assertTrue(ok.isValid());
		assertTrue(ok.isSelfSigned());
		assertTrue(ok.isGeneratedByKeyVault());
		assertEquals(0, ok.getChainPolicyCode());

		// A wrong host fails with a name mismatch and a nonzero policy code, while trust is still
		// present.
		CertificateValidationResults wrongHost = vault.validateCertificateChain(chain, "other.example");
		assertFalse(wrongHost.isValid());
		assertTrue(wrongHost.isNameMismatch());
		assertFalse(wrongHost.isNoTrust());
		assertEquals(0x800B010F, wrongHost.getChainPolicyCode());

		// With a null store the certificate is not trusted, so validation sets noTrust and the
		// error bits 0x20, but no name mismatch.
		X509Certificate untrusted = add("CN=untrusted.example", 5, "untrusted", null);
		CertificateValidationResults noTrust = vault.validateCertificateChain(
				new X509Certificate[] { untrusted }, "untrusted.example");
		assertTrue(noTrust.isNoTrust());
		assertFalse(noTrust.isNameMismatch());
		assertEquals(0x20, noTrust.getCertErrorBits());

		X509Certificate expired = add("CN=expired.example", -1, "expired", "ROOT");
		// An expired certificate in ROOT is reported as expired, with its own policy code.
		CertificateValidationResults old = vault.validateCertificateChain(
				new X509Certificate[] { expired }, "expired.example");
		assertTrue(old.isExpired());
		assertEquals(0x800B0101, old.getChainPolicyCode());
	}
}
