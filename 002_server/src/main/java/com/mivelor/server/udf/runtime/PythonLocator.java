package com.mivelor.server.udf.runtime;

import com.mivelor.server.udf.storage.UdfFileSystemLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Finds the Python interpreter the UDF tools run: the embedded runtime, installed from the
 * classpath bundle by {@link EmbeddedPythonInstaller} when the build ships one, else a system
 * python3 found on the PATH.
 */
@Component
public class PythonLocator {

    private static final Logger log = LoggerFactory.getLogger(PythonLocator.class);

    /** Name of the runtime bundle under classpath {@code runtimes/}. */
    static final String RUNTIME_RESOURCE = "python-3.11-" + System.getProperty("os.name", "").toLowerCase()
            .replaceAll("[^a-z]", "") + "-" + System.getProperty("os.arch", "") + ".tar.gz";

    private final UdfFileSystemLayout layout;
    private final EmbeddedPythonInstaller installer;

    public PythonLocator(UdfFileSystemLayout layout, EmbeddedPythonInstaller installer) {
        this.layout = layout;
        this.installer = installer;
    }

    /** The embedded runtime if there is one, else a system python3. */
    public Optional<Path> locate() {
        // The system lookup runs only when no embedded runtime is found.
        return locateEmbedded().or(PythonLocator::locateSystem);
    }

    /** The embedded runtime, installed on first use; empty when the build ships none. */
    public Optional<Path> locateEmbedded() {
        Path dir = layout.pythonRuntimeDir();
        try {
            // Called on every lookup. Any exception counts as "no embedded runtime" and is logged
            // only at debug level.
            installer.installFromClasspath(RUNTIME_RESOURCE, dir);
        } catch (Exception e) {
            log.debug("No embedded python runtime: {}", e.getMessage());
            return Optional.empty();
        }
        // The candidate layouts are checked in this order.
        for (Path candidate : List.of(dir.resolve("bin/python3"), dir.resolve("python/bin/python3"),
                dir.resolve("python.exe"))) {
            if (Files.isExecutable(candidate)) return Optional.of(candidate);
        }
        return Optional.empty();
    }

    private static Optional<Path> locateSystem() {
        String path = System.getenv("PATH");
        if (path == null) return Optional.empty();
        // The name loop is the outer one, so python3 anywhere on PATH wins over python3.11 in an
        // earlier directory.
        for (String name : List.of("python3", "python3.11", "python")) {
            for (String dir : path.split(java.io.File.pathSeparator)) {
                Path candidate = Path.of(dir, name);
                if (Files.isExecutable(candidate)) return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }
}
