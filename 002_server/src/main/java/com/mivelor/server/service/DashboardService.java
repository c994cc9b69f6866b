/*
 * Manages stored dashboards: it lists summaries, reads, creates, updates, renames, schedules,
 * archives or deletes, restores and duplicates them, and appends tiles. Layout, tiles, filters and
 * theme are kept on the entity as JSON strings. The one ObjectMapper parses them into Jackson
 * trees for editing and writes them back, and `parse` falls back to defaults when the text is
 * blank or invalid. After writes that touch schedule or status, the optional
 * `DashboardScheduleSync` is told the current cron. The optional `DashboardCacheFileStore` is told
 * about tiles that vanish on update or on hard delete, and each use of either collaborator is
 * null-checked.
 */
package com.mivelor.server.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.dto.DashboardDTO;
import com.mivelor.server.dto.DashboardRequests;
import com.mivelor.server.dto.DashboardSummaryDTO;
import com.mivelor.server.entity.Dashboard;
import com.mivelor.server.repository.DashboardRepository;
import com.mivelor.server.service.dashboard.DashboardCacheFileStore;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Service;

@Service
public class DashboardService {

    private static final Logger log = LoggerFactory.getLogger(DashboardService.class);

    private final DashboardRepository repository;
    /**
     * Shared by every parse and serialize step below, with default Jackson settings.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Optional and lazily resolved, so it may be null; every call site checks it before use.
     */
    @Autowired(required = false)
    @Lazy
    private DashboardScheduleSync scheduleSync;

    /**
     * Optional; when absent, cache invalidation on update and hard delete is skipped.
     */
    @Autowired(required = false)
    private DashboardCacheFileStore cacheFileStore;

    /**
     * Callback that keeps an external scheduler in step; `onScheduleChanged` can receive a null
     * cron when the dashboard has no schedule.
     */
    public interface DashboardScheduleSync {
        void onScheduleChanged(String dashboardId, String cron);

        void onDashboardRemoved(String dashboardId);
    }

    public DashboardService(DashboardRepository repository) {
        this.repository = repository;
    }

    public List<DashboardSummaryDTO> listSummaries() {
        return listSummaries(false);
    }

    /**
     * Chooses `findAll` or `findAllActive`, then converts each row with `toSummary`, which parses
     * the tiles JSON and computes the next fire time per row.
     */
    public List<DashboardSummaryDTO> listSummaries(boolean includeArchived) {
        List<DashboardSummaryDTO> out = new ArrayList<>();
        for (Dashboard d : includeArchived ? repository.findAll() : repository.findAllActive()) {
            out.add(toSummary(d));
        }
        return out;
    }

    public DashboardDTO getById(String id) {
        Dashboard d = repository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Dashboard 不存在: " + id));
        return toDTO(d);
    }

    /**
     * 记录创建此 Dashboard 的会话（仅当尚未记录时写入）。id 或 sessionId 为空时忽略。
     */
    public void stampOriginSessionIfAbsent(String id, String sessionId) {
        if (id == null || id.isBlank() || sessionId == null || sessionId.isBlank()) {
            return;
        }
        repository.stampOriginSessionIfAbsent(id, sessionId);
    }

    /**
     * The name is required and trimmed, and null layout, tiles or filters are stored as "{}" or
     * "[]". The defaults are TTL 3600, version 1 and status active. No cron is copied from the
     * request, so `syncSchedule` passes whatever cron the new entity holds.
     */
    public DashboardDTO create(DashboardRequests.CreateRequest req) {
        if (req.getName() == null || req.getName().isBlank()) {
            throw new IllegalArgumentException("看板名称不能为空");
        }
        Dashboard d = new Dashboard();
        d.setId(UUID.randomUUID().toString());
        d.setName(req.getName().trim());
        d.setDescription(req.getDescription());
        d.setConnectionId(req.getConnectionId());
        d.setLayoutJson(toJson(req.getLayout(), "{}"));
        d.setTilesJson(toJson(req.getTiles(), "[]"));
        d.setFiltersJson(toJson(req.getFilters(), "[]"));
        d.setThemeJson(toJsonNullable(req.getTheme()));
        d.setDefaultTtl(3600);
        d.setVersion(1);
        d.setStatus("active");
        Dashboard saved = repository.save(d);
        syncSchedule(saved);
        return toDTO(saved);
    }

