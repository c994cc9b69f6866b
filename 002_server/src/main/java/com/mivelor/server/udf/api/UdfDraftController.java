/*
 * Exposes REST endpoints under /api/udf for UDF drafts: CRUD on the draft record and its source,
 * build or syntax check, debug runs, registration, unregistration, Python dependencies and a
 * connection's function list. Quick calls answer synchronously; build, debug and dependency
 * install run on a virtual-thread pool through stream(), which feeds service events to an SSE
 * emitter via the synchronized send() and completes the emitter at the end. Registration instead
 * hands the emitter to the register pipeline after a synchronous pre-check. The language is read
 * per call from the stored draft: "PYTHON" in any case goes to the Python services, anything else
 * to the Java ones.
 */
package com.mivelor.server.udf.api;

import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.udf.api.dto.CreateDraftRequest;
import com.mivelor.server.udf.api.dto.DebugStartRequest;
import com.mivelor.server.udf.api.dto.DependencyInfo;
import com.mivelor.server.udf.api.dto.DraftDetail;
import com.mivelor.server.udf.api.dto.DraftSummary;
import com.mivelor.server.udf.api.dto.PatchDraftRequest;
import com.mivelor.server.udf.api.dto.UpdateDraftRequest;
import com.mivelor.server.udf.compile.CompileService;
import com.mivelor.server.udf.compile.python.PythonCompileService;
import com.mivelor.server.udf.debug.DebugService;
import com.mivelor.server.udf.debug.python.PythonDebugService;
import com.mivelor.server.udf.deps.python.PythonDependencyService;
import com.mivelor.server.udf.register.PreCheckContext;
import com.mivelor.server.udf.register.RegisterOptions;
import com.mivelor.server.udf.register.RegisterPipeline;
import com.mivelor.server.udf.register.UnregisterOptions;
import com.mivelor.server.udf.register.UnregisterResult;
import com.mivelor.server.udf.register.exception.RegisterAlreadyExistsException;
import com.mivelor.server.udf.register.exception.RegisterPreCheckFailedException;
import com.mivelor.server.udf.register.exception.UnregisterNotRegisteredException;
import com.mivelor.server.udf.register.odps.OdpsFunctionService;
import com.mivelor.server.udf.service.UdfDraftService;
import com.mivelor.server.udf.service.UdfNotFoundException;
import com.mivelor.server.udf.storage.UdfDependencyEntity;
import com.mivelor.server.udf.storage.UdfDraftEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.*;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * UDF studio HTTP surface over the draft, build, check, debug and register services; the
 * long jobs stream their events as SSE frames named as the services emit them.
 */
@RestController
@RequestMapping("/api/udf")
public class UdfDraftController {

    private final UdfDraftService drafts;
    private final CompileService compileService;
    private final PythonCompileService pythonCompileService;
    private final DebugService debugService;
    private final PythonDebugService pythonDebugService;
    private final RegisterPipeline registerPipeline;
    private final OdpsFunctionService functions;
    private final ConnectionService connections;
    private final PythonDependencyService dependencies;
    /**
     * One new virtual thread per streamed job, so a long wait such as a debug run ties up no
     * shared worker.
     */
    private final ExecutorService pool = Executors.newVirtualThreadPerTaskExecutor();

    public UdfDraftController(UdfDraftService drafts, CompileService compileService,
                              PythonCompileService pythonCompileService, DebugService debugService,
                              PythonDebugService pythonDebugService,
                              RegisterPipeline registerPipeline, OdpsFunctionService functions,
                              ConnectionService connections, PythonDependencyService dependencies) {
        this.drafts = drafts;
        this.compileService = compileService;
        this.pythonCompileService = pythonCompileService;
        this.debugService = debugService;
        this.pythonDebugService = pythonDebugService;
        this.registerPipeline = registerPipeline;
        this.functions = functions;
        this.connections = connections;
        this.dependencies = dependencies;
    }

    @PostMapping("/drafts")
    public ResponseEntity<DraftSummary> create(@RequestBody CreateDraftRequest r) {
        UdfDraftEntity e = drafts.create(new UdfDraftService.CreateInput(r.connectionId(), r.projectName(),
                r.schemaName(), r.name(), r.language(), r.kind(), r.mainClass(), r.description(),
                r.contextTableName(), r.contextTableProject(), r.contextTableSchema(), r.contextColumns(),
                r.typeSignature()));
        // Answers 201 with the summary only, not the source text.
        return ResponseEntity.status(HttpStatus.CREATED).body(summary(e));
    }

    @GetMapping("/drafts")
    public List<DraftSummary> list(@RequestParam String connectionId, @RequestParam String project) {
        return drafts.list(connectionId, project).stream().map(this::summary).toList();
    }

    @GetMapping("/drafts/{id}")
    public DraftDetail get(@PathVariable String id) throws Exception {
        return detail(id);
    }

