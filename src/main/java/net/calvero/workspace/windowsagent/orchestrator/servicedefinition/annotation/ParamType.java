/*
 * Classifies a service parameter as either a plain value (NULL through PROPERTYBAG) or an object
 * type. Object constants also carry the names of the parameters that identify an instance. Callers
 * check isObject, then read getObjectType and getParameter1/getParameter2 to learn how to look the
 * object up.
 */
package net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation;

public enum ParamType
{
    NULL,
    STRING,
    BOOL,
    INT,
    LONG,
    DATE,
    PROPERTYBAG,
    PSCredential(true),
    /**
     * Each single-string constant stores that string as Parameter1 and its own constant name as
     * ObjectType. For example, ManualPool yields "ManualPool" and "pool_id", with Parameter2 left
     * null.
     */
    AutomaticPool("pool_id"),
    AutomaticLinkedClonePool("pool_id"),
    ManualPool("pool_id"),
    ManualUnmanagedPool("pool_id"),
    TerminalServerPool("pool_id"),
    DesktopVM("machine_id"),
    DesktopPhysicalMachine("machine_id"),
    VIServer("vcServerName"),
    /**
     * VirtualMachine is the only constant with two identifying parameters, stored in order as
     * "vm_moid" then "vc_id".
     */
    VirtualMachine("vm_moid", "vc_id");

    boolean IsObject;
    boolean MultiParams;
    String ObjectType;
    String Parameter1;
    String Parameter2;

    // Object type without identifying parameters
    ParamType(boolean isObject)
    {
        IsObject = true;
        if (isObject)
        {
            ObjectType = name();
            Parameter1 = null;
            Parameter2 = null;
        }
    }

    // Object type identified by a single parameter
    ParamType(String IdParameter)
    {
        IsObject = true;
        ObjectType = name();
        Parameter1 = IdParameter;
    }

    // Object type identified by two parameters
    ParamType(String Parameter1, String Parameter2)
    {
        IsObject = true;
        ObjectType = name();
        this.Parameter1 = Parameter1;
        this.Parameter2 = Parameter2;
    }

    // Plain value type
    ParamType()
    {
        // Plain constants leave ObjectType, Parameter1 and Parameter2 null, so the object getters
        // return null for them.
        IsObject = false;
    }

    public boolean isObject()
    {
        return IsObject;
    }

    public boolean isMultiValued()
    {
        return MultiParams;
    }

    public String getObjectType()
    {
        return ObjectType;
    }

    public String getParameter1()
    {
        return Parameter1;
    }

    public String getParameter2()
    {
        return Parameter2;
    }
}
