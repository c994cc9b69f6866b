/*
 * Turns one JSON operation script into a Parsed object that callers read by its op. parse reads
 * the text with a shared, lenient Jackson mapper and requires an object with a textual operation,
 * which it maps case-insensitively to an Op constant. It requires collection for every op except
 * listCollections, then hands the tree to one per-operation helper. That helper validates and
 * fills only the Parsed fields its op uses and leaves the rest null. Small readers (optText,
 * optTextList, firstPresent, parseIdsLenient, jsonToJava) are shared by the helpers, and isWriteOp
 * and isWriteScript classify ops as read or write on top of parse.
 */
package com.mivelor.server.service.milvus;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Milvus 脚本解析器（纯 Java，仅依赖 Jackson）。
 *
 * 脚本是一条操作 JSON，例如：
 * {"operation":"search","collection":"my_coll","vectors":[[0.1,0.2]],"topK":5,"filter":"","outputFields":["*"]}
 *
 * 字段说明：
 *   operation ：search / searchById / fullTextSearch / query / get / listCollections / describeCollection /
 *               insert / upsert / delete / createCollection / dropCollection / loadCollection / releaseCollection
 *   collection：目标集合名（除 listCollections 外必填）
 *   database  ：可选；目标数据库
 *   vectorField：可选；向量字段名
 *   vectors   ：search 用，向量数组的数组
 *   topK      ：search/searchById/fullTextSearch 召回条数（1..16384）
 *   metricType：可选；度量类型
 *   searchParams：search 附加参数对象（如 {"nprobe":50} 或 {"ef":300}）
 *   id        ：searchById 用，锚点主键值（整数或字符串）
 *   excludeSelf：searchById 用，是否排除锚点自身（默认 true）
 *   text      ：fullTextSearch 用，查询原文
 *   sparseField：fullTextSearch 用，可选的稀疏向量字段
 *   filter    ：search/searchById/fullTextSearch/query/delete 用，标量过滤表达式
 *   outputFields：返回字段
 *   limit/offset：query 用（limit 默认 100，须在 1..16384；offset 默认 0，不能为负）
 *   ids       ：get/delete 用
 *   rows      ：insert/upsert 用（对象数组）
 *   rowsFromFile：insert/upsert 用（与 rows 二选一），.jsonl/.json 文件路径
 *   dimension/idType/autoID：createCollection 用（快速路径）
 *   fields    ：createCollection 用（完整 schema，对象数组，给出时忽略上述快速字段）：
 *               [{"name":"id","type":"Int64","primaryKey":true},
 *                {"name":"title","type":"VarChar","maxLength":4096},
 *                {"name":"embedding","type":"FloatVector","dimension":768}]
 *               须恰好一个主键字段、至少一个 FloatVector 字段
 *   metricType/description/textSearchField/textSearchAnalyzer：createCollection 用（可选）
 *
 * 非法/缺字段一律抛 IllegalArgumentException。
 */
public final class MilvusScript {

    /**
     * Only static methods and nested types are used, so no instance is ever needed.
     */
    private MilvusScript() {}

    /** 是否「写类」操作（insert/upsert/delete/createCollection/dropCollection/load/release）。
     *  enum exhaustive switch 漏 case 编译错。 */
    public static boolean isWriteOp(Op op) {
        return switch (op) {
            case INSERT, UPSERT, DELETE,
                 CREATE_COLLECTION, DROP_COLLECTION,
                 LOAD_COLLECTION, RELEASE_COLLECTION -> true;
            // Every read-only op maps to false here, so the true branch holds exactly the seven
            // write ops.
            case SEARCH, SEARCH_BY_ID, FULL_TEXT_SEARCH, QUERY, GET,
                 LIST_COLLECTIONS, DESCRIBE_COLLECTION -> false;
        };
    }

