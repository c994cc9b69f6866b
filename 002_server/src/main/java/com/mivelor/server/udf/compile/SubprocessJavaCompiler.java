/*
 * Builds UDF Java sources by running a javac executable as a subprocess through ProcessRunner,
 * then turns matching lines of its stderr into Diagnostic records. compile gathers every .java
 * file under the source tree and builds the command line. It runs javac with a 60-second limit and
 * reports success from the exit code. parse is a static helper that compile calls on the captured
 * stderr.
 */
package com.mivelor.server.udf.compile;

import com.mivelor.server.udf.runtime.ProcessRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Compiles UDF sources by running an external {@code javac} binary as a subprocess
 * and parsing its stderr into diagnostics.
 */
public class SubprocessJavaCompiler implements JavaUdfCompiler {

    private static final Pattern DIAG = Pattern.compile(
            "^(.+?):(\\d+)(?::(\\d+))?:\\s*(error|warning|note):\\s*(.*)$",
            Pattern.CASE_INSENSITIVE);

    private final Path javacPath;
    private final ProcessRunner runner;

    public SubprocessJavaCompiler(Path javacPath, ProcessRunner runner) {
        this.javacPath = javacPath;
        this.runner = runner;
    }

    @Override
    public Result compile(Path srcDir, List<Path> classpath, Path outClassesDir)
            throws IOException, InterruptedException {
        Files.createDirectories(outClassesDir);
        List<Path> javaFiles;
        try (Stream<Path> s = Files.walk(srcDir)) {
            javaFiles = s.filter(p -> p.toString().endsWith(".java")).toList();
        }
        // An empty tree fails at once with one diagnostic for the whole path at 0:0, and javac is
        // never started.
        if (javaFiles.isEmpty()) {
            return new Result(false, List.of(new Diagnostic(srcDir.toString(), 0, 0, "ERROR", "no .java sources")));
        }
        List<String> cmd = new ArrayList<>();
        cmd.add(javacPath.toString());
        // Output is always Java 8 bytecode, regardless of the JVM running the server.
        cmd.add("--release"); cmd.add("8");
        cmd.add("-d"); cmd.add(outClassesDir.toString());
        if (!classpath.isEmpty()) {
            String cp = classpath.stream().map(Path::toString)
                    .reduce((a, b) -> a + File.pathSeparator + b).orElse("");
            cmd.add("-cp"); cmd.add(cp);
        }
        for (Path j : javaFiles) cmd.add(j.toString());

        ProcessRunner.Result pr = runner.run(cmd, Duration.ofSeconds(60));
        List<Diagnostic> diags = parse(pr.stderr());
        // Success comes from the exit code alone, and warnings and notes are still returned when
        // it is 0.
        return new Result(pr.exitCode() == 0, diags);
    }

    static List<Diagnostic> parse(String stderr) {
        List<Diagnostic> out = new ArrayList<>();
        // Trimming also drops a trailing \r from CRLF output. Lines that do not match, such as
        // source excerpts, caret lines or the error count, are discarded.
        for (String line : stderr.split("\n")) {
            Matcher m = DIAG.matcher(line.trim());
            if (m.matches()) {
                String sev = m.group(4).toUpperCase();
                long ln = Long.parseLong(m.group(2));
                long col = m.group(3) == null ? 0 : Long.parseLong(m.group(3));
                out.add(new Diagnostic(m.group(1), ln, col, sev, m.group(5)));
            }
        }
        return out;
    }
}
