/*
 * Compiles every .java file under a source tree with the JDK's javax.tools compiler inside the
 * server JVM, targeting Java 8 with the given jars on the classpath and writing classes to the
 * output directory. javac diagnostics are collected and mapped to Diagnostic records with ERROR,
 * WARNING or NOTE severity.
 */
package com.mivelor.server.udf.compile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

public class InProcessJavaCompiler implements JavaUdfCompiler {

    @Override
    public JavaUdfCompiler.Result compile(Path srcDir, List<Path> classpath, Path outClassesDir) throws IOException {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // getSystemJavaCompiler returns null when the running JVM has no compiler, so this
        // compiler can still fail with NoJdkException after being selected.
        if (compiler == null) throw new NoJdkException();
        Files.createDirectories(outClassesDir);
        DiagnosticCollector<JavaFileObject> diags = new DiagnosticCollector<>();
        try (StandardJavaFileManager fm = compiler.getStandardFileManager(diags, null, null)) {
            List<Path> javaFiles;
            try (Stream<Path> s = Files.walk(srcDir)) {
                javaFiles = s.filter(p -> p.toString().endsWith(".java")).toList();
            }
            // An empty source tree counts as a failed compile with a single ERROR diagnostic
            // naming srcDir, not as a successful build with no classes.
            if (javaFiles.isEmpty()) {
                return new JavaUdfCompiler.Result(false,
                        List.of(new Diagnostic(srcDir.toString(), 0, 0, "ERROR", "no .java sources")));
            }
            fm.setLocationFromPaths(StandardLocation.CLASS_PATH, classpath);
            fm.setLocationFromPaths(StandardLocation.CLASS_OUTPUT, List.of(outClassesDir));
            Iterable<? extends JavaFileObject> compilationUnits = fm.getJavaFileObjectsFromPaths(javaFiles);
            // --release 8 checks calls against the Java 8 API as well as emitting Java 8 bytecode,
            // and -Xlint:-options silences javac's warnings about options.
            List<String> options = List.of("--release", "8", "-Xlint:-options");
            boolean ok = compiler.getTask(null, fm, diags, options, null, compilationUnits).call();
            List<Diagnostic> mapped = diags.getDiagnostics().stream()
                    .map(d -> new Diagnostic(
                            d.getSource() == null ? "" : d.getSource().getName(),
                            d.getLineNumber(), d.getColumnNumber(),
                            d.getKind().name().equals("ERROR") ? "ERROR"
                                : d.getKind().name().equals("WARNING") || d.getKind().name().equals("MANDATORY_WARNING") ? "WARNING"
                                : "NOTE",
                            d.getMessage(Locale.ENGLISH)))
                    .collect(Collectors.toList());
            return new JavaUdfCompiler.Result(ok, mapped);
        }
    }
}
