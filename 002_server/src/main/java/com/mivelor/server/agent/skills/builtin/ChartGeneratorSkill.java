/*
 * Turns tabular rows into a chart configuration for the generateChart skill. It normalizes the
 * requested chart type, takes rows from inline arguments, a stored query result or the session's
 * last query, then infers and validates the axes before building the config. Rejected calls come
 * back as failed SkillResults with an error code and hints, so the model can retry with corrected
 * arguments. When no numeric Y column exists and none was asked for, rows are collapsed into
 * per-category counts, and long-format rows may be split into series by a spare non-numeric
 * column. The payload holds the config, its pretty-printed JSON and the rows, and it is saved
 * through IntermediateStore when a session exists. The three services are optional: each feature
 * that needs one is skipped or fails when that service is null.
 */
package com.mivelor.server.agent.skills.builtin;

import com.aliyun.odps.agentic.tool.SkillParameter;
import com.aliyun.odps.agentic.tool.SkillResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.IntermediateStore;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 图表生成技能
 * 根据查询结果数据生成图表配置
 * 支持中英文图表类型别名
 */
public class ChartGeneratorSkill implements Skill {

    private static final Logger log = LoggerFactory.getLogger(ChartGeneratorSkill.class);

    // ==================== 类型定义 ====================

    private static final List<String> SUPPORTED_CHARTS = Arrays.asList(
            "bar", "line", "area", "pie", "donut", "scatter", "horizontalBar",
            "radar", "bar3d", "scatter3d", "surface3d",
            "combo", "bubble", "kpi", "histogram", "boxplot",
            "waterfall", "sankey", "treemap", "funnel", "heatmap"
    );

    // ==================== 图表类型别名映射 ====================

    /**
     * 中文别名 / 英文别名 → 标准类型。
     * 支持中英文混合输入，提升 LLM 容错率。
     */
    private static final Map<String, String> CHART_TYPE_ALIASES = Map.ofEntries(
            // 中文别名
            Map.entry("柱状图", "bar"), Map.entry("柱图", "bar"), Map.entry("条形图", "bar"), Map.entry("条形", "bar"),
            Map.entry("bar chart", "bar"),
            Map.entry("折线图", "line"), Map.entry("折线", "line"), Map.entry("线图", "line"),
            Map.entry("线形图", "line"), Map.entry("line chart", "line"),
            Map.entry("面积图", "area"), Map.entry("面积", "area"), Map.entry("area chart", "area"),
            Map.entry("饼图", "pie"), Map.entry("饼状图", "pie"), Map.entry("圆形图", "pie"), Map.entry("pie chart", "pie"),
            Map.entry("环形图", "donut"), Map.entry("圆环图", "donut"), Map.entry("甜甜圈图", "donut"),
            Map.entry("donut chart", "donut"),
            Map.entry("散点图", "scatter"), Map.entry("散点", "scatter"), Map.entry("点图", "scatter"),
            Map.entry("scatter chart", "scatter"),
            Map.entry("雷达图", "radar"), Map.entry("蜘蛛图", "radar"), Map.entry("radar chart", "radar"),
            Map.entry("heatmap3d", "surface3d"), Map.entry("3d热力图", "surface3d"),
            Map.entry("3D热力图", "surface3d"), Map.entry("三维热力图", "surface3d"),
            Map.entry("水平柱状图", "horizontalBar"), Map.entry("横向柱状图", "horizontalBar"),
            Map.entry("水平条形图", "horizontalBar"),
            Map.entry("组合图", "combo"), Map.entry("双轴图", "combo"), Map.entry("combo chart", "combo"),
            Map.entry("气泡图", "bubble"), Map.entry("bubble chart", "bubble"),
            Map.entry("指标卡", "kpi"), Map.entry("kpi卡", "kpi"), Map.entry("KPI卡", "kpi"),
            Map.entry("直方图", "histogram"), Map.entry("histogram chart", "histogram"),
            Map.entry("箱线图", "boxplot"), Map.entry("箱型图", "boxplot"), Map.entry("box plot", "boxplot"),
            Map.entry("瀑布图", "waterfall"), Map.entry("waterfall chart", "waterfall"),
            Map.entry("桑基图", "sankey"), Map.entry("sankey chart", "sankey"),
            Map.entry("矩形树图", "treemap"), Map.entry("树图", "treemap"),
            Map.entry("漏斗图", "funnel"), Map.entry("funnel chart", "funnel"),
            Map.entry("热力图", "heatmap"), Map.entry("heatmap chart", "heatmap"),
            // LLM 常见变体拼写（camelCase / snake_case / kebab-case）—— 防止走默认走错
            // groupedBar / groupedbar 视为 bar 别名（占位，真正的语义在 execute() 处识别）
            Map.entry("groupedBar", "bar"), Map.entry("groupedbar", "bar"),
            Map.entry("grouped_bar", "bar"), Map.entry("grouped-bar", "bar"),
            Map.entry("stackedBar", "bar"), Map.entry("stackedbar", "bar"),
            Map.entry("stacked_bar", "bar"), Map.entry("stacked-bar", "bar")
    );

    /** 别名语义：LLM 用 groupedBar 表达"多列并列" / 用 stackedBar 表达"多列堆叠"。
     *  未显式传 stacked 时，别名语义决定 stacked 取值。 */
    private enum BarAliasMode { NONE, GROUPED, STACKED }

    /**
     * 预构建大小写不敏感的标准类型查找表。
     * 先读字面匹配，再查小写。
     */
    private static final Map<String, String> SUPPORTED_CHART_LOOKUP = buildSupportedChartLookup();

    /**
     * Registers every supported type under its exact spelling and under its Locale.ROOT lowercase
     * spelling, so camelCase names resolve from any casing. For example, horizontalBar is
     * reachable as both horizontalBar and horizontalbar, while all-lowercase types simply map to
     * themselves twice. The map is wrapped unmodifiable because it is static state shared by every
     * call.
     */
    private static Map<String, String> buildSupportedChartLookup() {
        Map<String, String> lookup = new LinkedHashMap<>();
        for (String chartType : SUPPORTED_CHARTS) {
            lookup.put(chartType, chartType);
            lookup.put(chartType.toLowerCase(Locale.ROOT), chartType);
        }
        return Collections.unmodifiableMap(lookup);
    }

    /**
     * Resolves a requested type in four lookups and stops at the first hit: alias exact, alias
     * lowercased, supported exact, supported lowercased. Aliases go first so spellings like
     * groupedBar map to bar. Null, blank or unmatched input returns bar, with a warning in the
     * unmatched case. Example: "Stacked_Bar" misses the exact alias, lowercases to stacked_bar and
     * returns bar; "HorizontalBar" misses both alias lookups and the exact supported lookup, then
     * horizontalbar returns horizontalBar.
     */
    private String normalizeChartType(String chartType) {
        if (chartType == null || chartType.isBlank()) {
            return "bar";
        }
        String raw = chartType.trim();
        String lowered = raw.toLowerCase(Locale.ROOT);

        // 1) 别名表命中（groupedBar / stackedBar / 柱状图 等）
        String fromAlias = CHART_TYPE_ALIASES.get(raw);
        if (fromAlias != null) return fromAlias;
        fromAlias = CHART_TYPE_ALIASES.get(lowered);
        if (fromAlias != null) return fromAlias;

        // 2) 标准类型（兼容大小写；camelCase 已在支持表中）
        String canonical = SUPPORTED_CHART_LOOKUP.get(raw);
        if (canonical != null) return canonical;
        canonical = SUPPORTED_CHART_LOOKUP.get(lowered);
        if (canonical != null) return canonical;

        // 3) 兜底：未知类型 → bar
        log.warn("[ChartGenerator] Unknown chart type '{}', defaulting to 'bar'", chartType);
        return "bar";
    }

