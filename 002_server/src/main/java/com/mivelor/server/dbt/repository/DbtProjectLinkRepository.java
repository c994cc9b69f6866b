/*
 * Stores the dbt projects linked to the server in a dbt_project_links table, using the
 * JdbcTemplate bean qualified as dbtJdbcTemplate. init runs after construction and creates the
 * table if it is absent, so every other method depends on it having run first. save inserts a row,
 * findAll and findById read rows back through one shared row mapper, and deleteById removes a row.
 */
package com.mivelor.server.dbt.repository;

import com.mivelor.server.dbt.model.DbtProjectLink;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

@Repository
public class DbtProjectLinkRepository {

    private final JdbcTemplate jdbcTemplate;

    /**
     * Reads columns by name, so the CREATE statement in init and this mapper must change together;
     * created_at comes back as the text written by the datetime('now') default.
     */
    private final RowMapper<DbtProjectLink> rowMapper = (rs, rowNum) -> new DbtProjectLink(
            rs.getLong("id"), rs.getString("name"), rs.getString("path"),
            rs.getString("adapter_type"), rs.getString("created_at"));

    public DbtProjectLinkRepository(@Qualifier("dbtJdbcTemplate") JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @PostConstruct
    public void init() {
        // IF NOT EXISTS lets this run on every startup without harm. path is UNIQUE, so inserting
        // a second link to the same path fails, and created_at is filled by the database, which is
        // why save never sets it.
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS dbt_project_links (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                path TEXT NOT NULL UNIQUE,
                adapter_type TEXT,
                created_at TEXT NOT NULL DEFAULT (datetime('now'))
            )
            """);
    }

    /**
     * Inserts name, path and adapter type, writes the generated id into the passed object and
     * returns that same instance; created_at is not read back, so the returned object keeps
     * whatever value the caller gave it.
     */
    public DbtProjectLink save(DbtProjectLink link) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(connection -> {
            PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO dbt_project_links (name, path, adapter_type) VALUES (?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, link.getName());
            ps.setString(2, link.getPath());
            ps.setString(3, link.getAdapterType());
            return ps;
        }, keyHolder);
        // A duplicate path breaks the UNIQUE constraint, so update throws before this line and no
        // id is set.
        link.setId(keyHolder.getKey().longValue());
        return link;
    }

    public List<DbtProjectLink> findAll() {
        // Newest first; the datetime('now') text has a fixed year-to-second layout, so sorting the
        // strings also sorts by time.
        return jdbcTemplate.query("SELECT * FROM dbt_project_links ORDER BY created_at DESC", rowMapper);
    }

    public Optional<DbtProjectLink> findById(long id) {
        List<DbtProjectLink> results = jdbcTemplate.query(
                "SELECT * FROM dbt_project_links WHERE id = ?", rowMapper, id);
        // id is the primary key, so at most one row matches; an unknown id gives an empty Optional
        // instead of an exception.
        return results.isEmpty() ? Optional.empty() : Optional.of(results.get(0));
    }

    public void deleteById(long id) {
        // Deleting an id that does not exist affects zero rows and raises nothing.
        jdbcTemplate.update("DELETE FROM dbt_project_links WHERE id = ?", id);
    }
}
