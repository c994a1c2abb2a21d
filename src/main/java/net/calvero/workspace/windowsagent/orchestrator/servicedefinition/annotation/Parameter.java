package net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation;

/**
 * One parameter listed by a Cmdlet.
 */
public @interface Parameter
{
    String Name();
    ParamType Type();
}
