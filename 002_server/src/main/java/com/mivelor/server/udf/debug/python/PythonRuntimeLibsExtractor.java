package com.mivelor.server.udf.debug.python;

import com.mivelor.server.udf.storage.UdfFileSystemLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/** Extracts the Python debug runner and the odps.udf module it puts on the path from the classpath. */
@Component
public class PythonRuntimeLibsExtractor {

    /**
     * These paths are relative both to classpath udf-python-runtime/ and to the target directory.
     */
    private static final List<String> FILES = List.of("debug_runner.py", "odps/__init__.py", "odps/udf/__init__.py");

    private final UdfFileSystemLayout layout;

    public PythonRuntimeLibsExtractor(UdfFileSystemLayout layout) {
        this.layout = layout;
    }

    /** Returns the extracted debug_runner.py; the files are rewritten each call so an upgrade takes effect. */
    public synchronized Path ensureExtracted() throws IOException {
        Path dir = layout.udfRoot().resolve("python-debug-runtime");
        for (String f : FILES) {
            Path target = dir.resolve(f);
            Files.createDirectories(target.getParent());
            try (InputStream in = new ClassPathResource("udf-python-runtime/" + f).getInputStream()) {
                // A missing classpath resource throws an IOException and stops the extraction.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dir.resolve("debug_runner.py");
    }
}