    /** 脚本字符串直接判「写类」。空脚本或解析失败返回 false。 */
    public static boolean isWriteScript(String script) {
        // Blank input is answered before parse, which would throw on it. Any exception from parse
        // also yields false, so a write script that fails validation counts as not-write. For
        // example, {"operation":"delete","collection":"c"} with neither ids nor filter fails in
        // parseDelete and returns false.
        if (script == null || script.isBlank()) return false;
        try { return isWriteOp(parse(script).op); }
        catch (Exception e) { return false; }
    }

    /**
     * Each constant matches exactly one lowercase operation spelling in the switch inside parse.
     */
    public enum Op { SEARCH, SEARCH_BY_ID, FULL_TEXT_SEARCH, QUERY, GET, LIST_COLLECTIONS, DESCRIBE_COLLECTION, INSERT, UPSERT, DELETE, CREATE_COLLECTION, DROP_COLLECTION, LOAD_COLLECTION, RELEASE_COLLECTION }

    /** createCollection 的单个字段定义。 */
    public static final class FieldDef {
        public String name;
        public String type;          // Int64/VarChar/.../FloatVector
        /**
         * Set only when the dimension or dim node is numeric; a FloatVector field without it is
         * rejected.
         */
        public Integer dimension;    // 向量字段用
        public Integer maxLength;    // VarChar 用
        /**
         * Stays null when none of the four accepted key spellings holds a JSON boolean. Only
         * Boolean.TRUE is counted when primary keys are tallied.
         */
        public Boolean primaryKey;   // null=未指定
    }

    /**
     * A mutable result holder whose filled fields depend on op; fields the op does not use stay
     * null, so readers must branch on op first.
     */
    public static final class Parsed {
        public Op op;
        public String database;                    // 可选：目标数据库
        // search
        public String collection;
        public String vectorField;                 // 可选：向量字段名
        public List<List<Float>> vectors;
        /**
         * search and searchById require it; fullTextSearch defaults it to 10.
         */
        public Integer topK;                       // 召回条数（有效范围 1..16384）
        public String metricType;                  // 可选：度量类型（L2/IP/COSINE...）
        public Map<String, Object> searchParams;   // 可选：search 参数（如 {"nprobe":50}）
        // searchById
        public Object anchorId;                    // searchById 锚主键值（数字或字符串）
        public Boolean excludeSelf;                // searchById 排除自身（默认 true）
        // fullTextSearch
        public String text;                        // 查询原文
        public String sparseField;                 // 可选：稀疏向量字段
        // query
        public String filter;                      // 也用于 search
        public List<String> outputFields;
        /**
         * Set only for query, defaulting to 100; offset defaults to 0.
         */
        public Long limit;
        public Long offset;
        // get / delete
        public List<Object> ids;
        // insert / upsert
        public List<Map<String, Object>> rows;
        public String rowsFromFile;                // insert/upsert：.jsonl/.json 文件路径
        // createCollection
        public Integer dimension;
        public String idType;
        public Boolean autoID;
        public String description;
        public List<FieldDef> fields;              // 完整字段数组；非空=显式 schema，忽略上述快速字段
        public String textSearchField;             // 可选：全文检索字段
        public String textSearchAnalyzer;          // 可选：全文 analyzer
    }

