/*
 * Converts a linked dbt project's build output into a semantic knowledge domain in the workspace
 * and then compiles that domain. importToSemanticPackage resolves the project folder, derives a
 * normalized domain id and refuses to replace an existing pack.json unless overwrite is set. It
 * then takes one of two paths. When semantic_manifest.json parses, its semantic models, metrics
 * and saved queries feed the build* methods; otherwise only the model nodes of manifest.json feed
 * the *FromManifest methods. Both paths produce plain maps, which writePack and writeComponent
 * save as pretty-printed JSON under one base path, and a shared ConversionIssue list collects
 * lossy or manual conversions for the caller.
 */
package com.mivelor.server.dbt.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dbt.model.ConversionIssue;
import com.mivelor.server.dbt.model.DbtColumn;
import com.mivelor.server.dbt.model.DbtManifest;
import com.mivelor.server.dbt.model.DbtMetric;
import com.mivelor.server.dbt.model.DbtNode;
import com.mivelor.server.dbt.model.DbtProjectLink;
import com.mivelor.server.dbt.model.DbtSemanticManifest;
import com.mivelor.server.dbt.model.DbtSemanticModel;
import com.mivelor.server.knowledge.SemanticKnowledgeService;
import com.mivelor.server.knowledge.WorkspaceKnowledgePaths;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Holds no per-import state besides its injected collaborators; each call builds its own issue
 * list and maps.
 */
@Service
public class DbtImportService {

    private static final Logger log = LoggerFactory.getLogger(DbtImportService.class);

    private final DbtManifestParser manifestParser;
    private final DbtProjectService projectService;
    private final WorkspaceService workspaceService;
    private final ObjectMapper objectMapper;
    /**
     * Used only after all files are written, to compile the new domain into the runtime index.
     */
    private final SemanticKnowledgeService semanticKnowledgeService;

    public DbtImportService(DbtManifestParser manifestParser, DbtProjectService projectService,
                            WorkspaceService workspaceService, ObjectMapper objectMapper,
                            @Lazy SemanticKnowledgeService semanticKnowledgeService) {
        this.manifestParser = manifestParser;
        this.projectService = projectService;
        this.workspaceService = workspaceService;
        this.objectMapper = objectMapper;
        this.semanticKnowledgeService = semanticKnowledgeService;
    }

    /**
     * packageId carries the normalized domain id. issues holds every warning and info note
     * gathered, including a failed auto-compile.
     */
    public record ImportResult(String packageId, List<ConversionIssue> issues) {}

