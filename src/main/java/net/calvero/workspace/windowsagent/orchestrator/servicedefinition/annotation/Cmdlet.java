package net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names an operation class: OperationName, or else Verb followed by Noun.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Cmdlet
{
    String OperationName() default "";
    String Verb() default "";
    String Noun() default "";
    Parameter[] Params() default {};
}
