/*
 * Registers a UDF draft on ODPS and removes it again. preCheck runs synchronously and returns a
 * context; runStepsAfterPreCheck then hands the remaining steps to a worker executor, which
 * streams progress events to the client over an SSE emitter. The worker uploads each manifest
 * resource, creates or updates the function, optionally verifies it, and records the outcome
 * through RegistryPersister. If a later upload or the function step fails, resources created
 * during that run are deleted again, and WHEELs created in the run are stamped in the project
 * resource pool only after the function step succeeds. unregister is synchronous. The
 * inFlightDrafts map is the only mutable state shared between calls, and it rejects a second
 * concurrent run for the same draft.
 */
package com.mivelor.server.udf.register;

import com.aliyun.odps.Odps;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.udf.register.exception.RegisterOdpsException;
import com.mivelor.server.udf.register.exception.UnregisterNotRegisteredException;
import com.mivelor.server.udf.register.odps.OdpsFunctionService;
import com.mivelor.server.udf.register.odps.OdpsResourceService;
import com.mivelor.server.udf.storage.UdfDraftEntity;
import com.mivelor.server.udf.storage.UdfDraftRepository;
import com.mivelor.server.udf.storage.UdfProjectResourceEntity;
import com.mivelor.server.udf.storage.UdfProjectResourceRepository;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 注册 pipeline 协调器。
 *
 * <p>职责切分：
 * <ul>
 *   <li>{@link #preCheck(String, RegisterOptions)}：同步预检，委托 {@link PreChecker}</li>
 *   <li>{@link #runStepsAfterPreCheck(SseEmitter, String, RegisterOptions, PreCheckContext)}：
 *       worker 线程跑后续步骤（PRECHECK_OK → 多 resource 逐个 upload（WHEEL 池级短路）
 *       → CREATE/UPDATE function → 可选 verify → persistRegister；任意 step 失败 / 异常 →
 *       emit Failed + persistFailed + complete）</li>
 *   <li>{@link #unregister(String, UnregisterOptions)}：删 ODPS function +（可选）resource +
 *       清本地 register 字段 + insert UNREGISTER log。</li>
 *   <li>{@link #runSteps}：同 draftId 并发防护（不跨 draftId）+ 失败时回滚本次新建的 resource
 *       + persistFailed 记录。</li>
 * </ul>
 *
 * <p>WHEEL 上传成功后在池级 {@code project_resource} 行戳 {@code uploaded_at}（本次新建的待注册成功后再戳）；
 * 后续同 connection / project 下任意 draft register 命中同名 WHEEL 就跳过 upload。
 */
@Service
public class RegisterPipeline {

    private static final Logger log = LoggerFactory.getLogger(RegisterPipeline.class);

    private final PreChecker preChecker;
    private final OdpsResourceService resourceSvc;
    private final OdpsFunctionService functionSvc;
    private final Verifier verifier;
    private final RegistryPersister persister;
    private final ExecutorService workerExecutor;
    private final UdfDraftRepository drafts;
    private final ConnectionService connections;
    /**
     * 池级资源登记（{@code uploadedAt} 非 null 即已上传），用于 WHEEL 跨 draft upload 短路。
     */
    private final UdfProjectResourceRepository pool;

    /** 正在 register 的 draftId，防止同一 draft 并发执行。 */
    private final ConcurrentHashMap<String, Boolean> inFlightDrafts = new ConcurrentHashMap<>();

    public RegisterPipeline(PreChecker preChecker,
                            OdpsResourceService resourceSvc,
                            OdpsFunctionService functionSvc,
                            Verifier verifier,
                            RegistryPersister persister,
                            @Qualifier("registerWorkerExecutor") ExecutorService workerExecutor,
                            UdfDraftRepository drafts,
                            ConnectionService connections,
                            UdfProjectResourceRepository pool) {
        this.preChecker = preChecker;
        this.resourceSvc = resourceSvc;
        this.functionSvc = functionSvc;
        this.verifier = verifier;
        this.persister = persister;
        this.workerExecutor = workerExecutor;
        this.drafts = drafts;
        this.connections = connections;
        this.pool = pool;
    }

    /** 同步预检入口；controller 直接调。 */
    public PreCheckContext preCheck(String draftId, RegisterOptions opts) {
        return preChecker.check(draftId, opts);
    }

    /**
     * 删 ODPS function（必删）+ resource（默认跟删；{@code dropResource=false} 保留）+
     * 清本地 register 字段 + insert {@code UNREGISTER} 日志。
     *
     * <p>resource 删除失败不抛：function 已删，结果带 warning 返回，本地字段照常清除。
     */
    public UnregisterResult unregister(String draftId, UnregisterOptions opts) {
        // A missing draft and a draft with no registered function name both raise the same
        // UnregisterNotRegisteredException, so callers cannot tell the two cases apart.
        UdfDraftEntity d = drafts.findById(draftId)
                .orElseThrow(() -> new UnregisterNotRegisteredException(draftId));
        if (d.registeredFunctionName() == null) {
            // 本地无注册信息，真正无事可做
            throw new UnregisterNotRegisteredException(draftId);
        }
        // The default project is taken from the draft, so the deletes below act on the project the
        // function was registered in.
        Odps odps = connections.getClient(d.connectionId());
        odps.setDefaultProject(d.projectName());
        // unregister 路径也得绑 schema 才能删除
        if (d.schemaName() != null && !d.schemaName().isBlank()) {
            // The schema is set only for a non-blank name; a null or blank schema leaves the
            // client's current schema unchanged.
            applyCurrentSchema(odps, d.schemaName());
        }

        // step 1: 删 ODPS function（必删）
        functionSvc.delete(odps, d.registeredFunctionName());

        // step 2: 删 ODPS resource（默认 true；dropResource=false → 保留）
        boolean droppedR = false;
        String warning = null;
        // Nothing is caught around the function delete above, so a failure there propagates before
        // any local change. The resource is dropped only when the options allow it (a null flag
        // counts as true) and the draft has a resource name recorded.
        if (opts.dropResourceOrTrue() && d.registeredResourceName() != null) {
            try {
                resourceSvc.delete(odps, d.registeredResourceName());
                droppedR = true;
            } catch (RegisterOdpsException e) {
                warning = "function dropped but resource still alive: " + e.getMessage();
                log.warn("unregister: function {} dropped but resource {} delete failed (code={}, requestId={}): {}",
                        d.registeredFunctionName(), d.registeredResourceName(),
                        e.odpsErrorCode(), e.requestId(), e.getMessage());
            }
        }

        // step 3: 改本地 + insert UNREGISTER log（status=SUCCESS）— 始终执行
        persister.persistUnregister(draftId, d.registeredResourceName(), d.registeredFunctionName());
        // droppedFunction is always true here because reaching this line means the function delete
        // did not throw. droppedResource is false when the resource delete was skipped or failed,
        // and in that failure case the warning explains why.
        return new UnregisterResult("SUCCESS", true, droppedR, warning);
    }

    /** 反射调用 setCurrentSchema(String)，兼容不同版本 SDK。 */
    private static void applyCurrentSchema(Odps odps, String schemaName) {
        // A missing method (NoSuchMethodException) and an exception thrown inside the call both
        // end up as a RegisterOdpsException with code SCHEMA_SET_FAILED.
        try {
            Method m = odps.getClass().getMethod("setCurrentSchema", String.class);
            m.invoke(odps, schemaName);
            return;
        } catch (Exception e) {
            // An InvocationTargetException carries the SDK's own exception as its cause, so that
            // exception's message is reported; a lookup failure normally has no cause, and the
            // exception itself is used instead.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new RegisterOdpsException("SCHEMA_SET_FAILED", null,
                    "setCurrentSchema(" + schemaName + ") failed: " + cause.getMessage(), cause);
        }
    }

    /**
     * 预检之后把后续步骤扔给 worker 线程；controller 拿到 ctx 就调本方法并返回 {@link SseEmitter}。
     * dryRun=true 时在 worker 内部短路到 DRY_RUN_OK。
     */
    public void runStepsAfterPreCheck(SseEmitter emitter,
                                      String draftId,
                                      RegisterOptions opts,
                                      PreCheckContext ctx) {
        try {
            // submit returns at once, so the controller can return the emitter while the worker
            // sends events on it.
            workerExecutor.submit(() -> runSteps(emitter, draftId, opts, ctx));
        } catch (RejectedExecutionException re) {
            // worker 池拒绝任务 —— 记一次 SERVER_BUSY 失败并回客户端。
            persister.persistFailed(draftId, ctx.resourceName(), ctx.functionName(),
                    /*jar*/ null, "UPLOAD_RESOURCE", "SERVER_BUSY", re.getMessage());
            // No worker will run for this request, so the emitter has to be completed here;
            // otherwise the client's stream would stay open.
            emit(emitter, new RegisterEvent.Failed("UPLOAD_RESOURCE", "SERVER_BUSY", re.getMessage(), null, null));
            emitter.complete();
        }
    }

    /**
     * Sends events in the order PreCheckOk, then Uploading and Uploaded for each resource, then
     * FunctionCreated, an optional Verifying with VerifyOk or Failed, and finally Persisted. Every
     * exit path completes the emitter, and every path inside the try releases the draft in
     * finally.
     */
    private void runSteps(SseEmitter emitter, String draftId, RegisterOptions opts, PreCheckContext ctx) {
        // 同 draftId 防并发；不阻塞（putIfAbsent 原子 check-then-act）；不跨 draftId。
        if (inFlightDrafts.putIfAbsent(draftId, Boolean.TRUE) != null) {
            // REGISTER_IN_FLIGHT 独立标签，不写失败日志（第一轮仍在跑）。
            emit(emitter, new RegisterEvent.Failed(
                    "REGISTER_IN_FLIGHT", "REGISTER_IN_FLIGHT",
                    "another register for draft " + draftId + " is already running", null, null));
            emitter.complete();
            // This return happens before the try block, so the finally clause does not run and the
            // draft's entry, which still belongs to the first run, stays in inFlightDrafts.
            return;
        }
        // 本次新建的 resource 名，失败时回滚删除。
        List<String> uploadedNewNames = new ArrayList<>();
        // 本次新建的 WHEEL，注册成功后再戳池级 uploaded_at（失败回滚会删除它们）。
        List<String> newWheelNames = new ArrayList<>();
        // currentStage is updated as each step begins, so the catch-all handler at the end reports
        // the stage that actually threw.
        String currentStage = "UPLOAD_RESOURCE";
        try {
            int total = ctx.manifest().resources().size();
            emit(emitter, new RegisterEvent.PreCheckOk(ctx.resourceName(), ctx.functionName(),
                    ctx.existsR(), ctx.existsF(), total, opts.dryRunOrFalse()));

            // A dry run writes only a DRY_RUN_OK log row and ends; nothing is uploaded, and
            // uploadedNewNames stays empty.
            if (opts.dryRunOrFalse()) {
                long at = persister.persistDryRun(draftId, ctx.resourceName(), ctx.functionName());
                emit(emitter, new RegisterEvent.Persisted(at, "DRY_RUN"));
                emitter.complete();
                return;
            }

            Odps odps = ctx.odps();
            List<ResourceEntry> resources = ctx.manifest().resources();
            // idx is 1-based for the progress events; with three resources the client sees 1/3,
            // 2/3 and 3/3.
            for (int i = 0; i < resources.size(); i++) {
                ResourceEntry r = resources.get(i);
                String remoteName = r.derivedRemoteName(ctx.udfName());
                int idx = i + 1;
                boolean skipped = false;
                // existsThis stays null when a WHEEL is skipped through the pool, because no
                // existence probe is made for it.
                Boolean existsThis = null;

                // 池级 uploaded_at 命中即 WHEEL 跳 upload。
                if ("WHEEL".equals(r.type()) && isPoolResourceUploaded(draftId, remoteName)) {
                    skipped = true;
                } else {
                    // 主 resource 复用预检结果，其余 resource 单独探测是否存在。
                    existsThis = remoteName.equals(ctx.resourceName())
                            ? ctx.existsR() : resourceSvc.exists(odps, remoteName);
                    // The MD5 comparison happens only when forceUpdate is set and the resource
                    // already exists. A missing local MD5 defaults to "", and a failed remote
                    // lookup returns null; both count as a mismatch, so the resource is uploaded.
                    // For example, remote "ABC" against local "abc" matches and the upload is
                    // skipped.
                    if (opts.forceUpdateOrFalse() && Boolean.TRUE.equals(existsThis)) {
                        String remoteMd5 = safeRemoteMd5(odps, remoteName);
                        String localMd5 = ctx.localMd5ByRemoteName().getOrDefault(remoteName, "");
                        if (remoteMd5 != null && remoteMd5.equalsIgnoreCase(localMd5)) {
                            skipped = true;
                        }
                    }
                }

                // Skipped resources still emit Uploading, with skipped=true, and then an Uploaded
                // event with a duration of 0, so the client sees every index.
                emit(emitter, new RegisterEvent.Uploading(remoteName, r.type(), r.sizeBytes(),
                        idx, total, skipped));
                if (!skipped) {
                    long start = System.currentTimeMillis();
                    try {
                        // Resources that already existed are updated, not created, and are never
                        // added to uploadedNewNames, so rollback cannot delete a resource that
                        // existed before this run.
                        if (Boolean.TRUE.equals(existsThis)) {
                            resourceSvc.update(odps, remoteName, r);
                        } else {
                            resourceSvc.create(odps, remoteName, r);
                            uploadedNewNames.add(remoteName);
                        }
                        // 已存在的 WHEEL 上传成功立即戳池级 uploaded_at；新建的待注册成功后再戳；仅 WHEEL（JAR / FILE 不短路）。
                        if ("WHEEL".equals(r.type())) {
                            // An existing WHEEL is stamped at once because rollback never deletes
                            // it. A newly created WHEEL is deferred to newWheelNames, since a
                            // later failure may roll it back.
                            if (Boolean.TRUE.equals(existsThis)) {
                                stampPoolUploaded(draftId, remoteName);
                            } else {
                                newWheelNames.add(remoteName);
                            }
                        }
                    } catch (RegisterOdpsException e) {
                        // Every resource created earlier in this run is deleted. If any of those
                        // deletes fail, the rollback warning is appended to the stored message
                        // after " | ".
                        String warning = rollbackWarningOrNull(odps, uploadedNewNames);
                        persister.persistFailed(draftId, ctx.resourceName(), ctx.functionName(),
                                /*jar*/ null, "UPLOAD_RESOURCE", e.odpsErrorCode(),
                                warning == null ? e.getMessage() : e.getMessage() + " | " + warning);
                        emit(emitter, new RegisterEvent.Failed("UPLOAD_RESOURCE", "ODPS_ERROR", e.getMessage(), e.requestId(), warning));
                        emitter.complete();
                        // This return is inside the try block, so the finally clause still removes
                        // the draft from inFlightDrafts.
                        return;
                    }
                    long durationMs = System.currentTimeMillis() - start;
                    emit(emitter, new RegisterEvent.Uploaded(remoteName, durationMs));
                } else {
                    emit(emitter, new RegisterEvent.Uploaded(remoteName, 0L));
                }
            }

            // step CREATE_FUNCTION
            currentStage = "CREATE_FUNCTION";
            // The choice between UPDATE and CREATE comes from the pre-check, not from a fresh
            // lookup.
            String action = ctx.existsF() ? "UPDATE" : "CREATE";
            // The function is bound to every manifest resource in manifest order, including
            // resources that were skipped in the loop above.
            List<String> resourceNames = ctx.manifest().resources().stream()
                    .map(r -> r.derivedRemoteName(ctx.udfName())).toList();
            try {
                if (ctx.existsF()) {
                    functionSvc.update(odps, ctx.functionName(), ctx.mainClass(), resourceNames);
                } else {
                    functionSvc.create(odps, ctx.functionName(), ctx.mainClass(), resourceNames);
                }
            } catch (RegisterOdpsException e) {
                // 合并 rollback warning 与 overwrite 提示
                String rollbackWarning = rollbackWarningOrNull(odps, uploadedNewNames);
                String warning;
                // When the main resource existed before, it was updated rather than created, so
                // rollback cannot restore it. The note says so and is joined to any rollback
                // warning with "; ", for example "...manually in MaxCompute Web Console; rollback
                // failed for: a.zip".
                if (ctx.existsR()) {
                    String overwriteNote = "resource '" + ctx.resourceName()
                            + "' was overwritten but function " + ctx.functionName()
                            + " failed; review or drop manually in MaxCompute Web Console";
                    warning = rollbackWarning == null
                            ? overwriteNote
                            : overwriteNote + "; " + rollbackWarning;
                } else {
                    warning = rollbackWarning;
                }
                log.warn("CREATE_FUNCTION failed (action={}, code={}, requestId={}): {}",
                        action, e.odpsErrorCode(), e.requestId(), e.getMessage(), e);
                persister.persistFailed(draftId, ctx.resourceName(), ctx.functionName(),
                        null, "CREATE_FUNCTION", e.odpsErrorCode(),
                        warning == null ? e.getMessage() : e.getMessage() + " | " + warning);
                emit(emitter, new RegisterEvent.Failed("CREATE_FUNCTION", "ODPS_ERROR", e.getMessage(), e.requestId(), warning));
                emitter.complete();
                return;
            }
            emit(emitter, new RegisterEvent.FunctionCreated(ctx.functionName(), action));

            // step VERIFY
            // cp311 冒烟失败 → SUCCESS_VERIFY_FAILED；cp27 冒烟失败仅作 warning。
            // verify 失败不 rollback。
            String finalStatus = "SUCCESS";
            String warning = null;
            // A verify failure changes the final status to SUCCESS_VERIFY_FAILED and emits Failed,
            // but nothing is rolled back and the persist step still runs. A cp27 warning leaves
            // the status as SUCCESS.
            if (opts.verifyOrFalse()) {
                currentStage = "VERIFY";
                emit(emitter, new RegisterEvent.Verifying());
                try {
                    Verifier.VerifyOutcome outcome = verifier.verifyWithDefaultRuntimeCheck(odps, ctx.functionName());
                    emit(emitter, new RegisterEvent.VerifyOk(outcome.durationMs()));
                    // cp27 冒烟 soft warn —— 不升 Failed，不改 status
                    if (outcome.defaultRuntimeWarning() != null) {
                        warning = outcome.defaultRuntimeWarning();
                        log.warn("cp27 default-runtime smoke warning for {}: {}", ctx.functionName(), warning);
                    }
                } catch (RegisterOdpsException e) {
                    finalStatus = "SUCCESS_VERIFY_FAILED";
                    warning = "VERIFY failed: " + e.getMessage();
                    emit(emitter, new RegisterEvent.Failed("VERIFY", "ODPS_ERROR", e.getMessage(), e.requestId(), warning));
                }
            }

            // step PERSIST
            currentStage = "PERSIST";
            // Stores the sha256 of the first entry marked main, whatever its type; the value is
            // null when no entry is main.
            String mainJarSha = mainJarSha(ctx.manifest().resources());
            // If this write fails, persistFailed is not called, because the remote side is already
            // registered. The client receives a Failed event with code DB_ERROR, and the stream
            // still completes below.
            try {
                long at = persister.persistRegister(draftId, ctx.resourceName(), ctx.functionName(),
                        mainJarSha, finalStatus, warning);
                emit(emitter, new RegisterEvent.Persisted(at, finalStatus));
            } catch (Exception e) {
                // 远端已注册成功，本地写库失败：只 emit Failed，不调 persistFailed。
                log.warn("PERSIST failed after successful remote register: {}", e.toString(), e);
                emit(emitter, new RegisterEvent.Failed("PERSIST", "DB_ERROR", e.getMessage(), null,
                        "remote register succeeded but local state not updated; next register will detect drift"));
            }
            // New WHEELs are stamped whether or not the local persist succeeded, because the
            // remote function already uses them.
            for (String n : newWheelNames) {
                stampPoolUploaded(draftId, n);
            }
            emitter.complete();
        } catch (Exception e) {
            // 兜底：未分类异常 → 记失败 + emit Failed INTERNAL_ERROR + complete SSE，避免前端 hang。
            log.warn("runSteps unexpected failure (stage={}): {}", currentStage, e.toString(), e);
            // Resources created in this run are rolled back here too, and any rollback warning is
            // added both to the stored error and to the Failed event.
            String warning = rollbackWarningOrNull(ctx.odps(), uploadedNewNames);
            try {
                // persistFailed is wrapped in its own try, so a database error still lets the
                // Failed event go out and the emitter complete. String.valueOf turns a null
                // message into "null".
                persister.persistFailed(draftId, ctx.resourceName(), ctx.functionName(),
                        null, currentStage, "INTERNAL_ERROR",
                        warning == null ? String.valueOf(e.getMessage()) : e.getMessage() + " | " + warning);
            } catch (Exception persistEx) {
                log.warn("persistFailed also failed: {}", persistEx.toString(), persistEx);
            }
            emit(emitter, new RegisterEvent.Failed(currentStage, "INTERNAL_ERROR",
                    String.valueOf(e.getMessage()), null, warning));
            emitter.complete();
        } finally {
            // Runs for every path entered after a successful putIfAbsent, so the draft is always
            // free for its next register.
            inFlightDrafts.remove(draftId);
        }
    }

    /* ---------------- 内部 helper ---------------- */

    private static String mainJarSha(List<ResourceEntry> resources) {
        for (ResourceEntry r : resources) {
            if (r.main()) return r.sha256();
        }
        return null;
    }

    /**
     * 池级 uploaded_at 跳 upload 判定。
     *
     * <p>按 draft 的 connectionId + projectName + remoteName 查池 entry —— {@code uploadedAt}
     * 非 null 即"已上传"。查询失败按未上传处理。
     */
    boolean isPoolResourceUploaded(String draftId, String remoteName) {
        // Returns false when the draft or pool entry is missing, when uploadedAt is null, or when
        // the lookup throws; in each of these cases the WHEEL is uploaded in full.
        try {
            return findPoolEntry(draftId, remoteName)
                    .map(e -> e.uploadedAt() != null)
                    .orElse(false);
        } catch (Exception e) {
            // 池读失败 → fallback = false（走完整 upload）；不阻塞 register。
            log.warn("isPoolResourceUploaded failed for draft {} resource {} (non-fatal): {}",
                    draftId, remoteName, e.toString());
            return false;
        }
    }

    /**
     * 上传成功后给池级 entry 戳 uploaded_at，供后续 register 的 {@link #isPoolResourceUploaded} 命中。
     */
    void stampPoolUploaded(String draftId, String remoteName) {
        try {
            // Nothing is written when no pool entry exists or the entry has no id, so such a WHEEL
            // is never short-circuited in later registers.
            findPoolEntry(draftId, remoteName).ifPresent(e -> {
                if (e.id() != null) {
                    pool.stampUploaded(e.id(), System.currentTimeMillis());
                }
            });
        } catch (Exception e) {
            // 戳池失败非阻塞（上传本身已成功）—— 日志告警并继续。
            log.warn("stampPoolUploaded failed for draft {} resource {} (non-fatal): {}",
                    draftId, remoteName, e.toString());
        }
    }

    /** 从当前 draft 取 (connectionId, projectName) → 查池级 entry。 */
    private Optional<UdfProjectResourceEntity> findPoolEntry(String draftId, String remoteName) {
        // When either repository is null there is no pool to consult, and the caller sees "not
        // uploaded".
        if (drafts == null || pool == null) {
            return Optional.empty();
        }
        UdfDraftEntity d = drafts.findById(draftId).orElse(null);
        if (d == null) return Optional.empty();
        // The key is the draft's connection and project plus the remote name, so a stamp set by
        // one draft applies to every draft in the same connection and project.
        return pool.findByProjectAndResourceName(d.connectionId(), d.projectName(), remoteName);
    }

    /** 删除本次新建的 resource；有删除失败时返回 warning 字串，否则 null。 */
    private String rollbackWarningOrNull(Odps odps, List<String> names) {
        // The loop tries every name even after a delete fails and lists all failures, for example
        // "rollback failed for: a.zip,b.jar".
        if (names.isEmpty()) return null;
        List<String> failed = new ArrayList<>();
        for (String n : names) {
            try {
                resourceSvc.delete(odps, n);
            } catch (Exception ex) {
                failed.add(n);
                log.warn("rollback delete failed for {}", n, ex);
            }
        }
        return failed.isEmpty() ? null : "rollback failed for: " + String.join(",", failed);
    }

    /**
     * Any exception yields null, which the caller treats as an MD5 mismatch, so the resource is
     * uploaded again.
     */
    private String safeRemoteMd5(Odps odps, String name) {
        try {
            return resourceSvc.remoteMd5(odps, name);
        } catch (Exception e) {
            log.warn("remoteMd5({}) failed, treating as mismatch", name, e);
            return null;
        }
    }

    /**
     * Only IOException is swallowed, so a client that has disconnected does not stop the pipeline;
     * any other exception from send reaches the caller.
     */
    private static void emit(SseEmitter emitter, RegisterEvent event) {
        try {
            emitter.send(event);
        } catch (IOException e) {
            // 客户端断开等发送失败：只记 warn，不上抛，流程继续。
            log.warn("SSE send failed for {}", event.getClass().getSimpleName(), e);
        }
    }

}