    /**
     * Throws DomainExistsException when the domain exists and overwrite is false,
     * IllegalArgumentException when the id reduces to underscores only, and IllegalStateException
     * when neither manifest can be found.
     */
    public ImportResult importToSemanticPackage(long projectId, String targetDomain, boolean overwrite) throws IOException {
        DbtProjectLink link = projectService.getProjectLink(projectId);
        Path projectRoot = Path.of(link.getPath());

        // A null result, or one without a body, selects the manifest.json fallback below.
        DbtSemanticManifest sm = manifestParser.parseSemanticManifest(projectRoot);

        // A null or blank target falls back to "dbt_" plus the project name.
        String domainId = (targetDomain != null && !targetDomain.isBlank())
                ? targetDomain
                : "dbt_" + link.getName();
        // Lower-cases the id and replaces every character outside a-z, 0-9 and underscore, e.g.
        // "Sales Ops" becomes "sales_ops" and "dbt_My-Proj" becomes "dbt_my_proj".
        domainId = domainId.toLowerCase().replaceAll("[^a-z0-9_]", "_");
        // Rejects ids that contain nothing but underscores, e.g. "!!!" becomes "___" and is
        // refused; the message shows the caller's original value.
        if (domainId.chars().noneMatch(c -> c != '_')) {
            throw new IllegalArgumentException("Invalid targetDomain: " + targetDomain);
        }

        List<ConversionIssue> issues = new ArrayList<>();

        // Check if domain already exists
        String basePath = WorkspaceKnowledgePaths.semanticDomainPath(domainId);
        // Existence is judged only by pack.json being readable; any exception while reading counts
        // as "not present".
        boolean domainExists = false;
        try {
            domainExists = workspaceService.readFile(basePath + "/pack.json") != null;
        } catch (Exception ignored) {}
        // The check runs before any write, so a refused import leaves the existing domain's files
        // untouched.
        if (domainExists && !overwrite) {
            throw new DomainExistsException(domainId);
        }
        if (domainExists) {
            log.info("Domain {} already exists, overwriting per user confirmation", domainId);
            // Nothing is deleted here. Overwriting means the fixed set of files written below is
            // rewritten in place.
            issues.add(new ConversionIssue("domain", "域已存在，已按确认覆盖", "warning"));
        }

        // Each of these six collections is assigned by exactly one of the two branches, and all of
        // them are written out afterwards.
        List<String> tables;
        List<Map<String, Object>> entities;
        List<Map<String, Object>> osiMetrics;
        List<Map<String, Object>> terms;
        List<Map<String, Object>> joins;
        List<Map<String, Object>> queries;

        if (sm != null && sm.body() != null) {
            // semantic_manifest.json 存在 → 按语义层导入
            var body = sm.body();
            // Null lists become empty ones, so the builders can loop without null checks and
            // simply yield empty output.
            List<DbtSemanticModel> models = body.semanticModels() != null ? body.semanticModels() : List.of();
            List<DbtMetric> metrics = body.metrics() != null ? body.metrics() : List.of();
            List<DbtSemanticManifest.SavedQuery> savedQueries = body.savedQueries() != null ? body.savedQueries() : List.of();

            // Collect tables
            tables = collectSemanticTables(models);

            // Build OSI files
            entities = buildEntities(models, issues);
            // Metrics need the semantic models as well, to find which model owns each referenced
            // measure.
            osiMetrics = buildMetrics(models, metrics, issues);
            terms = buildTerms(models, issues);
            joins = buildJoins(models, issues);
            queries = buildVerifiedQueries(savedQueries, issues);
        } else {
            // semantic_manifest.json 不存在 → 降级：purely from manifest.json nodes
            DbtManifest manifest = manifestParser.parseManifest(projectRoot);
            if (manifest == null) {
                throw new IllegalStateException("未找到可导入的 dbt 产物：target 目录下既无 semantic_manifest.json 也无 manifest.json。请先运行 `dbt parse`（或 `dbt compile`）在 target 目录生成 manifest.json 后重试。");
            }
            // Every model node found here becomes one entity, and its columns become fields and
            // terms.
            List<DbtNode> modelNodes = collectModelNodes(manifest);
            issues.add(new ConversionIssue("semantic_manifest",
                    "未找到 semantic_manifest.json，已按普通 manifest.json 导入：仅从表/列生成实体与术语；指标、连接、验证查询需在 dbt 语义层（semantic models）中定义后重新导入。",
                    "warning"));

            // relationAlias falls back to the node name, so a table is skipped only when both
            // alias and name are missing.
            tables = new ArrayList<>();
            for (var node : modelNodes) {
                String alias = relationAlias(node);
                if (alias != null) tables.add(alias);
            }

            entities = buildEntitiesFromManifest(modelNodes);
            // Metrics, joins and queries are left empty in the fallback, but their files are still
            // written so the package has the same file set on both paths.
            osiMetrics = List.of();
            terms = buildTermsFromManifest(modelNodes);
            joins = List.of();
            queries = List.of();
        }

        // Write OSI package files
        writePack(basePath, domainId, link.getName(), tables);
        // entities.json also gets an empty "interfaces" array through the extra key/value pairs of
        // writeComponent.
        writeComponent(basePath, "entities.json", domainId, "entities", entities, "interfaces", List.of());
        writeComponent(basePath, "metrics.json", domainId, "metrics", osiMetrics);
        writeComponent(basePath, "terms.json", domainId, "terms", terms);
        writeComponent(basePath, "joins.json", domainId, "joins", joins);
        writeComponent(basePath, "verified-queries.json", domainId, "queries", queries);
        // Playbooks and checks have no dbt source, so they are always written as empty
        // collections.
        writeComponent(basePath, "playbooks.json", domainId, "scenarios", List.of());
        writeComponent(basePath, "checks.json", domainId, "checks", List.of());

        workspaceService.writeFile(
                basePath + "/instructions.md",
                "# " + domainId + " Domain\n\nImported from dbt project: " + link.getName() + "\n");
        // The marker file stores the write time in epoch milliseconds.
        workspaceService.writeFile(
                basePath + "/.compile_ok",
                String.valueOf(System.currentTimeMillis()));

        log.info("[DbtImport] Imported {} entities, {} metrics, {} queries → domain '{}' with {} issues",
                entities.size(), osiMetrics.size(), queries.size(), domainId, issues.size());

        // Auto-compile into runtime index
        try {
            // Compilation runs only after every package file above has been written, so the
            // compiler sees the complete domain.
            semanticKnowledgeService.compile(domainId, false);
            log.info("[DbtImport] Compiled domain '{}' into runtime index", domainId);
        } catch (Exception e) {
            log.warn("[DbtImport] Failed to compile domain '{}': {}", domainId, e.getMessage());
            // A compile failure does not fail the import. The written files remain, and the error
            // text is returned as a warning asking for a manual compile.
            issues.add(new ConversionIssue("compile", "自动编译失败: " + e.getMessage() + "，请手动执行编译", "warning"));
        }

        return new ImportResult(domainId, issues);
    }

