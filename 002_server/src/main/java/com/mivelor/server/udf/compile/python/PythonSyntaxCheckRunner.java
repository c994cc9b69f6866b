/*
 * Checks Python UDF source for syntax errors by piping it to an embedded interpreter that runs
 * ast.parse under the 3.11 grammar and prints a JSON verdict. check turns that verdict into a
 * PythonCompileResult. It keeps PythonCompileRunnerCrashException for failures of the interpreter
 * itself: missing binary, spawn error, timeout, interruption, non-zero exit or non-JSON output.
 * startProcess is the one place the process is created.
 */
package com.mivelor.server.udf.compile.python;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.udf.runtime.PythonLocator;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class PythonSyntaxCheckRunner {

    private static final ObjectMapper M = new ObjectMapper();

    /**
     * A SyntaxError becomes ok false with lineno and offset, either of which may be None and so
     * arrive as JSON null. Any other exception escapes and makes the interpreter exit non-zero.
     */
    private static final String SCRIPT =
            "import sys, ast, json\n"
          + "src = sys.stdin.read()\n"
          + "try:\n"
          + "    ast.parse(src, filename='<udf>', feature_version=(3,11))\n"
          + "    print(json.dumps({'ok': True}))\n"
          + "except SyntaxError as e:\n"
          + "    print(json.dumps({'ok': False, 'line': e.lineno, 'col': e.offset, "
          + "'msg': str(e.msg)}))\n";

    private final PythonLocator locator;

    public PythonSyntaxCheckRunner(PythonLocator locator) { this.locator = locator; }

    public PythonCompileResult check(String source) {
        Path py = locator.locate().orElseThrow(
                () -> new PythonCompileRunnerCrashException("embedded python 3.11 not installed"));
        // Timing starts before the spawn, so durationMs covers process startup as well as parsing.
        long t0 = System.currentTimeMillis();
        Process p;
        try {
            p = startProcess(py);
        } catch (IOException e) {
            throw new PythonCompileRunnerCrashException("failed to spawn python: " + e.getMessage(), e);
        }
        try {
            try (OutputStream os = p.getOutputStream()) {
                os.write(source.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }

            boolean done;
            try {
                done = p.waitFor(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                p.destroyForcibly();
                Thread.currentThread().interrupt();
                throw new PythonCompileRunnerCrashException("interrupted", e);
            }
            if (!done) {
                p.destroyForcibly();
                throw new PythonCompileRunnerCrashException("python syntax check timed out (10s)");
            }
            String stdout;
            String stderr;
            try {
                stdout = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                stderr = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new PythonCompileRunnerCrashException("failed to read python output", e);
            }
            long elapsed = System.currentTimeMillis() - t0;

            // The message carries only the last 1024 characters of stderr, where a traceback ends.
            if (p.exitValue() != 0) {
                throw new PythonCompileRunnerCrashException(
                        "python exited " + p.exitValue() + ": " + tail(stderr, 1024));
            }
            try {
                JsonNode n = M.readTree(stdout);
                // Anything other than a true ok, including a missing field, counts as a syntax
                // error. For example, {} gives a null line and column and the message "syntax
                // error".
                if (n.path("ok").asBoolean(false)) return PythonCompileResult.ok(elapsed);
                Integer line = n.hasNonNull("line") ? n.get("line").asInt() : null;
                Integer col  = n.hasNonNull("col")  ? n.get("col").asInt()  : null;
                String msg = n.path("msg").asText("syntax error");
                return PythonCompileResult.syntaxError(line, col, msg, elapsed);
            } catch (IOException e) {
                throw new PythonCompileRunnerCrashException(
                        "python returned non-JSON: " + tail(stdout, 256) + " stderr=" + tail(stderr, 512), e);
            }
        } finally {
            // The unconditional waitFor makes sure the process has exited before check returns,
            // whether it returns a result or throws.
            if (p.isAlive()) p.destroyForcibly();
            // Wait for the process to exit even if interrupted, then restore the interrupt flag.
            boolean interrupted = false;
            while (true) {
                try {
                    p.waitFor();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Kept apart from check and not private, so a subclass in this package can supply a different
     * Process. stderr is kept separate so stdout holds only the JSON verdict.
     */
    Process startProcess(Path python) throws IOException {
        return new ProcessBuilder(List.of(python.toString(), "-c", SCRIPT))
                .redirectErrorStream(false)
                .start();
    }

    /**
     * Keeps the last n characters; a 2000-character string with n of 1024 keeps characters 976 to
     * 1999. Null gives the empty string.
     */
    private static String tail(String s, int n) {
        if (s == null) return "";
        return s.length() <= n ? s : s.substring(s.length() - n);
    }
}
