/*
 * Serves memory admin endpoints over three injected collaborators: episodic hit metrics, the
 * semantic fact store (list and hard delete), and direct JdbcTemplate SQL on the hot and archived
 * episode tables (list and purge). The endpoints share no mutable state and each request reads or
 * writes storage independently. Both list endpoints clamp the requested limit into 1..MAX_LIMIT
 * before querying. Storage errors become a 500 response, except in the episode listing, which
 * answers 200 with success false and an empty list.
 */
package com.mivelor.server.controller;

import com.mivelor.server.agent.core.memory.SqliteSemanticMemoryStore;
import com.mivelor.server.agent.memory.EpisodicMemoryMetrics;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * MaxQuery 记忆治理管理接口。
 * <p>**不被** {@code memoryEnabled} 开关管控（即便开关关掉也允许看 / 删）。
 */
@RestController
@RequestMapping("/api/memory/admin")
public class MemoryAdminController {

    private static final Logger log = LoggerFactory.getLogger(MemoryAdminController.class);
    /**
     * Upper bound shared by both list endpoints; any requested limit is clamped into the range
     * 1..MAX_LIMIT.
     */
    private static final int MAX_LIMIT = 5000;

    private final SqliteSemanticMemoryStore semanticStore;
    private final JdbcTemplate jdbc;
    private final EpisodicMemoryMetrics episodicMetrics;

    /**
     * The qualifier injects the JdbcTemplate bean named jdbcTemplate, and the episode list and
     * purge SQL run against it.
     */
    public MemoryAdminController(SqliteSemanticMemoryStore semanticStore,
                                @Qualifier("jdbcTemplate") JdbcTemplate jdbc,
                                EpisodicMemoryMetrics episodicMetrics) {
        this.semanticStore = semanticStore;
        this.jdbc = jdbc;
        this.episodicMetrics = episodicMetrics;
    }

    /** 查片段命中率：返回 query_count / hit_count / hit_rate / cross_session_hit / avg_top1_score。 */
    @GetMapping("/episodic-metrics")
    public ResponseEntity<Map<String, Object>> episodicMetrics() {
        // Each counter is read by a separate call, so the values are not one atomic snapshot if
        // recording continues meanwhile.
        long q = episodicMetrics.getQueryCount();
        long h = episodicMetrics.getHitCount();
        long cs = episodicMetrics.getCrossSessionHit();
        double avg = episodicMetrics.getAverageTop1Score();
        // With zero queries the rate is 0.0 instead of dividing by zero; for example, 140 hits
        // over 200 queries gives 0.70.
        double hitRate = q == 0 ? 0.0 : (double) h / q;
        // Both conditions must hold: a rate strictly below 0.70 and more than 100 cross-session
        // hits. Rate 0.65 with exactly 100 cross-session hits stays false, because 100 is not
        // greater than 100.
        boolean shouldUpgrade = hitRate < 0.70 && cs > 100;
        return ResponseEntity.ok(Map.of(
            "success", true,
            "query_count", q,
            "hit_count", h,
            "hit_rate", hitRate,
            "cross_session_hit", cs,
            "avg_top1_score", avg,
            "should_consider_v1_upgrade", shouldUpgrade,
            "note", "v0=FNV-1a 词袋。升级 v1 需 hit_rate<0.70 且 cross_session_hit>100 持续 2 周。"));
    }

    /* ---------------------------------------------------------------------
     * 1. 列出语义事实（可选包含已软删除的）
     * ------------------------------------------------------------------- */
    @GetMapping("/facts")
    public ResponseEntity<Map<String, Object>> listFacts(
            @RequestParam(value = "includeSoftDeleted", defaultValue = "false") boolean includeSoftDeleted,
            @RequestParam(value = "limit", defaultValue = "500") int limit) {
        // For example, limit 0 or -3 becomes 1, 800 stays 800, and 10000 becomes 5000.
        int lim = Math.max(1, Math.min(MAX_LIMIT, limit));
        List<Map<String, Object>> rows = semanticStore.listAllForAdmin(includeSoftDeleted, lim);
        return ResponseEntity.ok(Map.of(
                "success", true,
                "count", rows.size(),
                "facts", rows));
    }

