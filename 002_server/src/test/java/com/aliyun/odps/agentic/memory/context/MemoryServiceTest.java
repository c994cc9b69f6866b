/*
 * Runs MemoryService over a SQLite file in a temp folder. It writes semantic facts for one user,
 * then checks recall ranking, overwriting by key, isolation between users, deletion and listing.
 */
package com.aliyun.odps.agentic.memory.context;

import static org.assertj.core.api.Assertions.assertThat;

import com.aliyun.odps.agentic.memory.index.SemanticFactSchemaInitializer;
import com.aliyun.odps.agentic.memory.index.SqliteSemanticMemoryStore;
import com.mivelor.server.agent.core.runtime.StudioSdkSqlDatabase;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

class MemoryServiceTest {

    @Test
    void recallsWhatItPersistedAndForgetsWhatWasDeleted(@TempDir Path dir) {
        // suppressClose is true, so one connection stays open for the whole test. The schema is
        // created before the store first uses it.
        var dataSource = new SingleConnectionDataSource("jdbc:sqlite:" + dir.resolve("memory.db"), true);
        new SemanticFactSchemaInitializer(dataSource).initializeSchema();
        MemoryService memory = new MemoryService(new SqliteSemanticMemoryStore(
                new StudioSdkSqlDatabase(new JdbcTemplate(dataSource))));

        memory.persistSemantic("local-user", "user.prefers_lang", "zh-CN", Set.of("preference"), "manual");
        memory.persistSemantic("local-user", "project.warehouse", "orders live in dw_sales", Set.of(), "manual");
        // Same user and key as the first write. The recall below returns only en-US, so a repeated
        // key replaces the value instead of adding a second entry.
        memory.persistSemantic("local-user", "user.prefers_lang", "en-US", Set.of(), "manual");

        // With a limit of 1, the question shares its words with the warehouse fact, so that key
        // must rank first.
        assertThat(memory.recallSemantic("local-user", "which warehouse table holds orders?", 1))
                .singleElement().satisfies(e -> assertThat(e.key()).isEqualTo("project.warehouse"));
        assertThat(memory.recallSemantic("local-user", "preferred lang", 5))
                .extracting(SemanticMemoryEntry::value).containsExactly("en-US");
        // Facts are scoped by user id, so another user recalls nothing.
        assertThat(memory.recallSemantic("other-user", "orders", 5)).isEmpty();

        assertThat(memory.deleteSemantic("local-user", "project.warehouse")).isTrue();
        // After the delete, listing from offset 0 with limit 10 returns only the one remaining
        // key.
        assertThat(memory.listSemantic("local-user", 0, 10)).extracting(SemanticMemoryEntry::key)
                .containsExactly("user.prefers_lang");
    }
}
