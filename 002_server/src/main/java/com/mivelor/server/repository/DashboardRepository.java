/*
 * Dashboard rows move through this repository as whole records (save, updateIfVersion) or as
 * single-purpose column updates for name, schedule, notification flag, refresh stats, origin
 * session and status. Most writes bump version, which updateIfVersion compares against an expected
 * value to reject stale edits, and archive plus restore switch status between 'active' and
 * 'archived' without deleting. Timestamps come from SQLite's strftime('%s','now') as epoch seconds
 * and are read back as nullable Longs. One row mapper serves every read, turning SQL NULLs into
 * Java nulls.
 */
package com.mivelor.server.repository;

import com.mivelor.server.entity.Dashboard;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Dashboard CRUD over the {@code dashboards} table. Plain Spring
 * JdbcTemplate + RowMapper — same pattern as ConnectionRepository.
 */
@Repository
public class DashboardRepository {
    /** Default dashboard TTL in seconds. */
    private static final int DEFAULT_TTL_SECONDS = 3600;

    private final JdbcTemplate jdbcTemplate;

    /**
     * One hour; applied by save and updateIfVersion whenever the dashboard's default TTL is null.
     */
    public DashboardRepository(JdbcTemplate jdbcTemplate) { this.jdbcTemplate = jdbcTemplate; }

    /** Non-archived dashboards (status='active'), sorted by updated DESC. */
    public List<Dashboard> findAllActive() {
        return jdbcTemplate.query(
                "SELECT * FROM dashboards WHERE status = 'active' ORDER BY updated_at DESC",
                rowMapper);
    }

    /** All dashboards including archived. */
    public List<Dashboard> findAll() {
        return jdbcTemplate.query(
                "SELECT * FROM dashboards ORDER BY updated_at DESC", rowMapper);
    }

