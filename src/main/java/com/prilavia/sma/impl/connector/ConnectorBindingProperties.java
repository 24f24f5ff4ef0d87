package com.prilavia.sma.impl.connector;

/**
 * Set of properties used when specifying bindings to message bus connectors.
 */
final public class ConnectorBindingProperties
{
    /** 
     * The class name of the connector implementation. 
     */
    public final static String PROPNAME_CONNECTOR_CLASSNAME = "classname";
    
    /**
     * CPU affinity mask for inbound messaging driver thread. A value of "null" is treated as unset.
     */
    public final static String PROPNAME_CONNECTOR_INBOUND_DRIVER_AFFINITYMASK = "inbound_driver_affinitymask";    

    /**
     * Channel for inbound processing (must be valid and part of the channels for the associated application).
     */
    public final static String PROPNAME_CONNECTOR_INBOUND_CHANNEL = "inbound_channel";        
}
