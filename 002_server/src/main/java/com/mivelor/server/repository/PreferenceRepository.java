/*
 * Reads and writes string settings in user_preferences, one row per key.
 */
package com.mivelor.server.repository;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/** Key/value user preferences in user_preferences. */
@Repository
public class PreferenceRepository {

    private final JdbcTemplate jdbcTemplate;

    public PreferenceRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /** The stored value, or null when the key is not set. */
    public String get(String key) {
        // Uses queryForList rather than queryForObject, so a missing key gives an empty list and
        // null instead of an exception.
        List<String> values = jdbcTemplate.queryForList(
                "SELECT value FROM user_preferences WHERE key = ?", String.class, key);
        return values.isEmpty() ? null : values.get(0);
    }

    public void set(String key, String value) {
        // Upsert: an existing key has its value overwritten, which relies on key being unique for
        // ON CONFLICT to apply.
        jdbcTemplate.update("INSERT INTO user_preferences (key, value) VALUES (?, ?) "
                + "ON CONFLICT(key) DO UPDATE SET value = excluded.value", key, value);
    }

    public Map<String, String> getAll() {
        Map<String, String> all = new LinkedHashMap<>();
        // The LinkedHashMap keeps the rows in the ORDER BY key order.
        jdbcTemplate.query("SELECT key, value FROM user_preferences ORDER BY key",
                rs -> { all.put(rs.getString("key"), rs.getString("value")); });
        return all;
    }

    public void delete(String key) {
        // Deleting an absent key changes nothing.
        jdbcTemplate.update("DELETE FROM user_preferences WHERE key = ?", key);
    }
}