    public Optional<Dashboard> findById(String id) {
        // queryForObject signals a missing row with EmptyResultDataAccessException, which is
        // turned into Optional.empty so save can test presence without a throw.
        try {
            Dashboard d = jdbcTemplate.queryForObject(
                    "SELECT * FROM dashboards WHERE id = ?", rowMapper, id);
            return Optional.ofNullable(d);
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    /** Active dashboards that have a non-empty refresh_cron. */
    public List<Dashboard> findAllWithCron() {
        // Unlike the other list queries, no ORDER BY is given, so the order of the returned
        // dashboards is unspecified.
        return jdbcTemplate.query(
                "SELECT * FROM dashboards WHERE status = 'active' "
                        + "AND refresh_cron IS NOT NULL AND refresh_cron <> ''",
                rowMapper);
    }

    /** Upsert — id is treated as the natural key. */
    public Dashboard save(Dashboard d) {
        // Existence is checked by a separate read before writing, so two saves of the same new id
        // in quick succession can both take the insert branch.
        boolean exists = d.getId() != null && findById(d.getId()).isPresent();
        if (!exists) {
            // On insert a version of 0 or below starts at 1, for example 0 becomes 1 while 3 is
            // kept as 3; null JSON or status fields get their defaults.
            jdbcTemplate.update(
                    "INSERT INTO dashboards\n"
                    + "  (id, name, description, connection_id, layout_json, tiles_json,\n"
                    + "   filters_json, theme_json, refresh_cron, default_ttl, version, status,\n"
                    + "   created_at, updated_at)\n"
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,\n"
                    + "        strftime('%s','now'), strftime('%s','now'))\n",
                    d.getId(), d.getName(), d.getDescription(), d.getConnectionId(),
                    nvlJson(d.getLayoutJson(), "{}"), nvlJson(d.getTilesJson(), "[]"),
                    nvlJson(d.getFiltersJson(), "[]"), d.getThemeJson(), d.getRefreshCron(),
                    d.getDefaultTtl() == null ? DEFAULT_TTL_SECONDS : d.getDefaultTtl(),
                    d.getVersion() <= 0 ? 1 : d.getVersion(),
                    d.getStatus() == null ? "active" : d.getStatus());
        } else {
            // Existing row: version is bumped by the statement itself.
            jdbcTemplate.update(
                    "UPDATE dashboards SET\n"
                    + "  name = ?, description = ?, connection_id = ?, layout_json = ?,\n"
                    + "  tiles_json = ?, filters_json = ?, theme_json = ?, refresh_cron = ?,\n"
                    + "  default_ttl = ?, status = ?,\n"
                    + "  version = version + 1, updated_at = strftime('%s','now')\n"
                    + "WHERE id = ?\n",
                    d.getName(), d.getDescription(), d.getConnectionId(),
                    nvlJson(d.getLayoutJson(), "{}"), nvlJson(d.getTilesJson(), "[]"),
                    nvlJson(d.getFiltersJson(), "[]"), d.getThemeJson(), d.getRefreshCron(),
                    d.getDefaultTtl() == null ? DEFAULT_TTL_SECONDS : d.getDefaultTtl(),
                    d.getStatus() == null ? "active" : d.getStatus(),
                    d.getId());
        }
        // Re-reads the row so the caller gets the database's version and timestamps; when the id
        // is null the re-read finds nothing and d itself is returned.
        return findById(d.getId()).orElse(d);
    }

    /** Optimistic-lock update: bumps version only if expectedVersion matches DB row.
     *  Returns the number of rows updated (0 when the version did not match). */
    public int updateIfVersion(Dashboard d, int expectedVersion) {
        // Example: expectedVersion 4 with the row at 4 updates it to 5 and returns 1; if another
        // write already moved it to 5, nothing changes and 0 comes back.
        return jdbcTemplate.update(
                "UPDATE dashboards SET\n"
                + "  name = ?, description = ?, connection_id = ?, layout_json = ?,\n"
                + "  tiles_json = ?, filters_json = ?, theme_json = ?, refresh_cron = ?,\n"
                + "  default_ttl = ?, status = ?,\n"
                + "  version = version + 1, updated_at = strftime('%s','now')\n"
                + "WHERE id = ? AND version = ?\n",
                d.getName(), d.getDescription(), d.getConnectionId(),
                nvlJson(d.getLayoutJson(), "{}"), nvlJson(d.getTilesJson(), "[]"),
                nvlJson(d.getFiltersJson(), "[]"), d.getThemeJson(), d.getRefreshCron(),
                d.getDefaultTtl() == null ? DEFAULT_TTL_SECONDS : d.getDefaultTtl(),
                d.getStatus() == null ? "active" : d.getStatus(),
                d.getId(), expectedVersion);
    }

    /** Rename without touching the other columns. */
    public void updateName(String id, String name) {
        // Bumps version, so a caller holding the old version will then see updateIfVersion return
        // 0.
        jdbcTemplate.update(
                "UPDATE dashboards SET name = ?, version = version + 1, "
                        + "updated_at = strftime('%s','now') WHERE id = ?", name, id);
    }

    /** Schedule-only update; default_ttl is left unchanged when null. */
    public void updateSchedule(String id, String cron, Integer defaultTtl) {
        // Two statements keep the stored TTL when none is given, since binding null would
        // overwrite it with NULL.
        if (defaultTtl == null) {
            jdbcTemplate.update(
                    "UPDATE dashboards SET refresh_cron = ?, "
                            + "version = version + 1, updated_at = strftime('%s','now') WHERE id = ?",
                    cron, id);
        } else {
            jdbcTemplate.update(
                    "UPDATE dashboards SET refresh_cron = ?, default_ttl = ?, "
                            + "version = version + 1, updated_at = strftime('%s','now') WHERE id = ?",
                    cron, defaultTtl, id);
        }
    }

    /** Per-refresh stats — 'last_refresh_at' advances, 'last_refresh_result' rewritten. */
    public void recordRefreshResult(String id, int ok, int fail) {
        // Builds the JSON by hand, for example ok=3 and fail=1 gives {"ok":3,"fail":1}; neither
        // version nor updated_at changes, so recording a refresh does not conflict with a pending
        // edit.
        jdbcTemplate.update(
                "UPDATE dashboards SET last_refresh_at = strftime('%s','now'), "
                        + "last_refresh_result = ? WHERE id = ?",
                "{\"ok\":" + ok + ",\"fail\":" + fail + "}", id);
    }

    /** Set the per-dashboard "refresh complete" notification preference. */
    public void updateNotify(String id, boolean notifyOnRefresh) {
        // Stored as 1 or 0 and read back by the mapper as nonzero; version and updated_at are left
        // alone.
        jdbcTemplate.update("UPDATE dashboards SET notify_on_refresh = ? WHERE id = ?",
                notifyOnRefresh ? 1 : 0, id);
    }

    /**
     * Stamps {@code origin_session_id} ONLY if it is currently NULL/empty.
     * Returns the number of rows updated. Later calls with a different
     * session never overwrite it.
     */
    public int stampOriginSessionIfAbsent(String id, String sessionId) {
        // The guard sits in the WHERE clause, so the check and the write happen in one statement;
        // a return of 0 means the id is unknown or a session was already stamped.
        return jdbcTemplate.update(
                "UPDATE dashboards SET origin_session_id = ? "
                + "WHERE id = ? AND (origin_session_id IS NULL OR origin_session_id = '')",
                sessionId, id);
    }

    /** Soft-delete via status='archived'. */
    public void archive(String id) {
        // Status changes here do not bump version, so an edit based on the pre-archive version
        // still passes updateIfVersion.
        jdbcTemplate.update("UPDATE dashboards SET status = 'archived', "
                + "updated_at = strftime('%s','now') WHERE id = ?", id);
    }

    /** Restore an archived dashboard. Round-trips with archive(). */
    public void restore(String id) {
        jdbcTemplate.update("UPDATE dashboards SET status = 'active', "
                + "updated_at = strftime('%s','now') WHERE id = ?", id);
    }

    /** Hard delete. */
    public void deleteById(String id) {
        jdbcTemplate.update("DELETE FROM dashboards WHERE id = ?", id);
    }

    private static String nvlJson(String v, String fallback) {
        // Blank strings count as missing too, so "  " is replaced by the fallback just as null is.
        return (v == null || v.isBlank()) ? fallback : v;
    }

    private final RowMapper<Dashboard> rowMapper = new RowMapper<>() {
        @Override public Dashboard mapRow(ResultSet rs, int rowNum) throws SQLException {
            Dashboard d = new Dashboard();
            d.setId(rs.getString("id"));
            d.setName(rs.getString("name"));
            d.setDescription(rs.getString("description"));
            d.setConnectionId(rs.getString("connection_id"));
            d.setLayoutJson(rs.getString("layout_json"));
            d.setTilesJson(rs.getString("tiles_json"));
            d.setFiltersJson(rs.getString("filters_json"));
            d.setThemeJson(rs.getString("theme_json"));
            d.setRefreshCron(rs.getString("refresh_cron"));
            // getInt and getLong return 0 for NULL; checking wasNull immediately after each getter
            // keeps a missing value as null rather than 0.
            int ttl = rs.getInt("default_ttl");
            d.setDefaultTtl(rs.wasNull() ? null : ttl);
            d.setVersion(rs.getInt("version"));
            d.setStatus(rs.getString("status"));
            long created = rs.getLong("created_at");
            d.setCreatedAt(rs.wasNull() ? null : created);
            long updated = rs.getLong("updated_at");
            d.setUpdatedAt(rs.wasNull() ? null : updated);
            long lastRefresh = rs.getLong("last_refresh_at");
            d.setLastRefreshAt(rs.wasNull() ? null : lastRefresh);
            d.setLastRefreshResult(rs.getString("last_refresh_result"));
            // A NULL column reads as 0 and so as false.
            d.setNotifyOnRefresh(rs.getInt("notify_on_refresh") != 0);
            d.setOriginSessionId(rs.getString("origin_session_id"));
            return d;
        }
    };
}
