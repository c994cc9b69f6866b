/*
 * Builds the agent's built-in tool skills and registers them into a SkillRegistry, wiring each one
 * to Spring-provided services, many of them optional. registerAll is the single entry point: it
 * registers ToolSkills built by the private factory methods, injected tool-family beans, and
 * skills constructed on the spot, then publishes the resulting tool list to PlanStepSynchronizer
 * and attaches the SkillsLoader last. A BiFunction built inside registerAll gives the evidence and
 * deep-research skills one SQL path: read-only guard, optional lint, query execution, result
 * stamping, and session persistence with an async fallback. saveReport keeps multi-part report
 * state in the AgentContext under savedReport* keys between calls, and finish returns a result
 * marked pending_validation for the runtime to check.
 */
package com.mivelor.server.agent.skills;

import com.aliyun.odps.agentic.config.PromptLocale;
import com.aliyun.odps.agentic.tool.SkillParameter;
import com.mivelor.server.agent.AgentToolService;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.IntermediateStore;
import com.mivelor.server.agent.core.MaxComputeSqlLinter;
import com.mivelor.server.agent.core.async.AsyncQueryRegistry;
import com.mivelor.server.agent.core.contract.ExecutionContractRefresher;
import com.mivelor.server.agent.core.contract.ToolCapability;
import com.mivelor.server.agent.core.evidence.MaxComputeSqlGuard;
import com.mivelor.server.agent.core.evidence.ModeHandler;
import com.mivelor.server.agent.core.evidence.ModeRouter;
import com.mivelor.server.agent.core.evidence.modes.AnomalyMode;
import com.mivelor.server.agent.core.evidence.modes.AttributionMode;
import com.mivelor.server.agent.core.evidence.modes.ConcentrationMode;
import com.mivelor.server.agent.core.evidence.modes.CumulativeMode;
import com.mivelor.server.agent.core.evidence.modes.EventMode;
import com.mivelor.server.agent.core.evidence.modes.ForecastMode;
import com.mivelor.server.agent.core.evidence.modes.KpiMode;
import com.mivelor.server.agent.core.evidence.modes.RateMode;
import com.mivelor.server.agent.core.evidence.modes.SegmentMode;
import com.mivelor.server.agent.core.evidence.modes.WindowMode;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.planning.PlanGenerator;
import com.mivelor.server.agent.core.planning.SemanticPlanRouter;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.report.ReportArgsSalvager;
import com.mivelor.server.agent.core.report.ReportMarkdownTemplater;
import com.mivelor.server.agent.core.runtime.AgentToolExecutorPool;
import com.mivelor.server.agent.core.syntax.SyntaxPackLoader;
import com.mivelor.server.agent.permission.AgentFileReadTracker;
import com.mivelor.server.agent.permission.FilePermissionService;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.builtin.AigcToolFamily;
import com.mivelor.server.agent.skills.builtin.AskUserSkill;
import com.mivelor.server.agent.skills.builtin.AuxDataSourceToolFamily;
import com.mivelor.server.agent.skills.builtin.ChartGeneratorSkill;
import com.mivelor.server.agent.skills.builtin.CodeToolFamily;
import com.mivelor.server.agent.skills.builtin.DashboardSkill;
import com.mivelor.server.agent.skills.builtin.DataImportSkill;
import com.mivelor.server.agent.skills.builtin.DeepResearchSkill;
import com.mivelor.server.agent.skills.builtin.DocumentConvertSkill;
import com.mivelor.server.agent.skills.builtin.ExpertEvidenceSkill;
import com.mivelor.server.agent.skills.builtin.FileOpsSkill;
import com.mivelor.server.agent.skills.builtin.GenerateVideoSkill;
import com.mivelor.server.agent.skills.builtin.ImageGenSkill;
import com.mivelor.server.agent.skills.builtin.LocalFileBrowserSkill;
import com.mivelor.server.agent.skills.builtin.ManageMemorySkill;
import com.mivelor.server.agent.skills.builtin.ManageSkillSkill;
import com.mivelor.server.agent.skills.builtin.MaxFrameNotebookSkill;
import com.mivelor.server.agent.skills.builtin.PlanSkill;
import com.mivelor.server.agent.skills.builtin.ReadSyntaxPackSkill;
import com.mivelor.server.agent.skills.builtin.RecallResultSkill;
import com.mivelor.server.agent.skills.builtin.RenderUISkill;
import com.mivelor.server.agent.skills.builtin.SemanticPackToolFamily;
import com.mivelor.server.agent.skills.builtin.SessionArchiveSkills;
import com.mivelor.server.agent.skills.builtin.UdfDraftSkill;
import com.mivelor.server.agent.skills.builtin.WebFetchSkill;
import com.mivelor.server.agent.skills.builtin.WebSearchSkill;
import com.mivelor.server.agent.skills.builtin.localexec.BackgroundProcessRegistry;
import com.mivelor.server.agent.skills.builtin.localexec.BgTaskSkill;
import com.mivelor.server.agent.skills.builtin.localexec.ExecuteCommandSkill;
import com.mivelor.server.agent.skills.builtin.localexec.LocalCommandExecutor;
import com.mivelor.server.agent.skills.builtin.localexec.PythonExecutor;
import com.mivelor.server.coding.job.CodingJobService;
import com.mivelor.server.filebrowser.LocalFileTagService;
import com.mivelor.server.filebrowser.LocalTextExtractService;
import com.mivelor.server.imagegen.ImageGenConfigService;
import com.mivelor.server.imagegen.ImageGenService;
import com.mivelor.server.imagegen.VideoGenService;
import com.mivelor.server.knowledge.SemanticRuntimeRepository;
import com.mivelor.server.knowledge.SqlQueryRunner;
import com.mivelor.server.knowledge.vision.KbVisionIndexer;
import com.mivelor.server.repository.ImportTaskRepository;
import com.mivelor.server.service.AttachmentImageNormalizer;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.DashboardService;
import com.mivelor.server.service.FileParser;
import com.mivelor.server.service.ImportService;
import com.mivelor.server.service.JdbcQueryService;
import com.mivelor.server.service.ObjectStorageService;
import com.mivelor.server.service.SqlFileSystemService;
import com.mivelor.server.service.TableValidator;
import com.mivelor.server.service.dashboard.DashboardDataService;
import com.mivelor.server.workspace.WorkspaceService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registers all built-in ToolSkills for agent execution.
 */
@Component
public class ToolSkillRegistrar {

    private static final Logger log = LoggerFactory.getLogger(ToolSkillRegistrar.class);

    /**
     * Backs every catalog and query factory skill here, and is also called by the shared
     * sqlExecutor and handed to DashboardSkill.
     */
    private final AgentToolService toolService;
    /**
     * Provides the workspace root for executeCommand, FileOps and saveReport's resolvedPath, and
     * does report writes; registerAll null-checks it before the archive, command and FileOps
     * blocks.
     */
    private final WorkspaceService workspaceService;
    /**
     * PlanSkill is registered only when this is non-null; the remaining plan collaborators are
     * passed through as they are, null or not.
     */
    private final PlanGenerator planGenerator;
    private final ExecutionContractRefresher contractRefresher;
    /**
     * Receives publishable query results from sqlExecutor and is also passed to the chart, plan,
     * evidence and deep-research skills.
     */
    private final SessionManager sessionManager;
    private final SemanticPlanRouter semanticPlanRouter;
    /**
     * Supplies the writable user skills directory and the read-only public skills directory for
     * FileOps, gates ManageSkillSkill, and is attached to the registry at the end of registerAll.
     */
    private final SkillsLoader skillsLoader;

    // Feature flags — optional; passed to the evidence and deep-research
    // skills. Null when not wired.
    private final AgentFeatureFlags featureFlags;

    // Optional dependencies (may be null)
    private final ManageMemorySkill manageMemorySkill;
    /**
     * When null, no executeCommand skill is registered at all, even if a Python executor is
     * present.
     */
    private final LocalCommandExecutor localCommandExecutor;
    /**
     * Decides between the shell-plus-Python and the shell-only form of ExecuteCommandSkill.
     */
    private final PythonExecutor pythonExecutor;
    /**
     * Gates BgTaskSkill and is passed to ExecuteCommandSkill, where it may be null.
     */
    private final BackgroundProcessRegistry backgroundProcessRegistry;
    /**
     * Lets sqlExecutor bind async query entries to the current turn, and register a completed
     * entry when result persistence fails.
     */
    private final AsyncQueryRegistry asyncQueryRegistry;
    /**
     * Passed to DataImportSkill; for auxDataSource it only feeds the "wired" status in the log.
     */
    private final ConnectionService connectionService;
    private final SqlQueryRunner sqlQueryRunner;
    /**
     * importService and fileParser must both be present for DataImportSkill to be registered.
     */
    private final ImportService importService;
    private final FileParser fileParser;
    private final TableValidator tableValidator;
    private final ImportTaskRepository importTaskRepository;
    /**
     * When present, sqlExecutor rejects SQL whose lint warnings include blocking errors.
     */
    private final MaxComputeSqlLinter sqlLinter;
    /**
     * Read only for the auxDataSource log line, where it counts as wired only together with
     * connectionService.
     */
    private final JdbcQueryService jdbcQueryService;
    private final ObjectStorageService objectStorageService;
    /**
     * Passed to WebFetchSkill, which is registered whether or not this is null.
     */
    private final AttachmentImageNormalizer attachmentImageNormalizer;
    /**
     * imageGenConfigService and imageGenService together gate both image generation and video
     * generation.
     */
    private final ImageGenConfigService imageGenConfigService;
    private final ImageGenService imageGenService;
    private final VideoGenService videoGenService;
    /**
     * DashboardSkill is registered only when this is present.
     */
    private final DashboardService dashboardService;
    /**
     * Passed to DashboardSkill and reported in its log line; may be null.
     */
    private final DashboardDataService dashboardDataService;
    private final SemanticRuntimeRepository semanticRuntimeRepository;

