/*
 * Builds the structured-output `response_format` maps for the four enhancement scopes: terms,
 * entities, metrics and joins. `schemaForScope` picks a per-scope builder. Each builder assembles
 * its item properties from `str`/`arrOfStr`. `rootObject` places the item schema under a single
 * required array key, and `wrap` adds the outer `json_schema` envelope with `strict: true`. Every
 * call builds new maps and keeps no shared state. `LinkedHashMap` keeps keys in insertion order,
 * so serialized property order follows the `put` order. `jsonObjectResponseFormat` is the
 * schema-less alternative.
 */
package com.mivelor.server.knowledge.build.rule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 富语义补强（enhance）四 scope 的严格 structured outputs JSON Schema 集中构造器。
 *
 * <p>四 scope 统一构造严格 json_schema（{@code strict:true, additionalProperties:false}）。
 *
 * <p>纯函数，零状态；对外仅暴露 {@link #schemaForScope} 与 {@link #jsonObjectResponseFormat}。
 */
public final class EnhancementSchemaRegistry {

    /**
     * Only static builders are exposed, so the class is never instantiated.
     */
    private EnhancementSchemaRegistry() {}

    /**
     * 按 scope 返回对应的 response_format Map（含顶层包装）。
     *
     * @param scope {@code terms} / {@code entities} / {@code metrics} / {@code joins}（大小写不敏感）
     * @return response_format Map；scope 为 null 或未支持时返回 null
     */
    public static Map<String, Object> schemaForScope(String scope) {
        if (scope == null) {
            return null;
        }
        // Lowercasing lets `"Terms"` or `"JOINS"` match the lowercase cases; any other string
        // falls to `default` and yields null, so callers must handle a null format.
        return switch (scope.toLowerCase()) {
            case "terms"    -> wrap("terms_enhancement",    termsSchema());
            case "entities" -> wrap("entities_enhancement", entitiesSchema());
            case "metrics"  -> wrap("metrics_enhancement",  metricsSchema());
            case "joins"    -> wrap("joins_enhancement",    joinsSchema());
            default -> null;
        };
    }

    /**
     * 返回 {@code response_format: {type: "json_object"}} 单元素 Map。
     */
    public static Map<String, Object> jsonObjectResponseFormat() {
        // `Map.of` returns an immutable map, unlike the mutable `LinkedHashMap` returned by
        // `schemaForScope`.
        return Map.of("type", "json_object");
    }

    // ── 四 scope 各自的根 schema ─────────────────────────────────────────────────

    private static Map<String, Object> termsSchema() {
        // Property order here is the order the keys appear in the serialized schema.
        Map<String, Object> itemProps = new LinkedHashMap<>();
        itemProps.put("id",          str("术语 ID（必须与输入一致）"));
        itemProps.put("synonyms",    arrOfStr("同义词数组（最多 3 个，中英混排，宁缺毋滥）"));
        itemProps.put("description", str("术语描述（业务含义 + 计算口径）"));

        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", "object");
        item.put("properties", itemProps);
        // Every property key is listed in `required`; the same holds for all four scopes, so each
        // item must carry every field and `additionalProperties: false` rejects any other key.
        item.put("required", List.of("id", "synonyms", "description"));
        item.put("additionalProperties", false);

        return rootObject("terms", item, "增强后的术语数组（按 id 与输入对齐）");
    }

    private static Map<String, Object> entitiesSchema() {
        Map<String, Object> itemProps = new LinkedHashMap<>();
        itemProps.put("id",          str("实体 ID"));
        itemProps.put("name",        str("中文名称"));
        itemProps.put("description", str("业务描述（30-100 字）"));
        // `primaryKey` is still in `required` below, so a strict-schema response always includes
        // it as a string even when it is unknown.
        itemProps.put("primaryKey",  str("主键字段名（如已知）"));

        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", "object");
        item.put("properties", itemProps);
        item.put("required", List.of("id", "name", "description", "primaryKey"));
        item.put("additionalProperties", false);

        return rootObject("entities", item, "增强后的实体数组");
    }

    private static Map<String, Object> metricsSchema() {
        // 5 字段：id / description / synonyms / relatedDimensions / unit。
        Map<String, Object> itemProps = new LinkedHashMap<>();
        itemProps.put("id",                  str("指标 ID（必须与输入一致，用于回填匹配）"));
        itemProps.put("description",         str("业务描述（口径 + 适用场景，1-2 句话；不要复读表达式）"));
        itemProps.put("synonyms",            arrOfStr("同义词数组（最多 3 个，中英混排，宁缺毋滥）"));
        itemProps.put("relatedDimensions",   arrOfStr("相关分析维度数组（如 channel/region/date）"));
        // As with `primaryKey`, `unit` is required, and the description asks for an empty string
        // when there is none rather than omitting the key.
        itemProps.put("unit",                str("单位（如 元 / 笔 / 个，无则空字符串）"));

        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", "object");
        item.put("properties", itemProps);
        item.put("required", List.of("id", "description", "synonyms", "relatedDimensions", "unit"));
        item.put("additionalProperties", false);

        return rootObject("metrics", item, "增强后的指标数组");
    }

    private static Map<String, Object> joinsSchema() {
        Map<String, Object> itemProps = new LinkedHashMap<>();
        itemProps.put("id",          str("Join ID"));
        itemProps.put("description", str("关联关系业务描述"));
        // The `enum` limits `relationshipType` to exactly these five strings, with `"unknown"`
        // available when cardinality cannot be determined. `Map.of` gives no guaranteed key order,
        // so this sub-object's keys may serialize in any order.
        itemProps.put("relationshipType", Map.of(
            "type", "string",
            "enum", List.of("one-to-one", "one-to-many", "many-to-one", "many-to-many", "unknown"),
            "description", "实体间基数关系"
        ));

        Map<String, Object> item = new LinkedHashMap<>();
        item.put("type", "object");
        item.put("properties", itemProps);
        item.put("required", List.of("id", "description", "relationshipType"));
        item.put("additionalProperties", false);

        return rootObject("joins", item, "增强后的 join 数组");
    }

    // ── 内部辅助 ─────────────────────────────────────────────────────────────────

    /** 包装成顶层 Structured Outputs 标准结构 {@code response_format: {type, json_schema: {...}}}。 */
    private static Map<String, Object> wrap(String name, Map<String, Object> rootSchema) {
        // The name becomes `json_schema.name`, for example `"joins_enhancement"` for the joins
        // scope. The root schema is attached unchanged under `"schema"`.
        Map<String, Object> jsonSchema = new LinkedHashMap<>();
        jsonSchema.put("name", name);
        jsonSchema.put("strict", true);
        jsonSchema.put("schema", rootSchema);

        Map<String, Object> responseFormat = new LinkedHashMap<>();
        responseFormat.put("type", "json_schema");
        responseFormat.put("json_schema", jsonSchema);
        return responseFormat;
    }

    /** 构造 strict 根对象 schema：单一阵列字段 + required + additionalProperties:false。 */
    private static Map<String, Object> rootObject(String listKey, Map<String, Object> itemSchema, String description) {
        // The root is an object with exactly one property, the array named by `listKey`, for
        // example `"metrics"`.
        Map<String, Object> rootProps = new LinkedHashMap<>();
        // The array property uses `Map.of`, so its `type`/`items`/`description` keys have no fixed
        // order, unlike the surrounding `LinkedHashMap` levels.
        rootProps.put(listKey, Map.of(
            "type", "array",
            "items", itemSchema,
            "description", description
        ));

        Map<String, Object> root = new LinkedHashMap<>();
        root.put("type", "object");
        root.put("properties", rootProps);
        // Making the single list key required means a strict response always contains the array,
        // possibly empty.
        root.put("required", List.of(listKey));
        root.put("additionalProperties", false);
        return root;
    }

    /**
     * Plain string property carrying a description aimed at the model.
     */
    private static Map<String, Object> str(String desc) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "string");
        m.put("description", desc);
        return m;
    }

    private static Map<String, Object> arrOfStr(String desc) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "array");
        // Array items carry only a type constraint, so any string element is accepted.
        m.put("items", Map.of("type", "string"));
        m.put("description", desc);
        return m;
    }
}
