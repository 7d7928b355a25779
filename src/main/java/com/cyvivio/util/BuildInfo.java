/*
 * Sends build-dependent values to a_2: the "build.number" key, a fixed "release" build type, JVM
 * name, JVM version and CPU architecture ("n/a" if unset), then the SDK base URL.
 */
package com.cyvivio.util;

public final class BuildInfo {
    /**
     * Convenience method to set the common build-dependent properties
     */
    public static void setBuildProperties(final String sdkBaseURL) {
        com.b.a.a_2.v("build.number");
        com.b.a.a_2.setString("build.type", "release");
        com.b.a.a_2.setString("java.vm.name", System.getProperty("java.vm.name", "n/a"));
        com.b.a.a_2.setString("java.vm.version", System.getProperty("java.vm.version", "n/a"));
        com.b.a.a_2.setString("os.arch", System.getProperty("os.arch", "n/a"));
        com.b.a.a_2.t(sdkBaseURL);
    }
}