    /* ---------------------------------------------------------------------
     * 2. 硬删除 SemanticFact（与 MemoryWriteController 的软删除互补）
     * ------------------------------------------------------------------- */
    @DeleteMapping("/facts/{id}")
    public ResponseEntity<Map<String, Object>> hardDeleteFact(@PathVariable("id") long id) {
        try {
            // The success flag mirrors what the store reports. An unknown id still yields HTTP
            // 200, only with success false.
            boolean removed = semanticStore.hardDeleteById(id);
            return ResponseEntity.ok(Map.of(
                    "success", removed,
                    "id", id,
                    "mode", "hard"));
        } catch (Exception e) {
            // Only the message is logged, not the stack trace; the same message is echoed to the
            // caller in the 500 body.
            log.warn("[MemoryAdmin] hardDelete failed id={}: {}", id, e.getMessage());
            return ResponseEntity.internalServerError()
                    .body(Map.of("success", false, "error", e.getMessage()));
        }
    }

    /* ---------------------------------------------------------------------
     * 3. 查看片段：status='archived' 时查归档表，否则查热表。
     * ------------------------------------------------------------------- */
    @GetMapping("/episodes")
    public ResponseEntity<Map<String, Object>> listEpisodes(
            @RequestParam(value = "status", defaultValue = "hot") String status,
            @RequestParam(value = "limit", defaultValue = "200") int limit) {
        // Same clamp as listFacts, but with a default of 200 instead of 500.
        int lim = Math.max(1, Math.min(MAX_LIMIT, limit));
        // Any status other than "archived", compared case-insensitively and including typos or
        // empty text, falls back to the hot table.
        String table = "archived".equalsIgnoreCase(status) ? "session_episode_archive" : "session_episode";
        try {
            // 归档表按 archived_at 排序，热表按 indexed_at 排序
            List<Map<String, Object>> rows = jdbc.queryForList(
                "SELECT session_id, user_id, workspace_id, created_at, last_message_at," +
                "       goal_text, summary_text, status, summary_quality," +
                "       " + ("archived".equalsIgnoreCase(status) ? "archived_at" : "indexed_at") + " AS ts" +
                " FROM " + table +
                " ORDER BY ts DESC LIMIT ?", lim);
            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "table", table,
                    "count", rows.size(),
                    "episodes", rows));
        } catch (Exception e) {
            log.warn("[MemoryAdmin] listEpisodes failed: {}", e.getMessage());
            // A failure returns 200 rather than an error status, so callers must check the success
            // field to tell an empty table from a failed query.
            return ResponseEntity.ok(Map.of(
                    "success", false,
                    "error", e.getMessage(),
                    "episodes", Collections.emptyList()));
        }
    }

    /* ---------------------------------------------------------------------
     * 4. 物理删除 archived_at 早于 before（epoch ms）的归档片段。
     * ------------------------------------------------------------------- */
    @PostMapping("/episodes/purge")
    public ResponseEntity<Map<String, Object>> purgeArchivedBefore(
            @RequestParam("before") long beforeMillis) {
        // A zero or negative cutoff is refused with 400 before any DELETE runs.
        if (beforeMillis <= 0) {
            return ResponseEntity.badRequest().body(Map.of(
                    "success", false,
                    "error", "before 必须为正数 epoch ms"));
        }
        try {
            // The comparison is strict, so rows archived exactly at the cutoff are kept. The
            // returned count is the number of rows JDBC reports as deleted.
            int purged = jdbc.update(
                    "DELETE FROM session_episode_archive WHERE archived_at < ?", beforeMillis);
            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "purged", purged,
                    "before", beforeMillis));
        } catch (Exception e) {
            log.warn("[MemoryAdmin] purgeArchived failed: {}", e.getMessage());
            return ResponseEntity.internalServerError()
                    .body(Map.of("success", false, "error", e.getMessage()));
        }
    }
}