    // ── Pack ─────────────────────────────────────────────────────────────────

    private void writePack(String basePath, String domainId, String projectName, List<String> tables) throws IOException {
        // A LinkedHashMap keeps keys in insertion order, so pack.json fields appear in the order
        // written here.
        Map<String, Object> pack = new LinkedHashMap<>();
        pack.put("schemaVersion", 1);
        pack.put("starterPackVersion", 0);
        pack.put("domain", domainId);
        pack.put("sourceKind", "dbt_import");
        pack.put("name", projectName);
        pack.put("description", "Imported from dbt project: " + projectName);
        pack.put("status", "published");
        pack.put("keywords", List.of("dbt", projectName));
        // Only the table list comes from the dbt project; the other defaults and the table
        // registry start empty.
        pack.put("defaultTables", tables);
        pack.put("defaultMetrics", List.of());
        pack.put("defaultDimensions", List.of());
        pack.put("defaultTimeFields", List.of());
        pack.put("tableRegistry", List.of());
        workspaceService.writeFile(basePath + "/pack.json", toPrettyJson(pack));
    }

    // ── Entities ─────────────────────────────────────────────────────────────

    private List<Map<String, Object>> buildEntities(List<DbtSemanticModel> models, List<ConversionIssue> issues) {
        List<Map<String, Object>> entities = new ArrayList<>();
        for (var model : models) {
            // Uses the relation alias when a node relation exists, otherwise the model name. A
            // relation without an alias yields a null table.
            String tableName = model.nodeRelation() != null ? strVal(model.nodeRelation(), "alias") : model.name();
            String primaryKey = null;
            String primaryEntity = null;
            if (model.entities() != null) {
                // Only the first entity typed "primary" is used. Its expr becomes the primary key
                // and its name decides the table role below.
                for (var entity : model.entities()) {
                    if ("primary".equals(strVal(entity, "type"))) {
                        primaryKey = strVal(entity, "expr");
                        primaryEntity = strVal(entity, "name");
                        break;
                    }
                }
            }
            String timeField = null;
            if (model.dimensions() != null) {
                for (var dim : model.dimensions()) {
                    // The first dimension typed "time" becomes the entity's time field; later time
                    // dimensions are still listed as fields.
                    if ("time".equals(strVal(dim, "type"))) {
                        timeField = strVal(dim, "name");
                        break;
                    }
                }
            }

            List<Map<String, Object>> fields = new ArrayList<>();
            if (model.dimensions() != null) {
                for (var dim : model.dimensions()) {
                    Map<String, Object> field = new LinkedHashMap<>();
                    field.put("name", strVal(dim, "name"));
                    // Time dimensions become "time_dimension" fields, all other dimensions plain
                    // "dimension" fields; measures are appended after all dimensions.
                    field.put("type", "time".equals(strVal(dim, "type")) ? "time_dimension" : "dimension");
                    field.put("description", strVal(dim, "description"));
                    field.put("expr", strVal(dim, "expr"));
                    fields.add(field);
                }
            }
            if (model.measures() != null) {
                for (var measure : model.measures()) {
                    Map<String, Object> field = new LinkedHashMap<>();
                    field.put("name", strVal(measure, "name"));
                    field.put("type", "measure");
                    field.put("description", strVal(measure, "description"));
                    // Measures store an aggregate expression such as "sum(amount)" instead of
                    // their raw expr.
                    field.put("expr", measureExpression(measure));
                    fields.add(field);
                }
            }

            Map<String, Object> entity = new LinkedHashMap<>();
            entity.put("id", model.name());
            entity.put("name", model.name());
            entity.put("description", model.description());
            entity.put("table", tableName);
            // A model with a primary entity is marked "fact", one without is marked "dimension".
            entity.put("tableRole", primaryEntity != null ? "fact" : "dimension");
            entity.put("primaryKey", primaryKey);
            entity.put("timeField", timeField);
            entity.put("fields", fields);
            entity.put("status", "active");
            // Semantic-layer entities get confidence 0.9, compared with 0.6 for entities built
            // from a plain manifest.
            entity.put("confidence", 0.9);
            entities.add(entity);
        }
        return entities;
    }

