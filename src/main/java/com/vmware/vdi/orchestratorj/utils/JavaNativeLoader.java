package com.vmware.vdi.orchestratorj.utils;

/**
 * JavaNativeLoader - Trivial helper class to load the Java Native Methods (JNI)
 **/

public class JavaNativeLoader {
    public static final String PROPERTY_NAME = "com.vmware.vdi.orchestratorj.nativelib";
    public static final String PROPERTY_DEFAULT = "ws_java_native";
    
	
	/**
	 * The system property overrides the library name; System.loadLibrary maps it to the platform
	 * file name and throws UnsatisfiedLinkError if it is not found.
	 */
	public static final void loadLibrary() {
		String libName = System.getProperty(PROPERTY_NAME, PROPERTY_DEFAULT);
		System.loadLibrary(libName);	
	}
	
}
