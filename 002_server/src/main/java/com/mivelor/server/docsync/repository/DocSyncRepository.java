/*
 * Stores doc-sync state in four SQLite tables created at startup: one app config and one user
 * token per platform, plus sources and sync tasks keyed by random UUID strings. App secrets and
 * access and refresh tokens go through conceal on write and reveal on read, so callers pass and
 * receive plain text while the table holds SecurityUtil output. init must run before any other
 * method, since it creates the tables and then migrates older rows. Row timestamps come from
 * SQLite's datetime('now'); token expiries are stored as ISO-8601 text from Instant.toString.
 */
package com.mivelor.server.docsync.repository;

import com.mivelor.server.config.CredentialAtRestMigration;
import com.mivelor.server.docsync.dto.DocSyncSourceDto;
import com.mivelor.server.docsync.dto.SyncTaskDto;
import com.mivelor.server.util.SecurityUtil;

import jakarta.annotation.PostConstruct;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Doc-sync store on the docSyncDataSource SQLite file: platform configs, the user token per
 * platform, sources and sync tasks. App secrets and tokens are kept encrypted with SecurityUtil.
 */
@Repository
public class DocSyncRepository {

    /**
     * Kept alongside the template because the migration step works on the raw DataSource.
     */
    private final DataSource dataSource;
    private final JdbcTemplate jdbc;

    /**
     * Leaves out app_secret, so reading or listing a source never decrypts it;
     * getSourceCredentials is the path that does.
     */
    private final RowMapper<DocSyncSourceDto> sourceMapper = (rs, i) -> new DocSyncSourceDto(
            rs.getString("id"), rs.getString("type"), rs.getString("app_id"), rs.getString("auth_mode"),
            rs.getString("name"), rs.getString("status"), rs.getString("created_at"), rs.getString("updated_at"));

    /**
     * Maps every column except selection_json, which only getTaskSelectionJson reads.
     */
    private final RowMapper<SyncTaskDto> taskMapper = (rs, i) -> {
        SyncTaskDto t = new SyncTaskDto();
        t.setId(rs.getString("id"));
        t.setSourceId(rs.getString("source_id"));
        t.setName(rs.getString("name"));
        t.setTargetProject(rs.getString("target_project"));
        t.setTablePrefix(rs.getString("table_prefix"));
        t.setMode(rs.getString("mode"));
        t.setConfigJson(rs.getString("config_json"));
        t.setResourceCount(rs.getInt("resource_count"));
        t.setStatus(rs.getString("status"));
        t.setSuccessCount(rs.getInt("success_count"));
        t.setFailCount(rs.getInt("fail_count"));
        t.setResultJson(rs.getString("result_json"));
        t.setCreatedAt(rs.getString("created_at"));
        t.setUpdatedAt(rs.getString("updated_at"));
        return t;
    };

    public DocSyncRepository(@Qualifier("docSyncDataSource") DataSource dataSource) {
        this.dataSource = dataSource;
        this.jdbc = new JdbcTemplate(dataSource);
    }

    /**
     * Every statement uses IF NOT EXISTS, so restarts keep existing data, and a column added to a
     * statement is not added to a table that already exists.
     */
    @PostConstruct
    public void init() {
        // platform is the primary key, so each platform has at most one app config.
        jdbc.execute("""
            CREATE TABLE IF NOT EXISTS docsync_config (
                platform TEXT PRIMARY KEY,
                app_id TEXT,
                app_secret TEXT,
                updated_at TEXT NOT NULL DEFAULT (datetime('now'))
            )""");
        jdbc.execute("""
            CREATE TABLE IF NOT EXISTS docsync_tokens (
                platform TEXT PRIMARY KEY,
                access_token TEXT,
                refresh_token TEXT,
                user_name TEXT,
                user_id TEXT,
                open_id TEXT,
                union_id TEXT,
                expires_at TEXT,
                refresh_expires_at TEXT,
                updated_at TEXT NOT NULL DEFAULT (datetime('now'))
            )""");
        // A new source starts with status 'created' and both timestamps set by the defaults.
        jdbc.execute("""
            CREATE TABLE IF NOT EXISTS docsync_sources (
                id TEXT PRIMARY KEY,
                type TEXT NOT NULL,
                app_id TEXT,
                app_secret TEXT,
                auth_mode TEXT,
                name TEXT,
                status TEXT NOT NULL DEFAULT 'created',
                created_at TEXT NOT NULL DEFAULT (datetime('now')),
                updated_at TEXT NOT NULL DEFAULT (datetime('now'))
            )""");
        // A new task starts as 'pending' with zero success and fail counts.
        jdbc.execute("""
            CREATE TABLE IF NOT EXISTS docsync_tasks (
                id TEXT PRIMARY KEY,
                source_id TEXT,
                name TEXT,
                target_project TEXT,
                table_prefix TEXT,
                mode TEXT,
                selection_json TEXT,
                config_json TEXT,
                resource_count INTEGER NOT NULL DEFAULT 0,
                status TEXT NOT NULL DEFAULT 'pending',
                success_count INTEGER NOT NULL DEFAULT 0,
                fail_count INTEGER NOT NULL DEFAULT 0,
                result_json TEXT,
                created_at TEXT NOT NULL DEFAULT (datetime('now')),
                updated_at TEXT NOT NULL DEFAULT (datetime('now'))
            )""");
        // Rows written in plain text by an older build are encrypted in place.
        CredentialAtRestMigration.migrateDocSync(dataSource);
    }

