package com.vmware.vdi.orchestratorj.keyvault;

/**
 * Counts of the certificates that match a friendly name: all of them, the usable ones, and those
 * outside their validity period.
 */
public class CertificateStoreCounts {
	public final int total;
	public final int valid;
	public final int exValidityPeriod;

	public CertificateStoreCounts(int total, int valid, int exValidityPeriod) {
		this.total = total;
		this.valid = valid;
		this.exValidityPeriod = exValidityPeriod;
	}
}
