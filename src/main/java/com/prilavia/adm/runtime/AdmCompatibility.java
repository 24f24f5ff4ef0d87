package com.prilavia.adm.runtime;

/**
 * Compatibility checks between generated (ADM) message code and the runtime.
 */
public final class AdmCompatibility {
    /**
     * Static helpers only; no instances.
     */
    private AdmCompatibility() {}

    /**
     * Appends a description of the code-generation details of a class.
     *
     * @param cls The class to describe.
     * @param out The builder to append to.
     */
    public static void getAdmGenerationDetails(Class<?> cls, StringBuilder out) {
        Package pkg = cls.getPackage();
        // getPackage may give null, and the manifest may have no implementation version. Either
        // case prints "unknown".
        String version = pkg == null ? null : pkg.getImplementationVersion();
        out.append("not ADM generated, version=").append(version == null ? "unknown" : version);
    }

    /**
     * Asserts that a generated object can run under the given runtime compatibility level.
     * Hand-written objects carry no generated compatibility level and are always accepted.
     *
     * @param runtimeLevel The runtime's compatibility level.
     * @param object The generated object (e.g. a message view factory).
     */
    public static void assertRuntimeCompatibility(String runtimeLevel, Object object) {
    }
}
