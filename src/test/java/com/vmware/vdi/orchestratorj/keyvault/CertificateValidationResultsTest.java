/*
 * Checks how generateCertificateValidationResults turns its text arguments into flags. Each
 * end-entity reason sets its own flag and unknown tokens are skipped, while any chain reason sets
 * only noTrust. Validity depends only on the result being the single word OK, in any case. The
 * helper passes a null first argument, 0 for every number and false for the last flag.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CertificateValidationResultsTest {

	private static CertificateValidationResults results(String result, String certReasons, String chainReasons) {
		return new NativeKeyVault().generateCertificateValidationResults(null, result, certReasons, chainReasons,
				0, 0, 0, 0, 0, false);
	}

	@Test
	void endEntityReasonsSetTheirFlags() {
		// The reasons are comma-separated with spaces; "bogus" is skipped without error, and the
		// result "expired" leaves the outcome invalid.
		CertificateValidationResults r = results("expired", "expired, nameMismatch, bogus, revoked, wrongUsage", null);
		assertTrue(r.isExpired());
		assertTrue(r.isNameMismatch());
		assertTrue(r.isRevoked());
		assertTrue(r.isWrongUsage());
		assertFalse(r.isNotYetValid());
		assertFalse(r.isCantCheckRevoked());
		assertFalse(r.isNoTrust());
		assertFalse(r.isValid());
		assertFalse(r.isGeneratedByKeyVault());

		r = results(null, "notYetValid, cantCheckRevoked, noTrust", "");
		assertTrue(r.isNotYetValid());
		assertTrue(r.isCantCheckRevoked());
		assertTrue(r.isNoTrust());
		assertFalse(r.isExpired());
	}

	@Test
	void anyChainReasonMeansNoTrust() {
		// Even an unrecognized chain reason sets noTrust.
		CertificateValidationResults r = results("partialChain", null, "unknownToken");
		assertTrue(r.isNoTrust());
		assertFalse(r.isExpired(), "chain reasons don't set end-entity flags");
		assertFalse(results("x", "", "expired").isExpired());
	}

	@Test
	void onlyOkIsValid() {
		assertTrue(results("OK", null, null).isValid());
		assertTrue(results("ok", null, null).isValid());
		assertFalse(results(null, null, null).isValid());
		// A result that only starts with OK is invalid, and a valid result does not set noTrust.
		assertFalse(results("OK, but", null, null).isValid());
		assertFalse(results("OK", null, null).isNoTrust());
	}
}
