package net.calvero.workspace.windowsagent.orchestrator.servicedefinition;

/**
 * Makes a new instance of one operation class for every message.
 */
public class AnnotatedServiceOpFactory {

	private final Class<? extends AnnotatedServiceOperation> opClass;

	public AnnotatedServiceOpFactory(Class<? extends AnnotatedServiceOperation> opClass)
	{
		this.opClass = opClass;
	}

	/**
	 * The name the operation's Cmdlet annotation gives; null without one.
	 */
	public String getName()
	{
		return createOperation().getName();
	}

	public AnnotatedServiceOperation createOperation()
	{
		try
		{
			return opClass.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Could not create operation " + opClass.getName() + ": " + e, e);
		}
	}
}