    /**
     * The tool families below use field injection, so they are still null while the constructor
     * runs and are filled in by Spring afterwards; an instance built by hand through the shorter
     * constructors keeps them null, and registerAll skips their blocks.
     */
    @Autowired(required = false)
    private AigcToolFamily aigcToolFamily;
    /**
     * Registered as-is when present; it is not constructed here.
     */
    @Autowired(required = false)
    private CodeToolFamily codeToolFamily;
    @Autowired(required = false)
    private SemanticPackToolFamily semanticPackToolFamily;
    /**
     * Registered as a prebuilt bean; the JDBC and object-storage services are only reported in its
     * log line.
     */
    @Autowired(required = false)
    private AuxDataSourceToolFamily auxDataSourceToolFamily;
    @Autowired(required = false)
    private DocumentConvertSkill documentConvertSkill;
    /**
     * Registered on its own, independently of udfDraftSkill.
     */
    @Autowired(required = false)
    private MaxFrameNotebookSkill maxFrameNotebookSkill;
    @Autowired(required = false)
    private UdfDraftSkill udfDraftSkill;

    // Optional dependencies — local filesystem access, file tagging, read
    // tracking and coding-job lookups.
    @Autowired(required = false)
    private FilePermissionService filePermissionService;
    /**
     * Passed to LocalFileBrowserSkill, which is constructed even when this and its sibling
     * services are null.
     */
    @Autowired(required = false)
    private LocalFileTagService localFileTagService;
    /**
     * Passed to FileOpsSkill; the FileOps log reports whether it is present.
     */
    @Autowired(required = false)
    private AgentFileReadTracker agentFileReadTracker;
    @Autowired(required = false)
    private LocalTextExtractService localTextExtractService;
    @Autowired(required = false)
    private KbVisionIndexer kbVisionIndexer;
    /**
     * Passed to FileOpsSkill alongside the read tracker and permission service.
     */
    @Autowired(required = false)
    private CodingJobService codingJobService;
    /**
     * Supplies the configured SQL directory, which FileOps gets both as an extra root and as a
     * separate hint.
     */
    @Autowired(required = false)
    private SqlFileSystemService sqlFileSystemService;
    /**
     * Gates RecallResultSkill and is passed, possibly null, to the main ChartGeneratorSkill.
     */
    @Autowired(required = false)
    private IntermediateStore intermediateStore;
    /**
     * Its nestedExecutor goes to ExpertEvidenceSkill, and the pool itself goes to DashboardSkill;
     * both get null when absent.
     */
    @Autowired(required = false)
    private AgentToolExecutorPool agentToolExecutorPool;
    /**
     * readSyntaxPack is registered only when this loader exists and holds at least one pack.
     */
    @Autowired(required = false)
    private SyntaxPackLoader syntaxPackLoader;

    /**
     * Spring's constructor: the first six dependencies are required, and each one marked
     * required=false receives null when no matching bean exists.
     */
    @Autowired
    public ToolSkillRegistrar(
            AgentToolService toolService,
            WorkspaceService workspaceService,
            PlanGenerator planGenerator,
            ExecutionContractRefresher contractRefresher,
            SessionManager sessionManager,
            SemanticPlanRouter semanticPlanRouter,
            @Autowired(required = false) SkillsLoader skillsLoader,
            @Autowired(required = false) AgentFeatureFlags featureFlags,
            @Autowired(required = false) ManageMemorySkill manageMemorySkill,
            @Autowired(required = false) LocalCommandExecutor localCommandExecutor,
            @Autowired(required = false) PythonExecutor pythonExecutor,
            @Autowired(required = false) ConnectionService connectionService,
            @Autowired(required = false) SqlQueryRunner sqlQueryRunner,
            @Autowired(required = false) ImportService importService,
            @Autowired(required = false) FileParser fileParser,
            @Autowired(required = false) TableValidator tableValidator,
            @Autowired(required = false) ImportTaskRepository importTaskRepository,
            @Autowired(required = false) MaxComputeSqlLinter sqlLinter,
            @Autowired(required = false) ImageGenConfigService imageGenConfigService,
            @Autowired(required = false) ImageGenService imageGenService,
            @Autowired(required = false) VideoGenService videoGenService,
            @Autowired(required = false) BackgroundProcessRegistry backgroundProcessRegistry,
            @Autowired(required = false) AsyncQueryRegistry asyncQueryRegistry,
            @Autowired(required = false) DashboardService dashboardService,
            @Autowired(required = false) DashboardDataService dashboardDataService,
            @Autowired(required = false) SemanticRuntimeRepository semanticRuntimeRepository,
            @Autowired(required = false) JdbcQueryService jdbcQueryService,
            @Autowired(required = false) ObjectStorageService objectStorageService,
            @Autowired(required = false) AttachmentImageNormalizer attachmentImageNormalizer) {
        // The constructor only stores references; no skill is built until registerAll, by which
        // point field injection has also run.
        this.toolService = toolService;
        this.workspaceService = workspaceService;
        this.planGenerator = planGenerator;
        this.contractRefresher = contractRefresher;
        this.sessionManager = sessionManager;
        this.semanticPlanRouter = semanticPlanRouter;
        this.skillsLoader = skillsLoader;
        this.featureFlags = featureFlags;
        this.manageMemorySkill = manageMemorySkill;
        this.localCommandExecutor = localCommandExecutor;
        this.pythonExecutor = pythonExecutor;
        this.connectionService = connectionService;
        this.sqlQueryRunner = sqlQueryRunner;
        this.importService = importService;
        this.fileParser = fileParser;
        this.tableValidator = tableValidator;
        this.importTaskRepository = importTaskRepository;
        this.sqlLinter = sqlLinter;
        this.imageGenConfigService = imageGenConfigService;
        this.imageGenService = imageGenService;
        this.videoGenService = videoGenService;
        this.backgroundProcessRegistry = backgroundProcessRegistry;
        this.asyncQueryRegistry = asyncQueryRegistry;
        this.dashboardService = dashboardService;
        this.dashboardDataService = dashboardDataService;
        this.semanticRuntimeRepository = semanticRuntimeRepository;
        this.jdbcQueryService = jdbcQueryService;
        this.objectStorageService = objectStorageService;
        this.attachmentImageNormalizer = attachmentImageNormalizer;
    }

    /**
     * Seven-argument constructor; all other optional dependencies are null.
     */
    public ToolSkillRegistrar(
            AgentToolService toolService,
            WorkspaceService workspaceService,
            PlanGenerator planGenerator,
            ExecutionContractRefresher contractRefresher,
            SessionManager sessionManager,
            SemanticPlanRouter semanticPlanRouter,
            SkillsLoader skillsLoader) {
        // Passes null for every optional constructor dependency, so each registerAll block gated
        // on one of them is skipped for an instance built this way.
        this(toolService, workspaceService, planGenerator, contractRefresher,
                sessionManager, semanticPlanRouter, skillsLoader,
                null /* featureFlags */,
                null /* manageMemorySkill */,
                null /* localCommandExecutor */,
                null /* pythonExecutor */,
                null /* connectionService */,
                null /* sqlQueryRunner */,
                null /* importService */,
                null /* fileParser */,
                null /* tableValidator */,
                null /* importTaskRepository */,
                null /* sqlLinter */,
                null /* imageGenConfigService */,
                null /* imageGenService */,
                null /* videoGenService */,
                null /* backgroundProcessRegistry */,
                null /* asyncQueryRegistry */,
                null /* dashboardService */,
                null /* dashboardDataService */,
                null /* semanticRuntimeRepository */,
                null /* jdbcQueryService */,
                null /* objectStorageService */,
                null /* attachmentImageNormalizer */);
    }

    /** Six-argument constructor without a skills loader. */
    public ToolSkillRegistrar(
            AgentToolService toolService,
            WorkspaceService workspaceService,
            PlanGenerator planGenerator,
            ExecutionContractRefresher contractRefresher,
            SessionManager sessionManager,
            SemanticPlanRouter semanticPlanRouter) {
        // With a null skillsLoader, ManageSkillSkill is not registered, FileOps gets no skills
        // directories, and no loader is attached to the registry.
        this(toolService, workspaceService, planGenerator, contractRefresher,
                sessionManager, semanticPlanRouter, null /* skillsLoader */);
    }