    // ── Metrics ──────────────────────────────────────────────────────────────

    private List<Map<String, Object>> buildMetrics(List<DbtSemanticModel> models, List<DbtMetric> dbtMetrics, List<ConversionIssue> issues) {
        // Maps each measure name to its model. If two models define a measure with the same name,
        // the later model in the list wins.
        Map<String, DbtSemanticModel> measureOwner = new HashMap<>();
        for (var model : models) {
            if (model.measures() != null) {
                for (var measure : model.measures()) {
                    measureOwner.put(strVal(measure, "name"), model);
                }
            }
        }

        List<Map<String, Object>> osiMetrics = new ArrayList<>();
        for (var metric : dbtMetrics) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", metric.name());
            m.put("name", metric.name());
            m.put("description", metric.description());
            // The metric label, when present, becomes its only synonym.
            m.put("synonyms", metric.label() != null ? List.of(metric.label()) : List.of());

            String expression;
            String table = null;

            // A null type is switched on as "" and lands in the default branch, whose message then
            // shows "null".
            switch (metric.type() != null ? metric.type() : "") {
                case "simple" -> {
                    // Example: measure "order_total" owned by a model with alias "orders", agg
                    // "sum" and expr "amount" gives table "orders" and expression "sum(amount)".
                    // An unowned measure keeps its bare name, has a null table and adds a warning.
                    String measureName = extractMeasureName(metric.typeParams());
                    var owner = measureOwner.get(measureName);
                    if (owner != null) {
                        table = owner.nodeRelation() != null ? strVal(owner.nodeRelation(), "alias") : owner.name();
                        expression = findMeasureExpression(owner, measureName);
                    } else {
                        expression = measureName;
                        issues.add(new ConversionIssue("metric." + metric.name(), "无法找到 measure '" + measureName + "' 的所属模型", "warning"));
                    }
                }
                case "ratio" -> {
                    String num = extractSubMetricName(metric.typeParams(), "numerator");
                    String den = extractSubMetricName(metric.typeParams(), "denominator");
                    // Example: numerator "revenue" and denominator "orders" give "revenue /
                    // NULLIF(orders, 0)", which divides metric names and leaves the table null.
                    expression = num + " / NULLIF(" + den + ", 0)";
                    issues.add(new ConversionIssue("metric." + metric.name(), "ratio 类型指标转为表达式 '" + expression + "'，引用其他指标名", "info"));
                }
                case "derived" -> {
                    // The expr in typeParams, or the metric name when expr is absent, is kept
                    // verbatim; metric names inside it stay unresolved.
                    expression = metric.typeParams() != null
                            ? String.valueOf(metric.typeParams().getOrDefault("expr", metric.name()))
                            : metric.name();
                    issues.add(new ConversionIssue("metric." + metric.name(), "derived 类型指标的表达式引用其他指标名，可能需要手动调整", "info"));
                }
                // Resolved like a simple metric, but without a warning for an unowned measure; the
                // window and grain are not carried into the output.
                case "cumulative" -> {
                    String measureName = extractMeasureName(metric.typeParams());
                    var owner = measureOwner.get(measureName);
                    if (owner != null) {
                        table = owner.nodeRelation() != null ? strVal(owner.nodeRelation(), "alias") : owner.name();
                        expression = findMeasureExpression(owner, measureName);
                    } else {
                        expression = measureName;
                    }
                    // An absent key gives an empty string, while a key present with a null value
                    // prints as "null".
                    String window = metric.typeParams() != null ? String.valueOf(metric.typeParams().getOrDefault("window", "")) : "";
                    String grain = metric.typeParams() != null ? String.valueOf(metric.typeParams().getOrDefault("grain_to_date", "")) : "";
                    issues.add(new ConversionIssue("metric." + metric.name(), "cumulative 类型有损：window=" + window + ", grain=" + grain + " 语义未完整保留", "warning"));
                }
                default -> {
                    expression = metric.name();
                    issues.add(new ConversionIssue("metric." + metric.name(), "未知类型 '" + metric.type() + "'", "warning"));
                }
            }

            m.put("expression", expression);
            m.put("table", table);
            // The filter is stringified with String.valueOf, so a structured filter is stored in
            // its toString form.
            if (metric.filter() != null) {
                // 剥离 filter 中的 raw 包裹，并标注人工确认
                String filterStr = String.valueOf(metric.filter());
                // Strips Jinja raw tags, e.g. "{% raw %}status = 'paid'{% endraw %}" becomes
                // "status = 'paid'".
                filterStr = filterStr.replaceAll("\\{%\\s*raw\\s*%}", "").replaceAll("\\{%\\s*endraw\\s*%}", "");
                m.put("filter", filterStr);
                issues.add(new ConversionIssue("metric." + metric.name(), "包含 dbt filter 表达式，可能需要手动转换", "info"));
            }
            osiMetrics.add(m);
        }
        return osiMetrics;
    }

    // ── Terms ────────────────────────────────────────────────────────────────

    private List<Map<String, Object>> buildTerms(List<DbtSemanticModel> models, List<ConversionIssue> issues) {
        List<Map<String, Object>> terms = new ArrayList<>();
        // Terms are unique by dimension name across all models. The first model to define a name
        // supplies its type and description.
        Set<String> seen = new HashSet<>();
        for (var model : models) {
            if (model.dimensions() == null) continue;
            for (var dim : model.dimensions()) {
                String name = strVal(dim, "name");
                if (name == null || seen.contains(name)) continue;
                seen.add(name);
                Map<String, Object> term = new LinkedHashMap<>();
                term.put("id", name);
                term.put("term", name);
                term.put("type", "time".equals(strVal(dim, "type")) ? "time_dimension" : "dimension");
                term.put("synonyms", List.of());
                term.put("description", strVal(dim, "description"));
                terms.add(term);
            }
        }
        return terms;
    }

    // ── Joins ────────────────────────────────────────────────────────────────

    private List<Map<String, Object>> buildJoins(List<DbtSemanticModel> models, List<ConversionIssue> issues) {
        // Maps each primary entity name to its model. A name declared primary in several models
        // resolves to the last of them.
        Map<String, DbtSemanticModel> primaryEntityOwners = new HashMap<>();
        for (var model : models) {
            if (model.entities() == null) continue;
            for (var entity : model.entities()) {
                if ("primary".equals(strVal(entity, "type"))) {
                    primaryEntityOwners.put(strVal(entity, "name"), model);
                }
            }
        }

        List<Map<String, Object>> joins = new ArrayList<>();
        Set<String> joinKeys = new HashSet<>();
        for (var model : models) {
            if (model.entities() == null) continue;
            for (var entity : model.entities()) {
                if (!"foreign".equals(strVal(entity, "type"))) continue;
                String entityName = strVal(entity, "name");
                var target = primaryEntityOwners.get(entityName);
                // Foreign entities with no primary owner, or whose owner is the same model,
                // produce no join.
                if (target == null || target.name().equals(model.name())) continue;

                // Dedupes on source, target and entity, so repeated foreign entities of the same
                // name in one model yield one join.
                String joinKey = model.name() + "->" + target.name() + ":" + entityName;
                if (joinKeys.contains(joinKey)) continue;
                joinKeys.add(joinKey);

                // Join columns default to the entity name when an entity has no expr, on both the
                // source and the target side.
                String sourceExpr = strVal(entity, "expr") != null ? strVal(entity, "expr") : entityName;
                String targetExpr = null;
                if (target.entities() != null) {
                    for (var te : target.entities()) {
                        if (entityName.equals(strVal(te, "name"))) {
                            // targetExpr falls back to the entity name if the target's matching
                            // entity has no expr.
                            targetExpr = strVal(te, "expr") != null ? strVal(te, "expr") : entityName;
                            break;
                        }
                    }
                }

                // Both table names use the alias-or-name rule from buildEntities, so the join
                // condition matches the entity tables.
                String sourceTable = model.nodeRelation() != null ? strVal(model.nodeRelation(), "alias") : model.name();
                String targetTable = target.nodeRelation() != null ? strVal(target.nodeRelation(), "alias") : target.name();

                Map<String, Object> join = new LinkedHashMap<>();
                join.put("id", model.name() + "__" + target.name());
                join.put("source", sourceTable);
                join.put("target", targetTable);
                join.put("sourceEntity", model.name());
                join.put("targetEntity", target.name());
                // Every generated join is a left, many-to-one join from the model holding the
                // foreign key to the model owning the primary entity.
                join.put("joinType", "left");
                join.put("relationshipType", "many_to_one");
                // Example: model "orders" with foreign entity "customer" (expr "customer_id") and
                // model "customers" with primary "customer" (expr "id") give "orders.customer_id =
                // customers.id".
                join.put("condition", sourceTable + "." + sourceExpr + " = " + targetTable + "." + targetExpr);
                join.put("keys", List.of(Map.of("source", sourceExpr, "target", targetExpr)));
                join.put("status", "active");
                join.put("confidence", 0.85);
                joins.add(join);
            }
        }
        return joins;
    }

    // ── Verified Queries ─────────────────────────────────────────────────────

    private List<Map<String, Object>> buildVerifiedQueries(List<DbtSemanticManifest.SavedQuery> savedQueries, List<ConversionIssue> issues) {
        List<Map<String, Object>> queries = new ArrayList<>();
        for (var sq : savedQueries) {
            Map<String, Object> q = new LinkedHashMap<>();
            q.put("id", sq.name());
            q.put("name", sq.name());
            q.put("description", sq.description());
            // Placeholder SQL is two comment lines, e.g. "-- dbt saved query: weekly\n-- Metrics:
            // [revenue]". It uses the metrics entry of queryParams, or "[]" when there are no
            // params.
            q.put("sql", "-- dbt saved query: " + sq.name() + "\n-- Metrics: " + (sq.queryParams() != null ? sq.queryParams().getOrDefault("metrics", List.of()) : "[]"));
            queries.add(q);
            issues.add(new ConversionIssue("saved_query." + sq.name(), "dbt saved_query 已转为占位 SQL，需手动编写实际查询", "info"));
        }
        return queries;
    }

    /**
     * 普通 manifest 降级：从 manifest.nodes 收集 resourceType=model 的节点。
     */
    List<DbtNode> collectModelNodes(DbtManifest manifest) {
        // A manifest without nodes yields an empty list, so the fallback writes an entity-free
        // package instead of failing.
        List<DbtNode> models = new ArrayList<>();
        if (manifest.nodes() == null) return models;
        for (DbtNode node : manifest.nodes().values()) {
            if ("model".equals(node.resourceType())) models.add(node);
        }
        return models;
    }

    /**
     * Models without a node relation, or whose relation lacks an alias, add no table.
     */
    private List<String> collectSemanticTables(List<DbtSemanticModel> models) {
        List<String> tables = new ArrayList<>();
        for (var model : models) {
            if (model.nodeRelation() != null) {
                String alias = strVal(model.nodeRelation(), "alias");
                if (alias != null) tables.add(alias);
            }
        }
        return tables;
    }

    /**
     * 表名 = model alias（回退 name）。
     */
    String relationAlias(DbtNode node) {
        // A null or blank alias falls back to the node name, which may itself be null.
        if (node.alias() != null && !node.alias().isBlank()) return node.alias();
        return node.name();
    }

    /**
     * 普通 manifest 降级：从 manifest 节点构建简单实体（不依赖 semantic layer）。
     */
    List<Map<String, Object>> buildEntitiesFromManifest(List<DbtNode> models) {
        // Without a semantic layer, every column becomes a plain dimension field whose expr is the
        // column name, and no primary key, time field or fact role is inferred.
        List<Map<String, Object>> entities = new ArrayList<>();
        for (var node : models) {
            List<Map<String, Object>> fields = new ArrayList<>();
            if (node.columns() != null) {
                for (DbtColumn col : node.columns().values()) {
                    if (col == null || col.name() == null) continue;
                    Map<String, Object> field = new LinkedHashMap<>();
                    field.put("name", col.name());
                    field.put("type", "dimension");
                    field.put("description", col.description());
                    field.put("expr", col.name());
                    fields.add(field);
                }
            }
            Map<String, Object> entity = new LinkedHashMap<>();
            entity.put("id", node.name());
            entity.put("name", node.name());
            entity.put("description", node.description());
            entity.put("table", relationAlias(node));
            entity.put("tableRole", "dimension");
            entity.put("primaryKey", null);
            entity.put("timeField", null);
            entity.put("fields", fields);
            entity.put("status", "active");
            entity.put("confidence", 0.6);
            entities.add(entity);
        }
        return entities;
    }

    /**
     * 普通 manifest 降级：从节点列构建简单术语（不含同义词）。
     */
    List<Map<String, Object>> buildTermsFromManifest(List<DbtNode> models) {
        List<Map<String, Object>> terms = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (var node : models) {
            if (node.columns() == null) continue;
            for (DbtColumn col : node.columns().values()) {
                // Column names are deduplicated across all nodes, so a shared column such as "id"
                // yields a single term, described by the first node that has it.
                if (col == null || col.name() == null || seen.contains(col.name())) continue;
                seen.add(col.name());
                Map<String, Object> term = new LinkedHashMap<>();
                term.put("id", col.name());
                term.put("term", col.name());
                term.put("type", "dimension");
                term.put("synonyms", List.of());
                term.put("description", col.description());
                terms.add(term);
            }
        }
        return terms;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private void writeComponent(String basePath, String fileName, String domainId,
                                String collectionKey, List<?> items, Object... extraPairs) throws IOException {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domainId);
        doc.put(collectionKey, items);
        // Extra arguments are read as key/value pairs. A trailing key without a value is ignored,
        // and a key equal to a base key replaces that entry.
        for (int i = 0; i + 1 < extraPairs.length; i += 2) {
            doc.put(String.valueOf(extraPairs[i]), extraPairs[i + 1]);
        }
        workspaceService.writeFile(basePath + "/" + fileName, toPrettyJson(doc));
    }

    private String extractMeasureName(Map<String, Object> typeParams) {
        // Returns the literal "unknown" when there are no params, no measure map or no name.
        // Callers then look up and print that string like any measure name.
        if (typeParams == null) return "unknown";
        Object measure = typeParams.get("measure");
        if (measure instanceof Map<?, ?> m) {
            Object name = m.get("name");
            return name != null ? String.valueOf(name) : "unknown";
        }
        return "unknown";
    }

    /**
     * Same lookup as extractMeasureName, applied to the named sub-map (numerator or denominator)
     * of a ratio metric.
     */
    private String extractSubMetricName(Map<String, Object> typeParams, String key) {
        if (typeParams == null) return "unknown";
        Object sub = typeParams.get(key);
        if (sub instanceof Map<?, ?> m) {
            Object name = m.get("name");
            return name != null ? String.valueOf(name) : "unknown";
        }
        return "unknown";
    }

    /**
     * Falls back to the bare measure name when the model lists no measures or none with that name.
     */
    private String findMeasureExpression(DbtSemanticModel model, String measureName) {
        if (model.measures() == null) return measureName;
        for (var measure : model.measures()) {
            if (measureName.equals(strVal(measure, "name"))) return measureExpression(measure);
        }
        return measureName;
    }

    /**
     * A measure becomes "agg(expr)", e.g. agg "sum" and expr "amount" give "sum(amount)". A
     * missing agg gives "unknown(...)" and a missing expr uses the measure name as the column.
     */
    private String measureExpression(Map<String, Object> measure) {
        String agg = strVal(measure, "agg");
        String expr = strVal(measure, "expr");
        return (agg != null ? agg : "unknown") + "(" + (expr != null ? expr : strVal(measure, "name")) + ")";
    }

    /**
     * Returns null for a null map or an absent or null value, and otherwise the value's
     * String.valueOf form, so numbers and nested maps become text.
     */
    private String strVal(Map<String, Object> map, String key) {
        if (map == null) return null;
        Object v = map.get(key);
        return v != null ? String.valueOf(v) : null;
    }

    /**
     * Every package file goes through the injected ObjectMapper with its default pretty printer.
     */
    private String toPrettyJson(Object value) throws IOException {
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    }
}
