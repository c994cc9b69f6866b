/*
 * Finds dependency classes that need a JVM newer than Java 8 by reading the major version from
 * each class file header in the top-level jars of a libs directory. Findings are capped per jar
 * and in total so the list stays bounded, and unreadable jars or entries are skipped.
 */
package com.mivelor.server.udf.compile;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class DependencyBytecodeScanner {
    /**
     * At most 5 findings per jar and 50 in total; for example, 12 jars with 10 newer classes each
     * yield 5 from each of the first 10 jars, and then scanning stops.
     */
    public static final int PER_JAR_LIMIT = 5;
    public static final int GLOBAL_LIMIT = 50;

    public record Incompat(String jarFile, String className, int major) {}

    public List<Incompat> scan(Path libsDir) {
        List<Incompat> out = new ArrayList<>();
        if (!Files.isDirectory(libsDir)) return out;
        try (Stream<Path> jars = Files.list(libsDir)) {
            for (Path jar : (Iterable<Path>) jars.filter(p -> p.toString().endsWith(".jar"))::iterator) {
                if (out.size() >= GLOBAL_LIMIT) break;
                scanOne(jar, out);
            }
        } catch (IOException ignored) {}
        return out;
    }

    private void scanOne(Path jar, List<Incompat> sink) {
        int perJar = 0;
        try (JarFile jf = new JarFile(jar.toFile())) {
            Enumeration<JarEntry> es = jf.entries();
            while (es.hasMoreElements()) {
                JarEntry e = es.nextElement();
                if (!e.getName().endsWith(".class")) continue;
                try (DataInputStream in = new DataInputStream(jf.getInputStream(e))) {
                    // Entries without the class file magic are skipped, and an entry too short to
                    // hold a header throws EOFException, which is caught below.
                    int magic = in.readInt();
                    if (magic != 0xCAFEBABE) continue;
                    in.readUnsignedShort(); // minor
                    int major = in.readUnsignedShort();
                    // Major 52 is Java 8, the same as the --release 8 compile target, so anything
                    // above it is reported.
                    if (major <= 52) continue;
                    sink.add(new Incompat(jar.getFileName().toString(),
                            e.getName().replace('/', '.').replaceFirst("\\.class$", ""), major));
                    if (++perJar >= PER_JAR_LIMIT) return;
                    if (sink.size() >= GLOBAL_LIMIT) return;
                } catch (IOException ignored) {}
            }
        } catch (IOException ignored) {}
    }
}