    /** 返回走 groupedBar/stackedBar alias 的语义标识。非 bar 别名返回 NONE。 */
    private BarAliasMode detectBarAliasMode(String rawChartType) {
        // Reads the raw argument, not the normalized type, because normalization has already
        // collapsed groupedBar and stackedBar into plain bar. Underscores, hyphens and spaces are
        // stripped after lowercasing, so grouped_bar, Grouped-Bar and "stacked bar" all compare
        // equal to the two keywords.
        if (rawChartType == null || rawChartType.isBlank()) return BarAliasMode.NONE;
        String lowered = rawChartType.trim().toLowerCase(Locale.ROOT)
                .replace("_", "").replace("-", "").replace(" ", "");
        if (lowered.equals("groupedbar")) return BarAliasMode.GROUPED;
        if (lowered.equals("stackedbar")) return BarAliasMode.STACKED;
        return BarAliasMode.NONE;
    }

    // ==================== 服务依赖 ====================

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Optional collaborators that the no-argument constructor leaves null. workspaceService is
     * used only to reload archived rows of the previous query, sessionManager only to resolve
     * queryResultId, and intermediateStore only to persist the payload and issue a chartRef.
     */
    private final WorkspaceService workspaceService;
    private final SessionManager sessionManager;
    private final IntermediateStore intermediateStore;

    /**
     * Without services, any queryResultId request fails with CHART_QUERY_RESULT_NOT_FOUND. The
     * previous-query fallback uses the rows held in the context, and successful results carry no
     * outputPath or chartRef.
     */
    public ChartGeneratorSkill() {
        this(null, null, null);
    }

    public ChartGeneratorSkill(WorkspaceService workspaceService, SessionManager sessionManager,
                               IntermediateStore intermediateStore) {
        this.workspaceService = workspaceService;
        this.sessionManager = sessionManager;
        this.intermediateStore = intermediateStore;
    }

    @Override
    public String getName() {
        return "generateChart";
    }

    @Override
    public String getDescription() {
        return "Generate chart configuration from query result data";
    }

    @Override
    public SkillParameter[] getParameters() {
        // chartType is the only required parameter and is offered as an enumeration of
        // SUPPORTED_CHARTS. execute still accepts the alias spellings and falls back to bar for
        // anything else. The other parameters are optional because execute infers missing axes and
        // derives a title.
        return new SkillParameter[]{
                SkillParameter.enumeration("chartType",
                        "Chart type. For multi-column comparison use chartType=bar (grouped side-by-side, stacked=false default) "
                                + "or chartType=horizontalBar. Put all numeric columns in yAxis array (horizontalBar also supports multi-series)",
                        true, SUPPORTED_CHARTS),
                // title: 模型经常跳过，后端 execute() 会从 chartType+xAxis+yAxis 派生 fallback title，因此标记 optional。
                SkillParameter.string("title", "Chart title", false),
                // xAxis/yAxis/series/stacked 都标 optional：缺省时后端会推断或校验
                // （如缺 xAxis 自动用第一个字段、缺 yAxis 自动推断数值列）。
                SkillParameter.string("xAxis", "X-axis field name (single field, category/time dimension; do NOT concat multiple numeric columns into this parameter)",
                        false),
                SkillParameter.string("yAxis", "Y-axis field name(s). Prefer JSON array like [\"col1\",\"col2\"]; also accepts comma-separated string like \"col1,col2\". "
                        + "For multi-column comparison put all numeric columns in the array (array length = series count).", false),
                SkillParameter.string("zAxis", "Z-axis field name (for 3D charts)", false),
                SkillParameter.string("series", "Split-by dimension column for long-format data. "
                        + "When the SQL groups by two dimensions (e.g. GROUP BY ds, project_name) put the second one here: "
                        + "each of its values becomes its own series. Omit it and rows sharing an X value get summed into one point, "
                        + "silently losing that dimension. Auto-inferred when omitted and the shape is unambiguous; "
                        + "pass \"-\" to force a single aggregated series. Requires a single yAxis column and applies to "
                        + "bar/line/area/horizontalBar/combo/radar only", false),
                inlineDataParameter(),
                SkillParameter.string("queryResultId",
                        "The resultRef UUID returned by executeQuery. Reads that exact complete result; not an ODPS instanceId. "
                                + "Use instead of inline data. The returned chartRef can be passed to aigc.insertChart.", false),
                SkillParameter.bool("showLegend", "Whether to show legend", false),
                SkillParameter.bool("stacked",
                        "Whether to stack series (multi-yAxis default false = grouped side-by-side)",
                        false)
        };
    }

