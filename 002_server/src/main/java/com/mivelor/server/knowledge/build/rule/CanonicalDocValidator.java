/*
 * Checks a bundle of named knowledge documents (pack, terms, entities, metrics, joins,
 * verifiedQueries, playbooks), each a nested map, and collects problems as text in an error list
 * and a warning list. validateDraft runs the per-document structural checks and a cross-document
 * duplicate-id scan. validatePublishable runs that same draft pass first, then adds
 * cross-reference checks: join entities, defaultMetrics and defaultDimensions quality,
 * verified-query tables, and playbook routing readiness. Only errors decide the valid flag.
 * Readiness problems are both appended to warnings and counted separately, so
 * classifyAgentReadiness can turn the count into a level.
 */
package com.mivelor.server.knowledge.build.rule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.util.TablesNamesFinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Holds no per-call state in fields, only the static logger. Each method works on the map it is
 * given and the lists it builds, so one Spring-managed instance can be reused across calls.
 */
@Component
public class CanonicalDocValidator {

    private static final Logger log = LoggerFactory.getLogger(CanonicalDocValidator.class);

    /**
     * Every value in docs that is present is cast to a Map, so each document must be a map or
     * null.
     */
    public ValidationResult validateDraft(Map<String, Object> docs) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        // Presence is checked first, so "Missing required doc" messages come before any content
        // errors. Absent documents are then simply skipped by the guarded calls below.
        validateDocPresence(docs, errors);

        // A key that is present but mapped to null still enters its validator, which reports
        // "<name> is null" as an error.
        if (docs.containsKey("pack")) validatePack((Map<String, Object>) docs.get("pack"), errors, warnings);
        if (docs.containsKey("terms")) validateTerms((Map<String, Object>) docs.get("terms"), errors, warnings);
        if (docs.containsKey("entities")) validateEntities((Map<String, Object>) docs.get("entities"), errors, warnings);
        if (docs.containsKey("metrics")) validateMetrics((Map<String, Object>) docs.get("metrics"), errors, warnings);
        if (docs.containsKey("joins")) validateJoins((Map<String, Object>) docs.get("joins"), errors, warnings);
        if (docs.containsKey("verifiedQueries")) validateVerifiedQueries((Map<String, Object>) docs.get("verifiedQueries"), errors, warnings);
        if (docs.containsKey("playbooks")) validatePlaybooks((Map<String, Object>) docs.get("playbooks"), errors, warnings);

        // This runs after the per-document checks and only ever adds a warning, so duplicate ids
        // never make a draft invalid.
        validateUniqueIds(docs, warnings);

        if (!errors.isEmpty()) {
            log.warn("[CanonicalDocValidator] Draft validation failed: {}", errors);
        }