    /**
     * Register all built-in skills into the given registry.
     *
     * <p>Any optional dependency that is null causes the associated skill
     * block to be skipped — callers must NOT treat a missing skill as an
     * error during startup.
     */
    public void registerAll(SkillRegistry registry) {
        // Data access
        registry.register(createListTablesSkill());
        // Core catalog and query skills are registered unconditionally and depend only on
        // toolService.
        registry.register(createGetMultiTableSchemaSkill());
        registry.register(createExecuteQuerySkill());

        // auxDataSource — tiered L0 list + L2 query/OSS family.
        if (auxDataSourceToolFamily != null) {
            // The family bean is registered as it is; the jdbc/oss flags in the log are
            // informational and do not affect whether it is registered.
            registry.register(auxDataSourceToolFamily);
            log.info("[ToolSkillRegistrar] auxDataSource skill registered (tiered L0 list → L2 query/OSS family; jdbc={}, oss={})",
                jdbcQueryService != null && connectionService != null ? "wired" : "null",
                objectStorageService != null ? "wired" : "null");
        } else {
            log.info("[ToolSkillRegistrar] auxDataSource skill not registered — AuxDataSourceToolFamily unavailable");
        }

        // documentConvert — convert/extract from a workspace file or an OSS
        // reference.
        if (documentConvertSkill != null) {
            // Registered only when the bean was injected; there is no log line for the skipped
            // case.
            registry.register(documentConvertSkill);
            log.info("[ToolSkillRegistrar] documentConvert skill registered (convert/extract; workspace + oss ref)");
        }

        // localFileBrowser — local filesystem browsing, planning and
        // HITL-gated mutations. A construction failure is logged and the
        // skill is skipped.
        try {
            // Any exception from the constructor or from create() is caught below and logged by
            // message alone, so startup continues without the local file browser.
            LocalFileBrowserSkill localFileSkill = new LocalFileBrowserSkill(
                    filePermissionService, localFileTagService, localTextExtractService, kbVisionIndexer);
            registry.register(localFileSkill.create());
            log.info("[ToolSkillRegistrar] localFileBrowser skill registered (local FS browse + plan + HITL-gated mutations; tagService={})",
                    localFileTagService != null ? "wired" : "null");
        } catch (Exception e) {
            log.warn("[ToolSkillRegistrar] localFileBrowser skill not registered: {}", e.getMessage());
        }

        // Data access (table metadata)
        registry.register(createGetTablePartitionsSkill());
        // Table statistics, like partitions above, resolve project and connection through the
        // shared argument helpers.
        registry.register(createGetTableStatisticsSkill());

        // Completion
        registry.register(createFinishSkill());
        // finish and saveReport are built from the static and instance factories further down.
        registry.register(createSaveReportSkill());

        // Chart generation
        ChartGeneratorSkill chartGenerator = new ChartGeneratorSkill(workspaceService, sessionManager, intermediateStore);
        // This instance carries the workspace, session and intermediate store; DashboardSkill
        // below gets a separate no-argument ChartGeneratorSkill instead.
        registry.register(chartGenerator);

        // Dashboard management
        if (dashboardService != null) {
            // DashboardSkill gets its own no-argument chart generator, while dataService,
            // semanticRepo and the executor pool may each be null.
            registry.register(new DashboardSkill(
                dashboardService, new ChartGeneratorSkill(), toolService, dashboardDataService, semanticRuntimeRepository, agentToolExecutorPool));
            log.info("[ToolSkillRegistrar] DashboardSkill registered (manageDashboard: create/appendChart/modify/list/read/refresh; dataService={}, semanticRepo={}, parallelPool={})",
                dashboardDataService != null ? "wired" : "null",
                semanticRuntimeRepository != null ? "wired" : "null",
                agentToolExecutorPool != null ? "wired" : "null");
        } else {
            log.info("[ToolSkillRegistrar] DashboardSkill not registered — dashboardService unavailable");
        }

        // Image / video generation
        if (imageGenConfigService != null && imageGenService != null) {
            // Video generation is nested inside the image condition, so with videoGenService
            // present but imageGenService null, neither skill is registered.
            registry.register(new ImageGenSkill(imageGenConfigService, imageGenService));
            if (videoGenService != null) {
                registry.register(new GenerateVideoSkill(imageGenConfigService, videoGenService));
            }
            // The log placeholder expands to "image" alone or "image, generateVideo", depending on
            // whether video was registered.
            log.info("[ToolSkillRegistrar] Image skills registered (image{}) (toggle via Settings > Tools)",
                videoGenService != null ? ", generateVideo" : "");
        } else {
            log.info("[ToolSkillRegistrar] Image skills not registered — imageGenConfigService/imageGenService unavailable");
        }

        // AigcToolFamily — aigc session lifecycle and edit ops.
        if (aigcToolFamily != null) {
            // The aigc, code and semanticPack families are independent; each is registered when
            // its bean was injected.
            registry.register(aigcToolFamily);
            log.info("[ToolSkillRegistrar] AigcToolFamily registered (aigc: lifecycle + slides/audio/video edit ops)");
        }

        // CodeToolFamily — delegates localAnalysis/sql/maxframe/udf work to a
        // coding sub-agent.
        if (codeToolFamily != null) {
            registry.register(codeToolFamily);
            log.info("[ToolSkillRegistrar] CodeToolFamily registered (code: delegate localAnalysis/sql/maxframe/udf to coding sub-agent)");
        }

        // SemanticPackToolFamily — inspect/bind/build/curate semantic domains.
        if (semanticPackToolFamily != null) {
            registry.register(semanticPackToolFamily);
            log.info("[ToolSkillRegistrar] SemanticPackToolFamily registered (semanticPack: inspect/bind/build/curate semantic domains)");
        }

        // MaxFrame notebook and UDF draft skills for the coding sub-agent,
        // each registered independently.
        if (maxFrameNotebookSkill != null) {
            registry.register(maxFrameNotebookSkill);
            log.info("[ToolSkillRegistrar] MaxFrameNotebookSkill registered (maxframeNotebook: author+run MaxFrame draft for coding sub-agent)");
        }
        if (udfDraftSkill != null) {
            // The UDF draft skill does not depend on the MaxFrame notebook skill being present.
            registry.register(udfDraftSkill);
            log.info("[ToolSkillRegistrar] UdfDraftSkill registered (udfDraft: author+publish UDF draft for coding sub-agent)");
        }

        // HITL: askUser — asks the user a question and waits for the answer.
        registry.register(new AskUserSkill());

        // Syntax packs. Only registered when the loader bean is present AND
        // has at least one pack; otherwise the skill is omitted.
        if (syntaxPackLoader != null && !syntaxPackLoader.isEmpty()) {
            // Short-circuit evaluation means isEmpty is called only on a non-null loader.
            registry.register(new ReadSyntaxPackSkill(syntaxPackLoader));
            // The log lists the pack count and the pack keys taken from getPacks().
            log.info("[ToolSkillRegistrar] ReadSyntaxPackSkill registered (readSyntaxPack: {} packs = {})",
                syntaxPackLoader.getPacks().size(), syntaxPackLoader.getPacks().keySet());
        } else {
            log.info("[ToolSkillRegistrar] ReadSyntaxPackSkill not registered — no syntax packs loaded");
        }

        // recallResult — access to results kept in the intermediate store.
        if (intermediateStore != null) {
            // With no intermediate store, recallResult is silently omitted.
            registry.register(new RecallResultSkill(intermediateStore));
        }

        // Plan / Workspace / SQL Knowledge
        if (planGenerator != null) {
            // The fourth PlanSkill argument is passed as null here.
            registry.register(new PlanSkill(planGenerator, contractRefresher, sessionManager, null, semanticPlanRouter));
            log.info("[ToolSkillRegistrar] PlanSkill registered (contractRefresher={}, sessionManager={}, semanticPlanRouter={})",
                contractRefresher != null ? "wired" : "null",
                sessionManager != null ? "wired" : "null",
                semanticPlanRouter != null ? "wired" : "null");
        }
        if (workspaceService != null) {
            // One unified archive skill is built from the workspace service.
            registry.register(SessionArchiveSkills.unified(workspaceService));
            log.info("[ToolSkillRegistrar] SessionArchive unified skill registered");
        }
        // SQL snippet search and execution are registered unconditionally.
        registry.register(createSearchSqlKnowledgeSkill());
        registry.register(createExecuteSqlSnippetSkill());

        // Memory tools
        if (manageMemorySkill != null) {
            // The memory skill is an injected bean and is registered as it is.
            registry.register(manageMemorySkill);
        } else {
            log.info("[ToolSkillRegistrar] ManageMemorySkill unavailable — manageMemory skill not registered");
        }

        // executeCommand — shell when the command executor is present, plus
        // Python when a Python executor is present too.
        String execWorkspaceRoot = workspaceService != null
            ? workspaceService.getWorkspaceRootPath().toString()
            : null;
        // The working-directory root is null when there is no workspace service. With both
        // executors present, shell and Python are offered; with only the command executor, shell
        // alone; with no command executor, no executeCommand skill at all.
        if (localCommandExecutor != null && pythonExecutor != null) {
            registry.register(new ExecuteCommandSkill(localCommandExecutor, pythonExecutor,
                backgroundProcessRegistry, execWorkspaceRoot));
            log.info("[ToolSkillRegistrar] ExecuteCommandSkill (shell+python) registered (cwd root={})",
                execWorkspaceRoot);
        } else if (localCommandExecutor != null) {
            registry.register(new ExecuteCommandSkill(localCommandExecutor, null,
                backgroundProcessRegistry, execWorkspaceRoot));
            log.info("[ToolSkillRegistrar] ExecuteCommandSkill (shell only, no Python) registered (cwd root={})",
                execWorkspaceRoot);
        }
        // BgTaskSkill depends only on the process registry, not on executeCommand being
        // registered; the async query registry may be null.
        if (backgroundProcessRegistry != null) {
            registry.register(new BgTaskSkill(backgroundProcessRegistry, asyncQueryRegistry));
            log.info("[ToolSkillRegistrar] BgTaskSkill registered (asyncQueryRegistry={})",
                asyncQueryRegistry != null ? "wired" : "null");
        }

        // Data Import
        if (importService != null && fileParser != null) {
            // tableValidator, importTaskRepository and connectionService are optional for this
            // skill and may be passed as null.
            registry.register(new DataImportSkill(
                    importService, fileParser, tableValidator, importTaskRepository, connectionService));
            log.info("[ToolSkillRegistrar] DataImportSkill registered");
        }

        // Web tools (registered unconditionally).
        registry.register(new WebFetchSkill(workspaceService, attachmentImageNormalizer));
        // Both web skills are registered regardless of which services exist; WebFetchSkill may
        // receive a null workspace service or normalizer.
        registry.register(new WebSearchSkill());

        // FileOpsSkill — file I/O rooted at the workspace, plus extra
        // (writable) and read-only directories.
        if (workspaceService != null) {
            // FileOps roots: the workspace root, extra writable directories, and read-only
            // directories, all collected below.
            Path wsRoot = workspaceService.getWorkspaceRootPath();
            List<Path> extraDirs = new ArrayList<>();
            // The user skills directory is added as a writable extra root when the loader reports
            // one.
            if (skillsLoader != null && skillsLoader.getUserSkillsDir() != null) {
                extraDirs.add(skillsLoader.getUserSkillsDir());
            }
            // Read-only public skill roots.
            List<Path> readOnlyDirs = new ArrayList<>();
            // The public skills directory is exposed read-only, kept apart from extraDirs.
            if (skillsLoader != null && skillsLoader.getEffectivePublicSkillsDir() != null) {
                readOnlyDirs.add(skillsLoader.getEffectivePublicSkillsDir());
            }
            // Add the configured SQL directory, when present, to extraDirs.
            String sqlDirHint = sqlFileSystemService != null ? sqlFileSystemService.getSqlDirectory() : null;
            // The SQL directory string becomes an extra writable root and is also passed unchanged
            // to FileOpsSkill as sqlDirHint.
            if (sqlDirHint != null) {
                extraDirs.add(Path.of(sqlDirHint));
            }
            registry.register(new FileOpsSkill(wsRoot, extraDirs, filePermissionService,
                    sqlDirHint, agentFileReadTracker, codingJobService, readOnlyDirs));
            // The last three log values are booleans showing which optional collaborators FileOps
            // received.
            log.info("[ToolSkillRegistrar] FileOpsSkill registered (root={}, extraDirs={}, readOnlyDirs={}, permissionService={}, readTracker={}, codingJobService={})",
                wsRoot, extraDirs, readOnlyDirs,
                filePermissionService != null,
                agentFileReadTracker != null,
                codingJobService != null);
        }

        // Emitted after the FileOps block, although it reports the web skills registered earlier.
        log.info("[ToolSkillRegistrar] WebFetchSkill + WebSearchSkill registered");

        // Expert evidence analysis
        MaxComputeSqlGuard sqlGuard = new MaxComputeSqlGuard();
        // Ten mode handlers are given to the router; the evidence log reports the router's size.
        List<ModeHandler> modeHandlers = List.of(
            new WindowMode(), new RateMode(), new KpiMode(), new CumulativeMode(),
            new SegmentMode(), new ConcentrationMode(), new EventMode(), new ForecastMode(),
            new AnomalyMode(), new AttributionMode()
        );
        ModeRouter modeRouter = new ModeRouter(modeHandlers);

        // Shared SQL path for ExpertEvidenceSkill and DeepResearchSkill. Each call rewrites concat
        // pipes, applies the read-only guard and optional lint, runs the query on the context's
        // connection, stamps call identifiers onto the result, links any async entry, and persists
        // publishable results with one retry. Guard and lint failures are thrown as
        // RuntimeExceptions whose messages tell the model not to retry the same SQL.
        BiFunction<String, AgentContext, Map<String, Object>> sqlExecutor =
            (sql, context) -> {
                // The connection comes from the context, never from tool arguments, so evidence
                // SQL runs on the session's connection.
                String connId = context.getConnectionId();
                // The auto-fix runs first so that the guard, the linter, the executed query and
                // the recorded "sql" all see the same text.
                String fixedSql = MaxComputeSqlLinter.autoFixConcatPipe(sql);
                // A non-null return is the violation description, and the SQL is rejected before
                // any lint or execution.
                String readOnlyViolation = MaxComputeSqlGuard.checkReadOnly(fixedSql);
                if (readOnlyViolation != null) {
                    throw new RuntimeException("SQL BLOCKED (deterministic — do NOT retry with same SQL): " + readOnlyViolation);
                }
                if (sqlLinter != null) {
                    // Lint is run with a null second argument; only blocking errors stop
                    // execution, and other warnings are dropped.
                    List<MaxComputeSqlLinter.LintWarning> warnings = sqlLinter.lint(fixedSql, null);
                    if (sqlLinter.hasBlockingErrors(warnings)) {
                        throw new RuntimeException(
                            "SQL lint BLOCKED (deterministic — do NOT retry with same SQL):\n"
                                + sqlLinter.formatWarnings(warnings));
                    }
                }
                // The interrupt checker is read from the context by key and cast; a missing entry
                // passes null into executeQuery.
                AgentToolService.InterruptChecker checker =
                    (AgentToolService.InterruptChecker) context.get("interruptChecker");
                // The service result is copied into a fresh LinkedHashMap, so the stamps below go
                // into a mutable copy rather than the returned map.
                LinkedHashMap<String, Object> result = new LinkedHashMap<>(toolService.executeQuery(
                    connId, fixedSql, checker, context.getEventEmitter(), context));

                // `sql` is the linter-fixed SQL that was actually executed;
                // putIfAbsent keeps any value the query result already carries.
                result.putIfAbsent("sql", fixedSql);
                // Stamp the call's scope (tool call, parent call, query, turn)
                // onto every result.
                Object turnIdValue = context.get("turnId");
                // turnId is used only when the context value is a String; otherwise it stays null
                // and is left out of the result.
                String turnId = turnIdValue instanceof String id ? id : null;
                // The current tool call's id becomes toolUseId, and it is also the child id used
                // for async binding and persistence.
                String childId = context.getCurrentToolCall().toolCallId();
                result.put("toolUseId", childId);
                // parentToolCallId and queryId are copied as-is and may be null; LinkedHashMap
                // accepts null values.
                result.put("parentToolCallId", context.get("parentToolCallId"));
                result.put("queryId", context.get("queryId"));
                if (turnId != null) {
                    result.put("turnId", turnId);
                }
                // Runs only when the result carries a String asyncFutureId, meaning the query went
                // to the background, and the registry is wired.
                if (asyncQueryRegistry != null
                        && result.get("asyncFutureId") instanceof String futureId) {
                    // An id the registry does not know yields null, and the result is then left
                    // without async fields.
                    AsyncQueryRegistry.Entry entry = asyncQueryRegistry.get(futureId).orElse(null);
                    if (entry != null) {
                        // Bind the async entry to this turn and tool call.
                        entry.bindOriginTurn(turnId, childId);
                        result.put("asyncToolCallId", entry.getToolCallId());
                        // asyncOriginTurnId is added only when the entry ends up with an origin
                        // turn.
                        if (entry.getOriginTurnId() != null) {
                            result.put("asyncOriginTurnId", entry.getOriginTurnId());
                        }
                    }
                }

                // Publishable results are persisted to the session, with one
                // retry on failure.
                if (SessionManager.isPublishableQueryResult(result)) {
                    // Holds the last persistence exception, or null when one of the two attempts
                    // succeeded.
                    RuntimeException persistenceFailure = null;
                    // For example, if the first attempt throws and the second succeeds, the result
                    // is replaced by the returned map and the failure is cleared; if both throw,
                    // the second exception is kept.
                    for (int attempt = 0; attempt < 2; attempt++) {
                        try {
                            // The persisted form replaces the live result, copied again so that
                            // later puts stay possible.
                            result = new LinkedHashMap<>(sessionManager.publishQueryResult(
                                context.getSessionId(), turnId, childId, result));
                            persistenceFailure = null;
                            break;
                        } catch (RuntimeException e) {
                            persistenceFailure = e;
                        }
                    }

                    // Reached only after both attempts failed for a publishable result.
                    if (persistenceFailure != null) {
                        // Keep the live rows: register them as a completed async
                        // entry and mark the result as not persisted.
                        if (asyncQueryRegistry != null) {
                            // The live rows are registered as an already-completed future carrying
                            // the current plan step and instance id, so they can still be
                            // delivered without the query being run again.
                            String asyncFutureId = asyncQueryRegistry.register(
                                context.getSessionId(),
                                context.getCurrentToolCall().planStepId(),
                                result.get("instanceId") instanceof String instanceId ? instanceId : null,
                                connId,
                                String.valueOf(result.get("sql")),
                                CompletableFuture.completedFuture(
                                    new LinkedHashMap<>(result)),
                                childId,
                                context.getCurrentToolCall().planStepIndex());
                            // The new entry is bound to the same turn and tool call as the
                            // original request.
                            asyncQueryRegistry.get(asyncFutureId).ifPresent(entry ->
                                entry.bindOriginTurn(turnId, childId));
                            result.put("asyncFutureId", asyncFutureId);
                            // The async tool-call id is the current call's id, since the rows came
                            // from this call.
                            result.put("asyncToolCallId", childId);
                            if (turnId != null) {
                                result.put("asyncOriginTurnId", turnId);
                            }
                        }
                        // persistenceError is added even when no async registry exists, telling
                        // the model not to resubmit the SQL.
                        result.put("persistenceError", "RESULT_PERSIST_FAILED: "
                            + persistenceFailure.getMessage() + "; do not resubmit SQL");
                    }
                }
                // Returns either the persisted map, the live map with async and error annotations,
                // or the stamped live map.
                return result;
            };

        // The evidence skill gets the nested executor when the pool exists and null otherwise,
        // along with the same sqlExecutor and guard built above.
        registry.register(new ExpertEvidenceSkill(modeRouter, sqlGuard, sqlExecutor, featureFlags,
                agentToolExecutorPool != null ? agentToolExecutorPool.nestedExecutor() : null,
                asyncQueryRegistry, sessionManager));
        log.info("[ToolSkillRegistrar] ExpertEvidenceSkill registered ({} modes)", modeRouter.size());

        // Deep Research: routes its SQL through the sqlExecutor above
        // (read-only guard, lint, interrupt, result persistence).
        registry.register(new DeepResearchSkill(
            registry, sqlExecutor, featureFlags, asyncQueryRegistry, sessionManager));
        // DeepResearchSkill received the registry itself and the same sqlExecutor instance as
        // ExpertEvidenceSkill, so both share the guard, lint and persistence behaviour.
        log.info("[ToolSkillRegistrar] DeepResearchSkill registered");

        // Frontend UI rendering
        registry.register(new RenderUISkill());
        // RenderUISkill takes no dependencies and is registered unconditionally.
        log.info("[ToolSkillRegistrar] RenderUISkill registered");

        // Runtime management of skill manifests.
        if (skillsLoader != null) {
            // Manifest management is offered only when a SkillsLoader exists.
            registry.register(new ManageSkillSkill(skillsLoader));
            log.info("[ToolSkillRegistrar] ManageSkillSkill registered");
        }

        // The count is taken before PlanStepSynchronizer is updated and before the SkillsLoader is
        // attached.
        log.info("[ToolSkillRegistrar] Registered {} skills",
            registry.getAvailableSkills().size());

        // Update the registered tool list used by plan steps
        PlanStepSynchronizer.updateRegisteredTools(registry.getAvailableSkills());

        // Attach SkillsLoader to the registry.
        if (skillsLoader != null) {
            // Attaching happens after the available-skill list has been handed to
            // PlanStepSynchronizer.
            skillsLoader.attachToRegistry(registry);
            log.info("[ToolSkillRegistrar] Attached SkillsLoader (manifests={})",
                skillsLoader.size());
        }
    }

