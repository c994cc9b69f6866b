/*
 * Holds the result of a JDK probe: ok records the version and home, missing sets the INSTALL_JDK
 * action, and both tag the platform and the raw os.arch.
 */
package com.mivelor.server.udf.runtime;

public record JdkAvailabilitySnapshot(
    boolean available,
    String version,
    String javaHome,
    String suggestedAction,
    String platform,
    String arch
) {
    public static JdkAvailabilitySnapshot ok(String version, String javaHome) {
        return new JdkAvailabilitySnapshot(true, version, javaHome, null,
                detectPlatform(), System.getProperty("os.arch"));
    }

    public static JdkAvailabilitySnapshot missing() {
        return new JdkAvailabilitySnapshot(false, null, null, "INSTALL_JDK",
                detectPlatform(), System.getProperty("os.arch"));
    }

    public static String detectPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();
        // Any OS name without mac or win counts as linux, and any arch other than aarch64 or arm64
        // counts as x64. So Mac OS X on aarch64 gives darwin-arm64, and Windows on amd64 gives
        // win-x64.
        String osTag = os.contains("mac") ? "darwin" : os.contains("win") ? "win" : "linux";
        String archTag = (arch.contains("aarch64") || arch.contains("arm64")) ? "arm64" : "x64";
        return osTag + "-" + archTag;
    }
}