        // The result is valid exactly when no errors were collected; warnings do not count. This
        // three-argument form leaves readinessWarningCount at 0.
        return new ValidationResult(errors.isEmpty(), errors, warnings);
    }

    /**
     * Returns exactly what validateDraft returns for the same input.
     */
    public ValidationResult validateEnhanced(Map<String, Object> docs) {
        return validateDraft(docs);
    }

    /**
     * Publish 阶段的更严格验证
     */
    public ValidationResult validatePublishable(Map<String, Object> docs) {
        // Starts from copies of the draft lists, so the publish checks append to new lists rather
        // than to the draft result's lists.
        ValidationResult baseResult = validateDraft(docs);
        List<String> errors = new ArrayList<>(baseResult.errors());
        List<String> warnings = new ArrayList<>(baseResult.warnings());

        // 1. join 指向的实体必须存在
        validateJoinEntityReferences(docs, warnings);

        // 2. 业务质量校验：defaultMetrics 不含 ID sum/avg，verifiedQueries 关联表名存在
        validateBusinessQuality(docs, errors, warnings);

        // 3. Agent 就绪度校验（孤儿引用检测 / 场景路由完整性）
        List<String> readinessIssues = new ArrayList<>();
        // Readiness problems go into their own list so they can be counted on their own before
        // being merged into warnings.
        validateAgentReadiness(docs, readinessIssues);
        warnings.addAll(readinessIssues); // 作为警告追加，不阻止发布

        if (!errors.isEmpty()) {
            log.error("[CanonicalDocValidator] Publish validation failed: {}", errors);
        }

        // The readiness count passed here is only the number of routing problems, not the total
        // number of warnings. Join-reference and quality warnings are left out of it.
        return new ValidationResult(errors.isEmpty(), errors, warnings, readinessIssues.size());
    }

    /**
     * 将孤儿引用警告数映射为 agentReadiness 级别
     */
    public static String classifyAgentReadiness(int warningCount) {
        // The count maps to a level, for example 0 gives "ready", 2 gives "degraded" and 5 gives
        // "low". A negative count is also treated as "ready".
        if (warningCount <= 0) return "ready";
        if (warningCount <= 3) return "degraded";
        return "low";
    }

    // ═══════════════════════════════════════════════════════════
    // 业务质量校验
    // ═══════════════════════════════════════════════════════════

    private void validateBusinessQuality(Map<String, Object> docs, List<String> errors, List<String> warnings) {
        // 2a. defaultMetrics 不能含 ID 列的 sum/avg
        validateDefaultMetricsQuality(docs, errors, warnings);

        // 2b. defaultDimensions 检测含疑似金额/比率列（warning 级别）
        validateDefaultDimensionsQuality(docs, warnings);

        // 2c. verifiedQueries 关联表名应在 entities 中存在
        validateVerifiedQueryTableRefs(docs, warnings);
    }

    /**
     * pack.defaultMetrics 不能含 "sum_*_id"、"avg_*_id" 等对 ID 列的求和/平均。
     * 此规则保证 Publish 阶段不让这条坏数据落地。
     */
    private void validateDefaultMetricsQuality(Map<String, Object> docs, List<String> errors, List<String> warnings) {
        // Returns quietly when pack is missing or defaultMetrics is not a list; the draft pass
        // already reports a missing pack.
        Map<String, Object> pack = (Map<String, Object>) docs.get("pack");
        if (pack == null) return;
        Object dm = pack.get("defaultMetrics");
        if (!(dm instanceof List)) return;

        // 收集声明的 metric IDs
        Set<String> realMetricIds = new HashSet<>();
        Map<String, Object> metricsDoc = (Map<String, Object>) docs.get("metrics");
        if (metricsDoc != null) {
            List<Map<String, Object>> metricsList = extractList(metricsDoc, "metrics");
            if (metricsList != null) {
                for (Map<String, Object> m : metricsList) {
                    Object id = m.get("id");
                    if (id != null) realMetricIds.add(id.toString());
                }
            }
        }

        // Each entry yields at most one message. "sum_user_id" matches the ID pattern and becomes
        // an error, and the continue skips the lookup. A name like "gmv_total" that is not a
        // declared metric id only becomes a warning.
        for (Object o : (List<?>) dm) {
            if (o == null) continue;
            String ref = String.valueOf(o);
            // 检测典型反模式：sum/avg of *_id 列
            if (isSumOrAvgOfIdColumn(ref)) {
                errors.add("pack.defaultMetrics 含对 ID 列的求和/平均: '" + ref +
                        "'。ID 列不可求和（建议改用 count_distinct 或移除）");
                continue;
            }
            // 检查 metrics 文档中是否有同名 metric
            if (!realMetricIds.contains(ref)) {
                warnings.add("pack.defaultMetrics 引用未定义的 metric: '" + ref + "'");
            }
        }
    }

    /**
     * defaultDimensions 检测疑似金额/比率列（warning 级别）。
     * 这是启发式规则，不阻止发布，仅提醒人工复核。
     */
    private void validateDefaultDimensionsQuality(Map<String, Object> docs, List<String> warnings) {
        // Only a defaultDimensions list is inspected; entries are converted with String.valueOf
        // and null entries are ignored.
        Map<String, Object> pack = (Map<String, Object>) docs.get("pack");
        if (pack == null) return;
        Object dd = pack.get("defaultDimensions");
        if (!(dd instanceof List)) return;

        for (Object o : (List<?>) dd) {
            if (o == null) continue;
            String name = String.valueOf(o);
            // The amount test runs first, so a name matching both heuristics, such as "fee_rate",
            // gets only the amount warning.
            if (looksLikeAmountColumn(name)) {
                warnings.add("pack.defaultDimensions 含金额列: '" + name + "' — 建议作为指标而非维度");
            } else if (looksLikeRatioColumn(name)) {
                warnings.add("pack.defaultDimensions 含比率列: '" + name + "' — 建议作为指标而非维度");
            }
        }
    }

    /**
     * verifiedQuery.sql 引用的表应存在于某个 entity 的 table 字段中（warning 级别）。
     * 使用 JSQLParser 提取表名，再和 entities 表名比对。
     */
    private void validateVerifiedQueryTableRefs(Map<String, Object> docs, List<String> warnings) {
        // Only queries with a non-blank SQL string are compared against the table names of the
        // entities.
        Map<String, Object> vqDoc = (Map<String, Object>) docs.get("verifiedQueries");
        if (vqDoc == null) return;
        List<Map<String, Object>> queries = extractList(vqDoc, "queries");
        if (queries == null || queries.isEmpty()) return;

        // 收集 entities 可用的表名（小写，去掉 schema 前缀）
        Set<String> entityTables = new HashSet<>();
        Map<String, Object> entitiesDoc = (Map<String, Object>) docs.get("entities");
        if (entitiesDoc != null) {
            List<Map<String, Object>> entities = extractList(entitiesDoc, "entities");
            if (entities != null) {
                for (Map<String, Object> e : entities) {
                    Object t = e.get("table");
                    if (t != null) {
                        String name = t.toString().toLowerCase();
                        // Entity tables are lowercased and stripped of any schema prefix, so
                        // "Sales.Orders" is stored as "orders".
                        String shortName = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : name;
                        entityTables.add(shortName);
                    }
                }
            }
        }
        // With no known entity tables every referenced table would look foreign, so the whole
        // check is skipped instead.
        if (entityTables.isEmpty()) return; // 无 entities 信息，跳过

        for (Map<String, Object> q : queries) {
            Object sqlObj = q.get("sql");
            // The check needs a non-blank string; a missing or non-string sql is skipped here
            // because the draft pass already reports a missing one.
            if (!(sqlObj instanceof String sql) || sql.isBlank()) continue;
            // 显式标记 externalDependency 跳过
            if (Boolean.TRUE.equals(q.get("externalDependency"))) continue;
            Set<String> referenced;
            try {
                // Any failure while parsing the SQL, including non-exception Throwables, only logs
                // at debug and skips this query, so bad SQL never adds a warning here.
                referenced = TablesNamesFinder.findTables(sql);
            } catch (Throwable t) {
                log.debug("[CanonicalDocValidator] VQ SQL 解析失败，跳过表引用检查 id={} err={}", q.get("id"), t.getMessage());
                continue;
            }
            if (referenced == null || referenced.isEmpty()) continue;
            List<String> orphans = new ArrayList<>();
            for (String ref : referenced) {
                if (ref == null) continue;
                // The reference is normalised the same way as entity tables, plus removal of
                // backticks and double quotes. For example, "`db`.`Orders`" becomes "orders". The
                // orphans list keeps the original spelling for the message.
                String shortName = ref.contains(".") ? ref.substring(ref.lastIndexOf('.') + 1) : ref;
                String lower = shortName.toLowerCase().replaceAll("[`\"]", "");
                if (!entityTables.contains(lower)) orphans.add(ref);
            }
            if (!orphans.isEmpty()) {
                // One warning per query lists all of its unmatched tables together.
                warnings.add("verifiedQuery '" + q.get("id") + "' 引用包外表 " + orphans
                        + "，请确认或在 doc 上标记 externalDependency:true");
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    // Agent 就绪度校验
    // ═══════════════════════════════════════════════════════════

    /**
     * 校验 AI Agent 查询路由完整性。
     * 检测项：
     * 1. playbook.preferredMetrics 引用的 metric ID 必须存在于 metrics 文档
     * 2. playbook 必须有 intentSignals 或 suggestedPrompts（至少一个），否则 agent 无法路由
     * 3. playbook.preferredDimensions 引用的列名应存在于实体字段中（warning 级别）
     *
     * 以上规则均为 warning 级别，不阻止发布，但会影响 agentReadiness 评估。
     */
    private void validateAgentReadiness(Map<String, Object> docs, List<String> warnings) {
        // 收集所有真实 metric ID
        Set<String> realMetricIds = new HashSet<>();
        // Metric ids are collected again here, separately from validateDefaultMetricsQuality, and
        // compared case-sensitively as written.
        Map<String, Object> metricsDoc = (Map<String, Object>) docs.get("metrics");
        if (metricsDoc != null) {
            List<Map<String, Object>> metricsList = extractList(metricsDoc, "metrics");
            if (metricsList != null) {
                for (Map<String, Object> m : metricsList) {
                    Object id = m.get("id");
                    if (id != null) realMetricIds.add(id.toString());
                }
            }
        }

        // 收集所有实体字段名（用于 preferredDimensions 检查）
        Set<String> entityFieldNames = new HashSet<>();
        // Field names from all entities are pooled and lowercased. A dimension only needs to match
        // a field of any one entity, not a particular one.
        Map<String, Object> entitiesDoc = (Map<String, Object>) docs.get("entities");
        if (entitiesDoc != null) {
            List<Map<String, Object>> entities = extractList(entitiesDoc, "entities");
            if (entities != null) {
                for (Map<String, Object> e : entities) {
                    Object fields = e.get("fields");
                    // A fields value that is not a list is ignored, and so are entries that are
                    // not maps or have no name.
                    if (fields instanceof List<?> fl) {
                        for (Object f : fl) {
                            if (f instanceof Map) {
                                Map<?, ?> fm = (Map<?, ?>) f;
                                Object name = fm.get("name");
                                if (name != null) entityFieldNames.add(name.toString().toLowerCase());
                            }
                        }
                    }
                }
            }
        }

        Map<String, Object> playbooksDoc = (Map<String, Object>) docs.get("playbooks");
        if (playbooksDoc == null) return;

        Object scenariosObj = playbooksDoc.get("scenarios");
        // Unlike validatePlaybooks, entries that are not maps are skipped here rather than cast.
        if (!(scenariosObj instanceof List<?> scenarios)) return;

        for (Object scnObj : scenarios) {
            if (!(scnObj instanceof Map<?, ?> sm)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> scenario = (Map<String, Object>) sm;
            // A scenario without an id is reported under the text "null".
            String scenarioId = String.valueOf(scenario.get("id"));

            // 1. preferredMetrics 引用的 metrics 必须存在
            Object pm = scenario.get("preferredMetrics");
            if (pm instanceof List<?> pmList) {
                List<String> orphans = new ArrayList<>();
                for (Object o : pmList) {
                    if (o == null) continue;
                    String ref = String.valueOf(o);
                    // The match is exact and case-sensitive, so "GMV" does not match a metric with
                    // id "gmv".
                    if (!realMetricIds.contains(ref)) orphans.add(ref);
                }
                if (!orphans.isEmpty()) {
                    warnings.add("playbook '" + scenarioId + "' preferredMetrics 含孤儿引用: " + orphans);
                }
            }

            // 2. intentSignals / suggestedPrompts 至少一个非空
            Object intentSignals = scenario.get("intentSignals");
            Object suggestedPrompts = scenario.get("suggestedPrompts");
            // A missing value, a non-list value and an empty list all count as absent. One
            // non-empty list of the two is enough to avoid the warning.
            boolean hasIntentSignals = (intentSignals instanceof List<?> sl && !sl.isEmpty());
            boolean hasSuggestedPrompts = (suggestedPrompts instanceof List<?> pl && !pl.isEmpty());
            if (!hasIntentSignals && !hasSuggestedPrompts) {
                warnings.add("playbook '" + scenarioId + "' 既无 intentSignals 也无 suggestedPrompts，agent 无法路由");
            }

            // 3. preferredDimensions 引用的列名应存在于实体字段中（warning）
            Object pd = scenario.get("preferredDimensions");
            // Skipped entirely when no entity field names were found, because otherwise every
            // dimension would be reported.
            if (pd instanceof List<?> pdList && !entityFieldNames.isEmpty()) {
                List<String> orphanDims = new ArrayList<>();
                for (Object o : pdList) {
                    if (o == null) continue;
                    // The comparison is case-insensitive, but the warning shows the dimension as
                    // it was written.
                    String dim = String.valueOf(o).toLowerCase();
                    if (!entityFieldNames.contains(dim)) {
                        orphanDims.add(String.valueOf(o));
                    }
                }
                if (!orphanDims.isEmpty()) {
                    warnings.add("playbook '" + scenarioId + "' preferredDimensions 含未在实体字段中的列: " + orphanDims);
                }
            }
        }
    }

    /** 识别 sum_*_id / avg_*_id / sum_id 等对 ID 列的求和/平均。 */
    private boolean isSumOrAvgOfIdColumn(String ref) {
        // Matching is done on the lowercased name. "sum_order_id" and "total_avg_user_id" match
        // the first pattern, and "avg_id" matches the second. "summary_id" matches none, because
        // sum or avg must be followed by an underscore.
        if (ref == null) return false;
        String lower = ref.toLowerCase();
        // sum_xxx_id, avg_xxx_id, sum_id, avg_id
        return lower.matches(".*(?:^|_)(?:sum|avg)_.*_id$")
                || lower.matches(".*(?:^|_)(?:sum|avg)_id$")
                || lower.matches("(?:sum|avg)_id");
    }

    /** 启发式：列名是否像金额字段 */
    private boolean looksLikeAmountColumn(String name) {
        // This is a plain substring test, so any name containing one of these fragments anywhere
        // is flagged.
        String lower = name.toLowerCase();
        return lower.contains("amount") || lower.contains("amt") || lower.contains("price")
                || lower.contains("cost") || lower.contains("revenue") || lower.contains("gmv")
                || lower.contains("profit") || lower.contains("income") || lower.contains("fee")
                || lower.contains("charge");
    }

    /** 启发式：列名是否像比率字段 */
    private boolean looksLikeRatioColumn(String name) {
        String lower = name.toLowerCase();
        // This is also a substring test, so for example "conversion_rate" and "refund_pct" are
        // flagged.
        return lower.contains("rate") || lower.contains("ratio") || lower.contains("pct")
                || lower.contains("percent");
    }

    private void validateDocPresence(Map<String, Object> docs, List<String> errors) {
        // All seven document keys are required; each one that is missing adds its own error.
        String[] requiredDocs = {"pack", "terms", "entities", "metrics", "joins", "verifiedQueries", "playbooks"};
        for (String docName : requiredDocs) {
            if (!docs.containsKey(docName)) {
                errors.add("Missing required doc: " + docName);
            }
        }
    }

    private void validatePack(Map<String, Object> pack, List<String> errors, List<String> warnings) {
        if (pack == null) {
            errors.add("pack is null");
            return;
        }
        requireNonBlank(pack, "name", "pack.name is required", errors);
        requireNonBlank(pack, "domain", "pack.domain is required", errors);
        // Warns only when defaultTables is an actual empty list; a missing or non-list value
        // passes silently.
        if (pack.get("defaultTables") instanceof List && ((List<?>) pack.get("defaultTables")).isEmpty()) {
            warnings.add("pack.defaultTables is empty");
        }
    }

    private void validateTerms(Map<String, Object> termsDoc, List<String> errors, List<String> warnings) {
        if (termsDoc == null) {
            errors.add("terms is null");
            return;
        }
        // A missing or empty terms list is only a warning, not an error. Each entry is assumed to
        // be a map.
        List<Map<String, Object>> terms = extractList(termsDoc, "terms");
        if (terms == null || terms.isEmpty()) {
            warnings.add("terms list is empty");
            return;
        }
        int index = 0;
        for (Map<String, Object> term : terms) {
            // The index in each message locates the faulty entry; all three fields are checked, so
            // one entry can add up to three errors.
            requireNonBlank(term, "id", "terms[" + index + "].id is required", errors);
            requireNonBlank(term, "term", "terms[" + index + "].term is required", errors);
            requireNonBlank(term, "type", "terms[" + index + "].type is required", errors);
            index++;
        }
    }

    private void validateEntities(Map<String, Object> entitiesDoc, List<String> errors, List<String> warnings) {
        if (entitiesDoc == null) {
            errors.add("entities is null");
            return;
        }
        List<Map<String, Object>> entities = extractList(entitiesDoc, "entities");
        if (entities == null || entities.isEmpty()) {
            warnings.add("entities list is empty");
            return;
        }
        int index = 0;
        for (Map<String, Object> entity : entities) {
            requireNonBlank(entity, "id", "entities[" + index + "].id is required", errors);
            requireNonBlank(entity, "table", "entities[" + index + "].table is required", errors);
            // primaryKey is required like id and table; fields is checked only for being an empty
            // list.
            requireNonBlank(entity, "primaryKey", "entities[" + index + "].primaryKey is required", errors);
            if (entity.get("fields") instanceof List && ((List<?>) entity.get("fields")).isEmpty()) {
                warnings.add("entities[" + index + "].fields is empty");
            }
            index++;
        }
    }

    /**
     * Each metric needs id, name, expression and table. The ids checked here are the ones
     * defaultMetrics and preferredMetrics are later matched against.
     */
    private void validateMetrics(Map<String, Object> metricsDoc, List<String> errors, List<String> warnings) {
        if (metricsDoc == null) {
            errors.add("metrics is null");
            return;
        }
        List<Map<String, Object>> metrics = extractList(metricsDoc, "metrics");
        if (metrics == null || metrics.isEmpty()) {
            warnings.add("metrics list is empty");
            return;
        }
        int index = 0;
        for (Map<String, Object> metric : metrics) {
            requireNonBlank(metric, "id", "metrics[" + index + "].id is required", errors);
            requireNonBlank(metric, "name", "metrics[" + index + "].name is required", errors);
            requireNonBlank(metric, "expression", "metrics[" + index + "].expression is required", errors);
            requireNonBlank(metric, "table", "metrics[" + index + "].table is required", errors);
            index++;
        }
    }

    private void validateJoins(Map<String, Object> joinsDoc, List<String> errors, List<String> warnings) {
        if (joinsDoc == null) {
            errors.add("joins is null");
            return;
        }
        List<Map<String, Object>> joins = extractList(joinsDoc, "joins");
        // Unlike the other documents, an empty or missing joins list produces no warning at all.
        if (joins == null || joins.isEmpty()) {
            return;
        }
        int index = 0;
        for (Map<String, Object> join : joins) {
            requireNonBlank(join, "id", "joins[" + index + "].id is required", errors);
            requireNonBlank(join, "source", "joins[" + index + "].source is required", errors);
            requireNonBlank(join, "target", "joins[" + index + "].target is required", errors);
            requireNonBlank(join, "condition", "joins[" + index + "].condition is required", errors);
            Object confidence = join.get("confidence");
            // Only numeric confidences are compared. For example, 0.6 warns, while 0.65 exactly,
            // or a non-numeric value, does not.
            if (confidence instanceof Number && ((Number) confidence).doubleValue() < 0.65) {
                warnings.add("joins[" + index + "].confidence=" + ((Number) confidence).doubleValue() + " is below threshold 0.65");
            }
            index++;
        }
    }

    private void validateVerifiedQueries(Map<String, Object> queriesDoc, List<String> errors, List<String> warnings) {
        if (queriesDoc == null) {
            errors.add("verifiedQueries is null");
            return;
        }
        List<Map<String, Object>> queries = extractList(queriesDoc, "queries");
        if (queries == null || queries.isEmpty()) {
            warnings.add("verifiedQueries.queries is empty");
            return;
        }
        int index = 0;
        for (Map<String, Object> query : queries) {
            // Only id and sql are required; whether the SQL parses is checked only in the publish
            // pass.
            requireNonBlank(query, "id", "queries[" + index + "].id is required", errors);
            requireNonBlank(query, "sql", "queries[" + index + "].sql is required", errors);
            index++;
        }
    }

    private void validatePlaybooks(Map<String, Object> playbooksDoc, List<String> errors, List<String> warnings) {
        if (playbooksDoc == null) {
            errors.add("playbooks is null");
            return;
        }
        List<Map<String, Object>> scenarios = extractList(playbooksDoc, "scenarios");
        if (scenarios == null || scenarios.isEmpty()) {
            warnings.add("playbooks.scenarios is empty");
            return;
        }
        int index = 0;
        for (Map<String, Object> scenario : scenarios) {
            // Routing fields such as intentSignals are not required here; they are checked only in
            // the publish pass.
            requireNonBlank(scenario, "id", "scenarios[" + index + "].id is required", errors);
            requireNonBlank(scenario, "name", "scenarios[" + index + "].name is required", errors);
            index++;
        }
    }

    private void validateUniqueIds(Map<String, Object> docs, List<String> warnings) {
        Set<String> allIds = new HashSet<>();
        Set<String> duplicates = new HashSet<>();

        // All six lists share one id space, so a term and an entity that both use "orders" are
        // reported as a duplicate.
        collectIds(docs, "terms", allIds, duplicates);
        collectIds(docs, "entities", allIds, duplicates);
        collectIds(docs, "metrics", allIds, duplicates);
        collectIds(docs, "joins", allIds, duplicates);
        collectIds(docs, "verifiedQueries", "queries", allIds, duplicates);
        collectIds(docs, "playbooks", "scenarios", allIds, duplicates);

        if (!duplicates.isEmpty()) {
            warnings.add("Duplicate IDs found: " + duplicates);
        }
    }

    /**
     * 校验 join 内引用的 sourceEntity / targetEntity 是否存在对应的 entity id（warning 级别）。
     */
    private void validateJoinEntityReferences(Map<String, Object> docs, List<String> warnings) {
        Set<String> entityIds = new HashSet<>();
        // Uses an instanceof test, so a missing or non-map entities document just leaves the id
        // set empty.
        if (docs.get("entities") instanceof Map<?, ?> entitiesDoc) {
            List<Map<String, Object>> entities = extractList((Map<String, Object>) entitiesDoc, "entities");
            if (entities != null) {
                for (Map<String, Object> entity : entities) {
                    Object id = entity.get("id");
                    if (id != null) entityIds.add(id.toString());
                }
            }
        }

        if (docs.get("joins") instanceof Map<?, ?> joinsDoc) {
            List<Map<String, Object>> joins = extractList((Map<String, Object>) joinsDoc, "joins");
            if (joins != null) {
                for (Map<String, Object> join : joins) {
                    Object sourceEntity = join.get("sourceEntity");
                    Object targetEntity = join.get("targetEntity");
                    // sourceEntity and targetEntity are optional fields separate from the required
                    // source/target. Only a value that is present and unknown is warned about, and
                    // with no entities at all every present reference is reported.
                    if (sourceEntity != null && !entityIds.contains(sourceEntity.toString())) {
                        warnings.add("join sourceEntity='" + sourceEntity + "' does not exist in entities");
                    }
                    if (targetEntity != null && !entityIds.contains(targetEntity.toString())) {
                        warnings.add("join targetEntity='" + targetEntity + "' does not exist in entities");
                    }
                }
            }
        }
    }

    /**
     * Only null and blank strings fail. Any other value, such as a number 0 or an empty list, is
     * accepted.
     */
    private void requireNonBlank(Map<String, Object> map, String key, String errorMessage, List<String> errors) {
        Object value = map.get(key);
        if (value == null || (value instanceof String && ((String) value).isBlank())) {
            errors.add(errorMessage);
        }
    }

    /**
     * Returns null when the key is missing or not a list. Callers treat that like an empty list,
     * and the element type is not checked.
     */
    private List<Map<String, Object>> extractList(Map<String, Object> doc, String key) {
        Object value = doc.get(key);
        if (value instanceof List) {
            return (List<Map<String, Object>>) value;
        }
        return null;
    }

    private void collectIds(Map<String, Object> docs, String docKey, Set<String> allIds, Set<String> duplicates) {
        String listKey = docKey;
        // Maps a document name to its list key, for example playbooks to scenarios; the other four
        // documents keep a list key equal to their own name.
        if (docKey.equals("verifiedQueries")) listKey = "queries";
        else if (docKey.equals("playbooks")) listKey = "scenarios";
        collectIds(docs, docKey, listKey, allIds, duplicates);
    }

    private void collectIds(Map<String, Object> docs, String docKey, String listKey, Set<String> allIds, Set<String> duplicates) {
        if (docs.get(docKey) instanceof Map<?, ?> doc) {
            Object items = doc.get(listKey);
            if (items instanceof List<?> list) {
                for (Object item : list) {
                    if (item instanceof Map<?, ?> map) {
                        Object id = map.get("id");
                        if (id != null) {
                            String idStr = id.toString();
                            // Set.add returns false on a repeat, so an id seen three times still
                            // appears once in duplicates.
                            if (!allIds.add(idStr)) {
                                duplicates.add(idStr);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * errors and warnings are the collected message lists. readinessWarningCount is set only by
     * validatePublishable and is the input expected by classifyAgentReadiness.
     */
    public record ValidationResult(boolean valid, List<String> errors, List<String> warnings, int readinessWarningCount) {
        /** 快捷构造器，readinessWarningCount 为 0 */
        public ValidationResult(boolean valid, List<String> errors, List<String> warnings) {
            this(valid, errors, warnings, 0);
        }
    }
}