    // ==================== Skill Factory Methods ====================

    private ToolSkill createListTablesSkill() {
        // connectionId is read from the arguments, falling back to the context, even though it is
        // not a declared parameter. offset defaults to 0 and limit to 100; limit is passed on
        // without clamping, and a null namePattern means no name filter.
        return new ToolSkill(
            "listTables",
            "List tables in a project. IMPORTANT: results are PAGINATED (default 100 per "
                + "page) — a table missing from the response does NOT mean it does not exist. "
                + "To check whether a specific table exists, or to resolve a fuzzy/Chinese "
                + "nickname (e.g. 用户表 → namePattern=\"user\", 订单表 → namePattern=\"order\"), "
                + "pass namePattern: it scans the whole project and returns an exact matchedTotal, "
                + "so matchedTotal=0 with exhaustive=true is the only trustworthy way to conclude a table is absent.",
            new SkillParameter[]{
                SkillParameter.string("project", "Project name", false),
                SkillParameter.string("namePattern",
                    "Case-insensitive substring of the table name. Scans the entire project — "
                        + "use this for existence checks and nickname resolution instead of "
                        + "paging blindly.", false),
                SkillParameter.number("offset", "Skip first N results (default 0)", false),
                SkillParameter.number("limit", "Max results per page (default 100, max 500)", false),
            },
            (args, ctx) -> toolService.listTables(
                getString(args, "connectionId", ctx.getConnectionId()),
                getProjectString(args, ctx),
                SkillArgUtils.asInt(args.get("offset"), 0),
                SkillArgUtils.asInt(args.get("limit"), 100),
                getString(args, "namePattern", null)),
            Set.of(ToolCapability.CATALOG_LIST_TABLES));
    }

