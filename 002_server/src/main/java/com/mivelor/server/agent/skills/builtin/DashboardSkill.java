/*
 * Exposes dashboard management to an LLM agent as a single tool, where the action argument selects
 * create, appendChart, modify, list, read or refresh. The actions that produce charts share one
 * path. The SQL runs through AgentToolService, and assembleChartTile turns the rows into a tile: a
 * table tile directly, anything else via ChartGeneratorSkill. DashboardService then persists the
 * tile, and the fetched result is seeded into the DashboardDataService cache so a later read need
 * not run the query again. modify edits tiles and layout as mutable Jackson trees, saves them with
 * one update, and only then appends any addChart tiles one at a time. getParameters and
 * toToolDefinition publish the argument schema the agent fills in. The optional collaborators
 * (data service, semantic repository, executor pool) may be null, and each use of them checks for
 * that.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.agent.AgentToolService;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.contract.ToolCapability;
import com.mivelor.server.agent.core.execution.PerActionContext;
import com.mivelor.server.agent.core.runtime.AgentToolExecutorPool;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.dto.DashboardDTO;
import com.mivelor.server.dto.DashboardRequests;
import com.mivelor.server.dto.DashboardSummaryDTO;
import com.mivelor.server.knowledge.SemanticRuntimeRepository;
import com.mivelor.server.knowledge.model.MetricDefinition;
import com.mivelor.server.service.DashboardService;
import com.mivelor.server.service.dashboard.DashboardDataService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 面向 LLM Agent 的看板构建工具。
 * <p>
 * 将"多个 SQL 执行 + 逐图表生成 + 装配 tile + 创建看板"合并为单次工具调用。
 * <p>
 * 通过 {@link AgentToolService} 执行 SQL，
 * 通过 {@link ChartGeneratorSkill} 自动推断图表配置。
 */
public class DashboardSkill implements Skill {

    private static final Logger log = LoggerFactory.getLogger(DashboardSkill.class);

    /**
     * Tool name returned by getName, and therefore the function name that toToolDefinition
     * publishes.
     */
    public static final String NAME = "manageDashboard";

    /**
     * Values accepted by the switch in execute. The same list serves as the enum of the action
     * parameter and is quoted back in the unsupported-action message, so a new action needs both
     * this list and the switch updated together.
     */
    private static final List<String> ACTIONS = List.of("create", "appendChart", "modify", "list", "read", "refresh");

    /** modify 支持的编辑操作。 */
    private static final List<String> EDIT_OPS =
            List.of("rename", "removeTile", "updateTitle", "updateTile", "addChart",
                    "resizeTile", "setSchedule");

    /** 承载真实 SQL 的磁贴类型（文本/筛选磁贴无 SQL，read 跳过取数）。 */
    private static final Set<String> DATA_TILE_TYPES = Set.of("chart", "table", "kpi");

    /**
     * 视为表格磁贴的 chartType 写法（比较前先 trim + 小写）。命中时直接建 table 磁贴，
     * 不走 ChartGeneratorSkill 生成图表。
     */
    private static final Set<String> TABLE_TYPE_ALIASES =
            Set.of("table", "datatable", "data_table", "grid",
                    "表", "表格", "明细", "明细表", "数据表", "汇总表");

    /** read 回传单个磁贴数据时的最大预览行数，防止上下文被整表撑爆。 */
    private static final int READ_SAMPLE_ROWS = 20;

    /**
     * Persists dashboards: create, getById, update, appendTile, listSummaries and origin-session
     * stamping all go through this service.
     */
    private final DashboardService dashboardService;
    /**
     * Turns query rows into a chart config for every non-table tile built by assembleChartTile.
     */
    private final ChartGeneratorSkill chartGeneratorSkill;
    /**
     * Runs every chart SQL through runChartQuery; its result map is both the chart input and the
     * cache seed.
     */
    private final AgentToolService toolService;
    /**
     * Null when built with the three-argument constructor; then cache seeding and read's data
     * fetch are skipped, and refresh returns a failure.
     */
    private final DashboardDataService dataService;
    /** 语义层运行时库；用于 read 时附带业务域指标目录（可为 null）。 */
    private final SemanticRuntimeRepository semanticRepo;
    /** 多图表并行执行的工具池（可为 null，此时多图表查询退化为串行）。 */
    private final AgentToolExecutorPool toolPool;
    /**
     * Builds every tile, layout and array node this class creates, and converts DTO fields into
     * trees in toTree.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Full constructor; the shorter constructors delegate here and pass null for each collaborator
     * they omit.
     */
    public DashboardSkill(DashboardService dashboardService,
                          ChartGeneratorSkill chartGeneratorSkill,
                          AgentToolService toolService,
                          DashboardDataService dataService,
                          SemanticRuntimeRepository semanticRepo,
                          AgentToolExecutorPool toolPool) {
        this.dashboardService = dashboardService;
        this.chartGeneratorSkill = chartGeneratorSkill;
        this.toolService = toolService;
        this.dataService = dataService;
        this.semanticRepo = semanticRepo;
        this.toolPool = toolPool;
    }

    /** 5 参构造（无工具池，多图表查询串行执行）。 */
    public DashboardSkill(DashboardService dashboardService,
                          ChartGeneratorSkill chartGeneratorSkill,
                          AgentToolService toolService,
                          DashboardDataService dataService,
                          SemanticRuntimeRepository semanticRepo) {
        this(dashboardService, chartGeneratorSkill, toolService, dataService, semanticRepo, null);
    }

    /** 3 参构造（无数据服务、无语义层、无工具池）。 */
    public DashboardSkill(DashboardService dashboardService,
                          ChartGeneratorSkill chartGeneratorSkill,
                          AgentToolService toolService) {
        this(dashboardService, chartGeneratorSkill, toolService, null, null, null);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        // Sent verbatim as the function description in toToolDefinition, so it is the agent's main
        // prose guide to staged reads and in-place updateTile; keep it in step with the switch in
        // execute and the edit ops in doModify.
        return "Manage BI dashboards. action=create builds a multi-tile dashboard in one shot; "
                + "action=appendChart appends a single chart tile to an existing dashboard; "
                + "action=modify edits an existing dashboard (rename / removeTile / updateTitle / updateTile / addChart "
                + "— only the explicitly mentioned parts change, other tiles are preserved; use op=updateTile to fix a "
                + "tile's SQL / chartType / axes in place, which keeps its tile id and grid position — do NOT removeTile+addChart for that); "
                + "action=list lists all dashboards (look up id by name); action=read reads dashboard config + each tile's cached data summary "
                + "(for viewing/interpreting an existing dashboard). Load it in stages on boards with many tiles: first read with "
                + "includeData=false to get the tile ids / SQL / axes, then read again with tileIds=[\"tile_x\"] to pull data only for "
                + "the tiles you actually need; omitting both pulls every tile's sample rows at once and can blow up the context; "
                + "action=refresh force-refreshes all data tiles. "
                + "Each chart is auto-configured from its SQL result and persisted. "
                + "For wide/detail/multi-metric summary tables set chartType=table to emit a full-table tile "
                + "(no column truncation) instead of a chart.";
    }

    @Override
    public Set<ToolCapability> getRequiredCapabilities() {
        // Declares that the tool needs read-only SQL execution and chart-artifact writing; nothing
        // in this class writes through SQL.
        return Set.of(ToolCapability.SQL_EXECUTE_READONLY, ToolCapability.ARTIFACT_CHART_WRITE);
    }

