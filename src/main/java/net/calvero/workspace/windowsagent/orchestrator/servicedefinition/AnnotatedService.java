/*
 * Acts as an orchestrator service that dispatches each incoming operation by name to a registered
 * operation factory, or else to a legacy handler. Init fetches the legacy handler and then calls
 * the subclass's registerOperations, which adds factories through registerOpFactory under
 * upper-cased names. Exit drops the legacy handler and clears and nulls the factory map. Every
 * work item is an inner Worker that shares that map: for each message it records the caller's user
 * domain name in a per-thread slot, then builds, configures and runs an operation. A dispatch
 * after Exit hits the null map inside the Worker's catch-all and comes back as an error response.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition;

import com.vmware.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import net.calvero.workspace.windowsagent.orchestrator.IService;
import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.WorkItem;

public abstract class AnnotatedService extends MessageHandler implements
		IService {

	/**
	 * Per-thread slot, so workers on different threads each see their own caller; getUserName
	 * returns null on a thread where no message has set it yet.
	 */
	protected static ThreadLocal<String> userName = new ThreadLocal<String>(); 
	
	public static final String FORWARD_USERNAME = "__FORWARD_UNAME";
	public static final String FORWARD_USERNAME_SIGNED = "__FORWARD_UNAME_SIGNED";
	
	public static String getUserName() 
	{ 
		return userName.get();
	}

	/**
	 * Store the user domain name from the worker's impersonation 
	 * @param _params
	 * @param worker
	 */
	public void setUserName(PropertyBag _params, Worker worker)
	{
		// _params is not read here; the name comes from the native work item, and subclasses may
		// override this method to use the parameters.
		userName.set(worker.getUserDomainName());
	}
	
	protected static final Logger log = Logger.getLogger(AnnotatedService.class);
		
	Map<String, AnnotatedServiceOpFactory> opFactories = new HashMap<String, AnnotatedServiceOpFactory>();

	LegacyOperations legacy;
	
	public abstract void registerOperations() throws AnnotatedServiceException;
	
	private void tearDownOperations()
	{
		opFactories.clear();
		opFactories = null;
	}

	public abstract LegacyOperations getLegacy();
	public abstract String getName();
	
	public void registerOpFactory(AnnotatedServiceOpFactory opFactory) throws AnnotatedServiceException
	{
		String name = opFactory.getName();
		if (name != null)
		{
			// Upper-casing makes names case-insensitive: registering "getUser" and then "GETUSER"
			// throws on the second, because both map to the key "GETUSER".
			name = name.toUpperCase();
			if (!opFactories.containsKey(name))
			{
				opFactories.put(name, opFactory);
			}
			else
			{
				throw new AnnotatedServiceException("An operation with the name \"" + name + "\" already exists.");
			}
		}
		else
		{
			throw new AnnotatedServiceException("No name provided for operation.");
		}
	}
	//
	// O S P - S E R V I C E   I N T E R F A C E
	//
	
	//
	// Initialize the service
	public boolean Init(String serviceName)
	{
		try {
			// If registerOperations throws, legacy stays set, but Init logs the error and returns
			// false.
			legacy = getLegacy();
			registerOperations();
			return true;
		} catch (AnnotatedServiceException e) {
			log.error("Unable to register operations for the service " + getName() + ": " + e.getMessage());
			return false;
		}
	}
	//
	// Cleanup the service
	public boolean Exit()
	{
		legacy = null;
		tearDownOperations();  // free things related to the service
		return true;
	}
	//
	// Create a worker
	public WorkItem CreateWorkItem()
	{
	   // Each call returns a new inner Worker bound to this service instance, sharing its factory
	   // map and legacy handler.
	   return new Worker();
	}
	
	//
	// Pause the service
	public void Pause()
	{
	}
	
	//
	// Continue the service
	public void Continue()
	{
	}
	
	public class Worker extends WorkItem
	{
		public String getUserDomainName()
		{
			return this.UserDomainName();
		}
		@Override
		public boolean MessageHandler(String _operation, PropertyBag _params,
				PropertyBag _response) {
			try
			{
				boolean fOk = false;
				// Upper-cased to match the keys stored by registerOpFactory, so lookup ignores
				// case.
				String opNameCI = _operation.toUpperCase();
				
				// Set before dispatch so the operation or legacy handler can read the caller
				// through getUserName on this thread.
				AnnotatedService.this.setUserName(_params, this);
				
				if (opFactories.containsKey(opNameCI))
				{
					AnnotatedServiceOpFactory factory = opFactories.get(opNameCI);
					// configure validates and maps the request parameters onto the operation's
					// fields, and must run before doWork uses them.
					AnnotatedServiceOperation op = factory.createOperation();
					op.configure(_params);
					op.doWork(_params, _response);
					fOk = true;
				}
				else if (legacy != null)
				{
					// not an annotated operation, hand it to the legacy handler
					fOk = legacy.MessageHandler(_operation, _params, _response);
				}
				// An unknown operation with no legacy handler returns false without putting any
				// error in the response.
				return fOk;
			}
			catch (Throwable t)
			{
				// Catching Throwable turns every failure, including mapping errors thrown by
				// configure, into an error message in the response and a false result; the stack
				// trace is logged only at debug level.
				log.error("Error in " + getName() + " service: " + t.getMessage());
				log.debug("Error in " + getName() + " service: " + t.getMessage(), t);
				_response.setError(t.getMessage());
				return false;
			}
		}
		
	}
}
