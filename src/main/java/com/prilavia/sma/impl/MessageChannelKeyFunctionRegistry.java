/*
 * Keeps channel key functions by name. At class load it registers the built-in functions and then
 * any classes listed in the nv.sma.channelkeyfunctioncontainers property. Only static methods
 * returning void, whose parameters number at least one and all accept XString, are kept. lookup
 * picks an overload by argument count, where the leading target key counts as one extra parameter.
 */
package com.prilavia.sma.impl;

import com.prilavia.lang.XCollection;
import com.prilavia.lang.XIndexedList;
import com.prilavia.lang.XLinkedHashMap;
import com.prilavia.lang.XString;
import com.prilavia.trace.Tracer;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlThrowable;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class MessageChannelKeyFunctionRegistry {
    private final static Tracer sTracer = Tracer.get("nv.sma");
    /**
     * Holds comma-separated fully qualified class names. Entries are not trimmed, and a class that
     * fails to load is logged and skipped, so the others still register.
     */
    public final static String PROP_CHANNEL_KEY_FUNCTION_CONTAINERS = "nv.sma.channelkeyfunctioncontainers";
    
    /**
     * Public and mutable, filled during static initialization; each list holds the overloads for
     * one function name.
     */
    public static final XLinkedHashMap<String,XIndexedList<java.lang.reflect.Method>> keyFunctions = new XLinkedHashMap<String,XIndexedList<java.lang.reflect.Method>>();
    static {
        // Built-ins are registered first, so a custom function with the same name and arity, added
        // later at index 0, is found first by lookup.
        registerKeyFunctions(BuiltInChannelKeyFunctions.class);

        String customKeyFunctions = com.prilavia.config.Config.getValue(PROP_CHANNEL_KEY_FUNCTION_CONTAINERS,(String)null);
        if(customKeyFunctions != null) {
            for(String keyClassName : customKeyFunctions.split(",")) {
                try {
                    Class<?> keyClass = Class.forName(keyClassName);
                    registerKeyFunctions(keyClass);
                } catch (Throwable t) {
                    sTracer.log("Error loading channel key function container: " + UtlThrowable.prepareStackTrace(t), Level.SEVERE);
                }
            }
        }
    }

    private final static void registerKeyFunctions(Class<?> functionContainer) {
        java.lang.reflect.Method[] availableFunctions = functionContainer.getDeclaredMethods();
        nextCandidate:
        for(int i=0;i < availableFunctions.length;i++) {
            java.lang.reflect.Method candidate = availableFunctions[i];
            if((candidate.getModifiers() & Modifier.STATIC) == 0) {
                if(sTracer.debug) sTracer.log("Ignoring non static key function " + candidate.toGenericString(),Level.DEBUG);
                continue;
            }
            if(candidate.getReturnType() != void.class) {
                if(sTracer.debug) sTracer.log("Ignoring key function with non null return type " + candidate.toGenericString(),Level.DEBUG);
                continue;
            }
            if(candidate.getParameterTypes() == null || candidate.getParameterTypes().length < 1) {
                if(sTracer.debug) sTracer.log("Ignoring key function with too few arguments " + candidate.toGenericString(), Level.DEBUG);
                continue;
            }
            // validate args.
            for(int m=0;m < candidate.getParameterTypes().length;m++){
                // isAssignableFrom admits parameters typed XString or any supertype of it, such as
                // Object, since an XString is passed for each one.
                if(!candidate.getParameterTypes()[m].isAssignableFrom(XString.class))   {
                    if(sTracer.debug) sTracer.log("Ignoring key function with non XString parameter " + candidate.toGenericString(), Level.DEBUG);
                    continue nextCandidate;
                }
            }
            // static, void and all parameters accept XString
            XIndexedList<java.lang.reflect.Method> methods = keyFunctions.get(candidate.getName());
            if(methods == null) {
                methods = new XIndexedList<java.lang.reflect.Method>(10);
                keyFunctions.put(candidate.getName(),methods);
            }
            // Inserting at index 0 puts later registrations ahead of earlier ones with the same
            // name.
            methods.add(0,candidate);
            sTracer.log("ADDED " + candidate.toGenericString() + " to available channel key functions,", Level.CONFIG);
        }
    }
    
    /**
     * argCount excludes the leading target key. For example, argCount 2 for "hash" matches
     * hash(messageKey, value, partitions). An unknown name throws, while a known name with no
     * matching arity returns null.
     */
    final static Method lookup(String functionName,int argCount) {
        XCollection<Method> methods = keyFunctions.get(functionName);
        if(methods == null) {
            throw new IllegalArgumentException("No function found matching '" + functionName + "'");
        }
        for(Method method : methods) {
            if(method.getParameterTypes().length == argCount+1) return method;
        }
        return null;
    }
}
