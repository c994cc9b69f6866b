/*
 * Builds and runs pip command lines for the embedded Python interpreter that PythonLocator finds.
 * The three download variants differ only in target. The server one pins a manylinux x86_64
 * CPython 3.11 platform, while the pure fallback and the debug one let pip use the local
 * interpreter's defaults. The install variant puts one local wheel into a target folder. Every
 * runX method builds its list and hands it to run, which waits up to the configured timeout and
 * returns the exit code and output.
 */
package com.mivelor.server.udf.deps.python;

import com.aliyun.odps.agentic.net.NetworkTransport;
import com.mivelor.server.udf.runtime.PythonLocator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class EmbeddedPipRunner {

    private final PythonLocator locator;
    private final PypiConfig cfg;

    public EmbeddedPipRunner(PythonLocator locator, PypiConfig cfg) {
        this.locator = locator;
        this.cfg = cfg;
    }

    /**
     * stdout is kept whole; stderr holds at most its last 4096 characters.
     */
    public record PipResult(int exitCode, String stdout, String stderr) {}

    public List<String> buildDownloadServerCommand(String spec, Path destDir) {
        List<String> cmd = baseDownload(spec, destDir);
        // pip accepts --platform, --python-version, --implementation and --abi only together with
        // --only-binary=:all: or --no-deps, and commonDownloadFlags supplies both.
        cmd.addAll(List.of(
                "--platform", "manylinux_2_17_x86_64",
                "--python-version", "311",
                "--implementation", "cp",
                "--abi", "cp311"
        ));
        cmd.addAll(commonDownloadFlags());
        return cmd;
    }

    public List<String> buildDownloadServerPureFallbackCommand(String spec, Path destDir) {
        List<String> cmd = baseDownload(spec, destDir);
        // 不加 --platform：由调用方校验下载到的 wheel 是否为纯 Python wheel
        cmd.addAll(commonDownloadFlags());
        return cmd;
    }

    public List<String> buildDownloadDebugCommand(String spec, Path destDir) {
        // 不加 --platform，用本地 Python 默认架构
        List<String> cmd = baseDownload(spec, destDir);
        cmd.addAll(commonDownloadFlags());
        return cmd;
    }

    public List<String> buildInstallDebugCommand(Path wheelFile, Path targetDir) {
        // --no-index and --no-deps make pip install exactly the given wheel file, without
        // contacting an index or pulling in anything else.
        return List.of(
                pythonPath(), "-m", "pip", "install",
                wheelFile.toString(),
                "--target", targetDir.toString(),
                "--no-deps",
                "--no-index",
                "--disable-pip-version-check",
                "--no-cache-dir"
        );
    }

    public PipResult runDownloadServer(String spec, Path destDir) throws IOException, InterruptedException {
        return run(buildDownloadServerCommand(spec, destDir));
    }

    public PipResult runDownloadServerPureFallback(String spec, Path destDir) throws IOException, InterruptedException {
        return run(buildDownloadServerPureFallbackCommand(spec, destDir));
    }

    public PipResult runDownloadDebug(String spec, Path destDir) throws IOException, InterruptedException {
        return run(buildDownloadDebugCommand(spec, destDir));
    }

    public PipResult runInstallDebug(Path wheel, Path target) throws IOException, InterruptedException {
        return run(buildInstallDebugCommand(wheel, target));
    }

    private List<String> baseDownload(String spec, Path dest) {
        // A mutable ArrayList is returned because callers append to it; a List.of result would
        // throw UnsupportedOperationException.
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add(pythonPath());
        cmd.addAll(List.of("-m", "pip", "download", spec, "--dest", dest.toString()));
        return cmd;
    }

    private List<String> commonDownloadFlags() {
        // --only-binary=:all: refuses source distributions, so a package with no wheel fails with
        // pip's "No matching distribution" message, which PyPiResolver looks for.
        return List.of(
                "--only-binary=:all:",
                "--no-deps",
                "--index-url", cfg.getIndexUrl(),
                "--trusted-host", cfg.getTrustedHost(),
                "--disable-pip-version-check",
                "--no-cache-dir"
        );
    }

    private String pythonPath() {
        // The interpreter is looked up on every command build; if none is found, the command is
        // never run and PypiResolveFailedException is thrown with an empty stderr tail.
        return locator.locate().orElseThrow(() ->
                new PypiResolveFailedException("embedded python not installed", "")
        ).toString();
    }

    protected PipResult run(List<String> cmd) throws IOException, InterruptedException {
        ProcessBuilder pb = NetworkTransport.processBuilder(cmd)
                .redirectErrorStream(false);
        Process p = pb.start();
        // Each stream is read to end of file on its own virtual thread, and get() below blocks
        // until the child closes that stream.
        var stdoutF = new FutureTask<String>(() -> new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        var stderrF = new FutureTask<String>(() -> new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
        Thread.ofVirtual().name("pip-stdout-reader").start(stdoutF);
        Thread.ofVirtual().name("pip-stderr-reader").start(stderrF);
        try {
            // Example: with the default of 120 seconds, a pip still running after two minutes is
            // killed, and the exception carries the joined command line in place of stderr.
            boolean done = p.waitFor(cfg.getTimeoutSeconds(), TimeUnit.SECONDS);
            if (!done) {
                p.destroyForcibly();
                throw new PypiResolveFailedException("pip timed out after " + cfg.getTimeoutSeconds() + "s",
                        String.join(" ", cmd));
            }
            // Output streams are drained concurrently while the process runs, so a full pipe
            // buffer cannot block the child.
            String stdout = stdoutF.get();
            String stderr = stderrF.get();
            return new PipResult(p.exitValue(), stdout, tail(stderr, 4096));
        } catch (ExecutionException e) {
            // A failure inside a reader task arrives as ExecutionException and is rethrown as
            // IOException with the same cause.
            throw new IOException(e.getCause());
        } finally {
            // Also kills the child when waiting is interrupted or a reader fails, so no pip
            // process outlives this call.
            if (p.isAlive()) p.destroyForcibly();
        }
    }

    private static String tail(String s, int n) {
        // Example: a 5,000-character stderr keeps its final 4,096 characters, starting at index
        // 904.
        if (s.length() <= n) return s;
        return s.substring(s.length() - n);
    }
}
