/*
 * Builds the draft's output jar in one pass: a manifest carrying the draft id, then every file
 * under the classes directory at its relative path, then each top-level dependency jar nested
 * unchanged under libs/. The output's parent directory is created first, and a missing classes or
 * libs directory is skipped.
 */
package com.mivelor.server.udf.compile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class JarPackager {

    public void pack(Path classesDir, Path libsDir, Path outJar, String draftId) throws IOException {
        Files.createDirectories(outJar.getParent());
        Manifest m = new Manifest();
        m.getMainAttributes().putValue("Manifest-Version", "1.0");
        m.getMainAttributes().putValue("Created-By", "MaxQuery UDF Studio");
        m.getMainAttributes().putValue("MaxQuery-Draft-Id", draftId);
        // Passing the manifest to JarOutputStream writes it as the first entry; an existing file
        // at outJar is overwritten.
        try (JarOutputStream jos = new JarOutputStream(Files.newOutputStream(outJar), m)) {
            if (Files.isDirectory(classesDir)) {
                try (Stream<Path> s3 = Files.walk(classesDir)) {
                    for (Path p : (Iterable<Path>) s3::iterator) {
                        if (Files.isDirectory(p)) continue;
                        // Backslashes become slashes so entry names are valid jar paths on Windows
                        // too; for example, com\x\Foo.class becomes com/x/Foo.class.
                        String name = classesDir.relativize(p).toString().replace('\\', '/');
                        jos.putNextEntry(new java.util.jar.JarEntry(name));
                        Files.copy(p, jos);
                        jos.closeEntry();
                    }
                }
            }
            if (Files.isDirectory(libsDir)) {
                try (Stream<Path> s3 = Files.list(libsDir)) {
                    for (Path p : (Iterable<Path>) s3.filter(x -> x.toString().endsWith(".jar"))::iterator) {
                        // Each dependency jar is copied whole as one nested entry named by its
                        // file name, not unpacked into classes.
                        jos.putNextEntry(new java.util.jar.JarEntry("libs/" + p.getFileName()));
                        Files.copy(p, jos);
                        jos.closeEntry();
                    }
                }
            }
        }
    }
}