    @Override
    public SkillParameter[] getParameters() {
        // Array-typed parameters get an explicit JSON schema so toToolDefinition can emit their
        // items structure; scalar parameters are described by type and description alone.
        SkillParameter chartsParam = new SkillParameter(
                "charts", "array",
                "Chart list for create (each has sql and optional chartType; strongly recommend a short "
                        + "business title per chart). Each SQL should return an aggregatable result set. "
                        + "Use a clear, self-explanatory business title (e.g. \"Blob Storage Trend (last 30d)\", "
                        + "\"Top 15 Projects by Blob Storage\") — do not leave it blank, otherwise the system "
                        + "can only derive a mechanical name from column names (e.g. \"blob_storage_gb by ds\"), "
                        + "which reads poorly",
                false);
        chartsParam.setJsonSchema(arraySchema(chartItemSchema(),
                "Chart definition list (for create); one chart tile per item"));
        SkillParameter editsParam = new SkillParameter(
                "edits", "array",
                "Edit operation list for modify; one atomic edit per item "
                        + "(rename/removeTile/updateTitle/updateTile/addChart)", false);
        editsParam.setJsonSchema(arraySchema(editItemSchema(),
                "Edit operation list (for modify); only affects the explicitly mentioned parts, other tiles are preserved"));
        SkillParameter yAxisParam = new SkillParameter(
                "yAxis", "array",
                "Y-axis numeric column(s) for appendChart", false);
        yAxisParam.setJsonSchema(stringArraySchema(
                "Y-axis numeric column names for appendChart (e.g. [\"kimi\",\"mart_kimi\"]); "
                        + "array length = series count. Pass it explicitly when the result has more than "
                        + "3 numeric columns — auto-inference keeps only the first 3. Omit to auto-infer."));
        SkillParameter tileIdsParam = new SkillParameter(
                "tileIds", "array",
                "For read: fetch data only for these tile ids", false);
        tileIdsParam.setJsonSchema(stringArraySchema(
                "For read: tile ids to fetch data for (stage 2 of a staged read). Other tiles still "
                        + "return structure only. Implies includeData=true. Omit to fetch data for every data tile."));
        // This order becomes the property order of the published tool definition. Only action is
        // marked required, so each action checks its own mandatory arguments and returns a failure
        // message when one is missing.
        return new SkillParameter[]{
                SkillParameter.enumeration(
                        "action",
                        "Action: create=new dashboard, appendChart=append a chart to an existing dashboard, "
                                + "modify=edit an existing dashboard, list=list all dashboards, "
                                + "read=read dashboard + cached data, refresh=force-refresh dashboard data",
                        true, ACTIONS),
                SkillParameter.string("name", "Dashboard name (for create)", false),
                SkillParameter.string("dashboardId", "Target dashboard id (for appendChart/modify)", false),
                SkillParameter.string("connectionId",
                        "Data connection id; falls back to the session connection / dashboard default when omitted", false),
                SkillParameter.string("description", "Dashboard description (for create, optional)", false),
                chartsParam,
                SkillParameter.string("sql",
                        "Single-chart SQL (for appendChart; may also use the first item of the charts array)", false),
                SkillParameter.string("chartType",
                        "Chart type hint (bar/line/area/pie/scatter/...); auto-selected when omitted. For wide/detail"
                                + "/multi-metric summary tables use chartType=table (full-table render, no column "
                                + "truncation, avoids multiple metrics being squeezed into 3 columns)", false),
                SkillParameter.string("title",
                        "Chart title (for appendChart, strongly recommended); use a clear, self-explanatory "
                                + "business name (e.g. \"Blob Storage Trend (last 30d)\") — do not leave it blank, "
                                + "otherwise it can only be mechanically derived from column names, which reads poorly", false),
                SkillParameter.string("xAxis",
                        "X-axis field name for appendChart (single category/time column); auto-inferred when omitted", false),
                yAxisParam,
                SkillParameter.string("series",
                        "Split-by dimension column for appendChart when the SQL groups by two dimensions "
                                + "(e.g. GROUP BY ds, project_name → xAxis=ds, yAxis=[cnt], series=project_name); "
                                + "without it that second dimension gets summed into a single line. Auto-inferred when omitted", false),
                SkillParameter.bool("includeData",
                        "For read: whether to include each tile's cached data summary (default true); "
                                + "pass false when you only need tile ids/structure (e.g. reconciling before "
                                + "a batch rename, or as stage 1 of a staged read) to skip re-running SQL for speed", false),
                tileIdsParam,
                editsParam
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // A missing or blank action returns a failure up front instead of reaching the switch,
        // whose default branch would report an empty action name.
        String action = SkillArgUtils.asString(args, List.of("action"), "").trim();
        if (action.isEmpty()) {
            return SkillResult.failure("必需参数: action (create | appendChart | modify | list | read | refresh)");
        }

        try {
            // Each branch returns its own SkillResult; validation problems inside a branch either
            // return a failure directly or throw IllegalArgumentException.
            return switch (action) {
                case "create" -> doCreate(args, context);
                case "appendChart" -> doAppendChart(args, context);
                case "modify" -> doModify(args, context);
                case "list" -> doList(args, context);
                case "read" -> doRead(args, context);
                case "refresh" -> doRefresh(args, context);
                default -> SkillResult.failure("不支持的 action: " + action + "，可选: " + ACTIONS);
            };
        } catch (IllegalArgumentException e) {
            return SkillResult.failure(e.getMessage());
        } catch (Exception e) {
            log.warn("[DashboardSkill] action={} 执行失败: {}", action, e.getMessage(), e);
            return SkillResult.failure("看板操作失败: " + e.getMessage());
        }
    }

    // ==================== create（一次性创建多图表看板）====================

    private SkillResult doCreate(Map<String, Object> args, AgentContext ctx) {
        // A blank name falls back to a fixed default instead of failing the call.
        String name = SkillArgUtils.asString(args, List.of("name"), "").trim();
        if (name.isEmpty()) {
            name = "AI 看板";
        }
        // No dashboard exists yet, so the connection comes from args or else the agent context,
        // with no dashboard fallback.
        String connId = resolveConnectionId(args, ctx, null);

        // Single-chart shorthand: with no charts array, the top-level sql, chartType and title are
        // wrapped into a one-item list. A create call with only sql therefore makes a one-tile
        // dashboard.
        List<Map<String, Object>> charts = SkillArgUtils.asRowList(args.get("charts"));
        if (charts.isEmpty()) {
            String sql = SkillArgUtils.asString(args, List.of("sql"), "").trim();
            if (!sql.isEmpty()) {
                Map<String, Object> single = new LinkedHashMap<>();
                single.put("sql", sql);
                single.put("chartType", SkillArgUtils.asString(args, List.of("chartType"), ""));
                single.put("title", SkillArgUtils.asString(args, List.of("title"), ""));
                charts = List.of(single);
            }
        }
        if (charts.isEmpty()) {
            return SkillResult.failure("create 需要 charts（图表列表）或 sql（单图）");
        }

        // The dashboard is created before any query runs, so it exists even if every chart later
        // fails; that case returns success with tileCount 0 and all entries in failedTiles.
        DashboardRequests.CreateRequest req = new DashboardRequests.CreateRequest();
        req.setName(name);
        req.setDescription(SkillArgUtils.asString(args, List.of("description"), null));
        req.setConnectionId(connId);
        DashboardDTO dash = dashboardService.create(req);
        String dashId = dash.getId();

        // 多图表是互不相关的只读 SQL：有工具池时并行提交查询，凑齐结果后顺序生成图表 + 落库。
        int n = charts.size();
        // Queries go to the pool's nested executor when a pool was supplied; otherwise each query
        // runs inline in the loop below.
        ExecutorService pool =
                toolPool != null ? toolPool.nestedExecutor() : null;
        // Captured on the calling thread and reinstalled inside each pooled task, then cleared in
        // finally. The query thus runs with this call's tool-call and plan-step identifiers, and
        // the pool thread does not keep them afterwards.
        String tcid = PerActionContext.currentToolCallId();
        Integer psi = PerActionContext.currentPlanStepIndex();
        String psid = PerActionContext.currentPlanStepId();
        boolean async = PerActionContext.isAsyncStep();
        List<Future<Map<String, Object>>> queryFutures = new ArrayList<>(n);
        for (Map<String, Object> c : charts) {
            // Accepts sql or query as the key. A blank value is not rejected here: runChartQuery
            // throws, and that surfaces later as this chart's entry in failedTiles.
            final String sql = SkillArgUtils.asString(c, List.of("sql", "query"), "").trim();
            if (pool != null) {
                FutureTask<Map<String, Object>> task =
                        new FutureTask<>(() -> {
                            PerActionContext.set(tcid, psi, psid, async);
                            try {
                                return runChartQuery(connId, sql);
                            } finally {
                                PerActionContext.clear();
                            }
                        });
                pool.submit(task);
                queryFutures.add(task);
            } else {
                // Wrapping the inline run in a FutureTask keeps a single result path. An exception
                // is stored in the task and rethrown by get() as ExecutionException, exactly as
                // for pooled tasks.
                FutureTask<Map<String, Object>> task =
                        new FutureTask<>(() -> runChartQuery(connId, sql));
                task.run();
                queryFutures.add(task);
            }
        }

        int ok = 0;
        List<Map<String, Object>> failed = new ArrayList<>();
        List<Map<String, Object>> tilesOut = new ArrayList<>();
        // Results are taken in the order of the charts list, so tiles are appended in request
        // order even when pooled queries finish out of order; get() blocks until each query has
        // ended.
        for (int i = 0; i < n; i++) {
            Map<String, Object> c = charts.get(i);
            ChartSpec spec = chartSpecOf(c);
            try {
                Map<String, Object> qr = queryFutures.get(i).get();
                // Chart generation and appendTile run on this thread, one tile at a time, after
                // that tile's query result is available.
                ObjectNode tile = assembleChartTile(qr, connId, spec, ctx);
                dashboardService.appendTile(dashId, tile);
                ok++;
                // The generated tile id is returned in tiles[] so the agent can address this tile
                // in later modify calls without guessing ids.
                String tileId = tile.get("id").asText();
                Map<String, Object> to = new LinkedHashMap<>();
                to.put("id", tileId);
                if (tile.hasNonNull("title")) {
                    to.put("title", tile.get("title").asText());
                }
                to.put("sql", spec.sql());
                tilesOut.add(to);
                // 预热缓存：create 已拿到查询结果，直接写入磁贴缓存，省去 read/refresh 首次再跑一遍 SQL。
                if (dataService != null) {
                    try {
                        dataService.seedCache(dashId, tileId, qr);
                    } catch (Exception se) {
                        log.warn("[DashboardSkill] create 预热缓存失败 dash={} tile={}: {}",
                                dashId, tileId, se.getMessage());
                    }
                }
            } catch (Exception e) {
                // Unwraps the ExecutionException thrown by get() so the reported error is the
                // query or chart failure itself rather than the wrapper.
                Throwable cause = e instanceof ExecutionException ee && ee.getCause() != null
                        ? ee.getCause() : e;
                Map<String, Object> f = new LinkedHashMap<>();
                // Failed charts are labeled by their title when one was given, otherwise by the
                // SQL collapsed and cut to 60 characters by abbreviate.
                f.put("intent", !spec.title().isBlank() ? spec.title() : abbreviate(spec.sql()));
                f.put("error", cause.getMessage());
                failed.add(f);
                log.info("[DashboardSkill] create 磁贴失败 dash={} sql={}: {}", dashId, abbreviate(spec.sql()),
                        cause.getMessage());
            }
        }

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("dashboardId", dashId);
        // 在结果中标记需打开的看板，并把发起会话记为看板的 origin 会话。
        stampSessionAndMarkOpen(data, dashId, ctx);
        data.put("name", name);
        data.put("tileCount", ok);
        data.put("tiles", tilesOut);
        if (!failed.isEmpty()) {
            data.put("failedTiles", failed);
        }
        // For example, three charts with one failure produce "成功生成 2 个图表，1 个失败" plus the hint to
        // reuse tiles[].id; when ok is 0 the hint is left out.
        String msg = "已创建看板「" + name + "」，成功生成 " + ok + " 个图表"
                + (failed.isEmpty() ? "" : "，" + failed.size() + " 个失败")
                + (ok > 0 ? "。如需改名/删除磁贴，请直接使用返回 tiles[].id（勿自行编号）" : "");
        return SkillResult.success(msg, data);
    }

    // ==================== appendChart（向已有看板追加单图）====================

    private SkillResult doAppendChart(Map<String, Object> args, AgentContext ctx) {
        // Accepts either dashboardId or id as the key, as modify, read and refresh also do.
        String dashId = SkillArgUtils.asString(args, List.of("dashboardId", "id"), "").trim();
        if (dashId.isEmpty()) {
            return SkillResult.failure("appendChart 需要 dashboardId");
        }
        // Loaded before the query so the dashboard's own connectionId can act as the connection
        // fallback below.
        DashboardDTO dash = dashboardService.getById(dashId);

        // If the top-level title is "Revenue", sql is absent and charts[0] is {sql: S, chartType:
        // line}, the merged spec takes S and line from the array item and keeps the top-level
        // title. Only the first array item is consulted.
        ChartSpec spec = chartSpecOf(args);
        if (spec.sql().isEmpty()) {
            // 兼容：若未给顶层 sql，尝试取 charts 数组的第一项
            List<Map<String, Object>> charts = SkillArgUtils.asRowList(args.get("charts"));
            if (!charts.isEmpty()) {
                spec = fillBlanks(spec, chartSpecOf(charts.get(0)));
            }
        }
        if (spec.sql().isEmpty()) {
            return SkillResult.failure("appendChart 需要 sql");
        }

        // Connection order is the explicit argument, then the dashboard's stored connection, then
        // the agent context.
        String connId = resolveConnectionId(args, ctx, dash.getConnectionId());
        // Runs synchronously. A failed query or chart throws out of this method and execute turns
        // it into a failure, so nothing is appended in that case.
        Map<String, Object> qr = runChartQuery(connId, spec.sql());
        ObjectNode tile = assembleChartTile(qr, connId, spec, ctx);
        DashboardDTO updated = dashboardService.appendTile(dashId, tile);

        String tileId = tile.get("id").asText();
        // 预热缓存：新磁贴查询结果已在手，省去后续 read/refresh 再跑一遍。
        if (dataService != null) {
            try {
                dataService.seedCache(dashId, tileId, qr);
            } catch (Exception se) {
                log.warn("[DashboardSkill] appendChart 预热缓存失败 dash={} tile={}: {}",
                        dashId, tileId, se.getMessage());
            }
        }

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("dashboardId", dashId);
        stampSessionAndMarkOpen(data, dashId, ctx);
        data.put("name", updated.getName());
        data.put("tileId", tileId);
        // Uses the tile count of the returned dashboard when its tiles are a List; otherwise it
        // reports 1 for the tile just added.
        data.put("tileCount",
                updated.getTiles() instanceof List<?> tl ? tl.size() : 1);
        return SkillResult.success("已向看板「" + updated.getName() + "」追加 1 个图表", data);
    }

    // ==================== modify（原子编辑已有看板）====================

    private SkillResult doModify(Map<String, Object> args, AgentContext ctx) {
        String dashId = SkillArgUtils.asString(args, List.of("dashboardId", "id"), "").trim();
        if (dashId.isEmpty()) {
            return SkillResult.failure("modify 需要 dashboardId");
        }
        // dto is changed in place by rename and setSchedule and is saved once by update after the
        // edit loop.
        DashboardDTO dto = dashboardService.getById(dashId);
        List<Map<String, Object>> edits = SkillArgUtils.asRowList(args.get("edits"));
        if (edits.isEmpty()) {
            return SkillResult.failure("modify 需要 edits（编辑操作列表）");
        }

        // Every tile edit mutates this tree; the tree is written back into dto only after the
        // loop.
        ArrayNode tiles = tilesArray(dto);
        ObjectNode layout = null; // 懒加载，仅在 removeTile / resizeTile 时触碰
        // Resolved once for the whole call. addChart uses it directly, while updateTile prefers
        // the tile's own stored connection.
        String connId = resolveConnectionId(args, ctx, dto.getConnectionId());

        List<String> applied = new ArrayList<>();
        List<Map<String, Object>> failed = new ArrayList<>();
        List<Map<String, Object>> addCharts = new ArrayList<>();
        // 待预热缓存的磁贴查询结果（updateTile / addChart），落库后统一写入缓存。
        Map<String, Map<String, Object>> pendingSeeds = new LinkedHashMap<>();

        // Edits apply in list order to the same in-memory state, so each edit sees the earlier
        // ones. Any exception from an edit is recorded in failed with its op, and the loop moves
        // on to the next edit.
        for (Map<String, Object> e : edits) {
            String op = SkillArgUtils.asString(e, List.of("op", "action"), "").trim();
            try {
                switch (op) {
                    case "rename" -> {
                        String newName = SkillArgUtils.asString(e, List.of("name", "title"), "").trim();
                        if (newName.isEmpty()) throw new IllegalArgumentException("rename 需要 name");
                        dto.setName(newName);
                        applied.add("rename → " + newName);
                    }
                    case "removeTile" -> {
                        String tileId = SkillArgUtils.asString(e, List.of("tileId", "id"), "").trim();
                        if (tileId.isEmpty()) throw new IllegalArgumentException("removeTile 需要 tileId");
                        // Layout items with this id are removed even when no tile matched, and the
                        // edit still counts as applied, with 不存在 added to its label.
                        boolean removed = removeTile(tiles, tileId);
                        if (layout == null) layout = layoutObject(dto);
                        removeLayoutItem(layout, tileId);
                        applied.add("removeTile " + tileId + (removed ? "" : "(不存在)"));
                    }
                    case "updateTitle" -> {
                        String tileId = SkillArgUtils.asString(e, List.of("tileId", "id"), "").trim();
                        String newTitle = SkillArgUtils.asString(e, List.of("title", "name"), "");
                        if (tileId.isEmpty()) throw new IllegalArgumentException("updateTitle 需要 tileId");
                        // An empty title is accepted and written as an empty string; only a
                        // missing tileId or an unknown tile fails this op.
                        boolean found = updateTileTitle(tiles, tileId, newTitle);
                        if (!found) throw new IllegalArgumentException("磁贴不存在: " + tileId);
                        applied.add("updateTitle " + tileId);
                    }
                    case "updateTile" -> {
                        // 原地改写磁贴：就地替换 tiles 数组元素，id 与 layout item（grid 位置）天然保留。
                        String tileId = SkillArgUtils.asString(e, List.of("tileId", "id"), "").trim();
                        if (tileId.isEmpty()) throw new IllegalArgumentException("updateTile 需要 tileId");
                        // The query runs now, inside the loop. If the query or chart assembly
                        // throws, that tile stays unchanged in the array. A null return means only
                        // the title changed, so there is nothing to cache.
                        Map<String, Object> qr = updateTileInPlace(tiles, tileId, e, connId, ctx);
                        if (qr != null) {
                            // Keyed by tile id, so a second updateTile of the same tile replaces
                            // the earlier result.
                            pendingSeeds.put(tileId, qr);
                        }
                        applied.add("updateTile " + tileId);
                    }
                    case "addChart" -> {
                        // 新增磁贴需要查询+生成图表，可能失败；延后到落库后执行，失败独立上报不影响已落库的其它编辑。
                        addCharts.add(e);
                    }
                    case "resizeTile" -> {
                        // 调整磁贴在 12 列栅格中的位置/尺寸；仅改 layout item，tiles 与 id 不变。
                        String tileId = SkillArgUtils.asString(e, List.of("tileId", "id"), "").trim();
                        if (tileId.isEmpty()) throw new IllegalArgumentException("resizeTile 需要 tileId");
                        // An absent key gives null, which leaves that coordinate as it is; w and h
                        // also accept width and height as keys.
                        Integer x = intOrNull(e, "x");
                        Integer y = intOrNull(e, "y");
                        Integer w = intOrNull(e, "w", "width");
                        Integer h = intOrNull(e, "h", "height");
                        if (x == null && y == null && w == null && h == null) {
                            throw new IllegalArgumentException("resizeTile 需要 x/y/w/h 至少一项: " + tileId);
                        }
                        // Checked against the tiles first, so an unknown id and a tile that is
                        // missing from the layout produce different messages.
                        if (indexOfTile(tiles, tileId) < 0) {
                            throw new IllegalArgumentException("磁贴不存在: " + tileId);
                        }
                        if (layout == null) layout = layoutObject(dto);
                        if (!resizeLayoutItem(layout, tileId, x, y, w, h)) {
                            throw new IllegalArgumentException("磁贴不在布局中，无法调整位置: " + tileId);
                        }
                        applied.add("resizeTile " + tileId);
                    }
                    case "setSchedule" -> {
                        // 定时刷新：写看板 refreshCron 与 defaultTtl（磁贴缓存 TTL）。纯元数据，无需执行数据查询。
                        String cron = SkillArgUtils.asString(e,
                                List.of("cron", "refreshCron", "refresh_cron"), "").trim();
                        // The first usable key among ttl, defaultTtl and default_ttl wins, as
                        // resolved by intOrNull.
                        Integer ttl = intOrNull(e, "ttl", "defaultTtl", "default_ttl");
                        if (cron.isEmpty() && ttl == null) {
                            throw new IllegalArgumentException("setSchedule 需要 cron 或 ttl 至少一项");
                        }
                        if (!cron.isEmpty()) {
                            // "-" → 清空定时刷新；其它非空值 → 写入 cron
                            dto.setRefreshCron("-".equals(cron) ? null : cron);
                        }
                        if (ttl != null) {
                            // Zero passes this check and is stored as given.
                            if (ttl < 0) throw new IllegalArgumentException("ttl 不能为负: " + ttl);
                            dto.setDefaultTtl(ttl);
                        }
                        // For example, cron "-" with ttl 600 is labeled "setSchedule cron=(清除)
                        // ttl=600s".
                        applied.add("setSchedule"
                                + (cron.isEmpty() ? "" : " cron=" + ("-".equals(cron) ? "(清除)" : cron))
                                + (ttl == null ? "" : " ttl=" + ttl + "s"));
                    }
                    // A blank or misspelled op also lands here and is reported with the list of
                    // valid ops.
                    default -> throw new IllegalArgumentException(
                            "不支持的 op: " + op + "，可选: " + EDIT_OPS);
                }
            } catch (Exception ex) {
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("op", op);
                f.put("error", ex.getMessage());
                failed.add(f);
            }
        }

        // 先落库已编辑的元数据，拿到 updated 作为后续 appendTile 链的基底
        dto.setTiles(tiles);
        if (layout != null) {
            dto.setLayout(layout);
        }
        // Saved before any addChart runs, so renames, removals and in-place updates persist even
        // if every addChart below fails.
        DashboardDTO updated = dashboardService.update(dashId, dto);

        // 落库后执行查询+生成图表：addChart 追加新磁贴。
        for (Map<String, Object> e : addCharts) {
            ChartSpec spec = chartSpecOf(e);
            try {
                Map<String, Object> qr = runChartQuery(connId, spec.sql());
                ObjectNode tile = assembleChartTile(qr, connId, spec, ctx);
                updated = dashboardService.appendTile(dashId, tile);
                String newTileId = tile.get("id").asText();
                pendingSeeds.put(newTileId, qr);
                applied.add("addChart " + newTileId);
            } catch (Exception ex) {
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("op", "addChart");
                f.put("error", ex.getMessage());
                failed.add(f);
            }
        }
        // 预热缓存：updateTile / addChart 的查询结果已在手，省去后续 read/refresh 再跑一遍。
        seedCaches(dashId, pendingSeeds);

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("dashboardId", dashId);
        stampSessionAndMarkOpen(data, dashId, ctx);
        data.put("name", updated.getName());
        data.put("applied", applied);
        // Falls back to 0 when the returned tiles are not a List.
        data.put("tileCount",
                updated.getTiles() instanceof List<?> tl ? tl.size() : 0);
        if (!failed.isEmpty()) {
            data.put("failedEdits", failed);
        }
        String msg = "已更新看板「" + updated.getName() + "」，应用 " + applied.size() + " 处编辑"
                + (failed.isEmpty() ? "" : "，" + failed.size() + " 处失败");
        return SkillResult.success(msg, data);
    }

    /**
     * 在返回 data 中写入 openDashboard 标记，并在看板尚无 origin 会话时写入当前会话 id；
     * 写入失败只记日志，不影响本次操作结果。
     */
    private void stampSessionAndMarkOpen(Map<String, Object> data, String dashId, AgentContext ctx) {
        // openDashboard is set before the stamping attempt, so it is present even when stamping
        // throws; a null ctx passes a null session id.
        data.put("openDashboard", dashId);
        try {
            dashboardService.stampOriginSessionIfAbsent(dashId,
                    ctx == null ? null : ctx.getSessionId());
        } catch (Exception e) {
            log.warn("[DashboardSkill] stamp originSessionId for {} failed: {}", dashId, e.getMessage());
        }
    }

    // ==================== list / read / refresh（看板可见性）====================

    /**
     * list：列出已保存看板摘要，供 Agent 在 refresh/read/modify 前先按名取 id。
     */
    private SkillResult doList(Map<String, Object> args, AgentContext ctx) {
        // Each summary is flattened into a map with a fixed key order; count equals the list
        // length.
        List<DashboardSummaryDTO> summaries = dashboardService.listSummaries();
        List<Map<String, Object>> list = new ArrayList<>();
        for (DashboardSummaryDTO s : summaries) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", s.getId());
            m.put("name", s.getName());
            m.put("tileCount", s.getTileCount());
            m.put("refreshCron", s.getRefreshCron());
            m.put("status", s.getStatus());
            m.put("updatedAt", s.getUpdatedAt());
            list.add(m);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("dashboards", list);
        data.put("count", list.size());
        return SkillResult.success("共 " + list.size() + " 个看板", data);
    }

    /**
     * read：读取看板完整配置与各磁贴元数据。磁贴一律返回结构，但是否附带实际数据由两层开关裁剪：
     * <ul>
     *   <li>{@code includeData}（默认 true）：false 时不取数据，只返回结构。</li>
     *   <li>{@code tileIds}：非空时仅对这些磁贴取数；为空则对所有数据磁贴取数。隐式 includeData=true。</li>
     * </ul>
     * 数据经 {@code dataService.getTileData(dashId, tileId, null, false)} 获取，
     * 每磁贴仅回 {@value #READ_SAMPLE_ROWS} 行样本。需要强制刷新用 {@code refresh}。
     */
    private SkillResult doRead(Map<String, Object> args, AgentContext ctx) {
        String dashId = SkillArgUtils.asString(args, List.of("dashboardId", "id"), "").trim();
        if (dashId.isEmpty()) {
            return SkillResult.failure("read 需要 dashboardId");
        }
        DashboardDTO dash = dashboardService.getById(dashId);

        // Defaults to true when the argument is absent.
        boolean includeData = SkillArgUtils.asBoolean(args.get("includeData"), true);
        // Blank ids are dropped, so tileIds=[""] behaves like no filter. The LinkedHashSet removes
        // duplicates and keeps the caller's order for unknownTileIds.
        Set<String> wanted = new LinkedHashSet<>(SkillArgUtils.asStringList(args.get("tileIds")));
        wanted.remove("");
        if (!wanted.isEmpty()) {
            includeData = true; // 显式点名磁贴即视为需要数据
        }

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", dash.getId());
        data.put("name", dash.getName());
        data.put("description", dash.getDescription());
        data.put("connectionId", dash.getConnectionId());
        if (dash.getFilters() != null) {
            data.put("filters", dash.getFilters());
        }

        List<Map<String, Object>> tilesOut = new ArrayList<>();
        Set<String> seenIds = new LinkedHashSet<>();
        int dataTiles = 0;
        int loaded = 0;
        // Tiles are read as a tree whatever their DTO type; a null or non-array value yields an
        // empty tiles list.
        JsonNode tiles = toTree(dash.getTiles());
        if (tiles != null && tiles.isArray()) {
            for (JsonNode tile : tiles) {
                // A tile without an id still appears in the output with id null, but it never
                // counts as a data tile and is never fetched.
                String tileId = tile.path("id").asText(null);
                String type = tile.path("type").asText("");
                String sql = tile.path("data").path("sql").asText("");
                if (tileId != null) {
                    seenIds.add(tileId);
                }
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("id", tileId);
                t.put("type", type);
                if (tile.hasNonNull("title")) {
                    t.put("title", tile.path("title").asText(""));
                }
                t.put("sql", sql);
                // Only chartType, the axes and series are summarized; any other chart config
                // fields stay out of the output.
                JsonNode chart = tile.path("chart");
                if (chart.isObject()) {
                    Map<String, Object> cfg = new LinkedHashMap<>();
                    cfg.put("chartType", chart.path("chartType").asText(""));
                    cfg.put("xAxis", chart.path("xAxis").asText(""));
                    cfg.put("yAxis", textArray(chart.path("yAxis")));
                    String seriesCol = chart.path("series").asText("");
                    if (!seriesCol.isBlank()) {
                        cfg.put("series", seriesCol);
                    }
                    t.put("chart", cfg);
                }

                // Only chart, table and kpi tiles that have both an id and non-blank SQL count
                // toward dataTiles; text and filter tiles are returned as structure only.
                boolean isDataTile = tileId != null && DATA_TILE_TYPES.contains(type) && !sql.isBlank();
                if (isDataTile) {
                    dataTiles++;
                }
                // For example, includeData true with tileIds [tile_a] fetches only tile_a.
                // Non-empty tileIds already forced includeData to true above, so includeData=false
                // only suppresses data when no ids were named.
                boolean wantThis = includeData && (wanted.isEmpty() || wanted.contains(tileId));
                if (wantThis && dataService != null && isDataTile) {
                    // A fetch failure is attached to that tile as dataError and does not stop the
                    // remaining tiles.
                    try {
                        Map<String, Object> td = dataService.getTileData(dashId, tileId, null, false);
                        t.put("data", summarizeTileData(td));
                        loaded++;
                    } catch (Exception e) {
                        Map<String, Object> err = new LinkedHashMap<>();
                        err.put("tileId", tileId);
                        err.put("error", e.getMessage());
                        t.put("dataError", err);
                        log.info("[DashboardSkill] read 磁贴取数失败 dash={} tile={}: {}", dashId, tileId, e.getMessage());
                    }
                }
                tilesOut.add(t);
            }
        }
        data.put("tiles", tilesOut);
        // Requested ids not found among the tiles are reported back so the agent can notice an id
        // that is wrong.
        List<String> unknown = wanted.stream().filter(id -> !seenIds.contains(id)).toList();
        if (!unknown.isEmpty()) {
            data.put("unknownTileIds", unknown);
        }
        // Counts every data tile left without data, whether it was filtered out, data was off, the
        // fetch failed or dataService is null. For example, 5 data tiles with tileIds naming 2
        // that load gives "Data omitted for 3 of 5".
        if (dataTiles > loaded) {
            data.put("dataHint", "Data omitted for "
                    + (dataTiles - loaded) + " of " + dataTiles
                    + " data tile(s). Call read again with tileIds=[...] to fetch data for specific tiles.");
        }
        // Added only when the current session has selected domains with at least one metric;
        // otherwise no grounding key appears.
        Map<String, Object> grounding = buildGrounding(ctx);
        if (grounding != null && !grounding.isEmpty()) {
            data.put("grounding", grounding);
        }
        return SkillResult.success("已读取看板「" + dash.getName() + "」（" + tilesOut.size() + " 个磁贴）", data);
    }

    /** refresh：强制刷新看板全部磁贴数据。 */
    private SkillResult doRefresh(Map<String, Object> args, AgentContext ctx) {
        String dashId = SkillArgUtils.asString(args, List.of("dashboardId", "id"), "").trim();
        if (dashId.isEmpty()) {
            return SkillResult.failure("refresh 需要 dashboardId");
        }
        // Checked before the dashboard lookup; refresh has no path that works without the data
        // service.
        if (dataService == null) {
            return SkillResult.failure("数据服务不可用（需要 DashboardDataService）");
        }
        DashboardDTO dash = dashboardService.getById(dashId);
        // The count returned by refreshAll is reported as-is in both the message and data.
        int n = dataService.refreshAll(dashId);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("dashboardId", dashId);
        data.put("refreshed", n);
        return SkillResult.success("已刷新看板「" + dash.getName() + "」的 " + n + " 个磁贴", data);
    }

    /**
     * 汇总单磁贴数据（来自 {@code DashboardDataService.getTileData}）：保留列 schema、行数、
     * 截断标记与缓存时点，rows 仅回 {@value #READ_SAMPLE_ROWS} 行样本，超出部分折叠并注明，
     * 防止把整张明细表塞进 Agent 上下文。
     */
    private Map<String, Object> summarizeTileData(Map<String, Object> td) {
        Map<String, Object> out = new LinkedHashMap<>();
        // These keys are copied whether or not they are present, so missing ones appear with null
        // values.
        out.put("columns", td.get("columns"));
        out.put("rowCount", td.get("rowCount"));
        out.put("truncated", td.get("truncated"));
        out.put("cachedAt", td.get("cachedAt"));
        out.put("cached", td.get("cached"));
        out.put("logviewUrl", td.get("logviewUrl"));
        // If rows is absent or is not a List, no sampleRows keys are written at all.
        Object rowsObj = td.get("rows");
        if (rowsObj instanceof List<?> rows) {
            int total = rows.size();
            if (total > READ_SAMPLE_ROWS) {
                // For example, 57 rows give the first 20, sampleTruncated true and a note ending 共
                // 57 行. The sublist is copied into a new list rather than kept as a view of the
                // original rows.
                out.put("sampleRows", new ArrayList<>(rows.subList(0, READ_SAMPLE_ROWS)));
                out.put("sampleTruncated", true);
                out.put("sampleNote", "仅返回前 " + READ_SAMPLE_ROWS + " 行（共 " + total + " 行）");
            } else {
                out.put("sampleRows", rows);
                out.put("sampleTruncated", false);
            }
        }
        return out;
    }

    /**
     * 为 read 构造语义层接地附注：把当前会话选中业务域的指标目录（id/name/unit）带上。
     * 无域、无语义库或无可用指标时返回 null。
     */
    private Map<String, Object> buildGrounding(AgentContext ctx) {
        if (semanticRepo == null || ctx == null) {
            return null;
        }
        // selectedDomains is read from the agent context; resolveSelectedDomains accepts a list or
        // a comma-separated string.
        List<String> domains = resolveSelectedDomains(ctx.get("selectedDomains"));
        if (domains.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> domainGrounding = new ArrayList<>();
        for (String domain : domains) {
            if (domain == null || domain.isBlank()) {
                continue;
            }
            // A failure for one domain is logged and skipped, so the other domains still
            // contribute metrics.
            try {
                List<MetricDefinition> metrics =
                        semanticRepo.getMetrics(domain);
                List<Map<String, Object>> metricList = new ArrayList<>();
                if (metrics != null) {
                    for (MetricDefinition m : metrics) {
                        Map<String, Object> mm = new LinkedHashMap<>();
                        mm.put("id", m.getId());
                        mm.put("name", m.getName());
                        mm.put("unit", m.getUnit());
                        metricList.add(mm);
                    }
                }
                // Domains without metrics are left out; if none remain, the method returns null
                // and read adds no grounding.
                if (metricList.isEmpty()) {
                    continue;
                }
                Map<String, Object> dg = new LinkedHashMap<>();
                dg.put("domain", domain);
                dg.put("metrics", metricList);
                domainGrounding.add(dg);
            } catch (Exception e) {
                log.info("[DashboardSkill] grounding 域 {} 加载失败: {}", domain, e.getMessage());
            }
        }
        if (domainGrounding.isEmpty()) {
            return null;
        }
        Map<String, Object> grounding = new LinkedHashMap<>();
        grounding.put("domains", domainGrounding);
        return grounding;
    }

    /** 解析当前会话选中的业务域 ID（selectedDomains 为 List 或逗号分隔串）。 */
    private List<String> resolveSelectedDomains(Object raw) {
        if (raw == null) {
            return List.of();
        }
        // List elements are stringified and trimmed, and null or blank elements are dropped.
        if (raw instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            for (Object o : list) {
                if (o != null && !String.valueOf(o).isBlank()) {
                    out.add(String.valueOf(o).trim());
                }
            }
            return out;
        }
        // For example, "sales, ,ops" gives [sales, ops]; a value of any other type gives an empty
        // list.
        if (raw instanceof String s && !s.isBlank()) {
            List<String> out = new ArrayList<>();
            for (String part : s.split(",")) {
                if (!part.isBlank()) {
                    out.add(part.trim());
                }
            }
            return out;
        }
        return List.of();
    }

    /** 执行图表 SQL；失败即抛异常，避免生成残缺图表落库。 */
    private Map<String, Object> runChartQuery(String connId, String sql) {
        // Rejects blank SQL before any call to the tool service, which also covers the blank sql
        // of an addChart edit.
        if (sql == null || sql.isBlank()) {
            throw new IllegalArgumentException("缺少 SQL");
        }
        Map<String, Object> qr = toolService.executeQuery(connId, sql);
        // Only an explicit success=false counts as failure, so a result without a success key
        // passes through. The error value, or a default text, becomes the thrown message, which
        // callers record per tile or per edit.
        if (Boolean.FALSE.equals(qr.get("success"))) {
            Object err = qr.get("error");
            throw new RuntimeException("SQL 执行失败: " + String.valueOf(err != null ? err : "未知错误"));
        }
        return qr;
    }

    /** 请求的 chartType 是否为表格类型（任一别名均视为 table）。 */
    private static boolean isTableType(String chartType) {
        if (chartType == null) {
            return false;
        }
        // For example, " Table " and "DataTable" match after trimming and lower-casing; the
        // Chinese aliases are unaffected by lower-casing.
        return TABLE_TYPE_ALIASES.contains(chartType.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * 构造一个表格（明细表）磁贴：按完整查询结果渲染，不经 ChartGeneratorSkill。适用于宽表/
     * 明细/多指标汇总。磁贴自带 SQL（query 模式）；title 为空时给默认名。
     */
    private ObjectNode buildDataTile(String connId, String sql, String title) {
        // Blank titles and the literal string "null" both get the default name; any other title is
        // trimmed.
        String finalTitle = (title == null || title.isBlank() || "null".equals(title))
                ? "数据明细表" : title.trim();
        // The tile stores only SQL and connection and no rows, so an empty query result still
        // produces a table tile.
        ObjectNode tile = mapper.createObjectNode();
        tile.put("id", genTileId());
        tile.put("type", "table");
        tile.put("title", finalTitle);
        ObjectNode dataNode = mapper.createObjectNode();
        dataNode.put("mode", "query");
        if (connId != null && !connId.isBlank()) {
            dataNode.put("connectionId", connId);
        }
        dataNode.put("sql", sql);
        tile.set("data", dataNode);
        return tile;
    }

    /**
     * 按 chartType 分流组装磁贴：表格类型直接建 table 磁贴；其余走 ChartGeneratorSkill
     * 生成图表配置再建 chart 磁贴（data 为 query 模式，保存 SQL）。
     * 空数据、图表生成失败或配置为空时抛异常，避免落库残缺磁贴。
     */
    @SuppressWarnings("unchecked")
    private ObjectNode assembleChartTile(Map<String, Object> qr, String connId, ChartSpec spec,
                                         AgentContext ctx) {
        // The table check comes before the empty-rows check, so table tiles are built even when
        // the query returned no rows, while chart tiles need at least one row.
        if (isTableType(spec.chartType())) {
            return buildDataTile(connId, spec.sql(), spec.title());
        }
        Object rowsObj = qr.get("rows");
        List<Map<String, Object>> rows = SkillArgUtils.asRowList(rowsObj);
        if (rows.isEmpty()) {
            throw new RuntimeException("查询无数据，无法生成图表");
        }
        // Only fields the caller actually set are passed on, leaving the rest for
        // ChartGeneratorSkill to infer from the rows.
        Map<String, Object> chartArgs = new LinkedHashMap<>();
        chartArgs.put("data", rows);
        if (!spec.chartType().isBlank()) {
            chartArgs.put("chartType", spec.chartType());
        }
        if (!spec.title().isBlank()) {
            chartArgs.put("title", spec.title());
        }
        if (!spec.xAxis().isBlank()) {
            chartArgs.put("xAxis", spec.xAxis());
        }
        if (!spec.yAxis().isEmpty()) {
            chartArgs.put("yAxis", spec.yAxis());
        }
        if (!spec.series().isBlank()) {
            chartArgs.put("series", spec.series());
        }
        SkillResult cr = chartGeneratorSkill.execute(chartArgs, ctx);
        if (!cr.isSuccess()) {
            throw new RuntimeException("图表生成失败: " + cr.getError());
        }
        // The generator's data must be a Map holding a non-empty config map; anything else counts
        // as a failed generation and throws.
        Object data = cr.getData();
        Map<String, Object> config = null;
        if (data instanceof Map<?, ?> m) {
            Object cfg = m.get("config");
            if (cfg instanceof Map<?, ?> cm) {
                config = (Map<String, Object>) cm;
            }
        }
        if (config == null || config.isEmpty()) {
            throw new RuntimeException("图表配置为空");
        }

        // Without a requested title, the generator's config title is used. String.valueOf turns a
        // null title there into "null", which the check below excludes, so the tile then gets no
        // title key.
        String finalTitle = !spec.title().isBlank() ? spec.title()
                : String.valueOf(config.getOrDefault("title", ""));
        ObjectNode tile = mapper.createObjectNode();
        // Each call generates a fresh id; updateTileInPlace overwrites it afterwards to keep the
        // existing id.
        tile.put("id", genTileId());
        tile.put("type", "chart");
        if (finalTitle != null && !finalTitle.isBlank() && !"null".equals(finalTitle)) {
            tile.put("title", finalTitle);
        }
        ObjectNode dataNode = mapper.createObjectNode();
        dataNode.put("mode", "query");
        if (connId != null && !connId.isBlank()) {
            dataNode.put("connectionId", connId);
        }
        dataNode.put("sql", spec.sql());
        tile.set("data", dataNode);
        // The whole generator config is stored as the tile's chart node, which read later
        // summarizes.
        tile.set("chart", mapper.valueToTree(config));
        return tile;
    }

    // ==================== 磁贴编辑辅助 ====================

    /**
     * 图表描述字段（sql/chartType/title/xAxis/yAxis/series），统一从工具入参 args 与 charts
     * 数组项解析。空串/空列表表示未指定，可由 {@link #fillBlanks} 用后备源填补，
     * 最终由 ChartGeneratorSkill 按列自动推断。
     */
    private record ChartSpec(String sql, String chartType, String title,
                             String xAxis, List<String> yAxis, String series) {
        /** xAxis / yAxis / series 是否至少指定了一项。 */
        boolean hasAxes() {
            // chartType and title are not axes; updateTileInPlace combines this check with sql and
            // chartType to tell a title-only change from a rebuild.
            return !xAxis.isBlank() || !yAxis.isEmpty() || !series.isBlank();
        }
    }

    /** 从一个图表描述 map 解析 ChartSpec（字段名沿用各入口既有 key 别名）。 */
    private static ChartSpec chartSpecOf(Map<String, Object> src) {
        // yAxis is chosen over y_axis by presence, not emptiness. Only sql is trimmed here; the
        // other strings keep their whitespace, and later checks use isBlank.
        Object yRaw = src.get("yAxis") != null ? src.get("yAxis") : src.get("y_axis");
        return new ChartSpec(
                SkillArgUtils.asString(src, List.of("sql", "query"), "").trim(),
                SkillArgUtils.asString(src, List.of("chartType", "type"), ""),
                SkillArgUtils.asString(src, List.of("title", "name"), ""),
                SkillArgUtils.asString(src, List.of("xAxis", "x_axis"), ""),
                SkillArgUtils.asStringList(yRaw),
                SkillArgUtils.asString(src, List.of("series", "seriesColumn", "series_column", "groupBy", "group_by"), ""));
    }

    /** 逐字段：primary 非空优先，否则取 fallback（用于 charts 数组项补全顶层）。 */
    private static ChartSpec fillBlanks(ChartSpec primary, ChartSpec fallback) {
        // sql is tested with isEmpty because chartSpecOf already trimmed it; the other fields are
        // tested with isBlank.
        return new ChartSpec(
                primary.sql().isEmpty() ? fallback.sql() : primary.sql(),
                primary.chartType().isBlank() ? fallback.chartType() : primary.chartType(),
                primary.title().isBlank() ? fallback.title() : primary.title(),
                primary.xAxis().isBlank() ? fallback.xAxis() : primary.xAxis(),
                primary.yAxis().isEmpty() ? fallback.yAxis() : primary.yAxis(),
                primary.series().isBlank() ? fallback.series() : primary.series());
    }

    /** dashboard.tiles 的可变 ArrayNode（不存在/非数组时返回新建数组）。 */
    private ArrayNode tilesArray(DashboardDTO dto) {
        // When getTiles already holds an ArrayNode, that same node is returned and edited
        // directly; otherwise valueToTree builds a new tree. A null or non-array value yields a
        // new empty array, so later edits find no tiles.
        JsonNode node = toTree(dto.getTiles());
        if (node instanceof ArrayNode arr) {
            return arr;
        }
        ArrayNode copy = mapper.createArrayNode();
        if (node != null && node.isArray()) {
            node.forEach(copy::add);
        }
        return copy;
    }

    /** dashboard.layout 的可变 ObjectNode（不存在/非对象时返回新建对象）。 */
    private ObjectNode layoutObject(DashboardDTO dto) {
        // The same rule applies as in tilesArray: an existing ObjectNode is edited directly, and a
        // null or non-object value yields a new empty layout.
        JsonNode node = toTree(dto.getLayout());
        if (node instanceof ObjectNode obj) {
            return obj;
        }
        ObjectNode copy = mapper.createObjectNode();
        if (node != null && node.isObject()) {
            node.fields().forEachRemaining(en -> copy.set(en.getKey(), en.getValue()));
        }
        return copy;
    }

    /** 从 tiles 数组中移除指定 id 的磁贴；返回是否实际删除。 */
    private boolean removeTile(ArrayNode tiles, String tileId) {
        // Stops at the first match, so a duplicated id needs one removeTile per copy.
        for (int i = 0; i < tiles.size(); i++) {
            JsonNode t = tiles.get(i);
            if (t != null && tileId.equals(t.path("id").asText())) {
                tiles.remove(i);
                return true;
            }
        }
        return false;
    }

    /** 把 dashboard.tiles / layout 等字段统一转为 JsonNode，供 modify 编辑。 */
    private JsonNode toTree(Object obj) {
        // JsonNode values are returned unchanged; any other object is converted by the shared
        // mapper.
        if (obj == null) {
            return null;
        }
        if (obj instanceof JsonNode jn) {
            return jn;
        }
        return mapper.valueToTree(obj);
    }

    /** 从 layout 的断点数组中移除指定磁贴的坐标项。 */
    private void removeLayoutItem(ObjectNode layout, String tileId) {
        // Each array-valued field is treated as one breakpoint's item list, and other fields are
        // left alone. Walking backwards removes every match without skipping the element that
        // shifts into a freed index.
        layout.fields().forEachRemaining(en -> {
            Object value = en.getValue();
            if (value instanceof ArrayNode arr) {
                for (int i = arr.size() - 1; i >= 0; i--) {
                    if (tileId.equals(arr.get(i).path("i").asText())) {
                        arr.remove(i);
                    }
                }
            }
        });
    }

    /**
     * 调整指定磁贴在 12 列网格布局中的坐标；x/y/w/h 为 null 的维度保持不变。
     * 磁贴在每个断点数组里各有一条 layout item ({@code i}=tileId)，逐条原地改写即可。
     *
     * @return 是否至少命中并改写了一条 layout item（磁贴不在布局中返回 false）
     */
    private static boolean resizeLayoutItem(ObjectNode layout, String tileId,
                                            Integer x, Integer y, Integer w, Integer h) {
        // A one-element array lets the lambda set the flag, since locals captured by a lambda must
        // be effectively final.
        boolean[] hit = {false};
        layout.fields().forEachRemaining(en -> {
            Object value = en.getValue();
            if (value instanceof ArrayNode arr) {
                for (JsonNode item : arr) {
                    if (item instanceof ObjectNode obj && tileId.equals(obj.path("i").asText())) {
                        // Clamping keeps x and y at 0 or more, w between 1 and 12, and h at 1 or
                        // more. For example, w=20 becomes 12, w=0 becomes 1 and x=-3 becomes 0.
                        if (x != null) obj.put("x", Math.max(0, x));
                        if (y != null) obj.put("y", Math.max(0, y));
                        if (w != null) obj.put("w", Math.min(12, Math.max(1, w)));
                        if (h != null) obj.put("h", Math.max(1, h));
                        // Every matching item in every breakpoint array gets the same values.
                        hit[0] = true;
                    }
                }
            }
        });
        return hit[0];
    }

    /** 更新指定磁贴的标题；返回是否命中。 */
    private boolean updateTileTitle(ArrayNode tiles, String tileId, String newTitle) {
        // Only ObjectNode tiles can be edited; the first one with a matching id is changed.
        for (JsonNode t : tiles) {
            if (t instanceof ObjectNode obj && tileId.equals(obj.path("id").asText())) {
                obj.put("title", newTitle);
                return true;
            }
        }
        return false;
    }

    /**
     * 原地改写一个磁贴。
     * <p>
     * 就地替换 tiles 数组元素：磁贴 id 与 layout item（grid 坐标）保持不变。
     * <ul>
     *   <li>仅改 title、未带 sql/轴/chartType：不重查询，直接原地改标题。</li>
     *   <li>否则：未给 sql 时沿用磁贴现有 SQL，重新查询并重建磁贴；chartType/title 缺省沿用现状，
     *       轴字段仅在 SQL 未变时沿用现状。</li>
     * </ul>
     *
     * @return 查询结果（供调用方预热缓存）；仅改标题时返回 null
     */
    private Map<String, Object> updateTileInPlace(ArrayNode tiles, String tileId,
                                                  Map<String, Object> edit, String connId,
                                                  AgentContext ctx) {
        int idx = indexOfTile(tiles, tileId);
        if (idx < 0) {
            throw new IllegalArgumentException("磁贴不存在: " + tileId);
        }
        JsonNode old = tiles.get(idx);
        // Uses the same key aliases as create and addChart, so an edit item can carry any chart
        // field.
        ChartSpec req = chartSpecOf(edit);

        // 既无 sql 也无轴/chartType：视为仅改标题，原地改写返回（不重查询）。
        if (req.sql().isEmpty() && req.chartType().isBlank() && !req.hasAxes()) {
            // An edit that carries nothing at all fails instead of silently doing nothing.
            if (req.title().isBlank()) {
                throw new IllegalArgumentException(
                        "updateTile 需要 sql / chartType / xAxis / yAxis / series / title 至少一项: " + tileId);
            }
            updateTileTitle(tiles, tileId, req.title());
            return null;
        }

        // 取数语句：仅当显式传了 sql 才改写；缺省保留磁贴现有 SQL。
        String oldSql = old.path("data").path("sql").asText("");
        // An omitted sql reuses the tile's stored SQL, so a chartType-only or axes-only edit still
        // re-runs the current query.
        String sql = req.sql().isEmpty() ? oldSql : req.sql();
        if (sql.isBlank()) {
            throw new IllegalArgumentException("磁贴无 SQL，updateTile 需显式给 sql: " + tileId);
        }
        // 改了 SQL 时结果列可能整体变化，不继承旧轴字段，交由 ChartGeneratorSkill 按新结果列推断。
        boolean sqlChanged = !sql.equals(oldSql);
        // 逐字段显式非空优先；否则 chartType/title 沿用现状，轴字段仅在 sql 未变时沿用现状。
        String chartType = !req.chartType().isBlank() ? req.chartType() : currentChartType(old);
        // The title falls back to the old one; if the old tile had none, the generator's config
        // title is used in assembleChartTile.
        String title = !req.title().isBlank() ? req.title() : old.path("title").asText("");
        // For example, take a tile with sql A and xAxis ds, edited with {chartType: line}. sql
        // stays A and sqlChanged is false, so ds, the old yAxis and series carry over and only the
        // type changes. With the edit {sql: B}, the axes start blank and are inferred from B's
        // columns.
        String xAxis = !req.xAxis().isBlank() ? req.xAxis()
                : (sqlChanged ? "" : old.path("chart").path("xAxis").asText(""));
        List<String> yAxis = !req.yAxis().isEmpty() ? req.yAxis()
                : (sqlChanged ? List.of() : textArray(old.path("chart").path("yAxis")));
        String series = !req.series().isBlank() ? req.series()
                : (sqlChanged ? "" : old.path("chart").path("series").asText(""));

        // The rebuild runs on the old tile's own connectionId if it had one, otherwise on the
        // connection resolved for this modify call; carryOverTileData keeps that connectionId in data.
        String oldConnId = old.path("data").path("connectionId").asText("");
        String tileConnId = oldConnId.isBlank() ? connId : oldConnId;
        // A failure here or in assembly throws before tiles.set, so the old tile stays in place
        // and modify records the failure.
        Map<String, Object> qr = runChartQuery(tileConnId, sql);
        ObjectNode rebuilt = assembleChartTile(qr, tileConnId,
                new ChartSpec(sql, chartType, title, xAxis, yAxis, series), ctx);
        // 保留 id 与交互联动配置；data 内 ttl/cacheKey/connectionId 继承自旧磁贴。
        rebuilt.put("id", tileId);
        // Interaction settings are reattached as the old node, so the rebuild keeps them.
        if (old.has("interactions")) {
            rebuilt.set("interactions", old.get("interactions"));
        }
        // Runs after assembly, so the old ttl, cacheKey and connectionId overwrite whatever
        // assembleChartTile put in data.
        carryOverTileData(old, rebuilt);
        // Replacing at the same index keeps the tile order. The layout is untouched and stays
        // bound to the unchanged id, so the grid position is kept.
        tiles.set(idx, rebuilt);
        return qr;
    }

    /** 原磁贴当前的展示类型（表格磁贴为 table，其余取 chart.chartType）。 */
    private static String currentChartType(JsonNode tile) {
        // Returning table for table tiles sends the rebuild through isTableType again, so a table
        // stays a table unless a chartType is given.
        if ("table".equals(tile.path("type").asText(""))) {
            return "table";
        }
        return tile.path("chart").path("chartType").asText("");
    }

    /** 把 old.data 中的 ttl/cacheKey/connectionId 继承到重建磁贴的 data。 */
    private static void carryOverTileData(JsonNode old, ObjectNode rebuilt) {
        JsonNode oldData = old.path("data");
        // Both builders always create an object data node; keys that are absent or null in the old
        // data are not copied.
        if (rebuilt.get("data") instanceof ObjectNode data) {
            for (String key : List.of("ttl", "cacheKey", "connectionId")) {
                if (oldData.hasNonNull(key)) {
                    data.set(key, oldData.get(key));
                }
            }
        }
    }

    /** 从 JsonNode 数组抽取非空文本列表（null/非数组返回空列表）。 */
    private static List<String> textArray(JsonNode node) {
        if (node != null && node.isArray()) {
            List<String> out = new ArrayList<>();
            // Blank entries are dropped; a missing node from path is not an array and gives an
            // empty list.
            node.forEach(n -> {
                String s = n.asText("");
                if (!s.isBlank()) {
                    out.add(s);
                }
            });
            return out;
        }
        return List.of();
    }

    /** 返回指定磁贴在 tiles 数组中的下标；不存在返回 -1。 */
    private static int indexOfTile(ArrayNode tiles, String tileId) {
        // Matches on the id text and returns the first hit, consistent with removeTile and
        // updateTileTitle.
        for (int i = 0; i < tiles.size(); i++) {
            JsonNode t = tiles.get(i);
            if (t != null && tileId.equals(t.path("id").asText())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 把 modify 中得到的各磁贴查询结果逐个写入缓存；dataService 不可用或无结果时跳过，
     * 单个失败只记日志。
     */
    private void seedCaches(String dashId, Map<String, Map<String, Object>> seeds) {
        if (dataService == null || seeds.isEmpty()) {
            return;
        }
        // Each seed is attempted on its own, so one failure does not block the others.
        for (Map.Entry<String, Map<String, Object>> en : seeds.entrySet()) {
            try {
                dataService.seedCache(dashId, en.getKey(), en.getValue());
            } catch (Exception e) {
                log.warn("[DashboardSkill] modify 预热缓存失败 dash={} tile={}: {}",
                        dashId, en.getKey(), e.getMessage());
            }
        }
    }

    /** connectionId 取值：args → 回退 fallback → context。 */
    private String resolveConnectionId(Map<String, Object> args, AgentContext ctx, String fallback) {
        // connection is accepted as an alias. create passes no fallback and goes straight from
        // args to the context; the result may be null when nothing is set.
        String fromArgs = SkillArgUtils.asString(args, List.of("connectionId", "connection"), "").trim();
        if (!fromArgs.isEmpty()) {
            return fromArgs;
        }
        if (fallback != null && !fallback.isBlank()) {
            return fallback;
        }
        return ctx != null ? ctx.getConnectionId() : null;
    }

    private String genTileId() {
        // Produces "tile_" plus 12 hex characters from a random UUID, 17 characters in all;
        // uniqueness within a dashboard is not checked here.
        return "tile_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    private static String abbreviate(String s) {
        if (s == null) {
            return "";
        }
        // Runs of whitespace collapse to single spaces; anything over 60 characters becomes the
        // first 57 plus "...", exactly 60 in total.
        String t = s.trim().replaceAll("\\s+", " ");
        return t.length() <= 60 ? t : t.substring(0, 57) + "...";
    }

    // ==================== JSON Schema 构造（供 toToolDefinition 组装工具参数定义）====================

    /** object 数组 schema：items 为单个磁贴/编辑项的结构化定义。 */
    private static Map<String, Object> arraySchema(Map<String, Object> itemSchema, String description) {
        // The item schema is embedded as-is, so chartItemSchema and editItemSchema fully define
        // the element structure.
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "array");
        schema.put("description", description);
        schema.put("items", itemSchema);
        return schema;
    }

    /** string 数组 schema（yAxis / tileIds 等列表字段）。 */
    private static Map<String, Object> stringArraySchema(String description) {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "array");
        schema.put("description", description);
        // Elements are plain strings; the caller's description explains what the strings name.
        schema.put("items", Map.of("type", "string"));
        return schema;
    }

    /** 单个图表 object（create.charts 数组项）。 */
    private static Map<String, Object> chartItemSchema() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("sql", strProp("SQL that produces this chart's data (prefer aggregation, avoid huge result sets)"));
        props.put("chartType", strProp("Chart type hint (bar/line/area/pie/scatter/...); auto-selected when omitted. "
                + "For wide/detail/multi-metric summary tables use table (full-table render, no column "
                + "truncation, avoids multiple metrics being squeezed into 3 columns)"));
        props.put("title", strProp("Chart title (strongly recommended; use a business name like "
                + "\"Top 15 Projects by Blob Storage\"; if blank it is mechanically derived from column names, which reads poorly)"));
        props.put("xAxis", strProp("X-axis field name (single category/time column); auto-inferred when omitted"));
        props.put("yAxis", stringArraySchema("Y-axis numeric column names (array length = series count); pass "
                + "explicitly when the result has more than 3 numeric columns — auto-inference keeps only the first 3"));
        props.put("series", strProp("Split-by dimension column when the SQL groups by two dimensions "
                + "(e.g. GROUP BY ds, project_name → xAxis=ds, yAxis=[cnt], series=project_name). "
                + "Without it the values of that second dimension are summed into a single line, silently "
                + "losing it. Auto-inferred when the shape is unambiguous; pass \"-\" to force a single "
                + "aggregated line"));
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", "object");
        item.put("properties", props);
        // sql is the only required field of each chart item; the other fields are inferred when
        // omitted.
        item.put("required", List.of("sql"));
        return item;
    }

    /** 单个 modify 编辑 object（op + 各操作所需字段）。 */
    private static Map<String, Object> editItemSchema() {
        Map<String, Object> opProp = new LinkedHashMap<>();
        opProp.put("type", "string");
        // The enum is taken from EDIT_OPS, so the published ops match that list; the switch in
        // doModify must handle each one.
        opProp.put("enum", EDIT_OPS);
        opProp.put("description", "Edit operation type. updateTile edits an existing tile in place "
                + "(keeps its tile id and grid position) — prefer it over removeTile+addChart when fixing "
                + "a tile's SQL/axes. resizeTile moves/resizes a tile on the 12-column grid. setSchedule "
                + "sets the dashboard's refresh cron and/or cache TTL");
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("op", opProp);
        props.put("tileId", strProp("Target tile id (for removeTile/updateTitle/updateTile)"));
        props.put("name", strProp("New dashboard name (for rename)"));
        // addChart 的图表标题同样取自 edit.title，描述中强调业务命名、勿留空。
        props.put("title", strProp("New title (for updateTitle/updateTile) or chart title (for addChart; "
                + "strongly recommend a business name, if blank it is mechanically derived from column names)"));
        props.put("sql", strProp("Chart SQL (for addChart, or for updateTile to replace the tile's SQL; "
                + "omit on updateTile to keep the current SQL)"));
        props.put("chartType", strProp("Chart type hint (for addChart/updateTile); for wide/detail/"
                + "multi-metric summary tables use table (full-table render, no column truncation)"));
        props.put("xAxis", strProp("X-axis field name (for addChart/updateTile); auto-inferred when omitted"));
        props.put("yAxis", stringArraySchema("Y-axis numeric column names (for addChart/updateTile); pass "
                + "explicitly when the result has more than 3 numeric columns — auto-inference keeps only the first 3"));
        props.put("series", strProp("Split-by dimension column (for addChart/updateTile) when the SQL groups "
                + "by two dimensions — e.g. GROUP BY ds, project_name → xAxis=ds, yAxis=[cnt], series=project_name. "
                + "Use it to fix a tile whose second dimension is being summed away into one line; pass \"-\" "
                + "to turn the split off"));
        props.put("x", intProp("Grid column of the tile's left edge, 0-11 (for resizeTile)"));
        props.put("y", intProp("Grid row of the tile's top edge, 0-based (for resizeTile)"));
        props.put("w", intProp("Tile width in grid columns, 1-12 — 12 = full width (for resizeTile)"));
        props.put("h", intProp("Tile height in grid rows (for resizeTile); a chart usually needs 8+"));
        props.put("cron", strProp("Refresh cron expression (for setSchedule), e.g. \"0 0 8 * * ?\" for 08:00 "
                + "daily; pass \"-\" to remove the schedule"));
        props.put("ttl", intProp("Tile cache TTL in seconds (for setSchedule); data older than this is refetched "
                + "in the background. Default 3600"));
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", "object");
        item.put("properties", props);
        // Only op is required by the schema; fields required by a specific op are checked in
        // doModify.
        item.put("required", List.of("op"));
        return item;
    }

    private static Map<String, Object> strProp(String description) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", "string");
        p.put("description", description);
        return p;
    }

    private static Map<String, Object> intProp(String description) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", "integer");
        p.put("description", description);
        return p;
    }

    /** 读取首个存在的整数候选键（数字或数字字符串）；全无返回 null。 */
    private static Integer intOrNull(Map<String, Object> src, String... keys) {
        // Keys are tried in order and the first usable value wins; a non-numeric string falls
        // through to the next key. Numbers truncate via intValue, and strings parse as a double
        // before the cast, so "7.9" gives 7 and "1e2" gives 100.
        for (String k : keys) {
            Object v = src.get(k);
            if (v != null) {
                if (v instanceof Number n) {
                    return n.intValue();
                }
                String s = String.valueOf(v).trim();
                if (!s.isEmpty()) {
                    try {
                        return (int) Double.parseDouble(s);
                    } catch (NumberFormatException ignored) {
                        // 非数字，继续试下一个键
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Map<String, Object> toToolDefinition() {
        // Builds the function-tool shape: type, then a function object with name, description and
        // a JSON-schema parameters object.
        Map<String, Object> tool = new LinkedHashMap<>();
        tool.put("type", "function");

        Map<String, Object> function = new LinkedHashMap<>();
        function.put("name", getName());
        function.put("description", getDescription());

        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();

        for (SkillParameter p : getParameters()) {
            Map<String, Object> prop;
            // 嵌套参数（array/object）优先使用 jsonSchema，保留 items 等完整结构定义。
            if (p.getJsonSchema() != null) {
                // The schema map is copied, so adding a description does not change the
                // parameter's own schema; a description already in the schema takes precedence.
                prop = new LinkedHashMap<>(p.getJsonSchema());
                if (!prop.containsKey("description") && p.getDescription() != null) {
                    prop.put("description", p.getDescription());
                }
            } else {
                // Scalar parameters are described by type and description, plus enum values when
                // any exist, which applies to action.
                prop = new LinkedHashMap<>();
                prop.put("type", p.getType());
                if (p.getDescription() != null) {
                    prop.put("description", p.getDescription());
                }
                if (p.getEnumValues() != null && !p.getEnumValues().isEmpty()) {
                    prop.put("enum", p.getEnumValues());
                }
            }
            properties.put(p.getName(), prop);
            // Only parameters marked required are listed; with the parameters shown that is just
            // action.
            if (p.isRequired()) {
                required.add(p.getName());
            }
        }

        parameters.put("properties", properties);
        // The required key is left out entirely when no parameter is required.
        if (!required.isEmpty()) {
            parameters.put("required", required);
        }
        function.put("parameters", parameters);

        tool.put("function", function);
        return tool;
    }
}