    /**
     * Built once and shared by every parse call. Java-style comments and trailing commas are
     * accepted, so {"operation":"get","collection":"c","ids":[1,2,],} still parses.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
            .enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
            .build();

    /** @throws IllegalArgumentException 脚本非法 / 字段缺失 / 字段类型错 */
    public static Parsed parse(String script) {
        // Checked before Jackson so an empty script gets an example script in the message instead
        // of a parser error.
        if (script == null || script.isBlank()) {
            throw new IllegalArgumentException(
                    "脚本为空——Milvus 脚本是一条操作 JSON，例如 "
                    + "{\"operation\":\"query\",\"collection\":\"my_collection\",\"filter\":\"\",\"limit\":100}");
        }
        JsonNode root;
        // Parser errors are rewrapped so that callers deal with a single exception type for every
        // bad script.
        try { root = MAPPER.readTree(script); }
        catch (Exception e) {
            throw new IllegalArgumentException("脚本不是合法 JSON: " + e.getMessage());
        }
        // Arrays and scalars such as [ ... ] or 42 are rejected; only a single operation object is
        // allowed.
        if (root == null || !root.isObject()) {
            throw new IllegalArgumentException("脚本必须是 JSON 对象（单条操作），不支持数组/标量");
        }
        JsonNode opNode = root.get("operation");
        // A non-text operation, such as a number, is rejected the same way as a missing one.
        if (opNode == null || !opNode.isTextual()) {
            throw new IllegalArgumentException(
                    "缺少 operation 字段（search/searchById/fullTextSearch/query/get/listCollections/describeCollection/insert/upsert/delete/createCollection/dropCollection/loadCollection/releaseCollection）");
        }
        Parsed p = new Parsed();
        // Trimming and lowercasing let "searchById", "SEARCHBYID" and " query " match, but snake
        // case such as "search_by_id" falls to the default branch.
        switch (opNode.asText().trim().toLowerCase()) {
            case "search"             -> p.op = Op.SEARCH;
            case "searchbyid"         -> p.op = Op.SEARCH_BY_ID;
            case "fulltextsearch"     -> p.op = Op.FULL_TEXT_SEARCH;
            case "query"              -> p.op = Op.QUERY;
            case "get"                -> p.op = Op.GET;
            case "listcollections"    -> p.op = Op.LIST_COLLECTIONS;
            case "describecollection" -> p.op = Op.DESCRIBE_COLLECTION;
            case "insert"             -> p.op = Op.INSERT;
            case "upsert"             -> p.op = Op.UPSERT;
            case "delete"             -> p.op = Op.DELETE;
            case "createcollection"   -> p.op = Op.CREATE_COLLECTION;
            case "dropcollection"     -> p.op = Op.DROP_COLLECTION;
            case "loadcollection"     -> p.op = Op.LOAD_COLLECTION;
            case "releasecollection"  -> p.op = Op.RELEASE_COLLECTION;
            // The message echoes the operation exactly as written, not the normalised form.
            default -> throw new IllegalArgumentException("未知 operation: " + opNode.asText()
                    + "（支持 search/searchById/fullTextSearch/query/get/listCollections/describeCollection/insert/upsert/delete/createCollection/dropCollection/loadCollection/releaseCollection）");
        }

        // optText returns null for non-string values, so {"collection":5} counts as a missing
        // collection below.
        p.database = optText(root, "database");
        p.collection = optText(root, "collection");
        // listCollections is the only op that may omit or blank the collection.
        if (p.op != Op.LIST_COLLECTIONS && (p.collection == null || p.collection.isBlank())) {
            throw new IllegalArgumentException("operation=" + opNode.asText() + " 缺少 collection 字段");
        }

        // describeCollection, dropCollection, loadCollection, releaseCollection and
        // listCollections carry no further fields and reach the default branch.
        switch (p.op) {
            case SEARCH -> parseSearch(root, p);
            case SEARCH_BY_ID -> parseSearchById(root, p);
            case FULL_TEXT_SEARCH -> parseFullTextSearch(root, p);
            case QUERY -> parseQuery(root, p);
            case GET -> parseGet(root, p);
            case INSERT, UPSERT -> parseRows(root, p);
            case DELETE -> parseDelete(root, p);
            case CREATE_COLLECTION -> parseCreate(root, p);
            default -> { /* 其余操作无额外字段 */ }
        }
        return p;
    }

