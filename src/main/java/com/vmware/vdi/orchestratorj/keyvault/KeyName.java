package com.vmware.vdi.orchestratorj.keyvault;

/**
 * A vault entry's name and generation; generation 0 means the latest.
 */
public class KeyName {
	public final String name;
	public final int gen;

	public KeyName(String name) {
		this(name, 0);
	}

	public KeyName(String name, int gen) {
		this.name = name;
		this.gen = gen;
	}
}