    /**
     * Builds the batch schema tool, whose tables parameter gets an explicit array-of-strings JSON
     * Schema.
     */
    private ToolSkill createGetMultiTableSchemaSkill() {
        // Build tables parameter with explicit JSON Schema "type": "array"
        // so the LLM knows it needs an array, not a comma-separated string.
        var tables = new SkillParameter("tables", "array",
            "Table names as JSON array of strings. Formats: table, schema.table, project.schema.table",
            true);
        // The items schema restricts array elements to strings, so the model sends a list rather
        // than a single comma-joined string.
        var tablesSchema = new java.util.LinkedHashMap<String, Object>();
        tablesSchema.put("type", "array");
        tablesSchema.put("items", java.util.Map.of("type", "string"));
        tables.setJsonSchema(tablesSchema);

        return new ToolSkill(
            "getMultiTableSchema",
            "Batch-fetch schema for multiple tables",
            new SkillParameter[]{tables},
            (args, ctx) -> {
                // Arguments are normalised into a string list before the check, so an empty or
                // unparsable value is rejected without calling the service.
                java.util.List<String> tableList = SkillArgUtils.asStringList(args.get("tables"));
                if (tableList.isEmpty()) {
                    return java.util.Map.of("success", false,
                        "error", "Missing required parameter: tables (table list must not be empty)");
                }
                // Project resolution goes through getProjectString, which drops the placeholder
                // project names listed below.
                return toolService.getMultiTableSchema(
                    getString(args, "connectionId", ctx.getConnectionId()),
                    getProjectString(args, ctx),
                    tableList, ctx);
            },
            Set.of(ToolCapability.SCHEMA_READ));
    }

    /**
     * Plain query tool. It does not apply the concat fix, read-only guard or lint that sqlExecutor
     * runs; it hands the SQL straight to toolService.executeQuery with the context's interrupt
     * checker and event emitter.
     */
    private ToolSkill createExecuteQuerySkill() {
        return new ToolSkill(
            "executeQuery",
            "Execute SQL query (bare SELECT auto-gets LIMIT 1000; fetch cap 10000 rows). Usually returns rows synchronously. For a long-running query that exceeds the soft timeout, it returns status=\"running\" with an instanceId instead of rows — this means the query was submitted and keeps running in the background; its results will be delivered to you automatically as a follow-up observation. Do NOT sleep, poll, or re-issue the same query; you may continue other work and use the results when they arrive.",
            new SkillParameter[]{
                SkillParameter.string("sql", "SQL query statement", true),
            },
            (args, ctx) -> {
                // The checker is looked up under the same context key that sqlExecutor uses.
                com.mivelor.server.agent.AgentToolService.InterruptChecker checker =
                    (com.mivelor.server.agent.AgentToolService.InterruptChecker)
                        ctx.get("interruptChecker");
                Consumer<java.util.Map<String, Object>> eventEmitter =
                    ctx.getEventEmitter();
                // Accept `query` as a fallback key when `sql` is missing.
                String sql = getString(args, "sql", getString(args, "query", null));
                // If neither sql nor query was given, a null SQL string is passed through to the
                // service.
                return toolService.executeQuery(
                    getString(args, "connectionId", ctx.getConnectionId()),
                    sql, checker, eventEmitter, ctx);
            },
            Set.of(ToolCapability.SQL_EXECUTE_READONLY))
            .withOutputSchema(java.util.Map.of(
                "required", java.util.List.of("success"),
                "properties", java.util.Map.of(
                    "success", java.util.Map.of("type", "boolean"),
                    "rows", java.util.Map.of("type", "array"),
                    "rowCount", java.util.Map.of("type", "integer")
                )
            ));
    }

