/*
 * Base class for a unit of work. Subclasses override its message, broadcast and abort callbacks,
 * while its query and action methods hand the native pointer in ref to static native routines that
 * do the work. The static initializer loads the native library, so those routines are bound before
 * any instance exists. ref stays 0 until SetInternalReference stores a pointer, and each
 * delegating method passes whatever ref holds at the time.
 */
package net.calvero.workspace.windowsagent.orchestrator;

import com.vmware.vdi.orchestratorj.utils.JavaNativeLoader;

public class WorkItem
{
	// RESULT OVERRIDABLES
	public boolean MessageHandler(String hint, PropertyBag body, PropertyBag response)
	{
		// raw overridable result implementation
		response.setError("WorkItem::MessageHandler not implemented");
		// The default reports failure, matching the error it has just put in the response.
		return false;
	}
	/**
	 * Both are no-ops by default, so a subclass that ignores broadcasts or aborts need not
	 * override them.
	 */
	public void BroadcastHandler(String eventClass, String eventName, PropertyBag body)
	{
	}
	public void AbortHandler()
	{
	}

	public boolean isAborted()
	{
		return isAbortedInt(ref);
	}
	public boolean wantResponse()
	{
		return wantResponseInt(ref);
	}
	public void SendResponseFragment(PropertyBag body)
	{
		SendResponseFragmentInt(ref, body);
	}

	// set the native pointer
	protected void SetInternalReference(long refIn)
	{
		ref = refIn;
	}
	protected boolean Impersonate()
	{
		return ImpersonateInt(ref);
	}
	protected void RevertToSelf()
	{
		RevertToSelfInt(ref);
	}
	/**
	 * AnnotatedService.Worker exposes this as getUserDomainName to record the caller.
	 */
	protected String UserDomainName()
	{
		return UserDomainNameInt(ref);
	}
	//
	// Native routines
	private static native boolean isAbortedInt(long ref);
	private static native boolean wantResponseInt(long ref);
	private static native void SendResponseFragmentInt(long ref, PropertyBag body);
	private static native boolean ImpersonateInt(long ref);
	private static native void RevertToSelfInt(long ref);
	private static native String UserDomainNameInt(long ref);

	// native implementation data
	public long ref = 0;
	static { JavaNativeLoader.loadLibrary(); }
}
