package net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills an operation's field from the request item of this name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ParameterMapping
{
    String value();
    boolean Required() default false;
}