    @PutMapping("/drafts/{id}")
    public DraftDetail update(@PathVariable String id, @RequestBody UpdateDraftRequest r) throws Exception {
        // Meta is written when either field is present, passing both through, so a null one
        // reaches updateMeta as null; source is written separately and the answer reflects the
        // stored state after both.
        if (r.description() != null || r.mainClass() != null) drafts.updateMeta(id, r.description(), r.mainClass());
        if (r.source() != null) drafts.updateSource(id, r.source());
        return detail(id);
    }

    @PatchMapping("/drafts/{id}")
    public DraftDetail patch(@PathVariable String id, @RequestBody PatchDraftRequest r) throws Exception {
        if (r.allowHigherBytecode() != null) drafts.updateAllowHigherBytecode(id, r.allowHigherBytecode());
        // clearContextTable true wins and the table fields in the same request are ignored; a null
        // contextTableName leaves the context table as it is.
        if (Boolean.TRUE.equals(r.clearContextTable())) drafts.updateContextTable(id, null, null, null);
        else if (r.contextTableName() != null) {
            drafts.updateContextTable(id, r.contextTableName(), r.contextTableProject(), r.contextTableSchema());
        }
        return detail(id);
    }

    @DeleteMapping("/drafts/{id}")
    public ResponseEntity<Void> delete(@PathVariable String id) {
        drafts.delete(id);
        return ResponseEntity.noContent().build();
    }

