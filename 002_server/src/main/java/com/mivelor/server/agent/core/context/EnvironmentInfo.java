/*
 * Reads the OS name, a Windows flag, the default shell and the file separator from the running
 * JVM, and stores them with a workspace root supplied by the caller.
 */
package com.mivelor.server.agent.core.context;

import java.io.File;
import java.util.Locale;

/**
 * Deterministic local-environment snapshot for prompt grounding.
 * Populated per context build in {@link ExecutionContextBuilder#buildContext}.
 */
public record EnvironmentInfo(
        String osName,
        boolean windows,
        String shell,
        String pathSeparator,
        String workspaceRoot
) {

    public static EnvironmentInfo current(String workspaceRoot) {
        String osName = System.getProperty("os.name", "unknown");
        // Case-insensitive substring test, so any os.name containing "win" counts as Windows.
        boolean windows = osName.toLowerCase(Locale.ROOT).contains("win");
        String shell;
        if (windows) {
            shell = "cmd.exe";
        } else {
            String envShell = System.getenv("SHELL");
            // Windows always reports cmd.exe. Elsewhere a SHELL variable that is unset or blank
            // falls back to /bin/sh.
            shell = (envShell == null || envShell.isBlank()) ? "/bin/sh" : envShell;
        }
        return new EnvironmentInfo(osName, windows, shell, File.separator, workspaceRoot);
    }
}
