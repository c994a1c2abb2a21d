/*
 * Holds a binary response buffer together with the native reference that owns its memory.
 * setBinary stores both, and free releases the native buffer and clears both fields. finalize
 * releases the buffer only if free was never called.
 */
package net.calvero.workspace.windowsagent.orchestrator;

import com.vmware.vdi.orchestratorj.utils.JavaNativeLoader;

import java.nio.ByteBuffer;

// return type for a binary response
public class binaryResp {
	static {
		JavaNativeLoader.loadLibrary();
	}
	public binaryResp() { }

	public ByteBuffer bin = null;

	private long bufferRef = 0;
	protected void setBinary(long ref, ByteBuffer val)
	{
		bufferRef = ref;
		bin = val;
	}

	public void free() {
		// Zero marks a buffer that was never set or is already released, so repeated calls to free
		// do nothing.
		if (bufferRef != 0) {
			freeResponseBuffer(bufferRef);
			bufferRef = 0;
			bin = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			if (bufferRef != 0) {
				sysmsg.trace("buffer freed by finalize");
				freeResponseBuffer(bufferRef);
			}
		} finally {
			super.finalize();
		}
	}

	protected static native void freeResponseBuffer(long ref);
}