    /**
     * Replaces the whole content from the DTO: description, connection, layout, tiles, filters,
     * theme and cron are taken even when null. Only name and defaultTtl keep their old value when
     * missing.
     */
    public DashboardDTO update(String id, DashboardDTO dto) {
        Dashboard existing = repository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Dashboard 不存在: " + id));
        // Old tile ids are captured before the tiles are overwritten, so that caches of removed
        // tiles can be invalidated after saving.
        Set<String> oldTileIds = extractTileIds(existing.getTilesJson());
        existing.setName(dto.getName() != null ? dto.getName() : existing.getName());
        existing.setDescription(dto.getDescription());
        existing.setConnectionId(dto.getConnectionId());
        existing.setLayoutJson(toJson(dto.getLayout(), "{}"));
        existing.setTilesJson(toJson(dto.getTiles(), "[]"));
        existing.setFiltersJson(toJson(dto.getFilters(), "[]"));
        existing.setThemeJson(toJsonNullable(dto.getTheme()));
        existing.setRefreshCron(dto.getRefreshCron());
        existing.setDefaultTtl(dto.getDefaultTtl() != null ? dto.getDefaultTtl() : existing.getDefaultTtl());
        // A missing status sets "active" rather than keeping the stored value, so an archived
        // dashboard updated without a status comes back as active.
        existing.setStatus(dto.getStatus() != null ? dto.getStatus() : "active");

        Dashboard saved;
        // A positive version opts into the optimistic check; zero or below saves unconditionally.
        if (dto.getVersion() > 0) {
            int affected = repository.updateIfVersion(existing, dto.getVersion());
            // Zero affected rows is treated as a version mismatch, and the row is re-read to
            // report the stored version. For example, submitting 3 while 4 is stored gives "期望
            // 4，提交 3".
            if (affected == 0) {
                Dashboard current = repository.findById(id).orElse(existing);
                throw new IllegalStateException("版本冲突：期望 " + current.getVersion() + "，提交 " + dto.getVersion());
            }
            // Re-read to return the stored state, falling back to the in-memory entity if the row
            // is gone.
            saved = repository.findById(id).orElse(existing);
        } else {
            saved = repository.save(existing);
        }
        // For example, old ids {a,b} and new ids {b,c} invalidate only tile a.
        invalidateRemovedTileCaches(id, oldTileIds, extractTileIds(saved.getTilesJson()));
        syncSchedule(saved);
        return toDTO(saved);
    }