    /**
     * Partition listing with a clamped limit and a mode that can also be set through a legacy
     * countOnly flag.
     */
    private ToolSkill createGetTablePartitionsSkill() {
        return new ToolSkill(
            "getTablePartitions",
            "Get table partition list or quick partition count (mode=sample/countOnly/full)",
            new SkillParameter[]{
                SkillParameter.string("project", "Project name", false),
                SkillParameter.string("table", "Table name. Formats: table, schema.table, project.schema.table", true),
                SkillParameter.string("limit", "Max partitions to return (optional, default 100, max 1000)", false),
                SkillParameter.string("mode", "sample (default) / countOnly / full", false),
            },
            (args, ctx) -> {
                // The table name is taken from table, then tableName, then table_name, so the
                // first non-null of these aliases wins.
                String tableName = getString(args, "table",
                    getString(args, "tableName", getString(args, "table_name", null)));
                // A missing or blank table name returns an error map without calling the service.
                if (tableName == null || tableName.isBlank()) {
                    return java.util.Map.of("success", false,
                        "error", "Missing required parameter: table (table name must not be empty)");
                }
                // 解析limit，默认100
                int limit = 100;
                // limit is declared as a string parameter, so it is read as a string and parsed
                // here.
                String limitStr = getString(args, "limit", null);
                if (limitStr != null && !limitStr.isBlank()) {
                    try {
                        limit = Integer.parseInt(limitStr);
                        // The value is clamped to 1..1000: "0" becomes 1, "5000" becomes 1000, and
                        // a non-numeric "abc" keeps 100 after a warning.
                        limit = Math.min(Math.max(1, limit), 1000); // 限制1-1000
                    } catch (NumberFormatException e) {
                        log.warn("[ToolSkill] Invalid limit parameter: {}, using default 100", limitStr);
                    }
                }
                String mode = getString(args, "mode", null);
                // A Boolean true countOnly argument sets the mode only when no mode was given; a
                // string "true" does not count here.
                if ((mode == null || mode.isBlank()) && Boolean.TRUE.equals(args.get("countOnly"))) {
                    mode = "countOnly";
                }
                return toolService.getTablePartitions(
                    getString(args, "connectionId", ctx.getConnectionId()),
                    getProjectString(args, ctx), tableName, limit, mode);
            },
            Set.of(ToolCapability.PARTITION_INSPECT));
    }

    /**
     * Statistics lookup using the same table-name aliases and blank check as the partitions tool.
     */
    private ToolSkill createGetTableStatisticsSkill() {
        return new ToolSkill(
            "getTableStatistics",
            "Get table statistics (row count, size, last modified time)",
            new SkillParameter[]{
                SkillParameter.string("project", "Project name", false),
                SkillParameter.string("table", "Table name. Formats: table, schema.table, project.schema.table", true),
            },
            (args, ctx) -> {
                // Aliases are tried in the order table, tableName, table_name.
                String tableName = getString(args, "table",
                    getString(args, "tableName", getString(args, "table_name", null)));
                if (tableName == null || tableName.isBlank()) {
                    return java.util.Map.of("success", false,
                        "error", "Missing required parameter: table (table name must not be empty)");
                }
                // Connection and project fall back to the context in the same way as the other
                // catalog tools.
                return toolService.getTableStatistics(
                    getString(args, "connectionId", ctx.getConnectionId()),
                    getProjectString(args, ctx), tableName);
            },
            Set.of(ToolCapability.SCHEMA_READ));
    }

    /**
     * Builds the finish skill. The tool call only prepares the answer
     * (completionStatus=pending_validation); the runtime validates it.
     */
    private ToolSkill createFinishSkill() {
        // The summary parameter carries a 2000-character cap and followUps a 400-character cap;
        // the handler is the static buildFinishResult.
        return new ToolSkill(
            "finish",
            "Submit a final answer for completion validation. A successful tool call only prepares the answer; the runtime decides whether the task is complete. If validation rejects a claim, correct its references to existing query receipts instead of rerunning successful SQL or starting deepResearch. Local file/content tasks need no query conclusions or SQL disclaimers.",
            new SkillParameter[]{
                SkillParameter.string("finalAnswer",
                    "Complete user-facing business answer in the user's language, including every requested table, SQL, finding and recommendation. Keep receipt IDs, protocol tags and validation-repair notes out of this prose.",
                    false),
                finishConclusionsParameter(),
                SkillParameter.string("summary",
                    "Optional short preview, capped at 2000 characters. Not a substitute for finalAnswer. Simple non-analytical tasks may supply only this field.",
                    false, 2000),
                SkillParameter.string("followUps",
                    "Include for analytical answers: 2-3 questions the user would ask NEXT, ONE PER LINE. ≤10 words each, first-person, in the user's language. Use concrete names from THIS analysis (tables, columns, metrics, dimensions, values) — NO pronouns or vague references like \"it\"/\"this\". Favor drill-downs, breakdowns, comparisons, trends, or a next deliverable (report/chart). Omit for confirmations, DDL, or trivial answers with no meaningful next step.",
                    false, 400)
            },
            ToolSkillRegistrar::buildFinishResult,
            Set.of(ToolCapability.RUN_FINISH))
            .withOutputSchema(java.util.Map.of(
                "required", java.util.List.of("success", "finalAnswer"),
                "properties", java.util.Map.of(
                    "success", java.util.Map.of("type", "boolean"),
                    "finalAnswer", java.util.Map.of("type", "string"),
                    "completionStatus", java.util.Map.of(
                        "type", "string",
                        "enum", java.util.List.of("pending_validation")
                    )
                )
            ));
    }

    /**
     * Builds the conclusions parameter: a non-empty array of objects that each need text and
     * resultRefs, optionally with a status, a column map, cell bindings, and derived columns or
     * rows.
     */
    private static SkillParameter finishConclusionsParameter() {
        SkillParameter parameter = new SkillParameter("conclusions", "array",
            "Required for data analysis with successful complete query receipts. "
                + "For each analytical conclusion, copy text verbatim from finalAnswer and bind actual complete resultRefs. "
                + "Use status=asserted (default) or unverified; unverified conclusions must explain the limitation in that same text and may use empty resultRefs. "
                + "Different conclusions may share receipts; comparisons may cite multiple receipts.",
            false);
        // A LinkedHashMap keeps the properties in insertion order in the emitted schema.
        java.util.Map<String, Object> properties = new java.util.LinkedHashMap<>();
        properties.put("text", java.util.Map.of("type", "string", "minLength", 1));
        // Each result reference must be a non-empty string; an empty array is allowed by this
        // schema.
        properties.put("resultRefs", java.util.Map.of(
            "type", "array", "items", java.util.Map.of("type", "string", "minLength", 1)));
        // status is limited to the two enumerated values.
        properties.put("status", java.util.Map.of(
            "type", "string",
            "enum", java.util.List.of("asserted", "unverified")));
        properties.put("columnMap", java.util.Map.of(
            "type", "object",
            "additionalProperties", java.util.Map.of("type", "string"),
            "description", "For translated result-table headers, copy the exact header line into text and map each sourced display header to its actual query column name. Declare inferred headers separately in derivedColumns."));
        // Each cell binding must carry all five fields, with zero-based row indexes constrained to
        // be at least 0.
        properties.put("cellBindings", java.util.Map.of(
            "type", "array", "minItems", 1,
            "description", "For transposed or comparison tables, copy the complete header line into text and bind every numeric source cell. row/sourceRow are zero-based data-row indexes; column is the exact display header. Declare derived cells separately; a sequential first column labeled as an ordinal (e.g. Step/序号/步骤) needs no binding unless it is mapped or returned as a source column.",
            "items", java.util.Map.of(
                "type", "object",
                "properties", java.util.Map.of(
                    "row", java.util.Map.of("type", "integer", "minimum", 0),
                    "column", java.util.Map.of("type", "string", "minLength", 1),
                    "resultRef", java.util.Map.of("type", "string", "minLength", 1),
                    "sourceRow", java.util.Map.of("type", "integer", "minimum", 0),
                    "sourceColumn", java.util.Map.of("type", "string", "minLength", 1)
                ),
                "required", java.util.List.of("row", "column", "resultRef", "sourceRow", "sourceColumn")
            )));
        // uniqueItems rejects duplicate header names in derivedColumns.
        properties.put("derivedColumns", java.util.Map.of(
            "type", "array",
            "uniqueItems", true,
            "items", java.util.Map.of("type", "string", "minLength", 1),
            "description", "Exact display headers of inferred columns, not copied query cells. Explain the derivation in finalAnswer; keep source columns bound via columnMap/cellBindings. Cannot include all columns or overlap source bindings."));
        // Derived row indexes are zero-based and unique, counted as data rows excluding the
        // header.
        properties.put("derivedRows", java.util.Map.of(
            "type", "array",
            "uniqueItems", true,
            "items", java.util.Map.of("type", "integer", "minimum", 0),
            "description", "Zero-based data-row indexes of derived rows such as totals, excluding the header. Explain the derivation in finalAnswer; retain and bind the source rows. Cannot include all rows or overlap source bindings."));
        java.util.Map<String, Object> item = new java.util.LinkedHashMap<>();
        item.put("type", "object");
        item.put("properties", properties);
        // Only text and resultRefs are required on each conclusion; the other properties are
        // optional.
        item.put("required", java.util.List.of("text", "resultRefs"));
        java.util.Map<String, Object> schema = new java.util.LinkedHashMap<>();
        schema.put("type", "array");
        // minItems 1 means that a conclusions argument, when present, cannot be an empty array.
        schema.put("minItems", 1);
        schema.put("items", item);
        parameter.setJsonSchema(schema);
        return parameter;
    }

