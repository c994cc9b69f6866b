/*
 * Prepares a per-session scratch directory in which a Python debug run can execute a user's UDF
 * draft. At startup initWorkRoot creates the shared root and removes leftovers older than a day.
 * assemble then rebuilds the session folder: it copies the user source, adds symbolic links to the
 * runner script, the draft's debug site-packages and its resources, and writes the input rows as
 * JSON lines. cleanup removes the folder again, and both use deleteRecursively.
 */
package com.mivelor.server.udf.debug.python;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.mivelor.server.udf.storage.UdfDraftEntity;
import com.mivelor.server.udf.storage.UdfFileSystemLayout;

import jakarta.annotation.PostConstruct;

import java.io.BufferedWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PythonWorkDirAssembler {

    /**
     * A single static mapper shared by all calls; the static block registers its serializers once,
     * before any row is written.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    static {
        // BigDecimal 用字符串避免科学计数法丢精度；LocalDateTime ISO 字符串
        SimpleModule mod = new SimpleModule();
        // ToStringSerializer writes the BigDecimal's toString() as a JSON string, so the value
        // never passes through a double.
        mod.addSerializer(BigDecimal.class, new ToStringSerializer());
        mod.addSerializer(LocalDateTime.class, new JsonSerializer<>() {
            @Override public void serialize(LocalDateTime v, JsonGenerator g, SerializerProvider sp) throws IOException {
                // ISO_LOCAL_DATE_TIME gives a date, a 'T' and a time with no offset or zone.
                g.writeString(v.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            }
        });
        MAPPER.registerModule(mod);
    }

    private final UdfFileSystemLayout layout;
    private final PythonRuntimeLibsExtractor extractor;
    private final Path workRoot;

    @Autowired
    public PythonWorkDirAssembler(UdfFileSystemLayout layout,
                                  PythonRuntimeLibsExtractor extractor,
                                  @Value("${user.home}") String userHome) {
        // The default root sits under the user's home directory in .maxquery/udf/work-python, and
        // each session gets one child folder named by its id.
        this(layout, extractor, Path.of(userHome, ".maxquery", "udf", "work-python"));
    }

    /**
     * Lets code in the same package supply any root directory directly.
     */
    PythonWorkDirAssembler(UdfFileSystemLayout layout,
                           PythonRuntimeLibsExtractor extractor,
                           Path workRoot) {
        this.layout = layout;
        this.extractor = extractor;
        this.workRoot = workRoot;
    }

    @PostConstruct
    public void initWorkRoot() throws IOException {
        Files.createDirectories(workRoot);
        // 清理 24h 前的残留 session work dir
        try (Stream<Path> s = Files.list(workRoot)) {
            // 24 * 3,600,000 ms = 86,400,000 ms, so any entry last modified more than 24 hours
            // before startup is removed.
            long cutoff = System.currentTimeMillis() - 24L * 3600_000L;
            for (Path p : s.toList()) {
                // A failure on one entry is swallowed, so one unreadable leftover does not stop
                // startup.
                try {
                    if (Files.getLastModifiedTime(p).toMillis() < cutoff) {
                        deleteRecursively(p);
                    }
                } catch (IOException ignore) { /* best effort */ }
            }
        }
    }

    /**
     * The old folder is deleted first because createSymbolicLink throws if a link name already
     * exists, so reusing a session id would otherwise fail. Returns the session folder; an empty
     * rows list gives an empty input file.
     */
    public Path assemble(String sessionId, UdfDraftEntity draft, Path userSource, List<Object[]> rows) throws Exception {
        Path work = workRoot.resolve(sessionId);
        if (Files.exists(work)) deleteRecursively(work);
        Files.createDirectories(work);

        Files.copy(userSource, work.resolve("user_udf.py"), StandardCopyOption.REPLACE_EXISTING);

        Path runnerSrc = extractor.ensureExtracted();
        // The runner is linked, not copied, so the session sees the file at the path
        // ensureExtracted returns.
        Files.createSymbolicLink(work.resolve("debug_runner.py"), runnerSrc);

        Path draftRoot = layout.draftRoot(draft.connectionId(), draft.projectName(), draft.name());
        Path sitePkg = layout.pythonDebugSitePackagesDir(draftRoot);
        // The site-packages folder is created before linking, so the link never points at nothing.
        Files.createDirectories(sitePkg);
        Files.createSymbolicLink(work.resolve("site-packages"), sitePkg);

        Path resources = layout.draftResourcesDir(draftRoot);
        // Resources are optional; without that directory no link is made.
        if (Files.isDirectory(resources)) {
            Files.createSymbolicLink(work.resolve("resources"), resources);
        }

        Path jsonl = work.resolve("input_rows.jsonl");
        try (BufferedWriter w = Files.newBufferedWriter(jsonl, StandardCharsets.UTF_8)) {
            for (Object[] row : rows) {
                // Map.of rejects null values, so a null row becomes an empty array and is written
                // as {"args":[]}; a row {1, "a"} becomes {"args":[1,"a"]}.
                w.write(MAPPER.writeValueAsString(Map.of("args", row == null ? new Object[0] : row)));
                w.newLine();
            }
        }
        return work;
    }

    public void cleanup(String sessionId) {
        // An unknown id does nothing because deleteRecursively returns when the path is absent;
        // other I/O errors are ignored.
        try { deleteRecursively(workRoot.resolve(sessionId)); } catch (IOException ignore) {}
    }

    private static void deleteRecursively(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            // Sorting by descending name count deletes deeper paths first, so work/a/b goes before
            // work/a and each directory is already empty when it is removed.
            s.sorted((a, b) -> b.getNameCount() - a.getNameCount())
             .forEach(x -> { try { Files.deleteIfExists(x); } catch (IOException ignore) {} });
        }
    }
}
