/*
 * Runs the located Python interpreter on an inline script that parses the UDF source with ast at
 * feature version 3.11 and reports the 1-based line positions and indents of a top-level class and
 * its __init__. The source goes in on stdin and the class name as argv[1]. Stdout is read after
 * the process exits and mapped onto InitProbeResult. A missing interpreter, spawn failure,
 * timeout, non-zero exit or unparsable output each becomes a RuntimeException.
 */
package com.mivelor.server.udf.deps.python;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.udf.runtime.PythonLocator;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * Drives a small Python helper through the embedded runtime to parse the
 * UDF source with {@code ast} (feature version 3.11).
 *
 * <p>The user's source is fed via stdin, parsed via {@code ast}, and a JSON
 * line is emitted on stdout. The helper only uses stdlib {@code ast} and
 * {@code json}.
 */
@Component
public class PythonInitProbe {

    /**
     * ObjectMapper is safe to share for reads once configured, so one instance serves all calls.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Only top-level classes match by exact name; a missing class exits 1 with a message on
     * stderr, and a syntax error also exits non-zero with its traceback there. Ranges run from the
     * first body statement's lineno to the largest end_lineno. classIndent is the indent of the
     * first body statement, not the class line. With no __init__ the init fields are -1 and ''.
     * initDocstringEndLine is set only when the first __init__ statement is a string constant.
     */
    private static final String SCRIPT = """
import sys, ast, json
src = sys.stdin.read()
target = sys.argv[1]
lines = src.splitlines()

def indent_of(lineno):
    if lineno is None or lineno < 1 or lineno > len(lines):
        return ''
    line = lines[lineno - 1]
    return line[:len(line) - len(line.lstrip())]

tree = ast.parse(src, filename='<udf>', feature_version=(3, 11))
cls = None
for node in tree.body:
    if isinstance(node, ast.ClassDef) and node.name == target:
        cls = node
        break
if cls is None:
    sys.stderr.write('class not found: ' + target)
    sys.exit(1)

class_body_start = cls.body[0].lineno
class_body_end = max(getattr(stmt, 'end_lineno', stmt.lineno) for stmt in cls.body)
class_indent = indent_of(class_body_start)

init = None
for stmt in cls.body:
    if isinstance(stmt, (ast.FunctionDef, ast.AsyncFunctionDef)) and stmt.name == '__init__':
        init = stmt
        break

has_init = init is not None
if has_init:
    init_def_line = init.lineno
    init_body_start = init.body[0].lineno
    init_body_end = max(s.end_lineno for s in init.body)
    init_body_indent = indent_of(init_body_start)
    doc_end = -1
    first = init.body[0]
    if isinstance(first, ast.Expr) and isinstance(first.value, ast.Constant) and isinstance(first.value.value, str):
        doc_end = first.end_lineno
else:
    init_def_line = -1
    init_body_start = -1
    init_body_end = -1
    init_body_indent = ''
    doc_end = -1

print(json.dumps({
    'className': cls.name,
    'classBodyStartLine': class_body_start,
    'classBodyEndLine': class_body_end,
    'hasInit': has_init,
    'initDefLine': init_def_line,
    'initBodyStartLine': init_body_start,
    'initBodyEndLine': init_body_end,
    'initDocstringEndLine': doc_end,
    'classIndent': class_indent,
    'initBodyIndent': init_body_indent,
}))
""";

    private final PythonLocator locator;

    public PythonInitProbe(PythonLocator locator) {
        this.locator = locator;
    }

    /** Parse {@code source} as py3.11 and return line positions for {@code className.__init__}. */
    public InitProbeResult probe(String source, String className) {
        // Fails before spawning when the locator finds no interpreter.
        Path python = locator.locate().orElseThrow(
                () -> new RuntimeException("embedded python not available"));
        Process process;
        try {
            // No shell is involved, so the class name reaches the script as one argv entry
            // regardless of its characters.
            process = new ProcessBuilder(List.of(python.toString(), "-c", SCRIPT, className))
                    .start();
        } catch (IOException e) {
            throw new RuntimeException("failed to spawn python: " + e.getMessage(), e);
        }
        try {
            // Closing stdin sends EOF; without it sys.stdin.read() would block until the timeout.
            try (OutputStream os = process.getOutputStream()) {
                os.write(source.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // process may have already exited; fall through to wait + stderr+exit-code check
            }
            boolean done;
            try {
                // Bounded at ten seconds; on interrupt the child is killed and the interrupt flag
                // restored before rethrowing.
                done = process.waitFor(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
                throw new RuntimeException("interrupted", e);
            }
            if (!done) {
                process.destroyForcibly();
                throw new RuntimeException("AST probe timed out");
            }
            String out;
            String err;
            try {
                out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            } catch (IOException e) {
                throw new RuntimeException("failed to read python output", e);
            }
            // Stderr is appended to the exit code so parse errors and 'class not found' reach the
            // caller.
            if (process.exitValue() != 0) {
                throw new RuntimeException("AST probe failed: exit " + process.exitValue()
                        + (err.isEmpty() ? "" : " - " + err));
            }
            try {
                return MAPPER.readValue(out, InitProbeResult.class);
            } catch (IOException e) {
                // The raw stdout is included so a non-JSON line can be seen in the error.
                throw new RuntimeException("failed to parse AST probe output: " + out, e);
            }
        } finally {
            // Never leak a live python child if waitFor or read threw.
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }
}
