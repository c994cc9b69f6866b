/*
 * Encrypts secret columns that are still stored as plaintext, table by table, and classifies each
 * value by whether SecurityUtil.decrypt throws on it. migrate runs the fixed TARGETS list on a
 * supplied JdbcTemplate. migrateDocSync runs its own list on a JdbcTemplate built from the given
 * DataSource. Both feed migrateTable, which reads every key and secret pair and writes back only
 * the values that fail to decrypt.
 */
package com.mivelor.server.config;

import com.mivelor.server.util.SecurityUtil;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 凭据落库加密迁移。
 *
 * <p>判定"是否 legacy 明文"的方法：try {@code SecurityUtil.decrypt(value)}；异常 → 当前是明文 →
 * 立即 encrypt 写回。已 encrypted 的行 decrypt 成功，跳过。</p>
 *
 * <p>幂等：多次运行只会在首次命中 legacy 行时做工作，已迁完行 decrypt 不会抛错所以不动。</p>
 */
public final class CredentialAtRestMigration {

    private static final Logger log = LoggerFactory.getLogger(CredentialAtRestMigration.class);

    /** 目标：[table, secret_column, key_column]. */
    private static final String[][] TARGETS = {
            {"ai_config", "api_key", "id"},
            {"citywalk_config", "api_key", "id"},
            {"tts_config", "api_key", "id"},
            {"image_gen_config", "api_key", "id"},
            {"aigc_config", "api_key", "id"},
            // connections 三列同表各自一遍迁移（每列独立 try-decrypt 判定）
            {"connections", "access_key_secret", "id"},
            {"connections", "security_token", "id"},
            {"connections", "jdbc_password", "id"},
    };

    private CredentialAtRestMigration() {}

    public static void migrate(JdbcTemplate jdbcTemplate) {
        for (String[] t : TARGETS) {
            migrateTable(jdbcTemplate, t[0], t[1], t[2]);
        }
    }

    /**
     * docsync 敏感列：{@code app_secret} 与 {@code tokens.access_token}/{@code refresh_token}；
     * 基于传入的 {@link DataSource} 处理。
     */
    public static void migrateDocSync(DataSource ds) {
        JdbcTemplate jdbc = new JdbcTemplate(ds);
        // The config and token tables are keyed by platform instead of id, and the UPDATE rewrites
        // every row that shares that key value.
        for (String[] t : new String[][]{
                {"docsync_config", "app_secret", "platform"},
                {"docsync_sources", "app_secret", "id"},
                {"docsync_tokens", "access_token", "platform"},
                {"docsync_tokens", "refresh_token", "platform"},
        }) {
            migrateTable(jdbc, t[0], t[1], t[2]);
        }
    }

    static void migrateTable(JdbcTemplate jdbcTemplate, String table, String column, String keyColumn) {
        List<Map<String, Object>> rows;
        try {
            // Aliasing to k and secret lets one loop read any table, whatever its real column
            // names are.
            rows = jdbcTemplate.queryForList("SELECT " + keyColumn + " AS k, " + column
                    + " AS secret FROM " + table);
        } catch (Exception e) {
            // Any query failure, not only a missing table, skips just this target, so the
            // remaining targets still run.
            return; // 查询失败（如表不存在）→ 跳过
        }
        int migrated = 0;
        for (Map<String, Object> r : rows) {
            Object key = r.get("k");
            Object raw = r.get("secret");
            // Rows with a null key, a null secret or an empty string are left untouched.
            if (key == null || raw == null) continue;
            String value = String.valueOf(raw);
            if (value.isEmpty()) continue;
            // Detect legacy 明文 by try-decrypt：
            // 已 encrypted 的行 decrypt 成功，跳过；legacy 明文行 decrypt 抛错，被识别出来。
            boolean looksLegacy = false;
            try {
                SecurityUtil.decrypt(value);
            } catch (Exception e) {
                looksLegacy = true;
            }
            if (!looksLegacy) continue;
            String encrypted = SecurityUtil.encrypt(value);
            // The row is matched by the key read in the same pass, and the counter only feeds the
            // summary log, which is written only when at least one row changed.
            jdbcTemplate.update("UPDATE " + table + " SET " + column + " = ? WHERE " + keyColumn + " = ?",
                    encrypted, key);
            migrated++;
        }
        if (migrated > 0) {
            log.info("凭据落库迁移：{}.{} 共 {} 行 legacy 明文已重加密", table, column, migrated);
        }
    }
}
