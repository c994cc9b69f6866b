/*
 * Builds the compile classpath from the top-level .jar files in the shared runtime libs directory,
 * followed by those in the draft's libs directory. A missing directory adds nothing, and an error
 * while listing a directory is ignored.
 */
package com.mivelor.server.udf.compile;

import com.mivelor.server.udf.storage.UdfFileSystemLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class CompileClasspathBuilder {
    private final UdfFileSystemLayout layout;
    public CompileClasspathBuilder(UdfFileSystemLayout layout) { this.layout = layout; }

    public List<Path> build(Path draftRoot) {
        List<Path> out = new ArrayList<>();
        // Runtime jars are added first, so when a class name clashes javac resolves it against
        // them before the draft's own jars.
        addJars(layout.runtimeLibsDir(), out);
        addJars(layout.libsDir(draftRoot), out);
        return out;
    }
    private void addJars(Path dir, List<Path> sink) {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> s = Files.list(dir)) {
            s.filter(p -> p.toString().endsWith(".jar")).forEach(sink::add);
        } catch (IOException ignored) {}
    }
}