    // ==================== platform config ====================

    public Map<String, String[]> getAllConfigs() {
        // Returns each platform's [appId, appSecret] with the secret decrypted; the LinkedHashMap
        // keeps the order in which rows arrive.
        Map<String, String[]> out = new LinkedHashMap<>();
        jdbc.query("SELECT platform, app_id, app_secret FROM docsync_config", rs -> {
            out.put(rs.getString("platform"), new String[]{rs.getString("app_id"), reveal(rs.getString("app_secret"))});
        });
        return out;
    }

    /** [appId, appSecret] of a platform, or null when none is saved. */
    public String[] getConfig(String platform) {
        List<String[]> rows = jdbc.query("SELECT app_id, app_secret FROM docsync_config WHERE platform = ?",
                (rs, i) -> new String[]{rs.getString("app_id"), reveal(rs.getString("app_secret"))}, platform);
        // Takes the first row; since platform is the key there is at most one.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void saveConfig(String platform, String appId, String appSecret) {
        // Upsert on platform: saving again replaces the app id, the secret and the time instead of
        // adding a row. A null secret is stored as NULL.
        jdbc.update("""
            INSERT INTO docsync_config (platform, app_id, app_secret, updated_at) VALUES (?, ?, ?, datetime('now'))
            ON CONFLICT(platform) DO UPDATE SET app_id = excluded.app_id, app_secret = excluded.app_secret,
                updated_at = excluded.updated_at""", platform, appId, conceal(appSecret));
    }

    // ==================== user token ====================

    public void saveToken(String platform, String accessToken, String refreshToken, String userName, String userId,
                          String openId, String unionId, Instant expiresAt, Instant refreshExpiresAt) {
        // INSERT OR REPLACE deletes any row for the platform and writes a new one, so every column
        // is set from these arguments each time; null expiries are stored as NULL.
        jdbc.update("""
            INSERT OR REPLACE INTO docsync_tokens (platform, access_token, refresh_token, user_name, user_id,
                open_id, union_id, expires_at, refresh_expires_at, updated_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, datetime('now'))""",
                platform, conceal(accessToken), conceal(refreshToken), userName, userId, openId, unionId,
                expiresAt != null ? expiresAt.toString() : null,
                refreshExpiresAt != null ? refreshExpiresAt.toString() : null);
    }

