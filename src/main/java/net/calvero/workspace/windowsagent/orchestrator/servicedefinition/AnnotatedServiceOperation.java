/*
 * Base class for an annotated operation. Its constructor reads the concrete subclass's Cmdlet
 * annotation to fix the operation name. configure then validates the request and, through
 * reflection, maps its parameters onto the subclass's ParameterMapping fields before the service
 * calls doWork. Each parameter that is present is converted according to its field's declared
 * type, and each mapping failure is rethrown as an AnnotatedServiceException that names the
 * parameter.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation.Cmdlet;
import net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation.Parameter;
import net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation.ParameterMapping;
import net.calvero.workspace.windowsagent.orchestrator.utils.OrchStringConverter;

public abstract class AnnotatedServiceOperation {
	
	private String name = null;
	Cmdlet commandAnnotation = null;
	
	public AnnotatedServiceOperation()
	{
		// getClass yields the concrete subclass, so the annotation read is the one on the
		// operation being built, not on this base class.
		Class<? extends AnnotatedServiceOperation> myClass = this.getClass();
		if (myClass.isAnnotationPresent(Cmdlet.class))
		{
			commandAnnotation = myClass.getAnnotation(Cmdlet.class);
			name = commandAnnotation.OperationName();
			// An empty OperationName falls back to Verb plus Noun, so Verb "Get" and Noun "User"
			// give "GetUser"; without a Cmdlet annotation the name stays null.
			if (name == null || name.length() <= 0)
			{
				name = commandAnnotation.Verb() + commandAnnotation.Noun();
			}
		
		}
	}
	
	public void configure(PropertyBag params) throws AnnotatedServiceException
	{
		// validateParams runs first, so a subclass that overrides it to reject a request does so
		// before any field is set.
		validateParams(params);
		mapParameters(params);
	}

	public String getName()
	{
		return name;
	}
	
	public abstract void doWork(PropertyBag params, PropertyBag response) throws AnnotatedServiceException;
	
	
	public void validateParams(PropertyBag _params) throws AnnotatedServiceException
	{
		checkMandatoryParams(_params);
	}

	/**
	 * Required parameters are enforced in mapParameters through ParameterMapping.Required.
	 */
	protected void checkMandatoryParams(PropertyBag _params) throws AnnotatedServiceException {
		if (commandAnnotation != null)
		{
			for (Parameter parameter : commandAnnotation.Params())
			{
				// mandatory parameters are not checked here
			}
		}
	}
	
	protected void mapParameters(PropertyBag _params) throws AnnotatedServiceException {
		Class<? extends AnnotatedServiceOperation> myClass = this.getClass();
		
		// getDeclaredFields lists only fields declared on the concrete class, so annotated fields
		// inherited from a superclass are not mapped. f.set runs without setAccessible, so a field
		// this class cannot reach raises IllegalAccessException, which is reported as a mapping
		// failure.
		for (Field f : myClass.getDeclaredFields())
		{
			if (f.isAnnotationPresent(ParameterMapping.class))
			{
				ParameterMapping mapping = f.getAnnotation(ParameterMapping.class);
				String name = mapping.value();
				boolean required = mapping.Required();
				
				// An absent optional parameter leaves the field at its initial value.
				if (_params.contains(name))
				{
					try {
						// Types are compared exactly, so only boxed Boolean and Integer fields
						// match; a primitive boolean or int field falls through to the
						// unexpected-type error.
						if (f.getType() == Boolean.class)
						{
							f.set(this, _params.getBool(name, false));
						}
						else if (f.getType() == String.class)
						{
							f.set(this, _params.get(name, null));
						}
						else if (f.getType() == Integer.class)
						{
							f.set(this, _params.getInt(name, 0));
						}
						else if (f.getType() == List.class)
						{
							ParameterizedType pType = null;
							
							try
							{
								// A raw List field has a plain Class as its generic type, so this
								// cast fails and is reported as an unparameterized list.
								pType = (ParameterizedType)f.getGenericType();
							}
							catch (ClassCastException e)
							{
								throw new AnnotatedServiceException("The list field is not parameterized.");
							}
							
							Type[] typeArgs = pType.getActualTypeArguments();
							if (typeArgs != null && typeArgs.length > 0)
							{
								Type c = typeArgs[0];
								// Only List<String> and List<PropertyBag> are supported; the
								// element type selects getValues or getBags.
								if (c == String.class)
								{
									f.set(this, _params.getValues(name));
								}
								else if (c == PropertyBag.class)
								{
									f.set(this, _params.getBags(name));
								}
								else
								{
									throw new AnnotatedServiceException("Unexpected List type: " + c.toString());
								}
							}
							else
							{
								throw new AnnotatedServiceException("Undefined type for List parameter.");
							}
						}
						else if (f.getType() == Date.class)
						{
							// The Date is parsed from the string value, and a parse failure
							// arrives as StringConverterException, reported below as a wrong date
							// format.
							f.set(this,OrchStringConverter.parseDate(_params.get(name, null)));
						}
						else if (f.getType() == PropertyBag.class)
						{
							f.set(this,_params.getBag(name));
						}
						else
						{
							throw new AnnotatedServiceException("Unexpected parameter type: " + f.getType().getCanonicalName());
						}
					}
					catch (IllegalArgumentException e)
					{
						throw new AnnotatedServiceException("Could not map parameter " + name + ". " + e.getMessage(), e);
					}
					catch (IllegalAccessException e)
					{
						throw new AnnotatedServiceException("Could not map parameter " + name + ". " + e.getMessage(), e);
					}
					catch (OrchStringConverter.StringConverterException e)
					{
						throw new AnnotatedServiceException("Could not map parameter " + name + ". The parameter value was not in the expected Date format.", e);
					}
					catch (AnnotatedServiceException e)
					{
						// Rethrown with the parameter name prefixed, as in "Could not map
						// parameter X. Unexpected List type: ..."; only the message is kept, not
						// the cause.
						throw new AnnotatedServiceException("Could not map parameter " + name + ". " + e.getMessage());
					}
                    catch (Exception e)
                    {
                        // Catches any other runtime failure and reports the raw value; a bad number
                        // is a NumberFormatException, which the IllegalArgumentException branch takes.
                        throw new AnnotatedServiceException("Could not map parameter " + name + ". The value \"" + _params.get(name, null) + "\" may not have been parsable.", e);
                    }
				}
				else if (required)
				{
					// Missing required parameters end mapping at the first one found, so any
					// fields after it are left unset.
					throw new AnnotatedServiceException("Required parameter " + name + " not found in request.");
				}
			}
				
		}	
		
	}

}
