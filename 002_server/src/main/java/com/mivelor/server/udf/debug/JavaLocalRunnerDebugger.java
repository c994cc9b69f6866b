/*
 * Runs a compiled UDF draft in a separate JVM against the locally sampled warehouse and reports
 * how it ended. run builds the java command line and classpath, starts the process and hands it to
 * the spec's start callback. Two pump threads then drain stdout and stderr, forwarding each line
 * to the caller and to a per-session log file. It waits up to the spec's timeout, force-kills the
 * process when that expires, and returns the exit code, a timeout flag, the log path and an
 * out-of-memory flag.
 */
package com.mivelor.server.udf.debug;

import com.aliyun.odps.agentic.net.NetworkTransport;
import com.mivelor.server.udf.storage.UdfFileSystemLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class JavaLocalRunnerDebugger {

    private final UdfFileSystemLayout layout;
    /**
     * Each run submits two pump tasks to this pool. Its threads are daemons, so a stuck pump does
     * not keep the JVM alive.
     */
    private final ExecutorService pumpPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "udf-debug-pump");
        t.setDaemon(true);
        return t;
    });

    public JavaLocalRunnerDebugger(UdfFileSystemLayout layout) {
        this.layout = layout;
    }

    public Result run(Spec spec, Consumer<String> stdoutLine, Consumer<String> stderrLine)
            throws IOException, InterruptedException {

        // Prefers the java binary under the layout's JDK install root.
        Path javaBin = layout.jdkInstallRoot().resolve("bin/java");
        // no JDK installed under the data dir: the running JVM starts the runner
        if (!Files.isRegularFile(javaBin)) javaBin = Path.of(System.getProperty("java.home"), "bin", "java");
        String cp = buildClasspath(spec.draftRoot());

        // fullTable must contain a dot, and only the first dot splits: "demo.sales" gives project
        // "demo" and table "sales", while "a.b.c" gives table "b.c".
        String[] tableParts = spec.fullTable().split("\\.", 2);
        String project = tableParts[0];
        String table = tableParts[1];
        // the runner's input is table.c(cols) in the project given by -p; a partition's rows are sampled flat
        String inputSpec = table + ".c(" + String.join(",", spec.columns()) + ")";

        List<String> cmd = new ArrayList<>(Arrays.asList(
                javaBin.toString(),
                "-Xms64m", "-Xmx512m", "-XX:+ExitOnOutOfMemoryError",
                "-cp", cp,
                "com.aliyun.odps.udf.local.Main",
                "-c", spec.mainClass(),
                "-i", inputSpec,
                "-p", project,
                "-w", layout.warehouseDir().toString(),
                "--record-limit", String.valueOf(spec.rowLimit()),
                // the sampled rows are written tab-separated; the runner takes "t" for a tab
                "--column-separator", "t",
                // the runner reads only the sampled warehouse; its client still wants an endpoint and keys
                "--endpoint", "http://localhost", "--access-id", "local", "--access-key", "local"
        ));

        Path logFile = null;
        BufferedWriter logWriter = null;
        // A log is kept only when the spec has a session id. Its path is the one DebugService
        // records before the run, and newBufferedWriter truncates any earlier log of the same
        // session.
        if (spec.sessionId() != null) {
            Path logDir = layout.debugLogsDir(spec.draftRoot());
            Files.createDirectories(logDir);
            logFile = logDir.resolve(spec.sessionId() + ".log");
            logWriter = Files.newBufferedWriter(logFile);
        }
        // Effectively final copy so the pump lambdas can capture it.
        final BufferedWriter sharedLog = logWriter;

        AtomicBoolean oom = new AtomicBoolean(false);

        ProcessBuilder pb = NetworkTransport
                .processBuilder(cmd)
                .redirectErrorStream(false);
        Process p = pb.start();
        if (spec.onProcessStart() != null) {
            // A failing callback is ignored so the pumps still start. An undrained pipe can block
            // the child once its buffer fills.
            try { spec.onProcessStart().accept(p); } catch (Exception ignored) {}
        }

        Future<?> fOut = pumpPool.submit(() -> {
            drain(p.getInputStream(), line -> {
                stdoutLine.accept(line);
                writeLog(sharedLog, "OUT " + line);
            });
        });
        Future<?> fErr = pumpPool.submit(() -> {
            drain(p.getErrorStream(), line -> {
                // Any stderr line that mentions OutOfMemoryError marks the run as out of memory,
                // whatever the exit code turns out to be.
                if (line != null && line.contains("OutOfMemoryError")) {
                    oom.set(true);
                }
                stderrLine.accept(line);
                writeLog(sharedLog, "ERR " + line);
            });
        });

        // On expiry the child is killed and then given two seconds to exit.
        boolean finished = p.waitFor(spec.timeoutSec(), TimeUnit.SECONDS);
        boolean timedOut = !finished;
        if (timedOut) {
            p.destroyForcibly();
            p.waitFor(2, TimeUnit.SECONDS);
        }

        // Each pump gets up to two more seconds to reach end of stream, so trailing output is
        // forwarded and logged before the log is closed. Errors and timeouts here are ignored.
        try { fOut.get(2, TimeUnit.SECONDS); } catch (Exception ignored) {}
        try { fErr.get(2, TimeUnit.SECONDS); } catch (Exception ignored) {}

        int exit = p.exitValue();
        // 137 is 128 + 9, the exit status of a process ended by SIGKILL, and it also sets the
        // out-of-memory flag.
        if (exit == 137) oom.set(true);

        if (sharedLog != null) try { sharedLog.close(); } catch (IOException ignored) {}

        return new Result(exit, timedOut, logFile == null ? null : logFile.toString(), oom.get());
    }

    /**
     * Both pump threads write to one writer, and the static lock keeps their lines whole. Each
     * line is flushed so the log can be read during the run, and a null writer makes this a no-op.
     */
    private static synchronized void writeLog(BufferedWriter w, String line) {
        if (w == null) return;
        try { w.write(line); w.newLine(); w.flush(); } catch (IOException ignored) {}
    }

    /**
     * Jar order sets lookup precedence: shared runtime libraries, then the draft's build output,
     * then the draft's libs, so the earlier jar wins when a class appears twice.
     */
    private String buildClasspath(Path draftRoot) {
        StringJoiner sj = new StringJoiner(File.pathSeparator);
        addJars(layout.runtimeLibsDir(), sj);
        addJars(draftRoot.resolve("build"), sj);
        addJars(layout.libsDir(draftRoot), sj);
        return sj.toString();
    }

    private void addJars(Path dir, StringJoiner sj) {
        // A directory that does not exist adds nothing. Only entries ending in .jar directly
        // inside dir are added, in the order Files.list yields them.
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> s = Files.list(dir)) {
            s.filter(p -> p.toString().endsWith(".jar")).forEach(p -> sj.add(p.toString()));
        } catch (IOException ignored) {}
    }

    private void drain(InputStream is, Consumer<String> lineSink) {
        // Uses the platform default charset. The loop ends at end of stream, when the child exits
        // or its pipe closes.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = r.readLine()) != null) lineSink.accept(line);
        } catch (IOException ignored) {}
    }

    /**
     * Run parameters, all final except the start callback, whose fluent setter returns this for
     * chaining.
     */
    public static final class Spec {
        private final Path draftRoot;
        private final String mainClass;
        private final String fullTable;
        private final List<String> columns;
        private final String partition;
        private final int rowLimit;
        private final int timeoutSec;
        private final String sessionId;
        private Consumer<Process> onProcessStart;

        public Spec(Path draftRoot, String mainClass, String fullTable, List<String> columns,
                    String partition, int rowLimit, int timeoutSec, String sessionId) {
            this.draftRoot = draftRoot; this.mainClass = mainClass; this.fullTable = fullTable;
            this.columns = columns; this.partition = partition; this.rowLimit = rowLimit;
            this.timeoutSec = timeoutSec; this.sessionId = sessionId;
        }

        public Path draftRoot() { return draftRoot; }
        public String mainClass() { return mainClass; }
        public String fullTable() { return fullTable; }
        public List<String> columns() { return columns; }
        public String partition() { return partition; }
        public int rowLimit() { return rowLimit; }
        public int timeoutSec() { return timeoutSec; }
        public String sessionId() { return sessionId; }
        public Consumer<Process> onProcessStart() { return onProcessStart; }
        public Spec onProcessStart(Consumer<Process> cb) { this.onProcessStart = cb; return this; }
    }

    /**
     * logPath is null when the spec had no session id.
     */
    public record Result(int exitCode, boolean timedOut, String logPath, boolean oom) {}
}