    /**
     * data is built with the plain constructor plus a hand-written JSON Schema describing an array
     * of objects, where each element is one row keyed by column name.
     */
    private static SkillParameter inlineDataParameter() {
        SkillParameter data = new SkillParameter("data", "array",
                "Inline data as JSON array of objects, e.g. [{\"name\":\"A\",\"value\":1}]. Auto-infers xAxis/yAxis when provided",
                false);
        // 用 LinkedHashMap 保持 JSON Schema 字段顺序（type 在前、items 在后）
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "array");
        schema.put("items", Map.of("type", "object"));
        data.setJsonSchema(schema);
        return data;
    }

    /**
     * Runs a fixed sequence: read and normalize arguments, pick the row source, infer missing
     * axes, validate fields, then either swap horizontalBar axes or fall back to category counts.
     * After that it derives a title, chooses a series column, and builds, serializes and persists
     * the payload. Every early return goes through buildFailure. Validation runs after inference,
     * so an inferred axis is checked exactly like an explicit one.
     */
    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // camelCase and snake_case keys are both read for the chart type and the axes, and bar is
        // passed as the default type.
        String rawChartType = SkillArgUtils.asString(args, List.of("chartType", "chart_type"), "bar");
        String chartType = normalizeChartType(rawChartType);
        // The alias mode comes from the raw string because normalizeChartType has already mapped
        // groupedBar and stackedBar to bar.
        BarAliasMode barAliasMode = detectBarAliasMode(rawChartType);
        String title = SkillArgUtils.asString(args, List.of("title", "chartTitle", "chart_title"), null);
        String xAxis = SkillArgUtils.sanitizeFieldName(
                SkillArgUtils.asString(args, List.of("xAxis", "x_axis"), null));
        // yAxis is kept as a raw object because it may arrive as a list, a JSON array string, a
        // comma-separated string or a list of objects. getAliasedValue returns the first key that
        // is present with a non-null value.
        Object yAxisRaw = getAliasedValue(args, List.of("yAxis", "y_axis"));

        // 多序列：parseYAxisValue 保持解析顺序并去重。
        List<String> yAxes = parseYAxisValue(yAxisRaw);
        // 标记 LLM 是否明确传了 yAxis（影响 inferYAxis 自动推断后的语义：
        // 没传 → 工具默认按 X 轴分类计数出图；明确传了非数值列 → 校验失败强制修正）。
        boolean explicitYAxisRequested = !yAxes.isEmpty();

        String zAxis = SkillArgUtils.sanitizeFieldName(
                SkillArgUtils.asString(args, List.of("zAxis", "z_axis"), null));
        // series：显式可选的透视字段（同时接受 seriesColumn/group_by 别名）
        String series = SkillArgUtils.sanitizeFieldName(SkillArgUtils.asString(args,
                List.of("series", "seriesColumn", "series_column", "groupBy", "group_by"), null));
        // showLegend defaults to true and stacked to false; a bar alias can then override stacked
        // when the caller passed no stacked value.
        boolean showLegend = SkillArgUtils.asBoolean(args.get("showLegend"), true);
        boolean stacked = SkillArgUtils.asBoolean(args.get("stacked"), false);

        // groupedBar / stackedBar alias 的"并列/堆叠"语义：
        // 用户没显式传 stacked 时跟随别名；显式传则尊重 LLM，但提示矛盾。
        boolean userPassedStacked = args.containsKey("stacked") && args.get("stacked") != null;
        if (!userPassedStacked) {
            if (barAliasMode == BarAliasMode.GROUPED) {
                stacked = false;
            } else if (barAliasMode == BarAliasMode.STACKED) {
                stacked = true;
            }
        } else if (barAliasMode == BarAliasMode.GROUPED && stacked) {
            log.warn("[ChartGenerator] groupedBar alias with stacked=true is contradictory; "
                    + "honoring explicit stacked=true (use chartType=stackedBar to express intent)");
        } else if (barAliasMode == BarAliasMode.STACKED && !stacked) {
            log.warn("[ChartGenerator] stackedBar alias with stacked=false is contradictory; "
                    + "honoring explicit stacked=false (use chartType=groupedBar to express intent)");
        }

        // 1. 获取数据源：显式内联 data 或持久化查询结果。
        List<Map<String, Object>> data = SkillArgUtils.asRowList(
                args.getOrDefault("data",
                        args.getOrDefault("dataSource",
                                args.getOrDefault("rows", args.get("chartData")))));
        // queryResultId is read only under its camelCase key, unlike the axis arguments.
        String queryResultId = SkillArgUtils.asString(args.get("queryResultId"), null);
        Map<String, Object> sourceResult = null;

        // The previous-query fallback below checks queryResultId only for null, so a blank
        // queryResultId skips both this block and that fallback.
        if (queryResultId != null && !queryResultId.isBlank()) {
            // Inline rows and a queryResultId together are rejected rather than one of them being
            // chosen.
            if (!data.isEmpty()) {
                return buildFailure("Use either queryResultId or inline data, not both.",
                        "CHART_SOURCE_AMBIGUOUS", Map.of());
            }
            // Stored results are looked up by session id, so a missing session manager, context or
            // session id ends the request here.
            if (sessionManager == null || context == null || context.getSessionId() == null) {
                return buildFailure("A session is required to resolve queryResultId.",
                        "CHART_QUERY_RESULT_NOT_FOUND", Map.of());
            }
            try {
                sourceResult = sessionManager.readQueryResult(context.getSessionId(), queryResultId);
            } catch (IllegalArgumentException e) {
                return buildFailure(e.getMessage(), "CHART_QUERY_RESULT_NOT_FOUND", Map.of());
            }
            if (sourceResult == null) {
                return buildFailure("Query result not found. Use the resultRef returned by executeQuery, not its instanceId.",
                        "CHART_QUERY_RESULT_NOT_FOUND", Map.of());
            }
            // The stored rows replace the empty inline data; sql, truncated and totalRowCount from
            // the same result are copied into the payload near the end.
            data = SkillArgUtils.asRowList(sourceResult.get("rows"));
        }
        // The last entry of previousQueryResults is taken as the most recent query. Its rows come
        // from the workspace archive when available, otherwise from the context entry itself. If
        // neither yields a List, data stays empty and the validation below reports it.
        if (data.isEmpty() && queryResultId == null && context != null) {
            // 未传 data 时回退到上一条查询结果（优先读取归档的完整行）。
            Object prevResults = context.get("previousQueryResults");
            if (prevResults instanceof List && !((List<?>) prevResults).isEmpty()) {
                List<Map<String, Object>> queryResults = (List<Map<String, Object>>) prevResults;
                Map<String, Object> lastResult = queryResults.get(queryResults.size() - 1);
                Object rows = resolveQueryRowsFromArchive(context, lastResult);
                if (rows instanceof List) {
                    data = SkillArgUtils.asRowList(rows);
                    log.debug("[ChartGenerator] Using last query result (index {})", queryResults.size() - 1);
                }
            }
        }

        // 2. 推断缺失轴
        if ((xAxis == null || xAxis.isBlank()) && data.size() >= 1) {
            xAxis = inferXAxis(data);
        }

        // Inference uses the possibly inferred X, so the X column is never chosen as a measure.
        if (yAxes.isEmpty() && data.size() >= 1) {
            yAxes = inferYAxis(data, xAxis);
        }

        // derived / fallbackReason：本次渲染是否偏离原始请求
        // （horizontalBar 轴交换，或未检测到数值 Y 轴时按 X 轴分类计数降级）。
        boolean derived = false;
        String fallbackReason = null;

        // 3. 核心校验
        if (xAxis == null || xAxis.isBlank()) {
            // Checks run in this order: X present, X without commas, Y present, rows present, X in
            // the rows, every Y in the rows. So with no rows and no explicit X, the missing-X
            // error is the one reported.
            return buildFailure(
                    "请指定 X 轴字段（支持 xAxis / x_axis）",
                    "CHART_FIELDS_MISSING",
                    Map.of("missingFields", List.of("xAxis"))
            );
        }

        // xAxis 含逗号 → 多列名被塞进了 xAxis，返回候选 yAxis 让模型改用 yAxis 数组重试
        if (xAxis.contains(",")) {
            // Example: xAxis="cpu, mem," splits into [cpu, mem], dropping the empty piece, and
            // that list is returned as suggestedYAxis. This check runs before the field lookup, so
            // even a real column whose name contains a comma is rejected.
            List<String> commaParts = new java.util.ArrayList<>();
            for (String p : xAxis.split(",")) {
                String t = p.trim();
                if (!t.isEmpty()) commaParts.add(t);
            }
            String retryHint = "X 轴字段 `" + xAxis + "` 看起来是逗号分隔的多列名。"
                    + "chartType=" + chartType + " 仅支持单个 xAxis 字段；"
                    + "如需对比多个数值列，请改用 chartType=groupedBar"
                    + "（=bar 别名，多 yAxis 默认并排分组），"
                    + "把所有数值列放进 yAxis 数组（例：yAxis=" + commaParts + "）。";
            return buildFailure(retryHint, "CHART_FIELDS_INVALID",
                    Map.of("invalidField", "xAxis", "value", xAxis,
                            "suggestedYAxis", commaParts,
                            "hint", "xAxis 是单字段；多数值列对比走 yAxis 数组 + chartType=groupedBar"));
        }

        // yAxes can only still be empty when there were no rows, or when inference found no column
        // other than X.
        if (yAxes.isEmpty()) {
            return buildFailure(
                    "请指定 Y 轴字段（支持 yAxis / y_axis；推荐传数组 [\"col1\",\"col2\"]，也兼容逗号分隔字符串）",
                    "CHART_FIELDS_MISSING",
                    Map.of("missingFields", List.of("yAxis"),
                            "hint", "多列数值对比把所有数值列放进 yAxis 数组（数组长度=系列数）")
            );
        }

        // Reached only when both axes were explicit and no rows were found. The required fields
        // are echoed back so the model knows what its query must return.
        if (data.isEmpty()) {
            return buildFailure(
                    "未找到可用于绘图的数据，请先执行查询或传入 data 参数。",
                    "CHART_DATA_NOT_FOUND",
                    Map.of("requiredFields", buildRequiredFieldsPayload(xAxis, yAxes))
            );
        }

        // Presence is tested against the first row's keys only, and availableFields lists those
        // same keys.
        if (!dataHasField(data, xAxis)) {
            return buildFailure(
                    "X 轴字段 `" + xAxis + "` 不存在于当前数据集中。"
                            + "请确认从 data 列名中选择类别/时间维度字段；"
                            + "如果你想用多个数值列对比，请把它们放进 yAxis 数组而不是 xAxis（chartType=groupedBar）。",
                    "CHART_FIELDS_MISSING",
                    Map.of(
                            "missingFields", List.of(xAxis),
                            "availableFields", data.get(0).keySet(),
                            "hint", "xAxis 应为类别/时间单字段；多数值列走 yAxis 数组 + chartType=groupedBar"
                    )
            );
        }

        // Every missing Y name is collected before failing, so one error lists them all.
        List<String> missingYFields = new ArrayList<>();
        for (String yAxis : yAxes) {
            if (!dataHasField(data, yAxis)) {
                missingYFields.add(yAxis);
            }
        }
        if (!missingYFields.isEmpty()) {
            return buildFailure(
                    "Y 轴字段不存在于当前数据集中: " + String.join(", ", missingYFields)
                            + "。请确认从 data 列名中选择数值字段；"
                            + "多列对比请把所有数值列名以数组形式放进 yAxis。",
                    "CHART_FIELDS_MISSING",
                    Map.of(
                            "missingFields", missingYFields,
                            "availableFields", data.get(0).keySet(),
                            "hint", "yAxis 推荐数组格式 [\"col1\",\"col2\"]；列名必须存在于 availableFields"
                    )
            );
        }

        // ===== horizontalBar 兼容短路 =====
        // 部分模型把 horizontalBar 当成"翻转的 bar"——把数值字段放进 xAxis、把类别字段放进 yAxis。
        // 如果当前是 horizontalBar 且 xAxis 是数值列、唯一的 yAxis 是非数值列，
        // 自动交换回 xAxis=类别、yAxis=数值。
        if ("horizontalBar".equals(chartType)
                && isNumericLikeColumn(data, xAxis)
                && yAxes.size() == 1
                && !isNumericLikeColumn(data, yAxes.get(0))) {
            // Example: xAxis=revenue (numeric) with yAxis=[region] (text) becomes xAxis=region and
            // yAxis=[revenue], and derived is set to mark the altered request. The swap requires
            // exactly one Y field; with several, the normal numeric check below applies instead.
            String origMeasure = xAxis;
            String origCategory = yAxes.get(0);
            log.info("[ChartGenerator] horizontalBar legacy-swap: xAxis(measure) {} ↔ yAxis(category) {}",
                    origMeasure, origCategory);
            xAxis = origCategory;
            yAxes = List.of(origMeasure);
            fallbackReason = "horizontalBar 兼容旧约定: xAxis(数值) ↔ yAxis(类别) 已 swap 回 xAxis=类别 / yAxis=数值";
            derived = true;
        }

        // Y 轴必须为数值列。horizontalBar 等类型只是旋转渲染，不交换维度，因此校验与类型无关。
        // 明确传了非数值 yAxis 时报错；未传 yAxis（推断出非数值列）时自动按 X 轴分类计数出图。
        List<String> nonNumericYFields = new ArrayList<>();
        // Runs after the swap so that a swapped horizontalBar passes. Each Y column is judged by
        // isNumericLikeColumn's sampling of its values.
        for (String yAxis : yAxes) {
            if (!isNumericLikeColumn(data, yAxis)) {
                nonNumericYFields.add(yAxis);
            }
        }
        if (!nonNumericYFields.isEmpty()) {
            if (explicitYAxisRequested) {
                // LLM 明确传了非数值 yAxis（如 "90.69 GB" 这类已格式化字符串）——返回错误并给出数值列候选
                List<String> numericCandidates = inferNumericColumns(data, xAxis);
                StringBuilder msg = new StringBuilder(
                        "Y 轴字段必须为数值型，以下字段不适合绘制度量轴: ")
                        .append(String.join(", ", nonNumericYFields));
                if (!numericCandidates.isEmpty()) {
                    msg.append("。请从当前数据集的数值列中选一个作为 yAxis: ")
                            .append(numericCandidates)
                            .append("；注意 bar/horizontalBar 的 xAxis 恒为类别维度、yAxis 为数值度量")
                            .append("（horizontalBar 只是横向渲染，无需交换轴）")
                            .append("；已格式化的字符串列（如 \"90.69 GB\"）不能当度量，请改用它对应的原始数值列。");
                } else if (isNumericLikeColumn(data, xAxis)) {
                    msg.append("。当前 xAxis `").append(xAxis)
                            .append("` 才是数值列：请把它放进 yAxis，")
                            .append("并把类别/时间维度列放进 xAxis（bar/horizontalBar 同轴语义）。");
                } else {
                    msg.append("。当前数据集没有可用的数值列；若只想看分类分布，请不要传 yAxis，")
                            .append("工具会自动按 xAxis 分类计数出图。");
                }
                return buildFailure(
                        msg.toString(),
                        "CHART_NON_NUMERIC_YAXIS",
                        Map.of(
                                "nonNumericFields", nonNumericYFields,
                                "availableNumericFields", numericCandidates,
                                "hint", "yAxis 必须是原始数值列；xAxis 恒为类别维度（horizontalBar 亦然）"
                        )
                );
            }
            // 未显式传 yAxis：自动把 xAxis 当分类轴，按分类计数出图——丢弃原始数据的详细字段，
            // 只保留每个分类的出现次数。
            data = buildCategoryCountData(data, xAxis);
            // By this point data has already been replaced by the aggregated table. Example: rows
            // {city:A},{city:A},{city:B} with an inferred text Y become
            // [{city:A,count:2},{city:B,count:1}] with yAxes=[count]. The name count matches the
            // key buildCategoryCountData writes and is what deriveChartTitle tests for.
            yAxes = List.of("count");
            // 其他 chartType 降级为 bar；pie/donut/bar/horizontalBar 已适配计数语义，保持不变
            if (!List.of("bar", "horizontalBar", "pie", "donut").contains(chartType)) {
                // chartType is reassigned before the supported-type check and title derivation, so
                // both see bar.
                chartType = "bar";
            }
            derived = true;
            fallbackReason = "未检测到数值型 Y 轴字段，已自动降级为按 X 轴分类计数图";
        }

        // Final check against SUPPORTED_CHARTS; the error lists every supported type in
        // declaration order.
        if (!SUPPORTED_CHARTS.contains(chartType)) {
            return buildFailure(
                    "不支持的图表类型: " + chartType + "，支持的类型: "
                            + String.join(", ", SUPPORTED_CHARTS),
                    "CHART_TYPE_UNSUPPORTED",
                    Map.of("supportedChartTypes", SUPPORTED_CHARTS)
            );
        }

        // 5. 自动派生 title（仅当用户未提供时）—— 从图表类型 + 字段值算语义标题，不暴露工具名
        if (title == null || title.isBlank()) {
            // Title derivation sees the final type, axes and rows, so after a count fallback it
            // describes the counts.
            title = deriveChartTitle(chartType, xAxis, yAxes, data);
        }

        // 6. 多序列分组
        // 优先级：用户显式 series > 自动推断（长表）> 单序列。
        String effectiveSeries = null;
        // "-" or "none", in any case, suppresses both the explicit split and the automatic
        // inference below.
        boolean seriesSuppressed = series != null
                && ("-".equals(series.trim()) || "none".equalsIgnoreCase(series.trim()));
        if (!seriesSuppressed && series != null && !series.isBlank()) {
            // An explicit series is kept only if the type supports series, the column exists in
            // the first row, it differs from X and from every Y, and there is exactly one Y. Each
            // rejection is only logged, after which automatic inference gets its turn.
            if (!SERIES_CHART_TYPES.contains(chartType)) {
                log.warn("[ChartGenerator] series='{}' ignored: chartType={} does not support series split",
                        series, chartType);
            } else if (!dataHasField(data, series)) {
                log.warn("[ChartGenerator] series='{}' ignored: column not present in result", series);
            } else if (series.equals(xAxis) || yAxes.contains(series)) {
                log.warn("[ChartGenerator] series='{}' ignored: collides with xAxis/yAxis", series);
            } else if (yAxes.size() != 1) {
                log.warn("[ChartGenerator] series='{}' ignored: needs exactly one yAxis column, got {}",
                        series, yAxes.size());
            } else {
                effectiveSeries = series;
            }
        }
        // 没有有效的显式 series 时自动推断；用户显式传 "-" / "none" 时不拆分，保持单序列。
        if (effectiveSeries == null && !seriesSuppressed) {
            // Inference also runs after an explicit series was rejected, so it may pick a
            // different column from the one requested.
            effectiveSeries = inferSeries(data, chartType, xAxis, yAxes);
        }

        // 7. 构建图表配置
        Map<String, Object> config = buildChartConfig(chartType, title, xAxis, yAxes, zAxis, showLegend, stacked, effectiveSeries);

        // chartType and the axes appear both at the top level and inside config; series and
        // fallbackReason are added only when set.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("chartType", chartType);
        payload.put("config", config);
        payload.put("xAxis", xAxis);
        payload.put("yAxis", yAxes);
        if (effectiveSeries != null) {
            payload.put("series", effectiveSeries);
        }
        payload.put("derived", derived);
        if (fallbackReason != null) {
            payload.put("fallbackReason", fallbackReason);
        }

        // data cannot be empty here because of the earlier rows check, so rows, columns and
        // rowCount are present on every success.
        if (!data.isEmpty()) {
            payload.put("rows", data);
            payload.put("columns", inferColumns(data));
            payload.put("rowCount", data.size());
        }
        // Only for queryResultId sources: the id plus the stored sql, truncated and totalRowCount
        // values are copied when non-null. The previous-query fallback adds none of them.
        if (sourceResult != null) {
            payload.put("queryResultId", queryResultId);
            for (String key : List.of("sql", "truncated", "totalRowCount")) {
                if (sourceResult.get(key) != null) {
                    payload.put(key, sourceResult.get(key));
                }
            }
        }

        // 8. 序列化配置
        try {
            // Serialization happens before persistence, so configJson is part of what gets stored.
            String configJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(config);
            payload.put("configJson", configJson);

            String successMessage = "已生成 " + getChartTypeName(chartType) + " 配置";
            // The fallback reason is appended to the success message, so the model sees that the
            // chart differs from its request.
            if (fallbackReason != null) {
                successMessage += "（" + fallbackReason + "）。如需调整，请直接调用 finish 输出当前结果";
            }

            String outputPath = null;
            // Persistence needs a store, a context and a session id; without them the chart is
            // still returned, just without outputPath and chartRef.
            if (intermediateStore != null && context != null && context.getSessionId() != null) {
                outputPath = intermediateStore.saveIntermediate(context.getSessionId(), "chart", payload, title);
                // A null path from the store aborts with CHART_PERSIST_FAILED, so no chartRef is
                // ever returned for an unsaved chart.
                if (outputPath == null) {
                    return buildFailure("Chart storage failed; no chart reference was published.",
                            "CHART_PERSIST_FAILED", Map.of());
                }
                // chartRef 取存储路径的文件名，并提示模型用 aigc.insertChart 引用该图表
                String chartRef = outputPath.substring(outputPath.lastIndexOf('/') + 1);
                // chartRef is the text after the last '/': "sessions/s1/chart-7.json" gives
                // "chart-7.json". A path with no '/' is used whole, since lastIndexOf returns -1.
                payload.put("chartRef", chartRef);
                successMessage += "; insert into a slide with aigc.insertChart{slideId, chartRef: \""
                        + chartRef + "\"}";
            }

            return SkillResult.success(successMessage, payload, outputPath);
        } catch (JsonProcessingException e) {
            // Only Jackson serialization errors are caught here; the config holds just strings,
            // booleans and lists.
            return buildFailure("生成图表配置失败: " + e.getMessage(),
                    "CHART_CONFIG_BUILD_FAILED", Map.of());
        }
    }

    /**
     * Every failure carries errorType CHART_VALIDATION, retryable=false and the given errorCode.
     * extraData is merged last, so a key in it would override those entries, and the LinkedHashMap
     * keeps errorCode first when serialized.
     */
    private SkillResult buildFailure(String message, String errorCode, Map<String, Object> extraData) {
        SkillResult result = SkillResult.failure(message);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("errorCode", errorCode);
        data.put("errorType", "CHART_VALIDATION");
        data.put("retryable", false);
        if (extraData != null && !extraData.isEmpty()) {
            data.putAll(extraData);
        }
        result.setData(data);
        return result;
    }

    /**
     * Collects X, then each Y in order, skipping null or blank names, for the CHART_DATA_NOT_FOUND
     * payload.
     */
    private List<String> buildRequiredFieldsPayload(String xAxis, List<String> yAxes) {
        List<String> requiredFields = new ArrayList<>();
        if (xAxis != null && !xAxis.isBlank()) {
            requiredFields.add(xAxis);
        }
        if (yAxes != null) {
            for (String yAxis : yAxes) {
                if (yAxis != null && !yAxis.isBlank()) {
                    requiredFields.add(yAxis);
                }
            }
        }
        return requiredFields;
    }

    /**
     * Returns archived rows only when workspaceService, a session id and a non-blank String
     * resultRef are all present and the archive holds a rows List. Any exception while loading is
     * logged at debug level and the in-context rows are returned instead. The result may be null
     * or a non-list, which the caller treats as no data.
     */
    private Object resolveQueryRowsFromArchive(AgentContext context, Map<String, Object> lastResult) {
        if (lastResult == null) {
            return null;
        }
        Object resultRef = lastResult.get("resultRef");
        if (workspaceService != null
                && context != null
                && context.getSessionId() != null
                && resultRef instanceof String resultRefText
                && !resultRefText.isBlank()) {
            try {
                Map<String, Object> archived = workspaceService.loadSessionQueryResult(context.getSessionId(), resultRefText);
                if (archived != null && archived.get("rows") instanceof List<?>) {
                    return archived.get("rows");
                }
            } catch (Exception e) {
                log.debug("[ChartGenerator] Failed to load archived query result {}: {}", resultRefText, e.getMessage());
            }
        }
        return lastResult.get("rows");
    }

    /**
     * 构建图表配置
     */
    private Map<String, Object> buildChartConfig(String chartType, String title,
                                                   String xAxis, List<String> yAxes,
                                                   String zAxis, boolean showLegend, boolean stacked,
                                                   String series) {
        // A new LinkedHashMap is built per call, so keys serialize in the order they are put here;
        // showGrid is always true.
        Map<String, Object> config = new LinkedHashMap<>();

        config.put("chartType", chartType);
        config.put("title", title);
        config.put("xAxis", xAxis);
        config.put("yAxis", yAxes);
        if (series != null && !series.isBlank()) {
            config.put("series", series);
        }
        config.put("showLegend", showLegend);
        config.put("showGrid", true);
        config.put("stacked", stacked);

        // zAxis is emitted only for types ending in 3d (bar3d, scatter3d, surface3d) and only when
        // given; it is never checked against the data.
        if (chartType.endsWith("3d") && zAxis != null && !zAxis.isBlank()) {
            config.put("zAxis", zAxis);
        }

        // The same ten-colour palette is attached to every config.
        config.put("colorPalette", Arrays.asList(
                "#01B8AA", "#374649", "#FD625E", "#F2C80F",
                "#5F6B6D", "#8AD4EB", "#FE9666", "#A66999",
                "#3599B8", "#DFBFBF"
        ));

        return config;
    }

    // ==================== 工具方法 ====================

    private Object getAliasedValue(Map<String, Object> args, List<String> keys) {
        // Keys are tried in list order, and a key present with a null value is skipped, unlike the
        // getOrDefault chain used for the data argument.
        for (String key : keys) {
            if (args.containsKey(key) && args.get(key) != null) {
                return args.get(key);
            }
        }
        return null;
    }

    /** 解析 yAxis 为字段列表。接受 [a,b]、"a,b"、JSON 数组字符串，以及含 field/name/key/value/column 的对象元素 */
    private List<String> parseYAxisValue(Object value) {
        // Null gives an empty list, which execute reads as no yAxis requested. A string starting
        // with [ is parsed as JSON and the resulting list re-enters this method; if parsing fails,
        // the string is split on commas instead. Every piece goes through sanitizeFieldName, and
        // duplicates are dropped at the end while keeping first order, so '["pv","uv","pv"]'
        // yields [pv, uv].
        if (value == null) return Collections.emptyList();

        List<String> result = new ArrayList<>();
        if (value instanceof String) {
            String str = ((String) value).trim();
            // 尝试解析为 JSON 数组字符串
            if (str.startsWith("[")) {
                try {
                    List<?> parsed = objectMapper.readValue(str, List.class);
                    return parseYAxisValue(parsed);
                } catch (Exception ignored) {
                    // JSON 解析失败 → 逗号分隔
                }
            }
            // 逗号分隔回退
            for (String part : str.split(",")) {
                String cleaned = SkillArgUtils.sanitizeFieldName(part);
                if (cleaned != null && !cleaned.isBlank()) result.add(cleaned);
            }
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof String) {
                    String cleaned = SkillArgUtils.sanitizeFieldName((String) item);
                    if (cleaned != null && !cleaned.isBlank()) result.add(cleaned);
                } else if (item instanceof Map<?, ?> map) {
                    // 对象元素：取 field/name/key/value/column 中第一个字符串值
                    for (String key : Arrays.asList("field", "name", "key", "value", "column")) {
                        // For a map element, only the first of these keys that holds a String is
                        // used: {field: 3, name: "pv"} yields pv, and a map with none of them adds
                        // nothing. Numbers and other element types in the list are ignored.
                        Object fieldValue = map.get(key);
                        if (fieldValue instanceof String) {
                            String cleaned = SkillArgUtils.sanitizeFieldName((String) fieldValue);
                            if (cleaned != null && !cleaned.isBlank()) result.add(cleaned);
                            break;
                        }
                    }
                }
            }
        }

        // 去重但保持顺序
        return new ArrayList<>(new LinkedHashSet<>(result));
    }

    /**
     * Picks the first key of the first row, so the result follows that map's iteration order; it
     * returns null when there are no rows or the row has no keys.
     */
    private String inferXAxis(List<Map<String, Object>> data) {
        if (data.isEmpty()) return null;
        return data.get(0).keySet().stream().findFirst().orElse(null);
    }

    /** 支持 series 透视的图表类型——多序列渲染器的职责边界。 */
    private static final Set<String> SERIES_CHART_TYPES = Set.of(
            "bar", "line", "area", "horizontalBar", "combo", "radar");

    /** 长表透视展开的序列数上限——超过时视为高基数列，不自动拆分。 */
    private static final int MAX_SERIES = 24;

    /**
     * X 轴值重复、且结果集里恰好剩一个"既非 X 也非 Y 的非数值列"时，那个维度会被
     * 静默聚合掉（典型：`GROUP BY ds, project_name` 拆成 X=ds + 一个项目列）；
     * 这个维度本该渲染成多根线/多个柱。命中就自动按它拆 series。
     * <p>故意保守——任一条件不满足就返回 null，回落单序列：
     * <ul>
     *   <li>多个这样的列 → 形状有歧义，别猜</li>
     *   <li>只考虑非数值列（数值列语义上是度量，不是拆分维度）</li>
     *   <li>distinct 值超过 {@link #MAX_SERIES} → 是高基数码，不是类别</li>
     * </ul>
     */
    private String inferSeries(List<Map<String, Object>> data, String chartType,
                               String xAxis, List<String> yAxes) {
        // Fewer than two rows cannot repeat an X value, so they return before any scan.
        if (data == null || data.size() < 2 || xAxis == null || xAxis.isBlank()) {
            return null;
        }
        if (!SERIES_CHART_TYPES.contains(chartType)) {
            return null;
        }
        // 仅在单个 yAxis 列时透视
        if (yAxes == null || yAxes.size() != 1) {
            return null;
        }
        // Values are compared by their string form, with null as the empty string, so 1 and "1"
        // count as the same X. The scan stops at the first repeat.
        Set<String> xValues = new LinkedHashSet<>();
        boolean xHasDuplicate = false;
        for (Map<String, Object> row : data) {
            Object v = row.get(xAxis);
            if (!xValues.add(v == null ? "" : String.valueOf(v))) {
                xHasDuplicate = true;
                break;
            }
        }
        if (!xHasDuplicate) {
            return null; // X 已唯一：本来就是单序列
        }
        String candidate = null;
        // Candidates come from the first row's keys. An all-null column counts as non-numeric
        // under isNumericLikeColumn, so it can become the candidate, but its single distinct value
        // "" then makes the method return null.
        for (String column : data.get(0).keySet()) {
            if (column.equals(xAxis) || yAxes.contains(column)) {
                continue;
            }
            if (isNumericLikeColumn(data, column)) {
                continue; // 数值列语义上是度量，不是拆分维度
            }
            if (candidate != null) {
                return null; // 两个非数值列——歧义，保守回落
            }
            candidate = column;
        }
        if (candidate == null) {
            return null; // X 重复却没有非数值维度可拆分
        }
        // Example: rows (ds=1, proj=A, cost=5), (ds=1, proj=B, cost=3), (ds=2, proj=A, cost=4)
        // with yAxis=[cost]. ds repeats, proj is the only spare non-numeric column, and its
        // distinct values {A, B} give two series, so proj is returned. The loop exits as soon as a
        // 25th distinct value appears.
        Set<String> distinct = new LinkedHashSet<>();
        for (Map<String, Object> row : data) {
            Object v = row.get(candidate);
            distinct.add(v == null ? "" : String.valueOf(v));
            if (distinct.size() > MAX_SERIES) {
                return null;
            }
        }
        if (distinct.size() < 2) {
            return null; // 单取值，拆分没有意义
        }
        log.info("[ChartGenerator] inferSeries: long-format detected, split by '{}' ({} series)",
                candidate, distinct.size());
        return candidate;
    }

    private List<String> inferYAxis(List<Map<String, Object>> data, String xAxis) {
        // Numeric columns other than X are taken in first-row key order, three at most. With no
        // numeric column, the first non-X column is returned even when it is text; since yAxis was
        // not explicit, execute then switches to the count fallback.
        if (data.isEmpty()) return Collections.emptyList();
        // 收集所有数值型列（排除 xAxis，最多取 3 个）
        // 上限保护：>3 列时警告并截断，提示 LLM 显式提供 yAxis
        List<String> numericColumns = new ArrayList<>();
        for (String column : data.get(0).keySet()) {
            if (column.equals(xAxis)) {
                continue;
            }
            if (isNumericLikeColumn(data, column)) {
                numericColumns.add(column);
            }
        }
        if (numericColumns.size() > 3) {
            log.warn("[ChartGenerator] inferYAxis: {} numeric columns found, truncating to 3 "
                            + "(suggest explicit yAxis)",
                    numericColumns.size());
            numericColumns = numericColumns.subList(0, 3);
        }
        if (!numericColumns.isEmpty()) {
            return numericColumns;
        }
        // 没有数值列时退一步返回首个非 X 列
        for (String column : data.get(0).keySet()) {
            if (!column.equals(xAxis)) {
                return List.of(column);
            }
        }
        return Collections.emptyList();
    }

    /** 列出当前数据集中所有数值型字段（排除指定列），供 Y 轴推荐候选使用 */
    private List<String> inferNumericColumns(List<Map<String, Object>> data, String excludedColumn) {
        // Same scan as inferYAxis but without the three-column cap or the text fallback; its
        // result only feeds the suggestion in the non-numeric yAxis error.
        if (data == null || data.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> numericColumns = new ArrayList<>();
        for (String column : data.get(0).keySet()) {
            if (column.equals(excludedColumn)) {
                continue;
            }
            if (!isNumericLikeColumn(data, column)) {
                continue;
            }
            numericColumns.add(column);
        }
        return numericColumns;
    }

    private boolean dataHasField(List<Map<String, Object>> data, String field) {
        // Only the first row is inspected, so a column missing there but present in later rows
        // counts as absent; a null first row also gives false.
        if (data == null || data.isEmpty() || field == null || field.isBlank()) {
            return false;
        }
        Map<String, Object> firstRow = data.get(0);
        return firstRow != null && firstRow.containsKey(field);
    }

    /**
     * 把宽表转换为按分类计数的 (category, count) 聚合表。
     * 用于未检测到数值 Y 轴时的兜底出图：按 categoryColumn 分组计数，
     * 结果表只含分类列和 count 列。
     */
    private List<Map<String, Object>> buildCategoryCountData(List<Map<String, Object>> data, String categoryColumn) {
        // Empty rows or no category column return the input unchanged. Keys are stringified: a
        // missing column counts under "(空值)", while a present null value becomes "null" through
        // String.valueOf. Groups keep first-appearance order, and the rebuilt rows hold the
        // category as a String.
        if (data.isEmpty() || categoryColumn == null || categoryColumn.isBlank()) {
            return data;
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Map<String, Object> row : data) {
            String key = String.valueOf(row.getOrDefault(categoryColumn, "(空值)"));
            counts.put(key, counts.getOrDefault(key, 0) + 1);
        }
        List<Map<String, Object>> aggregated = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put(categoryColumn, entry.getKey());
            row.put("count", entry.getValue());
            aggregated.add(row);
        }
        return aggregated;
    }

    private boolean isNumericLikeColumn(List<Map<String, Object>> data, String column) {
        // Returns true only when at least one non-null value was seen and every seen value is a
        // Number or parses with Double.parseDouble after trimming; nulls are skipped. The stop
        // after ten inspected values comes after the parse attempt, which Number values skip with
        // continue, so a column of Number values is scanned to the end. Example: 3, "4.5", null
        // gives true; "90", "" gives false because an empty string does not parse.
        int inspected = 0;
        int numeric = 0;
        for (Map<String, Object> row : data) {
            Object value = row.get(column);
            if (value == null) {
                continue;
            }
            inspected++;
            if (value instanceof Number) {
                numeric++;
                continue;
            }
            try {
                Double.parseDouble(String.valueOf(value).trim());
                numeric++;
            } catch (Exception ignored) {
                // 非数值忽略
            }
            if (inspected >= 10) {
                break;
            }
        }
        return inspected > 0 && numeric == inspected;
    }

    private List<Map<String, Object>> inferColumns(List<Map<String, Object>> data) {
        // Builds one name/type descriptor per first-row key, in that order.
        if (data.isEmpty()) return Collections.emptyList();
        List<Map<String, Object>> columns = new ArrayList<>();
        for (String name : data.get(0).keySet()) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("name", name);
            column.put("type", inferColumnType(data, name));
            columns.add(column);
        }
        return columns;
    }

    private String inferColumnType(List<Map<String, Object>> data, String column) {
        // The first non-null value decides. Integer or Long gives INT, Float or Double gives
        // DOUBLE, and any other Number such as BigDecimal gives DECIMAL. A non-number gives DOUBLE
        // when the whole column passes isNumericLikeColumn, else STRING; an all-null column is
        // STRING.
        for (Map<String, Object> row : data) {
            Object value = row.get(column);
            if (value == null) continue;
            if (value instanceof Integer || value instanceof Long) return "INT";
            if (value instanceof Float || value instanceof Double) return "DOUBLE";
            if (value instanceof Number) return "DECIMAL";
            if (isNumericLikeColumn(data, column)) return "DOUBLE";
            return "STRING";
        }
        return "STRING";
    }

    /**
     * 派生图表标题（用户未提供时由工具自动生成）。
     * 规则：饼/环/漏斗/矩形树 → 「X 占比」；分类计数 → 「X 分布」；单数值 + 多 X → 「按 X 的 Y」；
     * 单数值 + 降序 → 「按 X 的 Y Top N」；折线/面积 + 时间类 X → 「Y 趋势」。
     */
    private String deriveChartTitle(String chartType, String xAxis, List<String> yAxes, List<Map<String, Object>> data) {
        // Cases are tried in a fixed order, and the count case wins over the proportion types, so
        // a pie built from counts is titled "X 分布" rather than "X 占比". More than three measures
        // are cut to the first three followed by 等.
        String dim = xAxis == null ? "" : xAxis.trim();
        boolean isCount = yAxes != null && yAxes.size() == 1 && "count".equals(yAxes.get(0));
        if (isCount) {
            return dim.isEmpty() ? "记录数分布" : dim + " 分布";
        }
        if (List.of("pie", "donut", "funnel", "treemap").contains(chartType)) {
            return dim.isEmpty() ? "占比分布" : dim + " 占比";
        }
        List<String> measures = new ArrayList<>();
        if (yAxes != null) {
            for (String y : yAxes) {
                if (y != null && !y.isBlank()) {
                    measures.add(y.trim());
                }
            }
        }
        String measurePart;
        if (measures.isEmpty()) {
            measurePart = "";
        } else if (measures.size() <= 3) {
            measurePart = String.join("、", measures);
        } else {
            measurePart = String.join("、", measures.subList(0, 3)) + " 等";
        }
        // 时间维度 X（趋势类）→ 「Y 趋势」更通顺
        if (List.of("line", "area").contains(chartType) && isTimeLikeColumn(dim)) {
            // Example: a line chart with x=ds and yAxis=[pv, uv] gives "pv、uv 趋势"; with no
            // measures, the X name is used as the subject.
            String subject = !measurePart.isEmpty() ? measurePart : dim;
            if (!subject.isEmpty()) {
                return subject + " 趋势";
            }
        }
        if (dim.isEmpty() && measurePart.isEmpty()) {
            return "数据图表";
        }
        String base;
        if (dim.isEmpty()) {
            base = measurePart;
        } else if (measurePart.isEmpty()) {
            base = dim;
        } else {
            // Example: x=region with yAxis=[sales] gives "按region的sales".
            base = "按" + dim + "的" + measurePart;
        }
        // 单数值 + 已按 Y 列降序 → 加 "Top N" 暗示头部聚焦
        if (List.of("bar", "horizontalBar").contains(chartType)
                && measures.size() == 1
                && isSortedDescBy(data, measures.get(0))) {
            // N is data.size(), the number of rows drawn, not a configured limit: five rows
            // already sorted by descending sales give "按region的sales Top5".
            return base + " Top" + data.size();
        }
        return base;
    }

    /** 列名是否像时间字段：含 date/time/日期/时间/月份 子串，或匹配常见时间列名（ds/dt/day/month 等） */
    private boolean isTimeLikeColumn(String col) {
        // Lowercasing here uses the JVM default locale. Exact names match the fixed set; otherwise
        // any name containing date or time matches, so update_time counts too. The Chinese
        // substrings are checked on the original string.
        if (col == null || col.isBlank()) {
            return false;
        }
        String c = col.trim().toLowerCase();
        if (Set.of("ds", "dt", "day", "date", "week", "month", "year", "hour",
                "ym", "ymd", "pt", "quarter", "mon", "biz_date", "stat_date")
                .contains(c)) {
            return true;
        }
        return c.contains("date") || c.contains("time")
                || col.contains("日期") || col.contains("时间") || col.contains("月份");
    }

    /** 数据按指定数值列非递增排列（行数 >= 2）→ 视为 Top N */
    private boolean isSortedDescBy(List<Map<String, Object>> data, String col) {
        // Needs at least two rows, and every row must hold a value parseNumericOrNull can read.
        // Each value may exceed the previous one by at most 1e-9, so ties and float noise still
        // count as non-increasing. Example: 5, 5, 3 is true; 5, 6 is false; a null anywhere gives
        // false.
        if (data == null || data.size() < 2 || col == null) {
            return false;
        }
        Double prev = null;
        for (Map<String, Object> row : data) {
            Object v = row == null ? null : row.get(col);
            Double d = parseNumericOrNull(v);
            if (d == null) {
                return false;
            }
            if (prev != null && d > prev + 1e-9) {
                return false;
            }
            prev = d;
        }
        return true;
    }

    private Double parseNumericOrNull(Object v) {
        // Number instances convert directly; anything else is parsed from its trimmed string form,
        // and an unparseable string gives null rather than an exception.
        if (v == null) {
            return null;
        }
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String getChartTypeName(String chartType) {
        // Gives the Chinese display name used in the success message; an unlisted type is returned
        // unchanged.
        return switch (chartType) {
            case "bar", "groupedBar" -> "柱状图";
            case "line" -> "折线图";
            case "area" -> "面积图";
            case "pie" -> "饼图";
            case "donut" -> "环形图";
            case "scatter" -> "散点图";
            case "horizontalBar" -> "条形图";
            case "radar" -> "雷达图";
            case "bar3d" -> "3D柱状图";
            case "scatter3d" -> "3D散点图";
            case "surface3d" -> "3D曲面图";
            case "combo" -> "组合图";
            case "bubble" -> "气泡图";
            case "kpi" -> "KPI指标卡";
            case "histogram" -> "直方图";
            case "boxplot" -> "箱线图";
            case "waterfall" -> "瀑布图";
            case "sankey" -> "桑基图";
            case "treemap" -> "矩形树图";
            case "funnel" -> "漏斗图";
            case "heatmap" -> "热力图";
            default -> chartType;
        };
    }
}
