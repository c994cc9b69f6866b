/*
 * Creates the secret store schema when the bean starts: init runs three DDL statements on the
 * "udfJdbcTemplate" data source. The secret table has a unique name, and the grant table's
 * composite key allows each secret and draft pair only once. Every statement uses IF NOT EXISTS,
 * so running it on each start leaves existing tables and rows unchanged.
 */
package com.mivelor.server.secrets;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Creates the secret store tables on startup. Values are stored encrypted;
 * see {@link SecretService}.
 */
@Component
public class SecretDatabaseInit {

    private static final Logger log = LoggerFactory.getLogger(SecretDatabaseInit.class);

    private final JdbcTemplate jdbc;

    public SecretDatabaseInit(@Qualifier("udfJdbcTemplate") JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @PostConstruct
    public void init() {
        jdbc.execute("""
                CREATE TABLE IF NOT EXISTS maxquery_secret (
                  id TEXT PRIMARY KEY,
                  name TEXT NOT NULL UNIQUE,
                  kind TEXT NOT NULL,
                  value_enc TEXT NOT NULL,
                  created_at INTEGER NOT NULL,
                  updated_at INTEGER NOT NULL
                )""");
        jdbc.execute("""
                CREATE TABLE IF NOT EXISTS maxquery_secret_grant (
                  secret_id TEXT NOT NULL,
                  draft_id TEXT NOT NULL,
                  granted_at INTEGER NOT NULL,
                  PRIMARY KEY (secret_id, draft_id)
                )""");
        // The primary key leads with secret_id, so lookups and deletes by draft_id alone would not
        // use it; this index covers them.
        jdbc.execute("""
                CREATE INDEX IF NOT EXISTS idx_maxquery_secret_grant_draft
                ON maxquery_secret_grant(draft_id)
                """);
        log.info("Secret store tables initialized");
    }
}