    private static void parseSearch(JsonNode root, Parsed p) {
        p.vectorField = optText(root, "vectorField");

        JsonNode vectors = root.get("vectors");
        // A missing, non-array or empty vectors value fails here, before any element is inspected.
        if (vectors == null || !vectors.isArray() || vectors.isEmpty()) {
            throw new IllegalArgumentException(
                    "search 缺少 vectors 字段（向量数组的数组，如 [[0.1,0.2,...]]）");
        }
        p.vectors = new ArrayList<>();
        for (JsonNode v : vectors) {
            if (!v.isArray() || v.isEmpty()) {
                throw new IllegalArgumentException("vectors 中每个元素必须是非空数字数组");
            }
            List<Float> vec = new ArrayList<>(v.size());
            for (JsonNode n : v) {
                // 必须是数字：否则 "0.1" 这种字符串元素会被 floatValue() 静默变 0
                if (!n.isNumber()) {
                    throw new IllegalArgumentException("vectors 元素必须是数字: " + n);
                }
                // floatValue narrows each JSON number to float precision.
                vec.add(n.floatValue());
            }
            p.vectors.add(vec);
        }

        JsonNode topK = root.get("topK");
        // intValue truncates, so a topK of 5.9 becomes 5 and passes, while 0.5 becomes 0 and is
        // rejected.
        if (topK == null || !topK.isNumber() || topK.intValue() <= 0) {
            throw new IllegalArgumentException("search 缺少合法的 topK（正整数）");
        }
        p.topK = topK.intValue();
        // Checked after truncation; 16384 passes and 16385 throws.
        if (p.topK > 16384) {
            throw new IllegalArgumentException("topK 超过 Milvus 上限 16384: " + p.topK);
        }

        // An empty string filter is kept as "" rather than turned into null.
        p.filter = optText(root, "filter");
        p.outputFields = optTextList(root, "outputFields");
        p.metricType = optText(root, "metricType");  // 可选
        JsonNode sp = root.get("searchParams");
        // Any searchParams value that is not an object is ignored and leaves the field null.
        // Values go through jsonToJava, so {"nprobe":50} stores the Long 50.
        if (sp != null && sp.isObject()) {
            p.searchParams = new LinkedHashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = sp.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                p.searchParams.put(e.getKey(), jsonToJava(e.getValue()));
            }
        }
    }

    private static void parseSearchById(JsonNode root, Parsed p) {
        JsonNode id = root.get("id");
        // Booleans, arrays, objects and JSON null all fail this check.
        if (id == null || !(id.isNumber() || id.isTextual())) {
            throw new IllegalArgumentException("searchById 缺少 id 字段（主键值，数字或字符串）");
        }
        // Fractional numbers are rejected, and so is 3.0, because Jackson reads it as a
        // non-integral double node.
        if (id.isNumber() && !id.isIntegralNumber()) {
            throw new IllegalArgumentException("searchById 的 id 必须是整数或字符串: " + id);
        }
        // Numeric ids become Long and text ids stay String, so consumers tell them apart by
        // runtime type.
        p.anchorId = id.isNumber() ? id.longValue() : id.asText();
        p.vectorField = optText(root, "vectorField");

        JsonNode topK = root.get("topK");
        if (topK == null || !topK.isNumber() || topK.intValue() <= 0) {
            throw new IllegalArgumentException("searchById 缺少合法的 topK（正整数）");
        }
        p.topK = topK.intValue();
        if (p.topK > 16384) {
            throw new IllegalArgumentException("topK 超过 Milvus 上限 16384: " + p.topK);
        }

        p.filter = optText(root, "filter");
        p.outputFields = optTextList(root, "outputFields");
        p.metricType = optText(root, "metricType");
        JsonNode excl = root.get("excludeSelf");
        // Anything but a JSON boolean falls back to TRUE, so "excludeSelf":"false" written as a
        // string still excludes the anchor.
        p.excludeSelf = (excl != null && excl.isBoolean()) ? excl.booleanValue() : Boolean.TRUE;
    }

    private static void parseFullTextSearch(JsonNode root, Parsed p) {
        // The text is required and must not be blank; it is kept untrimmed.
        p.text = optText(root, "text");
        if (p.text == null || p.text.isBlank()) {
            throw new IllegalArgumentException("fullTextSearch 缺少 text 字段（查询原文）");
        }
        p.sparseField = optText(root, "sparseField");

        JsonNode topK = root.get("topK");
        // Unlike search, a missing or non-numeric topK such as "5" quietly becomes 10; an explicit
        // number must still fall within 1..16384.
        p.topK = (topK == null || !topK.isNumber()) ? 10 : topK.intValue();
        if (p.topK <= 0 || p.topK > 16384) {
            throw new IllegalArgumentException("topK 须在 1..16384 之间: " + p.topK);
        }

        p.filter = optText(root, "filter");
        p.outputFields = optTextList(root, "outputFields");
    }

    private static void parseQuery(JsonNode root, Parsed p) {
        p.filter = optText(root, "filter");
        p.outputFields = optTextList(root, "outputFields");

        JsonNode limit = root.get("limit");
        // Missing or non-numeric values take the defaults, and longValue truncates fractions such
        // as 20.7 to 20.
        p.limit = (limit == null || !limit.isNumber()) ? 100L : limit.longValue();
        JsonNode offset = root.get("offset");
        p.offset = (offset == null || !offset.isNumber()) ? 0L : offset.longValue();

        // Validation runs after defaults are applied, so the default of 100 always passes.
        if (p.limit <= 0 || p.limit > 16384) {
            throw new IllegalArgumentException("limit 须在 1..16384 之间: " + p.limit);
        }
        if (p.offset < 0) {
            throw new IllegalArgumentException("offset 不能为负: " + p.offset);
        }
    }

    private static void parseGet(JsonNode root, Parsed p) {
        // Unlike delete, get needs at least one id, so parseIds throws on a missing or empty list.
        p.ids = parseIds(root);
        p.outputFields = optTextList(root, "outputFields");
    }

    private static void parseDelete(JsonNode root, Parsed p) {
        p.ids = parseIdsLenient(root);     // delete 的 ids 可选（换 filter 也行），真假由下面判
        p.filter = optText(root, "filter");
        // ids [] together with filter " " throws. When both ids and filter are given, both are
        // kept.
        if ((p.ids == null || p.ids.isEmpty()) && (p.filter == null || p.filter.isBlank())) {
            throw new IllegalArgumentException("delete 需要 ids 或 filter 之一（防误删整 collection）");
        }
    }

    private static void parseRows(JsonNode root, Parsed p) {
        // rows：内联对象数组；rowsFromFile：.jsonl/.json 文件路径——与 rows 二选一
        JsonNode rows = root.get("rows");
        JsonNode rowsFromFile = root.get("rowsFromFile");
        // A blank path counts as absent, and an empty rows array counts as absent, so an empty
        // array plus a file path is accepted.
        boolean hasFile = rowsFromFile != null && rowsFromFile.isTextual()
                && !rowsFromFile.asText().isBlank();
        boolean hasRows = rows != null && rows.isArray() && !rows.isEmpty();
        if (hasFile && hasRows) {
            throw new IllegalArgumentException("rows 与 rowsFromFile 二选一，不可同给");
        }
        if (hasFile) {
            // Only the trimmed path is stored and rows stays null; the file itself is not read
            // here.
            p.rowsFromFile = rowsFromFile.asText().trim();
            return;
        }
        if (!hasRows) {
            throw new IllegalArgumentException(
                    "insert/upsert 需要 rows（对象数组，如 [{\"id\":1,\"embedding\":[...]}]）"
                    + "或 rowsFromFile（.jsonl/.json 文件路径——批量导入免内联，服务端自动分批）");
        }
        p.rows = new ArrayList<>();
        // Key order is preserved through LinkedHashMap. Nested values go through jsonToJava, so an
        // embedding [0.5,1] becomes a List holding Double 0.5 and Long 1.
        for (JsonNode r : rows) {
            if (!r.isObject()) {
                throw new IllegalArgumentException("rows 中每个元素必须是对象: " + r);
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = r.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                row.put(e.getKey(), jsonToJava(e.getValue()));
            }
            p.rows.add(row);
        }
    }

    private static void parseCreate(JsonNode root, Parsed p) {
        // 完整 fields 数组（显式 schema）
        JsonNode fields = root.get("fields");
        // A missing, non-array or empty fields value falls through to the quick path, which then
        // needs dimension.
        if (fields != null && fields.isArray() && !fields.isEmpty()) {
            p.fields = new ArrayList<>();
            for (JsonNode f : fields) {
                if (!f.isObject()) {
                    throw new IllegalArgumentException("fields 元素必须是对象: " + f);
                }
                FieldDef fd = new FieldDef();
                fd.name = optText(f, "name");
                if (fd.name == null || fd.name.isBlank()) {
                    throw new IllegalArgumentException("fields 元素缺少 name");
                }
                fd.type = optText(f, "type");
                if (fd.type == null || fd.type.isBlank()) {
                    throw new IllegalArgumentException(
                            "fields[" + fd.name + "] 缺少 type（Int64/VarChar/Double/Float/Int32/Bool/JSON/FloatVector）");
                }
                // firstPresent stops at the first key that exists, whatever its type. With
                // {"dimension":"768","dim":768}, the text node wins and dimension stays null, so a
                // FloatVector field then throws.
                JsonNode dim = firstPresent(f, "dimension", "dim");
                if (dim != null && dim.isNumber()) fd.dimension = dim.intValue();
                JsonNode maxLen = firstPresent(f, "maxLength", "max_length");
                if (maxLen != null && maxLen.isNumber()) fd.maxLength = maxLen.intValue();
                // primaryKey 接受多种写法（primaryKey / is_primary / isPrimary / primary_key）
                JsonNode pk = firstPresent(f, "primaryKey", "is_primary", "isPrimary", "primary_key");
                // "primaryKey":"true" written as a string is not a boolean, leaves null and is not
                // counted.
                fd.primaryKey = (pk != null && pk.isBoolean()) ? pk.booleanValue() : null;
                if ("FloatVector".equalsIgnoreCase(fd.type) && fd.dimension == null) {
                    throw new IllegalArgumentException(
                            "fields[" + fd.name + "] 是 FloatVector，缺少 dimension（正整数）");
                }
                p.fields.add(fd);
            }
            // 须显式标出恰好一个主键字段
            long pkCount = p.fields.stream().filter(f -> Boolean.TRUE.equals(f.primaryKey)).count();
            if (pkCount != 1) {
                throw new IllegalArgumentException(
                        "createCollection 需要恰好一个主键字段：在目标字段上写 \"primaryKey\": true"
                        + "（is_primary/primary_key 同义可收）（当前识别到 " + pkCount + " 个）");
            }
            // Only FloatVector is counted (case-insensitively); no other vector type satisfies
            // this rule.
            long vecCount = p.fields.stream().filter(f -> "FloatVector".equalsIgnoreCase(f.type)).count();
            if (vecCount < 1) {
                throw new IllegalArgumentException(
                        "createCollection 需要至少一个 FloatVector 字段");
            }
            // This branch never reads dimension, idType, autoID or vectorField, so those stay null
            // on an explicit schema.
            p.metricType = optText(root, "metricType");
            p.description = optText(root, "description");
            p.textSearchField = optText(root, "textSearchField");
            p.textSearchAnalyzer = optText(root, "textSearchAnalyzer");
            return;
        }
        // 快速路径：只给 dimension 等简要字段
        JsonNode dim = firstPresent(root, "dimension", "dim");
        // The dim alias is read only if dimension is absent. A value of 0, a negative or a text
        // dimension is rejected.
        if (dim == null || !dim.isNumber() || dim.intValue() <= 0) {
            throw new IllegalArgumentException(
                    "createCollection 缺少合法的 dimension（向量维度，正整数）；或用 fields 数组给完整 schema");
        }
        p.dimension = dim.intValue();
        p.idType = optText(root, "idType");
        p.metricType = optText(root, "metricType");
        p.description = optText(root, "description");
        p.textSearchField = optText(root, "textSearchField");
        p.textSearchAnalyzer = optText(root, "textSearchAnalyzer");
        JsonNode autoID = root.get("autoID");
        // A missing or non-boolean autoID becomes FALSE.
        p.autoID = (autoID != null && autoID.isBoolean()) ? autoID.booleanValue() : Boolean.FALSE;
        p.vectorField = optText(root, "vectorField");
        // This is already null on a fresh Parsed.
        p.outputFields = null;
    }

    /**
     * Only parseGet calls this, which is why the message mentions get.
     */
    private static List<Object> parseIds(JsonNode root) {
        List<Object> ids = parseIdsLenient(root);
        if (ids == null || ids.isEmpty()) {
            throw new IllegalArgumentException("get 缺少 ids 字段（主键数组，如 [1,2,3] 或 [\"a\",\"b\"]）");
        }
        return ids;
    }

    /**
     * Returns null when ids is missing or not an array, and an empty list for []. Mixed types are
     * allowed, so [1,"a"] becomes [1L,"a"].
     */
    private static List<Object> parseIdsLenient(JsonNode root) {
        JsonNode ids = root.get("ids");
        if (ids == null || !ids.isArray()) return null;
        List<Object> out = new ArrayList<>();
        for (JsonNode n : ids) {
            if (n.isNumber()) {
                // 整数才收：1.5 会被静默截断成 1，导致读/删错 ID
                if (!n.isIntegralNumber()) throw new IllegalArgumentException(
                        "ids 元素必须是整数或字符串（小数会静默截断，禁止）: " + n);
                out.add(n.longValue());
            } else if (n.isTextual()) out.add(n.asText());
            else throw new IllegalArgumentException("ids 元素必须是数字或字符串: " + n);
        }
        return out;
    }

    /** 取字符串字段（不存在/非字符串→null，不报错）。 */
    private static String optText(JsonNode root, String field) {
        JsonNode n = root.get(field);
        // The text is not trimmed, so "" and "  " come back as they are.
        return (n != null && n.isTextual()) ? n.asText() : null;
    }

    /** 按优先级取第一个存在的节点（支持 dimension/dim、maxLength/max_length 多写法）。 */
    private static JsonNode firstPresent(JsonNode node, String... fields) {
        // This checks presence only. An explicit JSON null is a present node, so
        // {"dimension":null,"dim":8} returns the null node, and the number check that follows
        // rejects it.
        for (String f : fields) {
            JsonNode n = node.get(f);
            if (n != null) return n;
        }
        return null;
    }

    /** 取字符串数组字段；不存在或无文本元素→null。元素非文本被跳过。 */
    private static List<String> optTextList(JsonNode root, String field) {
        JsonNode n = root.get(field);
        if (n == null || !n.isArray()) return null;
        List<String> out = new ArrayList<>();
        // Non-text elements are dropped, so ["*",1] gives ["*"], while [] or [1] gives null.
        for (JsonNode e : n) if (e.isTextual()) out.add(e.asText());
        return out.isEmpty() ? null : out;
    }

    /**
     * JsonNode → 原生 Java 类型。
     * 整数走 long，小数走 double，数组/对象递归转换。
     */
    static Object jsonToJava(JsonNode n) {
        // A missing node and JSON null both map to Java null.
        if (n == null || n.isNull()) return null;
        if (n.isBoolean()) return n.booleanValue();
        if (n.isIntegralNumber()) return n.longValue();       // 整数不转 double
        if (n.isNumber()) return n.doubleValue();
        if (n.isTextual()) return n.asText();
        // Arrays and objects recurse element by element, and objects keep their key order.
        if (n.isArray()) {
            List<Object> out = new ArrayList<>();
            for (JsonNode e : n) out.add(jsonToJava(e));
            return out;
        }
        if (n.isObject()) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                out.put(e.getKey(), jsonToJava(e.getValue()));
            }
            return out;
        }
        // This is the fallback for node types not handled above, which come back as their text
        // form.
        return n.asText();
    }
}
