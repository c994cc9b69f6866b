/*
 * Runs the build pipeline for one Java draft and streams progress as SseEvent values to a sink the
 * caller supplies. It hashes the draft's src and libs trees. When that hash equals the stored
 * build hash and the jar file still exists, it returns a CACHED result without compiling.
 * Otherwise it compiles into build/classes with the compiler chosen by CompilerSelector, scans the
 * dependency jars for newer bytecode, packages classes and libs into a jar, and records the build
 * on the draft. Each path that returns emits one "result" event carrying the returned
 * CompileResult; SOURCE_ERROR, DEPENDENCY_INCOMPATIBLE and OK outcomes also get a compile-history
 * row, while CACHED and NO_JDK outcomes do not.
 */
package com.mivelor.server.udf.compile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.udf.runtime.EmbeddedRuntimeLibsExtractor;
import com.mivelor.server.udf.storage.UdfCompileHistoryEntity;
import com.mivelor.server.udf.storage.UdfCompileHistoryRepository;
import com.mivelor.server.udf.storage.UdfDraftEntity;
import com.mivelor.server.udf.storage.UdfDraftRepository;
import com.mivelor.server.udf.storage.UdfFileSystemLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class CompileService {
    /**
     * Shared Jackson mapper that turns each event payload and each CompileResult into the JSON
     * string an SseEvent carries.
     */
    private static final ObjectMapper M = new ObjectMapper();

    private final UdfDraftRepository draftRepo;
    private final UdfCompileHistoryRepository historyRepo;
    private final EmbeddedRuntimeLibsExtractor runtimeLibs;
    private final CompilerSelector selector;
    private final CompileClasspathBuilder cpBuilder;
    private final DependencyBytecodeScanner scanner;
    private final JarPackager packager;
    private final UdfFileSystemLayout layout;

    public CompileService(UdfDraftRepository draftRepo, UdfCompileHistoryRepository historyRepo,
                          EmbeddedRuntimeLibsExtractor runtimeLibs, CompilerSelector selector,
                          CompileClasspathBuilder cpBuilder, DependencyBytecodeScanner scanner,
                          JarPackager packager, UdfFileSystemLayout layout) {
        this.draftRepo = draftRepo; this.historyRepo = historyRepo; this.runtimeLibs = runtimeLibs;
        this.selector = selector; this.cpBuilder = cpBuilder; this.scanner = scanner;
        this.packager = packager; this.layout = layout;
    }

    /**
     * One server-sent event: event is its name (phase, error or result here) and dataJson is the
     * payload, already serialised.
     */
    public record SseEvent(String event, String dataJson) {}

    /**
     * This overload never reports cancellation, so only thread interruption can stop the run.
     */
    public CompileResult compile(String draftId, Consumer<SseEvent> sink) throws Exception {
        return compile(draftId, sink, () -> false);
    }

    /**
     * Throws IllegalArgumentException for an unknown id or a non-JAVA draft, and
     * InterruptedException when checkInterrupted trips between stages; events already sent stay
     * sent, so a cancelled run may have emitted phase events but no result.
     */
    public CompileResult compile(String draftId, Consumer<SseEvent> sink, BooleanSupplier cancelled) throws Exception {
        checkInterrupted(cancelled);
        long t0 = System.currentTimeMillis();
        UdfDraftEntity draft = draftRepo.findById(draftId)
                .orElseThrow(() -> new IllegalArgumentException("draft not found: " + draftId));
        if (!"JAVA".equals(draft.language())) throw new IllegalArgumentException("only Java drafts supported in stage 2");

        Path draftRoot = layout.draftRoot(draft.connectionId(), draft.projectName(), draft.name());
        Path srcDir = layout.srcDir(draftRoot);
        Path libsDir = layout.libsDir(draftRoot);
        // Hashes relative paths and contents of src and libs together, so any edit, rename, added
        // file or removed file there gives a new value and forces a rebuild.
        String inputSha = sha256OfInputs(srcDir, libsDir);

        // Cache hit: inputs unchanged and the previously built jar still exists.
        if (inputSha.equals(draft.buildJarSha256()) && draft.buildJarPath() != null
                && Files.exists(Paths.get(draft.buildJarPath()))) {
            // The size is read from the existing jar; a cache hit carries no diagnostics and
            // writes no history row.
            CompileResult cached = new CompileResult("CACHED", draft.buildJarPath(), draft.buildJarSha256(),
                    Files.size(Paths.get(draft.buildJarPath())), List.of(), false, null,
                    System.currentTimeMillis() - t0);
            checkInterrupted(cancelled);
            sink.accept(new SseEvent("result", M.writeValueAsString(cached)));
            return cached;
        }

        // Called before cpBuilder.build reads layout.runtimeLibsDir(), which lists only the jars
        // present at that moment.
        runtimeLibs.extractIfNeeded();
        sink.accept(phase("COMPILING"));

        Path classesDir = draftRoot.resolve("build/classes");
        // Removing old class files first keeps classes from deleted or renamed sources out of the
        // packaged jar.
        if (Files.exists(classesDir)) deleteRecursive(classesDir);
        JavaUdfCompiler.Result compileR;
        try {
            // selector.current() throws NoJdkException when no compiler was selected, and
            // InProcessJavaCompiler can also throw it; both cases become a NO_JDK error event plus
            // result, with no history row.
            JavaUdfCompiler compiler = selector.current();
            compileR = compiler.compile(srcDir, cpBuilder.build(draftRoot), classesDir);
        } catch (NoJdkException e) {
            sink.accept(error("NO_JDK", "No JDK available"));
            CompileResult r = new CompileResult("NO_JDK", null, null, 0, List.of(), false, null,
                    System.currentTimeMillis() - t0);
            sink.accept(new SseEvent("result", M.writeValueAsString(r)));
            return r;
        }
        checkInterrupted(cancelled);

        // Truncation runs before the success check, so SOURCE_ERROR and OK results both carry the
        // capped, errors-first list; the full list goes to the log file only on failure.
        DiagnosticTruncator.Out tdiag = DiagnosticTruncator.truncate(compileR.diagnostics());
        if (!compileR.success()) {
            String logTs = writeFullLog(draftRoot, compileR.diagnostics());
            long dur = System.currentTimeMillis() - t0;
            CompileResult r = new CompileResult("SOURCE_ERROR", null, null, 0,
                    tdiag.diagnostics(), tdiag.truncated(), logTs, dur);
            historyRepo.insert(history(draftId, "SOURCE_ERROR",
                    M.writeValueAsString(tdiag.diagnostics()), tdiag.truncated(), logTs, null, dur));
            sink.accept(new SseEvent("result", M.writeValueAsString(r)));
            return r;
        }

        sink.accept(phase("SCAN"));
        List<DependencyBytecodeScanner.Incompat> bad = scanner.scan(libsDir);
        // Newer-bytecode findings block packaging unless the draft allows higher bytecode; when
        // that flag is set, the run continues and the findings are dropped.
        if (!bad.isEmpty() && !draft.allowHigherBytecode()) {
            String diagJson = M.writeValueAsString(bad);
            long dur = System.currentTimeMillis() - t0;
            // Each finding becomes an ERROR diagnostic keyed by its jar file name at position 0:0;
            // for example, class a.B at major 55 gives the message "a.B (major=55)".
            List<Diagnostic> badDiags = bad.stream().map(b ->
                    new Diagnostic(b.jarFile(), 0, 0, "ERROR",
                            b.className() + " (major=" + b.major() + ")")).toList();
            CompileResult r = new CompileResult("DEPENDENCY_INCOMPATIBLE", null, null, 0,
                    badDiags, false, null, dur);
            historyRepo.insert(history(draftId, "DEPENDENCY_INCOMPATIBLE", diagJson, false, null, null, dur));
            sink.accept(new SseEvent("result", M.writeValueAsString(r)));
            return r;
        }

        sink.accept(phase("PACKAGING"));
        // The first 8 hex characters of the input hash name the jar; for example, draft foo with a
        // hash starting 0123abcd gives foo-0123abcd.jar in layout.buildDir, so each distinct input
        // set gets its own file.
        String sha8 = inputSha.substring(0, 8);
        Path outJar = layout.buildDir(draftRoot).resolve(draft.name() + "-" + sha8 + ".jar");
        checkInterrupted(cancelled);
        packager.pack(classesDir, libsDir, outJar, draftId);
        long size = Files.size(outJar);
        // jarSha hashes the packaged bytes and is stored only in history; the draft update and the
        // result use inputSha, which is what the cache check compares against buildJarSha256.
        String jarSha = sha256OfFile(outJar);
        long now = Instant.now().toEpochMilli();
        checkInterrupted(cancelled);
        // Recording outJar and inputSha on the draft is what lets the next run with unchanged
        // inputs hit the cache.
        draftRepo.updateBuildJar(draftId, outJar.toString(), inputSha, now);

        long dur = System.currentTimeMillis() - t0;
        checkInterrupted(cancelled);
        historyRepo.insert(history(draftId, "OK", null, false, null, jarSha, dur));
        CompileResult r = new CompileResult("OK", outJar.toString(), inputSha, size,
                tdiag.diagnostics(), tdiag.truncated(), null, dur);
        checkInterrupted(cancelled);
        sink.accept(new SseEvent("result", M.writeValueAsString(r)));
        return r;
    }

    /** Compiles without streaming events; returns the cached result if already built. */
    public CompileResult ensureBuild(String draftId) throws Exception {
        return compile(draftId, e -> {});
    }

    /**
     * Thread.isInterrupted does not clear the interrupt flag, so the caller can still see it after
     * the InterruptedException propagates.
     */
    private static void checkInterrupted(BooleanSupplier cancelled) throws InterruptedException {
        if (Thread.currentThread().isInterrupted() || cancelled.getAsBoolean()) {
            throw new InterruptedException("compilation interrupted");
        }
    }

    private SseEvent phase(String p) throws Exception {
        return new SseEvent("phase", M.writeValueAsString(Map.of("phase", p)));
    }
    private SseEvent error(String code, String msg) throws Exception {
        return new SseEvent("error", M.writeValueAsString(Map.of("code", code, "message", msg)));
    }
    /**
     * Builds a history row with a null id, the current epoch-millisecond time and the language
     * fixed to JAVA.
     */
    private UdfCompileHistoryEntity history(String draftId, String status, String diagJson,
                                            boolean truncated, String logTs, String jarSha, long dur) {
        return new UdfCompileHistoryEntity(null, draftId, Instant.now().toEpochMilli(), status,
                diagJson, truncated, logTs, jarSha, dur, "JAVA");
    }
    /**
     * Writes one line per diagnostic, such as "ERROR Foo.java:12 message", to a file named after
     * the current epoch milliseconds, and returns that string as the key stored in fullLogTs.
     */
    private String writeFullLog(Path draftRoot, List<Diagnostic> all) throws IOException {
        String ts = String.valueOf(Instant.now().toEpochMilli());
        Path logFile = layout.compileLogsDir(draftRoot).resolve(ts + ".log");
        Files.createDirectories(logFile.getParent());
        StringBuilder sb = new StringBuilder();
        for (Diagnostic d : all) {
            sb.append(d.severity()).append(' ').append(d.file()).append(':')
                    .append(d.line()).append(' ').append(d.message()).append('\n');
        }
        Files.writeString(logFile, sb.toString());
        return ts;
    }
    private static String sha256OfInputs(Path srcDir, Path libsDir) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        digestDir(md, srcDir);
        digestDir(md, libsDir);
        return toHex(md.digest());
    }
    /**
     * Files are sorted by path so the digest does not depend on directory listing order; a missing
     * directory contributes nothing.
     */
    private static void digestDir(MessageDigest md, Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            List<Path> files = s.filter(Files::isRegularFile).sorted().toList();
            for (Path f : files) {
                // Mixing in the path relative to the tree root means moving a file changes the
                // hash even when its bytes do not.
                md.update(dir.relativize(f).toString().getBytes());
                md.update(Files.readAllBytes(f));
            }
        }
    }
    private static String sha256OfFile(Path f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(Files.readAllBytes(f));
        return toHex(md.digest());
    }
    /**
     * Appends two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes 64
     * characters; %02x on a byte gives ff for -1 rather than a sign-extended value.
     */
    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
    /**
     * Reverse path order visits children before their parents, so each directory is empty by the
     * time it is deleted; failures to delete single entries are ignored.
     */
    private static void deleteRecursive(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            s.sorted(java.util.Comparator.reverseOrder()).forEach(x -> {
                try { Files.delete(x); } catch (IOException ignored) {}
            });
        }
    }
}
