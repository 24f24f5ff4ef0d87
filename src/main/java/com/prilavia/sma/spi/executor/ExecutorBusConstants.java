/*
 * Holds the property name that names the processor factory class.
 */
package com.prilavia.sma.spi.executor;

public class ExecutorBusConstants {
    public final static String PROPNAME_PROCESSOR_PROVIDER_CLASSNAME = "processor_factory_classname";
}
