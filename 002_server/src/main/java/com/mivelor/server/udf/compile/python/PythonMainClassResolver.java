/*
 * Finds which Python class a UDF should use as its entry point. A non-blank main class set on the
 * draft wins outright. Otherwise the source is piped to an embedded Python interpreter that runs
 * an AST scan, and the class name it prints as JSON is returned. Any failure along the way,
 * including finding no class, surfaces as MainClassNotFoundException.
 */
package com.mivelor.server.udf.compile.python;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.udf.debug.python.MainClassNotFoundException;
import com.mivelor.server.udf.runtime.PythonLocator;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class PythonMainClassResolver {

    private static final ObjectMapper M = new ObjectMapper();

    private static final String SCRIPT =
            "import sys, ast, json\n"
          + "src = sys.stdin.read()\n"
          + "tree = ast.parse(src, filename='<udf>', feature_version=(3,11))\n"
          + "annotated, basesub, first_class = None, None, None\n"
          + "for node in tree.body:\n"
          + "    if not isinstance(node, ast.ClassDef):\n"
          + "        continue\n"
          + "    first_class = first_class or node.name\n"
          + "    for d in node.decorator_list:\n"
          + "        fn = d.func if isinstance(d, ast.Call) else d\n"
          + "        name = fn.attr if isinstance(fn, ast.Attribute) else getattr(fn, 'id', None)\n"
          + "        if name == 'annotate':\n"
          + "            annotated = annotated or node.name\n"
          + "    for b in node.bases:\n"
          + "        name = b.attr if isinstance(b, ast.Attribute) else getattr(b, 'id', None)\n"
          + "        if name in ('BaseUDF', 'UDF', 'BaseUDTF', 'BaseUDAF'):\n"
          + "            basesub = basesub or node.name\n"
          + "print(json.dumps({'class': annotated or basesub or first_class}))\n";

    private final PythonLocator locator;

    public PythonMainClassResolver(PythonLocator locator) { this.locator = locator; }

    public String resolve(String draftMainClass, String source) {
        if (draftMainClass != null && !draftMainClass.isBlank()) return draftMainClass;
        Path py = locator.locate().orElseThrow(
                () -> new MainClassNotFoundException("embedded python not available"));

        Process p;
        try {
            p = new ProcessBuilder(List.of(py.toString(), "-c", SCRIPT)).start();
        } catch (IOException e) {
            throw new MainClassNotFoundException("failed to spawn python: " + e.getMessage());
        }
        try {
            // Closing stdin gives the script its end of input. A write error is ignored because
            // the exit-code and output checks below still catch a failed run.
            try (OutputStream os = p.getOutputStream()) {
                os.write(source.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {}

            boolean done;
            try {
                done = p.waitFor(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                p.destroyForcibly();
                Thread.currentThread().interrupt();
                throw new MainClassNotFoundException("interrupted");
            }
            if (!done) {
                p.destroyForcibly();
                throw new MainClassNotFoundException("AST scan timed out");
            }
            String stdout;
            try {
                stdout = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            } catch (IOException e) {
                throw new MainClassNotFoundException("failed to read python output");
            }
            if (p.exitValue() != 0) {
                throw new MainClassNotFoundException("AST scan failed: exit " + p.exitValue());
            }
            // Two cases fall through to the exception that asks the user to fill in the main class
            // or add the @annotate decorator. One is a JSON null class, meaning the source has no
            // top-level class. The other is unreadable output.
            try {
                JsonNode n = M.readTree(stdout);
                if (n.hasNonNull("class")) return n.get("class").asText();
            } catch (IOException ignored) {}
            throw new MainClassNotFoundException("在编辑器顶部填写 main class 字段，或为类添加 @annotate 装饰器");
        } finally {
            if (p.isAlive()) {
                p.destroyForcibly();
            }
        }
    }
}