    /** Java drafts build to a jar; Python drafts get the syntax check. */
    @PostMapping(value = "/drafts/{id}/build", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter build(@PathVariable String id) {
        // Loaded on the request thread so a failed lookup is answered by the exception handlers
        // before the stream opens, rather than as an SSE error frame.
        UdfDraftEntity d = drafts.get(id);
        return stream(emitter -> {
            if ("PYTHON".equalsIgnoreCase(d.language())) {
                pythonCompileService.check(id, ev -> send(emitter, ev.event(), ev.dataJson()));
            } else {
                compileService.compile(id, ev -> send(emitter, ev.event(), ev.dataJson()));
            }
        });
    }

    @PostMapping(value = "/drafts/{id}/debug", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter debug(@PathVariable String id, @RequestBody DebugStartRequest r) {
        // Sent as the first frame so the client holds the id needed for DELETE /debug/{sessionId}
        // while the run goes on.
        String sessionId = UUID.randomUUID().toString();
        return stream(emitter -> {
            send(emitter, "session", "{\"sessionId\":\"" + sessionId + "\"}");
            DebugService.Request req = new DebugService.Request(r.table(), r.columns(), r.partition(), r.rowLimit());
            if ("PYTHON".equalsIgnoreCase(drafts.get(id).language())) {
                // This call blocks the pool thread until the Python run ends, so no latch is
                // needed on this branch.
                pythonDebugService.start(sessionId, id, req, ev -> send(emitter, ev.event(), ev.dataJson()));
            } else {
                // the Java run goes on in the debug service's pool: the stream stays open until its result or error
                CountDownLatch done = new CountDownLatch(1);
                debugService.start(sessionId, id, req, ev -> {
                    send(emitter, ev.event(), ev.dataJson());
                    if ("result".equals(ev.event()) || "error".equals(ev.event())) done.countDown();
                });
                done.await();
            }
        });
    }

    @DeleteMapping("/debug/{sessionId}")
    public ResponseEntity<Void> cancelDebug(@PathVariable String sessionId) {
        // 204 when the debug service knew the session, 404 otherwise; only debugService is asked.
        return debugService.cancel(sessionId) ? ResponseEntity.noContent().build() : ResponseEntity.notFound().build();
    }

    /** Pre-check runs on the request thread so its failure is a plain error answer; the steps stream. */
    @PostMapping(value = "/drafts/{id}/register", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter register(@PathVariable String id, @RequestBody(required = false) RegisterOptions opts) {
        RegisterOptions o = opts == null ? RegisterOptions.defaults() : opts;
        // Pre-check failures throw here, before any emitter exists, and preCheckFailed turns them
        // into 400 with the subcode.
        PreCheckContext ctx = registerPipeline.preCheck(id, o);
        // A timeout of 0 means no async timeout under servlet rules, so a long registration is not
        // cut off.
        SseEmitter emitter = new SseEmitter(0L);
        registerPipeline.runStepsAfterPreCheck(emitter, id, o, ctx);
        return emitter;
    }

    @PostMapping("/drafts/{id}/unregister")
    public UnregisterResult unregister(@PathVariable String id, @RequestBody(required = false) UnregisterOptions opts) {
        return registerPipeline.unregister(id, opts == null ? UnregisterOptions.defaults() : opts);
    }

    /** A Python draft's PyPI dependencies, one per spec. */
    @GetMapping("/drafts/{id}/dependencies")
    public List<DependencyInfo> dependencies(@PathVariable String id) {
        return dependencies.listPython(id).stream()
                .map(g -> info(g.both() != null ? g.both() : g.server() != null ? g.server() : g.debug())).toList();
    }

    /** Resolves the spec into the project's wheel pool, streaming the pip phases, then the dependency. */
    @PostMapping(value = "/drafts/{id}/dependencies", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter addDependency(@PathVariable String id, @RequestBody Map<String, String> body) {
        return stream(emitter -> {
            // Each pip phase goes out as a phase frame with its text JSON-quoted; the result frame
            // follows once addPypi returns, carrying the both variant or else the server one.
            var r = dependencies.addPypi(id, body.get("spec"), p -> send(emitter, "phase", "{\"phase\":" + quote(p) + "}"));
            emitter.send(SseEmitter.event().name("result").data(info(r.both() != null ? r.both() : r.server()),
                    MediaType.APPLICATION_JSON));
        });
    }

    @DeleteMapping("/drafts/{id}/dependencies")
    public ResponseEntity<Void> removeDependency(@PathVariable String id, @RequestParam String spec) throws Exception {
        dependencies.deleteBySpec(id, spec);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/functions")
    public Object functions(@RequestParam String connectionId) throws Exception {
        return functions.list(connections.getClient(connectionId));
    }

    /**
     * String.valueOf is needed because Map.of rejects null values; a null message becomes the text
     * "null".
     */
    @ExceptionHandler({UdfNotFoundException.class, DependencyNotFoundException.class, UnregisterNotRegisteredException.class})
    public ResponseEntity<Map<String, String>> notFound(RuntimeException e) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("error", String.valueOf(e.getMessage())));
    }

    @ExceptionHandler(RegisterAlreadyExistsException.class)
    public ResponseEntity<Map<String, String>> alreadyExists(RegisterAlreadyExistsException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of("error", String.valueOf(e.getMessage())));
    }

    @ExceptionHandler(RegisterPreCheckFailedException.class)
    public ResponseEntity<Map<String, String>> preCheckFailed(RegisterPreCheckFailedException e) {
        // 400 with the pre-check subcode under code next to the message.
        return ResponseEntity.badRequest().body(Map.of("code", e.subcode(), "error", String.valueOf(e.getMessage())));
    }

    /**
     * These handlers only see exceptions thrown on the request thread; failures inside streamed
     * jobs reach the client as error frames instead.
     */
    @ExceptionHandler({IllegalArgumentException.class, IllegalStateException.class})
    public ResponseEntity<Map<String, String>> bad(RuntimeException e) {
        return ResponseEntity.badRequest().body(Map.of("error", String.valueOf(e.getMessage())));
    }

    /**
     * Streamed work; anything it throws is turned into an error frame by stream().
     */
    private interface Job { void run(SseEmitter emitter) throws Exception; }

    private SseEmitter stream(Job job) {
        SseEmitter emitter = new SseEmitter(0L);
        // The emitter is returned before the job runs; on the pool thread the order is job, then
        // an error frame with the quoted message on exception, then complete in finally, so the
        // stream ends on every path.
        pool.execute(() -> {
            try {
                job.run(emitter);
            } catch (Exception e) {
                send(emitter, "error", "{\"message\":" + quote(e.getMessage()) + "}");
            } finally {
                emitter.complete();
            }
        });
        return emitter;
    }

    private static String quote(String s) {
        // TextNode.toString yields a JSON string literal with quotes and escapes, e.g. a"b becomes
        // "a\"b"; null becomes the quoted text "null".
        return com.fasterxml.jackson.databind.node.TextNode.valueOf(String.valueOf(s)).toString();
    }

    private static void send(SseEmitter emitter, String name, String dataJson) {
        try {
            // Synchronized because one emitter can be fed from two threads at once, as the Python
            // debug run sends stderr lines from its own thread while stdout rows come from
            // another. Send failures are dropped so a gone client doesn't stop the job.
            synchronized (emitter) {
                emitter.send(SseEmitter.event().name(name).data(dataJson, MediaType.APPLICATION_JSON));
            }
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private static DependencyInfo info(UdfDependencyEntity e) {
        return new DependencyInfo(e.id(), e.sha256(), e.sizeBytes(), e.bytecodeMajor(), e.packageName());
    }

    private DraftDetail detail(String id) throws Exception {
        UdfDraftEntity e = drafts.get(id);
        Path src = drafts.getDraftDir(id).resolve(e.sourcePath());
        // A missing source file gives empty text; the resolved path is returned either way.
        return new DraftDetail(summary(e), Files.exists(src) ? Files.readString(src) : "", src.toString());
    }

    private DraftSummary summary(UdfDraftEntity e) {
        return new DraftSummary(e.id(), e.connectionId(), e.projectName(), e.schemaName(), e.name(), e.language(),
                e.kind(), e.mainClass(), e.description(), e.registeredFunctionName(),
                e.registeredAt() != null && e.updatedAt() > e.registeredAt(),
                e.contextTableName(), e.contextTableProject(), e.contextTableSchema(), e.contextColumnsJson(),
                e.createdAt(), e.updatedAt());
    }
}
