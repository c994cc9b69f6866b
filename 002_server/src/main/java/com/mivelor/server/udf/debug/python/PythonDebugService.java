/*
 * Runs a Python UDF draft against sample rows on the local machine. start resolves the main class
 * from the draft source, reads rows through ODPS, has the assembler build a work dir, then runs
 * debug_runner.py there with the class name, turning each JSON line it prints into an event for
 * the sink while a second thread forwards stderr. The session sits in the shared registry from the
 * start of the call to its end, with its process set once launched.
 */
package com.mivelor.server.udf.debug.python;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.Table;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.udf.compile.python.PythonMainClassResolver;
import com.mivelor.server.udf.debug.DebugService;
import com.mivelor.server.udf.debug.DebugSession;
import com.mivelor.server.udf.debug.DebugSessionRegistry;
import com.mivelor.server.udf.runtime.PythonLocator;
import com.mivelor.server.udf.service.UdfDraftService;
import com.mivelor.server.udf.storage.UdfDraftEntity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;

/** Debugs a Python UDF draft locally: samples table rows, assembles a work dir and runs the debug runner on them. */
@Service
public class PythonDebugService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final UdfDraftService drafts;
    private final ConnectionService connections;
    private final PythonWorkDirAssembler assembler;
    private final PythonLocator locator;
    private final PythonMainClassResolver mainClassResolver;
    private final DebugSessionRegistry registry;

    public PythonDebugService(UdfDraftService drafts, ConnectionService connections, PythonWorkDirAssembler assembler,
                              PythonLocator locator, PythonMainClassResolver mainClassResolver,
                              DebugSessionRegistry registry) {
        this.drafts = drafts;
        this.connections = connections;
        this.assembler = assembler;
        this.locator = locator;
        this.mainClassResolver = mainClassResolver;
        this.registry = registry;
    }

    /** Runs to the end on the calling thread; every outcome ends in debug-done or debug-error. */
    public void start(String sessionId, String draftId, DebugService.Request req, Consumer<DebugService.Event> sink) {
        // Registered before any work and removed in the finally, so the registry holds it only
        // while this call runs.
        DebugSession session = new DebugSession(sessionId, draftId, null);
        registry.put(session);
        try {
            UdfDraftEntity draft = drafts.get(draftId);
            Path src = drafts.getDraftDir(draftId).resolve(draft.sourcePath());
            String className = mainClassResolver.resolve(draft.mainClass(), Files.readString(src));
            // A bare name is qualified with the draft's project, so "t1" becomes "proj.t1"; a name
            // with a dot is used as given.
            String fullTable = req.table().contains(".") ? req.table() : draft.projectName() + "." + req.table();
            List<Object[]> rows = sample(draft.connectionId(), fullTable, req.partition(), req.columns(), req.rowLimit());
            Path work = assembler.assemble(sessionId, draft, src, rows);
            Path python = locator.locate().orElseThrow(() -> new IllegalStateException("no python runtime"));
            Process p = new ProcessBuilder(python.toString(), "debug_runner.py", className)
                    .directory(work.toFile()).redirectErrorStream(false).start();
            session.process = p;
            // stderr is drained on its own virtual thread so neither pipe fills up and stalls the
            // runner while stdout is read here.
            Thread err = Thread.ofVirtual().start(() -> {
                try (BufferedReader r = p.errorReader(StandardCharsets.UTF_8)) {
                    for (String line; (line = r.readLine()) != null; ) send(sink, "debug-stderr", Map.of("line", line));
                } catch (Exception ignored) {
                    // the process went away
                }
            });
            int outputRows = 0;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    // Each stdout line must be JSON; a line that isn't throws and ends the run as
                    // debug-error. Type "row" forwards its value, any other type is reported as a
                    // row error with its line and error fields.
                    JsonNode n = MAPPER.readTree(line);
                    if ("row".equals(n.path("type").asText())) {
                        outputRows++;
                        send(sink, "debug-row", n.get("value"));
                    } else {
                        send(sink, "debug-row-error", Map.of("line", n.path("line").asInt(), "error", n.path("error").asText()));
                    }
                }
            }
            int exit = p.waitFor();
            // Joined after exit so every stderr line is sent before the final event.
            err.join();
            if (exit == 0) send(sink, "debug-done", Map.of("outputRows", outputRows));
            else send(sink, "debug-error", Map.of("code", "RUNNER_FAILED", "message", "debug runner exited with " + exit));
        } catch (Exception e) {
            // The code is the exception's simple class name, e.g. MainClassNotFoundException.
            send(sink, "debug-error", Map.of("code", e.getClass().getSimpleName(), "message", String.valueOf(e.getMessage())));
        } finally {
            registry.remove(sessionId);
        }
    }

    private List<Object[]> sample(String connectionId, String fullTable, String partition, List<String> columns,
                                  int rowLimit) throws Exception {
        // Split limit 2 keeps later dots in the table name: "p.t.x" gives project p and table
        // "t.x".
        String[] parts = fullTable.split("\\.", 2);
        Odps odps = connections.getClient(connectionId);
        Table t = odps.tables().get(parts[0], parts[1]);
        // Null columns means every column of the table schema, in schema order.
        List<String> cols = columns != null ? columns : t.getSchema().getColumns().stream().map(Column::getName).toList();
        // A rowLimit of 0 or below falls back to 10 rows.
        int limit = rowLimit > 0 ? rowLimit : 10;
        List<Object[]> rows = new ArrayList<>();
        // Without a partition the reader gets no column list; values are still picked by name from
        // cols either way.
        try (RecordReader reader = partition == null || partition.isEmpty()
                ? t.read(limit) : t.read(new com.aliyun.odps.PartitionSpec(partition), cols, limit)) {
            for (Record rec; (rec = reader.read()) != null && rows.size() < limit; ) {
                Object[] row = new Object[cols.size()];
                for (int i = 0; i < row.length; i++) {
                    Object v = rec.get(cols.get(i));
                    // byte[] values become UTF-8 strings so they serialize as text.
                    row[i] = v instanceof byte[] b ? new String(b, StandardCharsets.UTF_8) : v;
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static void send(Consumer<DebugService.Event> sink, String name, Object data) {
        try {
            // The data is JSON-serialized here; serialization or sink failures are dropped.
            sink.accept(new DebugService.Event(name, MAPPER.writeValueAsString(data)));
        } catch (Exception ignored) {
            // the client went away
        }
    }
}