    /**
     * The existence check makes a missing id throw instead of the rename silently touching
     * nothing, and the result is read back through `getById`.
     */
    public DashboardDTO rename(String id, String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("看板名称不能为空");
        }
        repository.findById(id).orElseThrow(() -> new IllegalArgumentException("Dashboard 不存在: " + id));
        repository.updateName(id, name.trim());
        return getById(id);
    }

    public DashboardDTO setSchedule(String id, String cron, Integer defaultTtl) {
        repository.findById(id).orElseThrow(() -> new IllegalArgumentException("Dashboard 不存在: " + id));
        // A blank cron becomes null, which clears the schedule.
        String normCron = (cron != null && cron.isBlank()) ? null : cron;
        Integer effectiveTtl = defaultTtl;
        if (effectiveTtl == null && normCron != null) {
            effectiveTtl = deriveTtlFromCron(normCron);
        }
        repository.updateSchedule(id, normCron, effectiveTtl);
        if (scheduleSync != null) {
            scheduleSync.onScheduleChanged(id, normCron);
        }
        return getById(id);
    }

    /**
     * 由 cron 推算合理 TTL（取两次相邻触发的间隔，换算秒，至少 60 秒）。
     * Spring {@link CronExpression} 为 6 字段（含秒），标准 5 字段在前补 "0 "。
     */
    static Integer deriveTtlFromCron(String cron) {
        // Examples: "0 * * * *" fires hourly and gives 3600, while "* * * * * *" gives 1 second,
        // which is raised to 60. Only the gap between the next two fires is measured, so irregular
        // schedules use their first gap.
        try {
            CronExpression expr = CronExpression.parse(normalizeCron(cron));
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime first = expr.next(now);
            if (first == null) return null;
            LocalDateTime second = expr.next(first);
            if (second == null) return null;
            long seconds = Duration.between(first, second).getSeconds();
            return (int) Math.max(60, seconds);
        } catch (Exception e) {
            // A parse failure and a cron with no upcoming fire both give null.
            return null; // 表达式非法
        }
    }

    /**
     * Adds a seconds field to 5-field expressions, so "30 2 * * *" becomes "0 30 2 * * *". Null or
     * blank input is returned as is, and other field counts pass through trimmed.
     */
    public static String normalizeCron(String cron) {
        if (cron == null || cron.isBlank()) return cron;
        String trimmed = cron.trim();
        return trimmed.split("\\s+").length == 5 ? "0 " + trimmed : trimmed;
    }

    /**
     * Deletion has two stages: a non-archived dashboard is only archived, and an archived one is
     * removed for good along with its dashboard-level and per-tile caches. The scheduler is told
     * of the removal in both cases.
     */
    public void delete(String id) {
        Dashboard d = repository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Dashboard 不存在: " + id));
        if ("archived".equals(d.getStatus())) {
            repository.deleteById(id);
            if (cacheFileStore != null) {
                cacheFileStore.invalidateDashboard(id);
                // The tile ids come from the entity read before deletion, since the row no longer
                // exists at this point.
                for (String tileId : extractTileIds(d.getTilesJson())) {
                    cacheFileStore.invalidate(id, tileId);
                }
            }
        } else {
            repository.archive(id);
        }
        if (scheduleSync != null) {
            scheduleSync.onDashboardRemoved(id);
        }
    }

    /**
     * Re-reads after restoring, and `orElseThrow` throws `NoSuchElementException` if the row
     * vanished meanwhile. `syncSchedule` then re-registers the stored cron.
     */
    public DashboardDTO restore(String id) {
        repository.findById(id).orElseThrow(() -> new IllegalArgumentException("Dashboard 不存在: " + id));
        repository.restore(id);
        Dashboard restored = repository.findById(id).orElseThrow();
        syncSchedule(restored);
        return toDTO(restored);
    }

    /**
     * The copy gets a fresh id, a name suffix and remapped tile ids. It is always active at
     * version 1 whatever the source status. Its cron is cleared and `syncSchedule` is not called,
     * so the copy starts unscheduled.
     */
    public DashboardDTO duplicate(String id) {
        Dashboard src = repository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Dashboard 不存在: " + id));
        Dashboard copy = new Dashboard();
        copy.setId(UUID.randomUUID().toString());
        copy.setName(src.getName() + " 副本");
        copy.setDescription(src.getDescription());
        copy.setConnectionId(src.getConnectionId());
        String[] remapped = remapTileIds(src.getTilesJson(), src.getLayoutJson());
        copy.setTilesJson(remapped[0]);
        copy.setLayoutJson(remapped[1]);
        copy.setFiltersJson(src.getFiltersJson());
        copy.setThemeJson(src.getThemeJson());
        copy.setRefreshCron(null);
        copy.setDefaultTtl(src.getDefaultTtl());
        copy.setVersion(1);
        copy.setStatus("active");
        Dashboard saved = repository.save(copy);
        return toDTO(saved);
    }

    /**
     * Converts the tile to a tree, which must carry a non-null "id". The tile is appended to the
     * tiles array, and a layout item is placed on each breakpoint. No schedule sync happens here.
     */
    public DashboardDTO appendTile(String id, Object tileObj) {
        Dashboard d = repository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Dashboard 不存在: " + id));
        JsonNode tile = mapper.valueToTree(tileObj);
        // The null check covers a tile object that converts to no tree.
        if (tile == null || !tile.hasNonNull("id")) {
            throw new IllegalArgumentException("磁贴缺少 id");
        }
        String tileId = tile.get("id").asText();
        try {
            // A tiles value that is not an array is replaced by a new array holding only this
            // tile.
            ArrayNode tiles = asArray(d.getTilesJson());
            tiles.add(tile);
            d.setTilesJson(mapper.writeValueAsString(tiles));
            ObjectNode layout = asObject(d.getLayoutJson());
            appendLayoutItem(layout, tileId);
            d.setLayoutJson(mapper.writeValueAsString(layout));
        } catch (Exception e) {
            // Serialization failures are rethrown as `IllegalStateException` with the cause kept.
            throw new IllegalStateException("追加磁贴失败: " + e.getMessage(), e);
        }
        Dashboard saved = repository.save(d);
        return toDTO(saved);
    }

    /**
     * 为复制的看板重铸磁贴 id（同步改写 data.cacheKey 与布局引用）。
     * 返回 {tilesJson, layoutJson} 新串。任何异常回退为原串（不中断复制）。
     */
    private String[] remapTileIds(String tilesJson, String layoutJson) {
        try {
            JsonNode tilesNode = parse(tilesJson, "[]");
            // If the tiles are not an array, both strings are returned unchanged, with blanks
            // replaced by defaults.
            if (!tilesNode.isArray()) {
                return new String[]{toStr(tilesJson, "[]"), toStr(layoutJson, "{}")};
            }
            ArrayNode tiles = (ArrayNode) tilesNode;
            java.util.Map<String, String> idMap = new java.util.HashMap<>();
            for (JsonNode t : tiles) {
                if (!t.isObject() || !t.hasNonNull("id")) continue;
                String oldId = t.get("id").asText();
                // Blank ids are skipped, and repeated old ids share one new id. A new id is
                // "tile_" plus the first 12 hex characters of a random UUID without dashes.
                if (!oldId.isBlank() && !idMap.containsKey(oldId)) {
                    idMap.put(oldId, "tile_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
                }
            }
            // No ids to remap, so the source strings are copied as they are.
            if (idMap.isEmpty()) {
                return new String[]{toStr(tilesJson, "[]"), toStr(layoutJson, "{}")};
            }
            // 改写 tiles：id 与 data.cacheKey
            for (JsonNode t : tiles) {
                if (!t.isObject()) continue;
                ObjectNode tile = (ObjectNode) t;
                // `asText(null)` yields null for a missing id, so the lookup misses and the tile
                // is skipped.
                String newId = idMap.get(tile.path("id").asText(null));
                if (newId == null) continue;
                tile.put("id", newId);
                JsonNode data = tile.get("data");
                if (data != null && data.isObject()) {
                    JsonNode ck = data.get("cacheKey");
                    // A cacheKey is rewritten only when it equals some old tile id in the map, not
                    // necessarily the tile's own.
                    if (ck != null && ck.isTextual() && idMap.containsKey(ck.asText())) {
                        ((ObjectNode) data).put("cacheKey", idMap.get(ck.asText()));
                    }
                }
            }
            // 改写 layout 各断点 item 的 "i"
            ObjectNode layout = asObject(layoutJson);
            // Every top-level layout field is treated as a breakpoint; non-array values and
            // non-object items are skipped.
            Iterator<String> it = layout.fieldNames();
            while (it.hasNext()) {
                JsonNode bp = layout.get(it.next());
                if (!bp.isArray()) continue;
                for (JsonNode item : bp) {
                    if (!item.isObject()) continue;
                    ObjectNode obj = (ObjectNode) item;
                    String newI = idMap.get(obj.path("i").asText(null));
                    if (newI != null) obj.put("i", newI);
                }
            }
            return new String[]{mapper.writeValueAsString(tiles), mapper.writeValueAsString(layout)};
        } catch (Exception e) {
            // Any failure falls back to copying the source strings, so duplication still
            // completes.
            log.warn("[DashboardService] 复制看板重铸磁贴 id 失败，回退原样复制: {}", e.getMessage());
            return new String[]{toStr(tilesJson, "[]"), toStr(layoutJson, "{}")};
        }
    }

    /**
     * Collects non-blank ids of object tiles. Non-array JSON gives an empty set, and a failure
     * mid-way returns whatever was collected.
     */
    private Set<String> extractTileIds(String tilesJson) {
        Set<String> ids = new HashSet<>();
        try {
            JsonNode node = parse(tilesJson, "[]");
            if (node.isArray()) {
                for (JsonNode t : node) {
                    if (t.isObject() && t.hasNonNull("id")) {
                        String tid = t.get("id").asText();
                        if (!tid.isBlank()) ids.add(tid);
                    }
                }
            }
        } catch (Exception e) {
            log.warn("[DashboardService] 抽取磁贴 id 失败: {}", e.getMessage());
        }
        return ids;
    }

    /**
     * Invalidates each id present before the update but absent after it; nothing happens without a
     * cache store.
     */
    private void invalidateRemovedTileCaches(String dashboardId, Set<String> oldIds, Set<String> newIds) {
        if (cacheFileStore == null) return;
        for (String tileId : oldIds) {
            if (!newIds.contains(tileId)) {
                cacheFileStore.invalidate(dashboardId, tileId);
            }
        }
    }

    // --- helpers ---

    private static String toStr(String json, String fallback) {
        return (json == null || json.isBlank()) ? fallback : json;
    }

    /**
     * Adds the item to each of lg, md, sm and xs that already holds an array. If none does, it
     * creates "lg", which replaces any non-array value stored under that key.
     */
    private void appendLayoutItem(ObjectNode layout, String tileId) {
        String[] breakpoints = {"lg", "md", "sm", "xs"};
        boolean anyBreakpoint = false;
        for (String bp : breakpoints) {
            if (layout.has(bp) && layout.get(bp).isArray()) {
                anyBreakpoint = true;
                appendToBreakpoint((ArrayNode) layout.get(bp), tileId);
            }
        }
        if (!anyBreakpoint) {
            ArrayNode lg = mapper.createArrayNode();
            appendToBreakpoint(lg, tileId);
            layout.set("lg", lg);
        }
    }

    /**
     * New items are always 6 wide and 8 high, with minimum 2 by 3. Existing items default to x and
     * y 0 and to w and h 1, and sizes are clamped to at least 1.
     */
    private void appendToBreakpoint(ArrayNode arr, String tileId) {
        int w = 6;
        int h = 8;
        List<int[]> rects = new ArrayList<>();
        for (JsonNode it : arr) {
            rects.add(new int[]{
                    it.path("x").asInt(0),
                    it.path("y").asInt(0),
                    Math.max(1, it.path("w").asInt(1)),
                    Math.max(1, it.path("h").asInt(1))
            });
        }
        int[] pos = findFreeSlot(rects, w, h);
        ObjectNode item = mapper.createObjectNode();
        item.put("i", tileId);
        item.put("x", pos[0]);
        item.put("y", pos[1]);
        item.put("w", 6);
        item.put("h", 8);
        item.put("minW", 2);
        item.put("minH", 3);
        arr.add(item);
    }

    /**
     * Candidate x values are 0 and each item's right edge; candidate y values are 0 and each
     * item's top and bottom edge. Positions are scanned by ascending y, then x, and the first
     * non-overlapping one inside 12 columns wins. Example: with one item at (0,0) sized 6 by 8,
     * (0,0) overlaps and (6,0) fits because 6+6=12.
     */
    private int[] findFreeSlot(List<int[]> rects, int w, int h) {
        TreeSet<Integer> xs = new TreeSet<>();
        TreeSet<Integer> ys = new TreeSet<>();
        xs.add(0);
        ys.add(0);
        int maxY = 0;
        for (int[] r : rects) {
            xs.add(r[0] + r[2]);
            ys.add(r[1]);
            ys.add(r[1] + r[3]);
            maxY = Math.max(maxY, r[1] + r[3]);
        }
        for (int y : ys) {
            for (int x : xs) {
                // Because the x values are ascending, once one exceeds the grid width every later
                // one does too, so breaking is enough.
                if (x + w > GRID_COLS) break;
                if (!overlapsAny(rects, x, y, w, h)) return new int[]{x, y};
            }
        }
        // When no candidate fits, the item goes below everything, at x 0 and the lowest bottom
        // edge.
        return new int[]{0, maxY};
    }

    /**
     * The grid width in columns used by the placement search.
     */
    private static final int GRID_COLS = 12;

    /**
     * Rectangles are half-open, so items that only share an edge do not overlap.
     */
    private boolean overlapsAny(List<int[]> rects, int x, int y, int w, int h) {
        for (int[] r : rects) {
            if (x < r[0] + r[2] && r[0] < x + w && y < r[1] + r[3] && r[1] < y + h) return true;
        }
        return false;
    }

    /**
     * Passes the current cron, which may be null, so the scheduler can drop or replace its entry.
     */
    private void syncSchedule(Dashboard d) {
        if (scheduleSync != null) {
            scheduleSync.onScheduleChanged(d.getId(), d.getRefreshCron());
        }
    }

    /**
     * Converts each JSON field into plain Java maps and lists. If any conversion fails, all four
     * fields reset to empty values and the theme to null. A null theme column stays null.
     */
    private DashboardDTO toDTO(Dashboard d) {
        DashboardDTO dto = new DashboardDTO();
        dto.setId(d.getId());
        dto.setName(d.getName());
        dto.setDescription(d.getDescription());
        dto.setConnectionId(d.getConnectionId());
        try {
            dto.setLayout(mapper.treeToValue(parse(d.getLayoutJson(), "{}"), Object.class));
            dto.setTiles(mapper.treeToValue(parse(d.getTilesJson(), "[]"), Object.class));
            dto.setFilters(mapper.treeToValue(parse(d.getFiltersJson(), "[]"), Object.class));
            dto.setTheme(d.getThemeJson() == null ? null : mapper.treeToValue(parse(d.getThemeJson(), "null"), Object.class));
        } catch (Exception e) {
            log.warn("[DashboardService] toDTO JSON 转 Object 失败: {}", e.getMessage());
            dto.setLayout(Collections.emptyMap());
            dto.setTiles(Collections.emptyList());
            dto.setFilters(Collections.emptyList());
            dto.setTheme(null);
        }
        dto.setRefreshCron(d.getRefreshCron());
        dto.setDefaultTtl(d.getDefaultTtl());
        dto.setVersion(d.getVersion());
        dto.setStatus(d.getStatus());
        dto.setCreatedAt(d.getCreatedAt());
        dto.setUpdatedAt(d.getUpdatedAt());
        dto.setNotifyOnRefresh(d.isNotifyOnRefresh());
        return dto;
    }

    private DashboardSummaryDTO toSummary(Dashboard d) {
        DashboardSummaryDTO s = new DashboardSummaryDTO();
        s.setId(d.getId());
        s.setName(d.getName());
        s.setDescription(d.getDescription());
        s.setTileCount(tileCount(d.getTilesJson()));
        s.setRefreshCron(d.getRefreshCron());
        s.setStatus(d.getStatus());
        s.setUpdatedAt(d.getUpdatedAt());
        s.setLastRefreshAt(d.getLastRefreshAt());
        s.setLastRefreshResult(d.getLastRefreshResult());
        s.setNextRefreshAt(nextRefreshAt(d.getRefreshCron(), d.getStatus()));
        s.setNotifyOnRefresh(d.isNotifyOnRefresh());
        s.setOriginSessionId(d.getOriginSessionId());
        return s;
    }

    /**
     * Returns null when there is no cron, when the dashboard is archived, or when the cron is
     * invalid. Otherwise it returns the next fire time as epoch seconds in the system default
     * zone.
     */
    private static Long nextRefreshAt(String cron, String status) {
        if (cron == null || cron.isBlank() || "archived".equals(status)) return null;
        try {
            CronExpression expr = CronExpression.parse(normalizeCron(cron));
            LocalDateTime next = expr.next(LocalDateTime.now());
            return next == null ? null : next.atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The existence check makes an unknown id throw before the repository write.
     */
    public void recordRefreshResult(String id, int ok, int fail) {
        repository.findById(id).orElseThrow(() -> new IllegalArgumentException("Dashboard 不存在: " + id));
        repository.recordRefreshResult(id, ok, fail);
    }

    public void updateNotify(String id, boolean notifyOnRefresh) {
        repository.findById(id).orElseThrow(() -> new IllegalArgumentException("Dashboard 不存在: " + id));
        repository.updateNotify(id, notifyOnRefresh);
    }

    /**
     * Non-array JSON counts as 0 tiles.
     */
    private int tileCount(String tilesJson) {
        try {
            JsonNode node = parse(tilesJson, "[]");
            return node.isArray() ? node.size() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Blank text is parsed as the fallback. Invalid text logs a warning and parses the fallback
     * instead, and a fallback that is itself invalid gives an empty object. A "null" fallback
     * yields a JSON null node.
     */
    private JsonNode parse(String json, String fallback) {
        try {
            return mapper.readTree(json == null || json.isBlank() ? fallback : json);
        } catch (Exception e) {
            log.warn("Dashboard JSON 解析失败，回退默认: {}", e.getMessage());
            try {
                return mapper.readTree(fallback);
            } catch (Exception ignored) {
                return mapper.createObjectNode();
            }
        }
    }

    /**
     * A value of the wrong shape is replaced by an empty array, so edits start from scratch rather
     * than failing.
     */
    private ArrayNode asArray(String json) {
        JsonNode node = parse(json, "[]");
        return node.isArray() ? (ArrayNode) node : mapper.createArrayNode();
    }

    /**
     * A value of the wrong shape is replaced by an empty object, so edits start from scratch
     * rather than failing.
     */
    private ObjectNode asObject(String json) {
        JsonNode node = parse(json, "{}");
        return node.isObject() ? (ObjectNode) node : mapper.createObjectNode();
    }

    /**
     * A null object or a serialization failure both store the given fallback.
     */
    private String toJson(Object obj, String fallback) {
        if (obj == null) return fallback;
        try {
            return mapper.writeValueAsString(obj);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Unlike `toJson`, a null object or a failure stores null, which keeps a theme column empty.
     */
    private String toJsonNullable(Object obj) {
        if (obj == null) return null;
        try {
            return mapper.writeValueAsString(obj);
        } catch (Exception e) {
            return null;
        }
    }
}
