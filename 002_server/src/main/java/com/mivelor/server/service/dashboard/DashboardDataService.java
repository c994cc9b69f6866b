/*
 * Produces the result of each dashboard tile's query, backed by the file cache. getTileData finds
 * the tile and substitutes parameters (dashboard defaults overlaid by request values). It then
 * compiles filters into an effective SQL string and derives a filter hash. Unless forced, it
 * returns the cached envelope when the stored SQL matches, flagged stale by TTL; otherwise it runs
 * the query, caps the rows, writes the cache and returns a live response. refreshAll forces this
 * for every data tile and reports the counts, and seedCache writes supplied results under the
 * unfiltered key. Every response map carries the same eleven keys.
 */
package com.mivelor.server.service.dashboard;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.agent.AgentToolService;
import com.mivelor.server.dto.DashboardDTO;
import com.mivelor.server.service.DashboardService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 磁贴数据获取核心（按需重算）。
 *
 * <ul>
 *   <li>{@link #getTileData}：单磁贴取数。{@code force=true} → 重算 + 落缓存；
 *       {@code force=false} → 读热力缓存（未命中走一次 LIVE，并落缓存）。</li>
 *   <li>{@link #refreshAll}：整盘刷新，逐磁贴 force 重算。</li>
 *   <li>{@link #seedCache}：缓存注入——把已算好的结果直接落缓存。</li>
 * </ul>
 *
 * <p>编译：先做参数替换，再按 filters 编译 effectiveSql。
 */
@Service
public class DashboardDataService {

    private static final Logger log = LoggerFactory.getLogger(DashboardDataService.class);

    /** 默认缓存 TTL（秒）：磁贴 ttl 缺省回落。 */
    private static final int DEFAULT_TTL = 3600;

    /** 落缓存最大行数；超限截断并置 truncated=true。 */
    private static final int MAX_ROWS = 2000;

    /** 视作「数据磁贴」的类型（刷新需逐个重算）。其他类型不跑 SQL。 */
    private static final java.util.List<String> DATA_TILE_TYPES = java.util.List.of("chart", "table", "kpi");

    private final DashboardService dashboardService;
    private final FilterCompiler filterCompiler;
    private final DashboardCacheFileStore cacheStore;
    private final AgentToolService toolService;
    /**
     * A private ObjectMapper used for tree work, separate from the mapper injected into the cache
     * store.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public DashboardDataService(DashboardService dashboardService,
                                FilterCompiler filterCompiler,
                                DashboardCacheFileStore cacheStore,
                                AgentToolService toolService) {
        this.dashboardService = dashboardService;
        this.filterCompiler = filterCompiler;
        this.cacheStore = cacheStore;
        this.toolService = toolService;
    }

    /**
     * 单磁贴取数。
     *
     * @param force true → 重算 + 覆盖缓存；false → 读缓存（未命中走 LIVE + 落缓存）
     * @param filtersJson 请求体 filters（可空）；用于编译过滤后落缓存的 (filterHash, effectiveSql)
     */
    public Map<String, Object> getTileData(String dashboardId, String tileId,
                                           String filtersJson, boolean force) {
        DashboardDTO dash = dashboardService.getById(dashboardId);
        // The tile list may already be a JsonNode or any object Jackson can convert; an unknown
        // tile id ends in IllegalArgumentException.
        JsonNode tile = findTile(toTree(dash.getTiles()), tileId);
        if (tile == null) {
            throw new IllegalArgumentException("磁贴不存在: " + tileId);
        }
        JsonNode data = tile.path("data");
        // A missing or blank sql returns the empty response without reading the cache or running a
        // query, with a null connectionId.
        String sql = data.path("sql").asText("");
        if (sql.isBlank()) {
            // 无 SQL 磁贴：直接返回空壳
            return emptyResponse(tileId, null);
        }
        // The tile's own connectionId wins when it is non-blank; otherwise the dashboard's value
        // is used, which may be null.
        String connectionId = firstNonBlank(data.path("connectionId").asText(null), dash.getConnectionId());
        // Only an integer ttl on the tile counts: {"ttl":"600"} is text and falls back to the
        // dashboard default, then to 3600. With a ttl of 0, every cache hit is reported as stale.
        int ttl = data.has("ttl") && data.path("ttl").isInt() ? data.path("ttl").asInt()
                : (dash.getDefaultTtl() != null ? dash.getDefaultTtl() : DEFAULT_TTL);

        JsonNode filters = parseFilters(filtersJson);

        // ${param} 轻量替换 + 过滤编译 → effectiveSql
        String paramSql = filterCompiler.substituteParams(sql, mergedParams(dash, filters));
        // Parameters are substituted before filters are compiled. The hash comes from the raw
        // filters JSON, params included, so different param values are cached in separate files.
        String effectiveSql = filterCompiler.compileEffectiveSql(paramSql, filters);
        String filterHash = filterHash(filters);

        // 非强制 → 先读缓存（filterHash+sql 都匹配才算命中，防过滤或 SQL 变化后串缓存）
        if (!force) {
            Map<String, Object> envelope = cacheStore.readTile(dashboardId, tileId, filterHash);
            // A hit needs exact string equality with the stored SQL, so after the tile SQL or a
            // param default changes, the old file is ignored and overwritten below. An expired hit
            // is still returned, with stale=true, and no query is run.
            if (envelope != null && effectiveSql.equals(envelope.get("sql"))) {
                boolean expired = cacheStore.ageSeconds(envelope) >= ttl;
                return fromEnvelope(envelope, tileId, connectionId, true, expired);
            }
            // 缓存未命中 → 落到下方 LIVE 取数（顺手落缓存）
        }

        // 重算：执行 SQL
        Map<String, Object> qr = toolService.executeQuery(connectionId, effectiveSql);
        // Anything other than Boolean.TRUE counts as failure; nothing is cached and the upstream
        // error text becomes the exception message.
        boolean ok = Boolean.TRUE.equals(qr.get("success"));
        if (!ok) {
            String err = String.valueOf(qr.getOrDefault("error", "查询失败"));
            throw new TileQueryException(err);
        }
        Map<String, Object> payload = new java.util.LinkedHashMap<>();
        payload.put("columns", qr.get("columns"));
        Object rowsObj = qr.getOrDefault("rows", java.util.List.of());
        boolean capped = false;
        // For example, 2,500 rows keep the first 2,000, truncated becomes true and rowCount
        // becomes 2,000 rather than 2,500.
        if (rowsObj instanceof java.util.List<?> rowList && rowList.size() > MAX_ROWS) {
            rowsObj = java.util.List.copyOf(rowList.subList(0, MAX_ROWS));
            capped = true;
        }
        payload.put("rows", rowsObj);
        // rowCount is the stored list size when rows is a list; otherwise it falls back to the
        // upstream rowCount, or 0.
        payload.put("rowCount", rowsObj instanceof java.util.List<?> l ? l.size()
                : qr.getOrDefault("rowCount", 0));
        payload.put("truncated", capped || Boolean.TRUE.equals(qr.get("truncated")));
        payload.put("logviewUrl", qr.get("logviewUrl"));

        // Write failures are swallowed inside the store, so the live result is still returned when
        // the cache write fails.
        cacheStore.writeTile(dashboardId, tileId, filterHash, effectiveSql, payload);

        Map<String, Object> resp = new java.util.LinkedHashMap<>(payload);
        resp.put("cached", false);
        resp.put("stale", false);
        // A fresh clock read, a few milliseconds after the cachedAt written to the file.
        resp.put("cachedAt", System.currentTimeMillis());
        resp.put("sql", effectiveSql);
        resp.put("tileId", tileId);
        resp.put("connectionId", connectionId);
        return resp;
    }

    /**
     * 整盘刷新：逐数据磁贴 force 重算并落缓存，并把成功/失败计数上报
     * {@link DashboardService#recordRefreshResult}。无 filters（整盘刷新不叠当前过滤）。
     *
     * @return 刷新成功的磁贴数
     */
    public int refreshAll(String dashboardId) {
        DashboardDTO dash = dashboardService.getById(dashboardId);
        JsonNode tiles = toTree(dash.getTiles());
        if (tiles == null || !tiles.isArray()) return 0;
        int refreshed = 0;
        int failed = 0;
        for (JsonNode tile : tiles) {
            String type = tile.path("type").asText("");
            // Tiles of other types, and data tiles without an id or sql, are skipped and counted
            // neither as refreshed nor as failed.
            if (!DATA_TILE_TYPES.contains(type)) continue;
            String tileId = tile.path("id").asText(null);
            if (tileId == null || tile.path("data").path("sql").asText("").isBlank()) continue;
            try {
                // Null filters mean dashboard default params only and the "" hash, so only the
                // unfiltered baseline file is refreshed.
                getTileData(dashboardId, tileId, null, true);
                refreshed++;
            } catch (Exception e) {
                // Every exception counts, including TileQueryException and
                // IllegalArgumentException.
                failed++;
                // 单磁贴失败不打断整盘刷新
                log.warn("[DashboardDataService] 刷新磁贴失败 dash={} tile={}: {}",
                        dashboardId, tileId, e.getMessage());
            }
        }
        // 把本次整盘刷新结果（成功数 / 失败数）上报看板顶层
        if (refreshed > 0 || failed > 0) {
            // The result is reported only when at least one tile was attempted; a reporting
            // failure is logged and does not change the return value.
            try {
                dashboardService.recordRefreshResult(dashboardId, refreshed, failed);
            } catch (Exception e) {
                log.warn("[DashboardDataService] 记录刷新结果失败 dash={}: {}", dashboardId, e.getMessage());
            }
        }
        log.info("[DashboardDataService] 全盘刷新完成 dash={} refreshed={} failed={}", dashboardId, refreshed, failed);
        // Only the success count is returned; failures reach the caller only through
        // recordRefreshResult and the log.
        return refreshed;
    }

    /**
     * 缓存注入：把已算好的结果直接落缓存。
     * effectiveSql 按看板默认参数 + 无过滤编译（filterHash=""）。
     *
     * @return 找不到磁贴或磁贴无 sql 时返回 false，否则 true
     */
    public boolean seedCache(String dashboardId, String tileId, Map<String, Object> payload) {
        DashboardDTO dash = dashboardService.getById(dashboardId);
        JsonNode tile = findTile(toTree(dash.getTiles()), tileId);
        // Errors from loading the dashboard still propagate; only a missing tile or blank sql
        // gives false.
        if (tile == null) return false;
        String sql = tile.path("data").path("sql").asText("");
        if (sql.isBlank()) return false;
        Map<String, Object> src = payload != null ? payload : Map.of();
        // This builds the same key that an unfiltered getTileData uses: default params, no filters
        // and hash "". A later non-forced read without filters hits this entry as long as the SQL
        // is unchanged.
        String paramSql = filterCompiler.substituteParams(sql, mergedParams(dash, null));
        String effectiveSql = filterCompiler.compileEffectiveSql(paramSql, null);

        Object rowsObj = src.getOrDefault("rows", java.util.List.of());
        boolean capped = false;
        if (rowsObj instanceof java.util.List<?> rowList && rowList.size() > MAX_ROWS) {
            rowsObj = java.util.List.copyOf(rowList.subList(0, MAX_ROWS));
            capped = true;
        }
        Map<String, Object> cachePayload = new java.util.LinkedHashMap<>();
        // Missing columns default to an empty list here, whereas the live path stores whatever the
        // query returned, including null.
        cachePayload.put("columns", src.getOrDefault("columns", java.util.List.of()));
        cachePayload.put("rows", rowsObj);
        cachePayload.put("rowCount", rowsObj instanceof java.util.List<?> l ? l.size()
                : src.getOrDefault("rowCount", 0));
        cachePayload.put("truncated", capped || Boolean.TRUE.equals(src.get("truncated")));
        cachePayload.put("logviewUrl", src.get("logviewUrl"));
        // cachedAt is set at seeding time, so the TTL counts from the seed, not from when the data
        // was computed.
        cacheStore.writeTile(dashboardId, tileId, "", effectiveSql, cachePayload);
        return true;
    }

    // ─── 内部 ───────────────────────────────────────────────────

    private Map<String, Object> fromEnvelope(Map<String, Object> envelope, String tileId,
                                             String connectionId, boolean cached, boolean stale) {
        Map<String, Object> resp = new java.util.LinkedHashMap<>();
        resp.put("columns", envelope.getOrDefault("columns", java.util.List.of()));
        resp.put("rows", envelope.getOrDefault("rows", java.util.List.of()));
        resp.put("rowCount", envelope.getOrDefault("rowCount", 0));
        resp.put("truncated", envelope.getOrDefault("truncated", Boolean.FALSE));
        resp.put("cached", cached);
        resp.put("stale", stale);
        // Carries the original write time from the file, so clients can see how old a cached
        // result is.
        resp.put("cachedAt", envelope.get("cachedAt"));
        resp.put("sql", envelope.get("sql"));
        resp.put("logviewUrl", envelope.get("logviewUrl"));
        resp.put("tileId", tileId);
        resp.put("connectionId", connectionId);
        return resp;
    }

    private Map<String, Object> emptyResponse(String tileId, String connectionId) {
        Map<String, Object> resp = new java.util.LinkedHashMap<>();
        resp.put("columns", java.util.List.of());
        resp.put("rows", java.util.List.of());
        resp.put("rowCount", 0);
        resp.put("truncated", false);
        resp.put("cached", false);
        resp.put("stale", false);
        resp.put("cachedAt", System.currentTimeMillis());
        resp.put("sql", null);
        resp.put("logviewUrl", null);
        resp.put("tileId", tileId);
        resp.put("connectionId", connectionId);
        return resp;
    }

    private JsonNode findTile(JsonNode tiles, String tileId) {
        if (tiles == null || !tiles.isArray()) return null;
        for (JsonNode t : tiles) {
            // tileId must be non-null, because equals is called on it; the first tile with a
            // matching id wins.
            if (tileId.equals(t.path("id").asText(null))) return t;
        }
        return null;
    }

    private JsonNode toTree(Object obj) {
        if (obj == null) return null;
        if (obj instanceof JsonNode jn) return jn;
        return mapper.valueToTree(obj);
    }

    /**
     * 合并参数默认值：看板 filters 中 kind=param 且有 defaultValue 的条目作底，请求体
     * filters.params 覆盖。返回 JSON 对象；全空返回 null。
     */
    JsonNode mergedParams(DashboardDTO dash, JsonNode filters) {
        // For example, param defaults region="east" and limit="" with request params {"limit":10}
        // give {"region":"east","limit":10}. Blank and null defaults are skipped, but request
        // values override as given, even when null.
        ObjectNode merged = mapper.createObjectNode();
        JsonNode defs = toTree(dash.getFilters());
        if (defs != null && defs.isArray()) {
            for (JsonNode f : defs) {
                // Only entries whose kind is exactly "param" contribute defaults.
                if (!"param".equals(f.path("kind").asText())) continue;
                String name = f.path("paramName").asText("");
                JsonNode dv = f.get("defaultValue");
                // 有意义的默认值才填（跳过 null / 空串）
                if (!name.isBlank() && dv != null && !dv.isNull() && !(dv.isTextual() && dv.asText().isBlank())) {
                    merged.set(name, dv);
                }
            }
        }
        JsonNode reqParams = filters != null ? filters.get("params") : null;
        if (reqParams != null && reqParams.isObject()) {
            reqParams.properties().forEach(e -> merged.set(e.getKey(), e.getValue()));
        }
        // When there are no defaults and no request params, the result is null rather than an
        // empty object.
        return merged.isEmpty() ? null : merged;
    }

    private JsonNode parseFilters(String filtersJson) {
        if (filtersJson == null || filtersJson.isBlank()) return null;
        try {
            // Malformed JSON is logged and treated as no filters, so the query runs unfiltered and
            // uses the baseline hash.
            JsonNode node = mapper.readTree(filtersJson);
            // 空数组/{} 视作无过滤
            if (node.isNull() || node.isMissingNode()) return null;
            if (node.isArray() && node.isEmpty()) return null;
            if (node.isObject() && node.isEmpty()) return null;
            return node;
        } catch (Exception e) {
            log.warn("[DashboardDataService] filters JSON 解析失败，忽略过滤: {}", e.getMessage());
            return null;
        }
    }

    /**
     * filterHash：CRC32(filters.toString())。无过滤返回 ""（基线缓存）。
     * 同一组 filters 必复现同一 hash（命中复用），不同组各自成文件。
     */
    private String filterHash(JsonNode filters) {
        if (filters == null) return "";
        String s = filters.toString();
        // The compact JSON text is hashed, so the same filters with keys in a different order
        // produce a different hash and a separate file.
        if (s.isBlank() || "{}".equals(s) || "[]".equals(s)) return "";
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The hex form has no leading zeros and is at most 8 characters long, and it contains only
        // characters that sanitize keeps.
        return Long.toHexString(crc.getValue());
    }

    private static String firstNonBlank(String a, String b) {
        // When a is blank, b is returned unchecked, so the result can still be null or blank.
        return (a != null && !a.isBlank()) ? a : b;
    }

    /** 磁贴取数执行失败（SQL 出错）。 */
    public static class TileQueryException extends RuntimeException {
        /**
         * Unchecked, so refreshAll's catch-all counts it as a failure and direct callers of
         * getTileData receive the upstream error text.
         */
        public TileQueryException(String message) {
            super(message);
        }
    }
}
