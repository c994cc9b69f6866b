/*
 * Manages the Python packages of a UDF draft: adding one by PyPI spec, reusing an entry from the
 * project pool, listing them grouped by spec, and deleting them by spec. Adding or reusing writes
 * a project-level pool resource and a draft reference row. It then puts the debug wheel into the
 * draft's debug site-packages through pip. Finally it rewrites the draft's user source so its
 * sys.path block names every resource the draft still references. Reference rows are the shared
 * state: listPython, deleteBySpec and reinject all read them back through the pool repository.
 */
package com.mivelor.server.udf.deps.python;

import com.mivelor.server.udf.api.DependencyNotFoundException;
import com.mivelor.server.udf.compile.python.PythonMainClassResolver;
import com.mivelor.server.udf.register.WheelResourceNaming;
import com.mivelor.server.udf.storage.UdfDependencyEntity;
import com.mivelor.server.udf.storage.UdfDependencyRepository;
import com.mivelor.server.udf.storage.UdfDraftEntity;
import com.mivelor.server.udf.storage.UdfDraftRepository;
import com.mivelor.server.udf.storage.UdfDraftResourceRefEntity;
import com.mivelor.server.udf.storage.UdfDraftResourceRefRepository;
import com.mivelor.server.udf.storage.UdfFileSystemLayout;
import com.mivelor.server.udf.storage.UdfProjectResourceEntity;
import com.mivelor.server.udf.storage.UdfProjectResourceRepository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Python 依赖管理服务。
 *
 * <p>按 spec 粒度 3 段式 group-by（{@code PythonDepGrouped}），PyPI 解析 / 下载、
 * project 池复用，以及用户源码 {@code sys.path} 注入。
 *
 * <ul>
 *   <li>{@link #addPypi} —— 在 draft 下添加一个 PyPI 包。</li>
 *   <li>{@link #reuse} —— 复用 project 池中已有的资源。</li>
 *   <li>{@link #listPython} —— 按 spec 聚合的 3 段式 group-by 视图。</li>
 *   <li>{@link #deleteBySpec} —— 删除某个 spec 的所有引用，并重新注入 sys.path。</li>
 * </ul>
 */
@Service
public class PythonDependencyService {

    private static final Logger log = LoggerFactory.getLogger(PythonDependencyService.class);

    private final UdfDraftRepository draftRepo;
    private final UdfDependencyRepository depRepo;
    /**
     * Downloads or builds the server and debug wheels when a spec has no usable pool entry.
     */
    private final PyPiResolver resolver;
    private final UdfFileSystemLayout layout;
    private final UdfProjectResourceRepository resourceRepo;
    private final UdfDraftResourceRefRepository refRepo;
    private final UdfProjectResourceService resourceService;
    /**
     * Rewrites the user source so its sys.path block lists the given resource names for the
     * draft's main class.
     */
    private final PythonInitInjector injector;
    private final PythonMainClassResolver mainClassResolver;
    /**
     * Runs pip to install a debug wheel into a site-packages directory; used only when an existing
     * pool entry is reused.
     */
    private final EmbeddedPipRunner pip;

    public PythonDependencyService(
            UdfDraftRepository draftRepo,
            UdfDependencyRepository depRepo,
            PyPiResolver resolver,
            UdfFileSystemLayout layout,
            UdfProjectResourceRepository resourceRepo,
            UdfDraftResourceRefRepository refRepo,
            UdfProjectResourceService resourceService,
            PythonInitInjector injector,
            PythonMainClassResolver mainClassResolver,
            EmbeddedPipRunner pip) {
        this.draftRepo = draftRepo;
        this.depRepo = depRepo;
        this.resolver = resolver;
        this.layout = layout;
        this.resourceRepo = resourceRepo;
        this.refRepo = refRepo;
        this.resourceService = resourceService;
        this.injector = injector;
        this.mainClassResolver = mainClassResolver;
        this.pip = pip;
    }

    /**
     * 按 spec 粒度聚合的 Python 依赖视图（3 段式）。
     */
    public record PythonDepGrouped(
            String spec,
            String packageName,
            String packageVersion,
            UdfDependencyEntity server,
            UdfDependencyEntity debug,
            UdfDependencyEntity both) {
    }

    /**
     * 依赖变更操作返回的不可变结果。
     */
    public record DepMutationResult(
            PyPiResolver.ResolvedDependency resolved,
            String updatedSource,
            String injectError) {

        /**
         * These three accessors delegate to the resolved dependency and return null when it is
         * absent, which is always the case for results from deleteBySpec.
         */
        public UdfDependencyEntity server() {
            return resolved == null ? null : resolved.server();
        }

        public UdfDependencyEntity debug() {
            return resolved == null ? null : resolved.debug();
        }

        public UdfDependencyEntity both() {
            return resolved == null ? null : resolved.both();
        }
    }

    /**
     * 在 {@code draftId} 下添加一个 PyPI 包（例如 {@code requests==2.31.0}）。
     *
     * <ol>
     *   <li>校验 draft 存在。</li>
     *   <li>若 spec 已在 draft 下，抛出 {@link DuplicatePythonDependencyException}。</li>
     *   <li>若 project 池中已有该 spec 且 server wheel 存在 → 复用；
     *       否则走 {@link PyPiResolver#resolve} 并写入池。</li>
     *   <li>在草稿下记录引用。</li>
     *   <li>将 {@code sys.path} 注入用户源码（失败时不抛出）。</li>
     * </ol>
     */
    @Transactional(transactionManager = "udfTransactionManager", rollbackFor = Exception.class)
    public DepMutationResult addPypi(String draftId, String spec, Consumer<String> phaseSink) throws Exception {
        // A missing draft raises IllegalArgumentException, not DependencyNotFoundException, so
        // callers can tell a bad draft id from a missing spec.
        UdfDraftEntity draft = draftRepo.findById(draftId)
                .orElseThrow(() -> new IllegalArgumentException("draft not found: " + draftId));

        // The duplicate check compares the exact spec string, so "requests==2.31.0" and "requests
        // == 2.31.0" count as different specs.
        if (draftHasSpec(draftId, spec)) {
            throw new DuplicatePythonDependencyException("dependency already exists: " + spec);
        }

        // The debug site-packages directory is created up front because both branches below
        // install into it.
        Path siteDir = ensureDir(layout.pythonDebugSitePackagesDir(layout.draftRoot(
                draft.connectionId(), draft.projectName(), draft.name())));

        // Step 0：project 池复用路径 —— 按 spec 复用池条目。
        Optional<UdfProjectResourceEntity> poolHit = findPoolEntryForSpec(
                draft.connectionId(), draft.projectName(), spec);

        PyPiResolver.ResolvedDependency resolved;
        // A pool row only counts as a hit while its server wheel file still exists on disk. If the
        // row is there but the file is gone, the resolver runs again and recordPool upserts over
        // the row.
        if (poolHit.isPresent() && serverWheelPresent(poolHit.get())) {
            UdfProjectResourceEntity entry = poolHit.get();
            // The reference keeps the spec as the caller typed it. listPython and deleteBySpec
            // later group and match on this value.
            refRepo.insert(new UdfDraftResourceRefEntity(
                    null, draftId, entry.id(), spec, System.currentTimeMillis()));
            unpackDebugWheel(entry, siteDir);
            // The result is rebuilt from the pool row, so it has the same shape as a freshly
            // resolved dependency.
            resolved = resolvedFromPool(entry);
        } else {
            // Wheel directories are per project, not per draft, so every draft of the same project
            // shares the downloaded files.
            Path serverDir = ensureDir(layout.projectServerWheelsDir(
                    draft.connectionId(), draft.projectName()));
            Path debugDir = ensureDir(layout.projectDebugWheelsDir(
                    draft.connectionId(), draft.projectName()));
            resolved = resolver.resolve(draftId, spec,
                    serverDir, debugDir, siteDir, phaseSink);
            // recordPool writes both the pool row and this draft's reference; without it the new
            // package would not appear in listPython or in the sys.path block.
            recordPool(draft, spec, resolved);
        }

        // Adding a dependency should never shorten the source, so allowShrink is false here.
        String[] reinjected = reinject(draft, /*allowShrink=*/false);
        return new DepMutationResult(resolved, reinjected[0], reinjected[1]);
    }

    /**
     * 将 project 池资源 {@code resourceId} 复用到 draft {@code draftId} —— 不
     * 重新下载 wheel。将 server 路径保持不变；解压 debug wheel 到 draft
     * 的 {@code python-debug} site-packages。
     */
    @Transactional(transactionManager = "udfTransactionManager", rollbackFor = Exception.class)
    public DepMutationResult reuse(String draftId, long resourceId) throws Exception {
        UdfDraftEntity draft = draftRepo.findById(draftId)
                .orElseThrow(() -> new IllegalArgumentException("draft not found: " + draftId));

        UdfProjectResourceEntity entry = resourceRepo.findById(resourceId)
                .orElseThrow(() -> new IllegalArgumentException("pool resource not found: " + resourceId));
        // The entry must belong to the draft's own connection and project. Objects.equals treats
        // two null values as equal.
        if (!Objects.equals(entry.connectionId(), draft.connectionId())
                || !Objects.equals(entry.projectName(), draft.projectName())) {
            throw new IllegalArgumentException(
                    "resource " + resourceId + " does not belong to project "
                            + draft.projectName());
        }

        Path siteDir = ensureDir(layout.pythonDebugSitePackagesDir(layout.draftRoot(
                draft.connectionId(), draft.projectName(), draft.name())));

        // The reference takes its spec from the pool entry, so the reused package groups and
        // deletes under that entry's spec.
        refRepo.insert(new UdfDraftResourceRefEntity(
                null, draftId, entry.id(), entry.pypiSpec(), System.currentTimeMillis()));
        unpackDebugWheel(entry, siteDir);
        String[] reinjected = reinject(draft, /*allowShrink=*/false);
        return new DepMutationResult(resolvedFromPool(entry), reinjected[0], reinjected[1]);
    }

    /**
     * 列出 {@code draftId} 下的 Python 依赖，按 spec 聚合（3 段式）。
     * Throws nothing — an empty draft yields an empty list.
     */
    public List<PythonDepGrouped> listPython(String draftId) {
        // Reference rows are read in the order listByDraft returns them, and the LinkedHashMap
        // keeps that first-seen order per spec.
        List<UdfDraftResourceRefEntity> refs = refRepo.listByDraft(draftId);
        // group by spec in insertion order
        LinkedHashMap<String, List<UdfProjectResourceEntity>> bySpec = new LinkedHashMap<>();
        for (UdfDraftResourceRefEntity ref : refs) {
            Optional<UdfProjectResourceEntity> entryOpt = resourceRepo.findById(ref.resourceId());
            // References whose pool row no longer exists are skipped rather than failing the
            // listing.
            if (entryOpt.isEmpty()) continue;
            // The reference's own spec wins; the pool entry's spec is the fallback when the
            // reference has none.
            String spec = ref.pypiSpec() != null ? ref.pypiSpec() : entryOpt.get().pypiSpec();
            bySpec.computeIfAbsent(spec, k -> new ArrayList<>()).add(entryOpt.get());
        }

        List<PythonDepGrouped> out = new ArrayList<>();
        for (Map.Entry<String, List<UdfProjectResourceEntity>> e : bySpec.entrySet()) {
            UdfDependencyEntity s = null, d = null, b = null;
            for (UdfProjectResourceEntity pool : e.getValue()) {
                UdfDependencyEntity view = toDependencyView(pool);
                // A SERVER entry fills the server slot and derives its debug slot from the same
                // row's debug wheel path; a BOTH entry fills only the both slot. For example, one
                // SERVER row with a debug path gives (server, debug, null). If several rows share
                // a spec, later rows overwrite earlier slots of the same kind.
                switch (poolUsage(pool)) {
                    case "SERVER" -> {
                        s = view;
                        d = resolvedFromPool(pool).debug();
                    }
                    case "BOTH"   -> b = view;
                    default       -> {
                    }
                }
            }
            // 使用第一条条目的包元数据；所有条目共享同一 spec。
            UdfProjectResourceEntity rep = e.getValue().get(0);
            // The first element is always present, because computeIfAbsent only creates a list in
            // the same step that adds an entry to it.
            out.add(new PythonDepGrouped(
                    e.getKey(), rep.packageName(), rep.packageVersion(), s, d, b));
        }
        return out;
    }

    /**
     * 删除此 {@code spec} 在 draft 下的所有引用，清理草稿的 python-debug
     * site-packages，并重新注入 sys.path块。
     *
     * @throws DependencyNotFoundException 如果草稿中没有该 spec。
     */
    @Transactional(transactionManager = "udfTransactionManager", rollbackFor = Exception.class)
    public DepMutationResult deleteBySpec(String draftId, String spec) throws Exception {
        UdfDraftEntity draft = draftRepo.findById(draftId)
                .orElseThrow(() -> new IllegalArgumentException("draft not found: " + draftId));

        // Matching is on the exact spec string, the same comparison draftHasSpec uses.
        List<UdfDraftResourceRefEntity> refs = refRepo.listByDraft(draftId).stream()
                .filter(r -> Objects.equals(r.pypiSpec(), spec))
                .toList();
        if (refs.isEmpty()) {
            throw new DependencyNotFoundException(spec);
        }

        // The directory is not created here; removeFromSitePackages only deletes paths it finds as
        // directories.
        Path siteDir = layout.pythonDebugSitePackagesDir(layout.draftRoot(
                draft.connectionId(), draft.projectName(), draft.name()));

        for (UdfDraftResourceRefEntity ref : refs) {
            Optional<UdfProjectResourceEntity> entryOpt = resourceRepo.findById(ref.resourceId());
            // If the pool row is gone, no package files are removed, but the reference is still
            // unlinked below.
            entryOpt.ifPresent(entry -> removeFromSitePackages(siteDir,
                    entry.packageName(), entry.packageVersion()));
            resourceService.unlink(draftId, ref.resourceId());
        }

        // Removing a package is expected to drop lines from the sys.path block, so shrinking is
        // allowed here.
        String[] reinjected = reinject(draft, /*allowShrink=*/true);
        return new DepMutationResult(null, reinjected[0], reinjected[1]);
    }

    /**
     * 检查重复：此 draft 下是否已有该 spec。 used by {@link #addPypi}.
     */
    private boolean draftHasSpec(String draftId, String spec) {
        // Reads every reference of the draft and compares each stored spec with the requested one.
        return refRepo.listByDraft(draftId).stream()
                .anyMatch(r -> Objects.equals(r.pypiSpec(), spec));
    }

    /**
     * Step 0：按 spec 搜索 project 级池。
     */
    private Optional<UdfProjectResourceEntity> findPoolEntryForSpec(
            String conn, String project, String spec) {
        // If several pool rows carry the spec, the first one in findByProject order is used.
        return resourceRepo.findByProject(conn, project).stream()
                .filter(e -> Objects.equals(e.pypiSpec(), spec))
                .findFirst();
    }

    private boolean serverWheelPresent(UdfProjectResourceEntity e) {
        return e.serverWheelPath() != null
                && Files.exists(Path.of(e.serverWheelPath()));
    }

    /**
     * A resolver result with a both wheel becomes one BOTH pool row that uses that wheel for both
     * the server and debug path. Otherwise it becomes a SERVER row whose debug path may be null.
     */
    private void recordPool(UdfDraftEntity draft, String spec,
                            PyPiResolver.ResolvedDependency resolved) {
        long now = System.currentTimeMillis();
        if (resolved.both() != null) {
            upsertRef(draft, spec, resolved.both(), resolved.both(),
                    "BOTH", now);
        } else {
            upsertRef(draft, spec, resolved.server(), resolved.debug(),
                    "SERVER", now);
        }
    }

    /** 将 (server, debug) 写入 project 池 + 草稿 ref。 */
    private void upsertRef(UdfDraftEntity draft, String spec,
                            UdfDependencyEntity serverWheel, UdfDependencyEntity debugWheel,
                            String kind, long now) {
        // The pool resource name is derived from the server wheel's file path. reinject later puts
        // this name into the sys.path block.
        String resourceName = WheelResourceNaming.derivedName(serverWheel.filePath());
        UdfProjectResourceEntity entity = new UdfProjectResourceEntity(
                null,
                draft.connectionId(),
                draft.projectName(),
                resourceName,
                kind,
                serverWheel.packageName(),
                serverWheel.packageVersion(),
                serverWheel.pythonTag(),
                serverWheel.platformTag(),
                serverWheel.filePath(),
                debugWheel == null ? null : debugWheel.filePath(),
                serverWheel.sha256(),
                serverWheel.sizeBytes(),
                spec,
                null,
                now);
        // upsert returns the row id, whether the row was inserted or updated, and the draft
        // reference points at that id.
        long resourceId = resourceRepo.upsert(entity);
        refRepo.insert(new UdfDraftResourceRefEntity(
                null, draft.id(), resourceId, spec, now));
    }

    /**
     * Normalises the stored kind to SERVER or BOTH only. A null or any other value, for example
     * "DEBUG", maps to "SERVER".
     */
    private static String poolUsage(UdfProjectResourceEntity e) {
        return e.kind() != null
                && ("BOTH".equals(e.kind()) || "SERVER".equals(e.kind()))
                ? e.kind() : "SERVER";
    }

    /**
     * Rebuilds a resolver-shaped result from a pool row. BOTH gives (null, null, view); SERVER
     * gives (server view, debug view or null, null), mirroring how recordPool stored it.
     */
    private PyPiResolver.ResolvedDependency resolvedFromPool(UdfProjectResourceEntity e) {
        UdfDependencyEntity server = toDependencyView(e);
        if ("BOTH".equals(poolUsage(e))) {
            return new PyPiResolver.ResolvedDependency(null, null, server);
        }
        // The debug view reuses the row's id, hash, size and tags but points at the debug wheel
        // path with usage "DEBUG". It is null when the row has no debug wheel.
        UdfDependencyEntity debug = e.debugWheelPath() == null ? null
                : new UdfDependencyEntity(
                e.id(),
                null,
                "PYTHON_WHEEL",
                e.debugWheelPath(),
                e.sha256(),
                e.sizeBytes(),
                null,
                e.pythonTag(),
                e.platformTag(),
                e.packageName(),
                e.packageVersion(),
                "DEBUG",
                "PYPI",
                e.uploadedAt() == null ? e.createdAt() : e.uploadedAt());
        return new PyPiResolver.ResolvedDependency(server, debug, null);
    }

    /**
     * 从池条目派生 {@link UdfDependencyEntity} 视图，并带上池条目的 usage 类型。
     */
    private UdfDependencyEntity toDependencyView(UdfProjectResourceEntity e) {
        // The view's file path is the server wheel path, and its timestamp falls back to createdAt
        // when uploadedAt is null.
        String usage = poolUsage(e);
        return new UdfDependencyEntity(
                e.id(),
                null,
                "PYTHON_WHEEL",
                e.serverWheelPath(),
                e.sha256(),
                e.sizeBytes(),
                null,
                e.pythonTag(),
                e.platformTag(),
                e.packageName(),
                e.packageVersion(),
                usage,
                "PYPI",
                e.uploadedAt() == null ? e.createdAt() : e.uploadedAt());
    }

    /**
     * 解压 wheel → draft 的 {@code python-debug/site-packages}，替换
     * 任何先前解压的副本以保持幂等。当池条目没有 debug wheel 时跳过。
     */
    private void unpackDebugWheel(UdfProjectResourceEntity entry, Path siteDir) throws Exception {
        String debugWheel = entry.debugWheelPath();
        // A null or blank debug path is logged and skipped, while a path whose file is missing is
        // skipped without a log line.
        if (debugWheel == null || debugWheel.isBlank()) {
            log.info("Skipping debug wheel unpack for pooled resource {} because no"
                    + " debug wheel is available", entry.resourceName());
            return;
        }
        Path wheel = Path.of(debugWheel);
        if (!Files.exists(wheel)) {
            return;
        }
        ensureDir(siteDir);
        // Any earlier unpacked copy is removed first, so reusing the same entry twice leaves a
        // single installed copy.
        removeFromSitePackages(siteDir, entry.packageName(), entry.packageVersion());
        EmbeddedPipRunner.PipResult r = pip.runInstallDebug(wheel, siteDir);
        // A non-zero pip exit raises PypiResolveFailedException carrying pip's stderr. Because the
        // callers roll back on any Exception, the reference row inserted just before is undone
        // too.
        if (r.exitCode() != 0) {
            throw new PypiResolveFailedException(
                    "pip install (reuse) failed: " + entry.resourceName(), r.stderr());
        }
    }

    private void removeFromSitePackages(Path siteDir, String packageName, String packageVersion) {
        try {
            if (packageName != null) {
                // Only two directories are deleted. For name "requests" and version "2.31.0" they
                // are siteDir/requests and siteDir/requests-2.31.0.dist-info.
                Path topPkg = siteDir.resolve(packageName);
                if (Files.isDirectory(topPkg)) {
                    deleteRecursively(topPkg);
                }
                Path distInfo = siteDir.resolve(packageName + "-" + packageVersion + ".dist-info");
                if (Files.isDirectory(distInfo)) {
                    deleteRecursively(distInfo);
                }
            }
        } catch (IOException ignored) {
            // 最佳努力清理。
        }
    }

    /**
     * 重新注入 sys.path —— 重新读取草稿的当前用户源码，用当前 draft_resource_ref
     * 集合计算去重、排序后的 resource_name 列表，并通过 {@link PythonInitInjector}
     * 重写用户源码。{@code allowShrink} 为 false 时拒绝使源码行数减少的注入。
     *
     * <p>返回 {更新后的源码, 错误消息}。
     */
    private String[] reinject(UdfDraftEntity draft, boolean allowShrink) {
        // A draft without a source path, or whose file does not exist, is treated as empty source,
        // so injection still runs.
        Path sourcePath = resolveDraftSourcePath(draft);
        String source;
        try {
            source = sourcePath != null && Files.exists(sourcePath)
                    ? Files.readString(sourcePath, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            // A read failure returns null as the updated source, together with the error text.
            return new String[] {null, "failed to read source: " + e.getMessage()};
        }
        // The names come from every current reference of the draft after this mutation, skipping
        // dangling ones. Duplicates are removed and the rest sorted, so refs to "b", "a", "b" give
        // ["a", "b"] and the output is stable.
        List<String> resourceNames = refRepo.listByDraft(draft.id()).stream()
                .map(r -> resourceRepo.findById(r.resourceId()).orElse(null))
                .filter(Objects::nonNull)
                .map(UdfProjectResourceEntity::resourceName)
                .filter(Objects::nonNull)
                .distinct()
                .sorted()
                .collect(Collectors.toList());
        try {
            String updated = injector.inject(source, resourceNames, draft.mainClass());
            // For example, 20 source lines becoming 18 are rejected when allowShrink is false. The
            // IllegalStateException is caught below like any other injection failure.
            if (!allowShrink && lineCount(updated) < lineCount(source)) {
                throw new IllegalStateException(
                        "dependency injection would shrink source; keeping original code");
            }
            // The file is written only when the text changed and a path is known, so an unchanged
            // or pathless draft sees no write.
            if (sourcePath != null && !updated.equals(source)) {
                Files.writeString(sourcePath, updated, StandardCharsets.UTF_8);
            }
            return new String[] {updated, null};
        } catch (RuntimeException | IOException e) {
            // 注入失败不致命：保留原源码，injectError 携带消息。
            log.warn("sys.path injection failed for draft {}: {}", draft.id(), e.toString());
            // The original source is returned with the message, falling back to toString() when
            // the exception has no message.
            return new String[] {source, e.getMessage() == null ? e.toString() : e.getMessage()};
        }
    }

    private int lineCount(String source) {
        // The -1 limit keeps trailing empty strings, so "a\nb\n" counts as 3 lines and "" counts
        // as 0.
        return source.isEmpty() ? 0 : source.split("\\n", -1).length;
    }

    private Path resolveDraftSourcePath(UdfDraftEntity draft) {
        // A null or blank source path means the draft has no source file, and reinject then works
        // on empty source.
        if (draft.sourcePath() == null || draft.sourcePath().isBlank()) {
            return null;
        }
        Path path = Path.of(draft.sourcePath());
        // A relative source path is resolved against the draft's root directory; an absolute one
        // is used as is.
        if (path.isAbsolute()) {
            return path;
        }
        Path draftRoot = layout.draftRoot(
                draft.connectionId(), draft.projectName(), draft.name());
        return draftRoot.resolve(path);
    }

    private static Path ensureDir(Path p) throws IOException {
        // createDirectories does nothing when the directory already exists, so repeated calls are
        // harmless.
        Files.createDirectories(p);
        return p;
    }

    private static void deleteRecursively(Path p) throws IOException {
        try (Stream<Path> s = Files.walk(p)) {
            // Sorting deepest paths first deletes children before their parents. A failure on one
            // path is ignored, so its parent directory may also stay behind. The stream is closed
            // by try-with-resources to release directory handles.
            s.sorted((a, b) -> b.getNameCount() - a.getNameCount())
                    .forEach(x -> {
                        try {
                            Files.deleteIfExists(x);
                        } catch (IOException ignored) {
                            // 最佳努力
                        }
                    });
        }
    }
}