    /**
     * Builds the finish result. A non-blank finalAnswer is used as-is; otherwise the summary
     * preview becomes the answer, and a summary is synthesised from the tracked deliverables when
     * both are blank. Follow-ups are stored on the context as a side effect.
     */
    static Map<String, Object> buildFinishResult(Map<String, Object> args,
                                                 AgentContext ctx) {
        // A non-String finalAnswer is treated as absent.
        String submittedAnswer = args.get("finalAnswer") instanceof String answer
            ? answer : null;
        boolean fullAnswer = submittedAnswer != null && !submittedAnswer.isBlank();
        String summary = getString(args, "summary", null);
        boolean synthesized = false;
        // Synthesis runs only when there is no usable answer and no usable summary; a provided
        // summary is never replaced.
        if (!fullAnswer && (summary == null || summary.isBlank())) {
            summary = synthesizeFinishSummaryFromDeliverables(ctx);
            synthesized = true;
        }
        // followUps: optional newline-separated next questions, stored
        // (distinct, at most 3) in ctx.pendingFollowUps.
        String followUpsRaw = getString(args, "followUps", null);
        // Follow-ups are stored only when the context exists. For example, "A\n\nB\r\nA\nC\nD"
        // becomes [A, B, C]: blank lines are dropped, the repeated A is removed, and the list
        // stops at three.
        if (followUpsRaw != null && !followUpsRaw.isBlank() && ctx != null) {
            List<String> followUps = Arrays.stream(followUpsRaw.split("\\r?\\n"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .distinct()
                .limit(3)
                .toList();
            // An input made only of blank lines leaves pendingFollowUps untouched.
            if (!followUps.isEmpty()) ctx.put("pendingFollowUps", followUps);
        }
        // The same 2000 cap is used for detecting truncation and for cutting the preview.
        boolean truncated = FinishSummaryTruncator.exceeds(
            summary, 2000);
        String preview = FinishSummaryTruncator.truncate(
            summary, 2000);
        // With a full answer, the preview is reported only as summary; otherwise it also fills
        // finalAnswer and result.
        String finalAnswer = fullAnswer ? submittedAnswer : preview;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        // result and finalAnswer carry the same string.
        result.put("result", finalAnswer);
        result.put("completionStatus", "pending_validation");
        result.put("finalAnswer", finalAnswer);
        // A blank preview is left out rather than reported as an empty summary.
        if (preview != null && !preview.isBlank()) result.put("summary", preview);
        if (synthesized) result.put("summarySynthesized", true);
        if (truncated) {
            result.put("summaryTruncated", true);
            result.put("summaryTruncatedHardCap", 2000);
            // The count is taken in code points of the original summary; for example, a
            // 2500-code-point summary yields a truncated preview with summaryOriginalCodepoints
            // 2500.
            result.put("summaryOriginalCodepoints", summary.codePointCount(0, summary.length()));
        }
        return result;
    }

    /**
     * Asks DeliverableTracker for a summary in the context's input locale and falls back to a
     * fixed sentence in Chinese or English when it returns null.
     */
    private static String synthesizeFinishSummaryFromDeliverables(AgentContext ctx) {
        // Summary from tracked deliverables; falls back to a generic
        // locale-specific sentence.
        PromptLocale locale = ctx != null ? ctx.getInputLocale() : PromptLocale.EN;
        // A null context gives English and a null tracker to the synthesiser.
        String body = DeliverableTracker.synthesizeSummary(
                ctx != null ? ctx.getDeliverableTracker() : null, locale);
        if (body != null) return body;
        return locale.isChinese()
            ? "已为您完成查询分析。详细数据请查看上方结果。"
            : "Query analysis complete. See the results above for details.";
    }

    /**
     * Multi-part report writer. The first call creates the report and records path, format, title,
     * character total and done flag under savedReport* keys in the context; append calls use those
     * keys to continue the same file. Truncated arguments can be salvaged from the raw argument
     * text.
     */
    private ToolSkill createSaveReportSkill() {
        return new ToolSkill(
            "saveReport",
            "Save analysis report. For long reports (>3000 words), write in parts: first call with append=false and done=false, "
                + "continue with append=true, set done=true on the last part. Keep each part under ~4000 tokens. "
                + "To revise or insert into an already-saved report, use fileOps(action=edit, path=<saved report path>, confirmed=true) — "
                + "append=true only adds to the end; do NOT rewrite the whole report with a new saveReport call.",
            new SkillParameter[]{
                SkillParameter.string("title", "Report title", true),
                SkillParameter.string("content", "Report content; omit or pass \"__AUTO__\" for auto-synthesis from context", false),
                SkillParameter.string("format", "md or html", false),
                SkillParameter.bool("append", "true = append this part to the report started by the previous saveReport call", false),
                SkillParameter.bool("done", "false = more parts will follow (default true)", false),
            },
            (args, ctx) -> {
                // Any exception inside the handler is returned as a failure map instead of being
                // thrown.
                try {
                    // Token-limit truncation can swallow the content key. Salvage the
                    // content string straight from the raw (unparsable) argument text so
                    // the partially-written report isn't lost.
                    boolean salvaged = false;
                    Map<String, Object> effectiveArgs = args;
                    // The raw argument text is read from _raw, or from raw when _raw is absent.
                    Object rawVal = args.get("_raw") != null ? args.get("_raw") : args.get("raw");
                    // Salvage is attempted only when content is missing, since a present content
                    // key means the arguments were parsed.
                    if (rawVal instanceof String rawStr && !args.containsKey("content")) {
                        // A null return means the raw text could not be recovered.
                        Map<String, Object> recovered = ReportArgsSalvager.salvage(rawStr);
                        if (recovered != null) {
                            effectiveArgs = recovered;
                            salvaged = true;
                            log.warn("[saveReport] truncated arguments salvaged, recovered {} content chars",
                                String.valueOf(recovered.get("content")).length());
                        } else if (Boolean.TRUE.equals(args.get("_truncated"))
                                || Boolean.TRUE.equals(args.get("truncated"))) {
                            // When recovery failed and the call is flagged as truncated, the tool
                            // fails and asks for smaller parts; unflagged calls continue with the
                            // original arguments and an empty content.
                            return Map.of("success", false, "error",
                                "Tool arguments were truncated by the token limit and could not be recovered. "
                                    + "Re-send the report in smaller parts: saveReport(append=false, done=false) first, "
                                    + "then continue with append=true.");
                        }
                    }

                    String title = getString(effectiveArgs, "title", "报告");
                    String content = getString(effectiveArgs, "content", "");
                    // The format defaults to md and is lowercased before it is compared or saved.
                    String format = getString(effectiveArgs, "format", "md").toLowerCase();

                    // Only String context values count, so a fresh session has no report in
                    // progress.
                    String inProgressPath = ctx.get("savedReportPath") instanceof String s ? s : null;
                    String inProgressFormat = ctx.get("savedReportFormat") instanceof String s ? s : null;
                    // A salvaged call appends only when a report is already in
                    // progress, and is never treated as the final part.
                    boolean append = getBoolean(effectiveArgs, "append", false) && (!salvaged || inProgressPath != null);
                    // A salvaged call is never final, so the model is told to continue. A salvaged
                    // call asking to append with no report in progress starts a new report
                    // instead.
                    boolean done = !salvaged && getBoolean(effectiveArgs, "done", true);
                    String path;
                    boolean autoSynthesized = false;
                    int partChars;

                    // Append path: a report must be in progress, in the same format, and this part
                    // must have content.
                    if (append) {
                        if (inProgressPath == null) {
                            return Map.of("success", false, "error",
                                "no report in progress; call saveReport with append=false first");
                        }
                        // For example, appending html to a report begun as md is rejected.
                        if (inProgressFormat != null && !inProgressFormat.equals(format)) {
                            return Map.of("success", false, "error",
                                "format mismatch: report in progress is " + inProgressFormat + ", cannot append " + format);
                        }
                        if (content == null || content.isBlank()) {
                            return Map.of("success", false, "error", "append=true requires non-empty content");
                        }
                        // The path returned by appendReport is stored as the report path below.
                        path = workspaceService.appendReport(ctx.getSessionId(), inProgressPath, content);
                        // The append part counts only its own content, since no heading is added.
                        partChars = content.length();
                    } else {
                        String fullContent;
                        // HTML content is saved exactly as given; it cannot be auto-synthesised.
                        if ("html".equals(format)) {
                            if (content == null || content.isBlank()) {
                                return Map.of("success", false,
                                    "error", "HTML format requires content. Provide the HTML content directly.");
                            }
                            fullContent = content;
                        } else {
                            // For markdown, the templater decides whether the content should be
                            // replaced by a report synthesised from the context.
                            if (ReportMarkdownTemplater.shouldAutoSynthesize(content)) {
                                content = ReportMarkdownTemplater.synthesize(ctx);
                                autoSynthesized = true;
                            }
                            // The title heading is prepended, so its characters are included in
                            // partChars.
                            fullContent = "# " + title + "\n\n" + content;
                        }
                        // A non-append call always writes a new report file, whatever report was
                        // in progress.
                        path = workspaceService.saveReport(ctx.getSessionId(), fullContent, format);
                        partChars = fullContent.length();
                        ctx.put("savedReportFormat", format);
                        // The running total is reset before the addition below, so a new report
                        // counts only its first part.
                        ctx.put("savedReportChars", 0);
                    }

                    // For example, a 1000-character first part gives a total of 1000, and a
                    // 500-character append then gives 1500.
                    int totalChars = (ctx.get("savedReportChars") instanceof Integer i ? i : 0) + partChars;
                    ctx.put("savedReportChars", totalChars);
                    ctx.put("savedReportPath", path);
                    ctx.put("savedReportTitle", title);
                    // savedReportDone lets later code tell a finished report from one still
                    // expecting parts.
                    ctx.put("savedReportDone", done);

                    Map<String, Object> result = new java.util.LinkedHashMap<>();
                    result.put("success", true);
                    result.put("path", path);
                    // resolvedPath: absolute on-disk path echoed so the agent can copy
                    // it into downstream fileOps/export calls instead of guessing
                    // workspace roots.
                    result.put("resolvedPath", workspaceService.getWorkspaceRootPath()
                        .resolve(path).toAbsolutePath().normalize().toString());
                    // format, reportTitle and saved are echoed back for every successful call.
                    result.put("format", format);
                    result.put("reportTitle", title);
                    result.put("saved", true);
                    if (done) {
                        result.put("message", "Report saved to " + path + ". Call finish to complete the task and output a summary.");
                        // The closing-tag check looks only at this call's content.
                        if ("html".equals(format) && content != null && !content.contains("</html>")) {
                            result.put("warning", "HTML report may be incomplete: missing </html> closing tag");
                        }
                    } else {
                        // The tail is the last 120 characters of this part's content, without the
                        // heading, and gives the model a point to continue from.
                        String tail = content.length() > 120 ? content.substring(content.length() - 120) : content;
                        result.put("partial", true);
                        result.put("totalChars", totalChars);
                        String message;
                        // A salvaged part gets its own message and a truncatedRecovered flag.
                        if (salvaged) {
                            result.put("truncatedRecovered", true);
                            message = "Your previous output was truncated by the token limit; " + partChars
                                + " chars were recovered and saved (total " + totalChars + "). "
                                + "Continue the report from right after this tail with saveReport(append=true); "
                                + "set done=true on the last part. Tail: \"" + tail + "\"";
                        } else {
                            message = "Part saved (" + partChars + " chars, total " + totalChars
                                + "). Continue with saveReport(append=true). Current tail: \"" + tail + "\"";
                        }
                        result.put("message", message);
                    }
                    if (autoSynthesized) {
                        // autoSynthesized marks that the saved markdown came from the templater
                        // rather than from the arguments.
                        result.put("autoSynthesized", true);
                        log.info("[saveReport] auto-synthesized {} ({} chars)", format, partChars);
                    }
                    return result;
                } catch (Exception e) {
                    return Map.of("success", false, "error", e.getMessage());
                }
            },
            Set.of(ToolCapability.ARTIFACT_REPORT_WRITE));
    }

    /**
     * SQL snippet search that accepts several key aliases and an optional topK.
     */
    private ToolSkill createSearchSqlKnowledgeSkill() {
        return new ToolSkill(
            "searchSqlSnippets",
            "Search reusable SQL snippets (saved query fragments). Only for SQL snippet lookup. NOT for user knowledge bases / local documents / folder contents — for those use memoryKnowledge action=search with scope=<kbName>.",
            new SkillParameter[]{
                SkillParameter.string("query", "Search keywords or user intent description", true),
                SkillParameter.string("topK", "Max results to return (default 5)", false),
            },
            (args, ctx) -> {
                // Accept common aliases for the search key
                // (`keyword`/`keywords`/`search`/`q`); an explicit `query` wins.
                String query = getString(args, "query",
                    getString(args, "keyword",
                        getString(args, "keywords",
                            getString(args, "search",
                                getString(args, "q", null)))));
                // A missing or blank query returns an error without calling the service.
                if (query == null || query.isBlank()) {
                    return Map.of("success", false, "error", "Missing search query");
                }
                int topK = 5;
                try {
                    String topKStr = getString(args, "topK", "5");
                    // A non-numeric topK falls back to 5; numeric values, including 0 or
                    // negatives, are passed through unclamped.
                    topK = Integer.parseInt(topKStr);
                } catch (NumberFormatException e) { /* use default */ }
                // The search takes no connection or project; it uses only the query text and
                // count.
                return toolService.searchSqlKnowledge(query, topK);
            },
            Set.of(ToolCapability.SQL_SNIPPET_SEARCH));
    }

    /**
     * Executes a stored snippet by id on the context connection, with an optional date rewrite
     * mode.
     */
    private ToolSkill createExecuteSqlSnippetSkill() {
        return new ToolSkill(
            "executeSqlSnippet",
            "Execute SQL snippet from knowledge base with optional date rewriting",
            new SkillParameter[]{
                SkillParameter.string("snippetId", "SQL snippet ID (must use the 'id' field from searchSqlKnowledge results, not snippetName)", true),
                SkillParameter.string("rewriteMode", "Date rewrite mode: original (default, execute as-is) / today / yesterday / latestPartition. Only pass when user explicitly requests it", false),
            },
            (args, ctx) -> {
                String snippetId = getString(args, "snippetId", null);
                // A missing or blank snippet id returns an error before the interrupt checker is
                // read.
                if (snippetId == null || snippetId.isBlank()) {
                    return Map.of("success", false, "error", "Missing SQL snippet ID");
                }
                com.mivelor.server.agent.AgentToolService.InterruptChecker checker =
                    (com.mivelor.server.agent.AgentToolService.InterruptChecker)
                        ctx.get("interruptChecker");
                // rewriteMode defaults to original, so the snippet runs as stored unless a mode is
                // given.
                return toolService.executeSqlSnippet(
                    getString(args, "connectionId", ctx.getConnectionId()),
                    getProjectString(args, ctx),
                    snippetId,
                    getString(args, "rewriteMode", "original"),
                    checker,
                    ctx.getEventEmitter(),
                    ctx);
            },
            Set.of(ToolCapability.SQL_SNIPPET_EXECUTE));
    }

    // ==================== Argument Helpers ====================

    /**
     * String arg extraction via SkillArgUtils.asString.
     */
    private static String getString(Map<String, Object> args, String key, String defaultValue) {
        // All string arguments go through SkillArgUtils.asString, which receives the default to
        // use.
        return SkillArgUtils.asString(args.get(key), defaultValue);
    }

    /**
     * Safe boolean arg extraction — accepts Boolean, String("true"/"false"),
     * null. Used by skills that accept optional flags (e.g. saveReport.done).
     */
    private static boolean getBoolean(Map<String, Object> args, String key, boolean defaultValue) {
        // For example, "TRUE " gives true, "yes" gives false, and a blank string or a non-string,
        // non-Boolean value such as 1 gives the default.
        Object value = args.get(key);
        if (value instanceof Boolean b) return b;
        if (value instanceof String s && !s.isBlank()) return Boolean.parseBoolean(s.trim());
        return defaultValue;
    }

    /** Known bad project names that LLMs sometimes pass. */
    private static final Set<String> INVALID_PROJECT_NAMES = Set.of(
        "default", "public", "information_schema");

    /**
     * Extract project name from args, falling back to context.
     * Filters out invalid sentinel values like 'default' that some LLMs
     * hallucinate as placeholder project names.
     */
    private static String getProjectString(Map<String, Object> args, AgentContext ctx) {
        String raw = getString(args, "project", null);
        // The comparison is case-insensitive; for example, "Default" is discarded and the context
        // project is used instead.
        if (raw != null && INVALID_PROJECT_NAMES.contains(raw.toLowerCase())) {
            raw = null;
        }
        // When no usable project is given, the context's project name is returned, which may
        // itself be null.
        return raw != null ? raw : ctx.getProjectName();
    }
}