    /** The saved token of a platform (accessToken, refreshToken, userName, userId, expiresAt, refreshExpiresAt), or null. */
    public Map<String, String> getToken(String platform) {
        // open_id and union_id are stored but not returned; a missing user name or id comes back
        // as an empty string, while missing expiries stay null.
        List<Map<String, String>> rows = jdbc.query("SELECT * FROM docsync_tokens WHERE platform = ?", (rs, i) -> {
            Map<String, String> m = new HashMap<>();
            m.put("accessToken", reveal(rs.getString("access_token")));
            m.put("refreshToken", reveal(rs.getString("refresh_token")));
            m.put("userName", rs.getString("user_name") != null ? rs.getString("user_name") : "");
            m.put("userId", rs.getString("user_id") != null ? rs.getString("user_id") : "");
            m.put("expiresAt", rs.getString("expires_at"));
            m.put("refreshExpiresAt", rs.getString("refresh_expires_at"));
            return m;
        }, platform);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void deleteToken(String platform) {
        // Deleting a platform with no token changes nothing and raises no error.
        jdbc.update("DELETE FROM docsync_tokens WHERE platform = ?", platform);
    }

    // ==================== sources ====================

    public String createSource(String type, String appId, String appSecret, String authMode, String name) {
        // A fresh UUID per call, so saving the same data twice creates two sources.
        String id = UUID.randomUUID().toString();
        // status and both timestamps come from the column defaults.
        jdbc.update("INSERT INTO docsync_sources (id, type, app_id, app_secret, auth_mode, name) VALUES (?, ?, ?, ?, ?, ?)",
                id, type, appId, conceal(appSecret), authMode, name);
        return id;
    }

    public DocSyncSourceDto getSource(String id) {
        List<DocSyncSourceDto> rows = jdbc.query("SELECT * FROM docsync_sources WHERE id = ?", sourceMapper, id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<DocSyncSourceDto> listSources() {
        // Text timestamps sort chronologically, newest first; rows created within the same second
        // have no defined order among themselves.
        return jdbc.query("SELECT * FROM docsync_sources ORDER BY created_at DESC", sourceMapper);
    }

    public void deleteSource(String id) {
        // Removes only the source row; tasks whose source_id refers to it are left in place.
        jdbc.update("DELETE FROM docsync_sources WHERE id = ?", id);
    }

    /** [appId, appSecret] of a source, or null when the source does not exist. */
    public String[] getSourceCredentials(String id) {
        List<String[]> rows = jdbc.query("SELECT app_id, app_secret FROM docsync_sources WHERE id = ?",
                (rs, i) -> new String[]{rs.getString("app_id"), reveal(rs.getString("app_secret"))}, id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void updateSourceStatus(String id, String status) {
        // An unknown id updates no row and raises no error.
        jdbc.update("UPDATE docsync_sources SET status = ?, updated_at = datetime('now') WHERE id = ?", status, id);
    }

    // ==================== sync tasks ====================

    public String createTask(String sourceId, String name, String targetProject, String tablePrefix, String mode,
                             String selectionJson, String configJson, int resourceCount) {
        // The id is returned to the caller, since the insert does not report it.
        String id = UUID.randomUUID().toString();
        // status, the counts and the timestamps come from the column defaults.
        jdbc.update("""
            INSERT INTO docsync_tasks (id, source_id, name, target_project, table_prefix, mode, selection_json,
                config_json, resource_count) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""",
                id, sourceId, name, targetProject, tablePrefix, mode, selectionJson, configJson, resourceCount);
        return id;
    }

    public SyncTaskDto getTask(String id) {
        List<SyncTaskDto> rows = jdbc.query("SELECT * FROM docsync_tasks WHERE id = ?", taskMapper, id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<SyncTaskDto> listTasks() {
        return jdbc.query("SELECT * FROM docsync_tasks ORDER BY created_at DESC", taskMapper);
    }

    public void deleteTask(String id) {
        jdbc.update("DELETE FROM docsync_tasks WHERE id = ?", id);
    }

    public String getTaskSelectionJson(String id) {
        // null both for an unknown task and for one saved without selection JSON.
        List<String> rows = jdbc.queryForList("SELECT selection_json FROM docsync_tasks WHERE id = ?", String.class, id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** A null resultJson keeps the stored result. */
    public void updateTaskStatus(String id, String status, int successCount, int failCount, String resultJson) {
        // COALESCE keeps the stored result_json when null is passed, e.g. a progress update with
        // counts 3 and 1 and no result overwrites the counts but keeps the last result text.
        jdbc.update("""
            UPDATE docsync_tasks SET status = ?, success_count = ?, fail_count = ?,
                result_json = COALESCE(?, result_json), updated_at = datetime('now') WHERE id = ?""",
                status, successCount, failCount, resultJson, id);
    }

    private static String conceal(String value) {
        // Null and empty values are stored as they are, so an empty secret comes back empty
        // without passing through SecurityUtil.
        return value == null || value.isEmpty() ? value : SecurityUtil.encrypt(value);
    }

    private static String reveal(String value) {
        // Mirrors conceal: null and empty pass through, and anything else is decrypted.
        return value == null || value.isEmpty() ? value : SecurityUtil.decrypt(value);
    }
}
