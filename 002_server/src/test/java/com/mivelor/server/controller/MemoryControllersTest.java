/*
 * Saves a fact with subject user and predicate prefers_lang and expects a key that joins them with
 * a dot. It then checks the admin listings of facts and archived episodes and the refusal of a
 * purge.
 */
package com.mivelor.server.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.StartedServerTest;

import org.junit.jupiter.api.Test;

class MemoryControllersTest extends StartedServerTest {

    @Test
    void savedFactIsListedAndEpisodeTablesAnswer() throws Exception {
        assertThat(postJson("/api/memory/save",
                "{\"subject\":\"user\",\"predicate\":\"prefers_lang\",\"object\":\"\\\"zh\\\"\"}").body())
                .contains("\"key\":\"user.prefers_lang\"");
        assertThat(get("/api/memory/admin/facts").body()).contains("user.prefers_lang");
        assertThat(get("/api/memory/admin/episodes?status=archived").body())
                .contains("\"success\":true").contains("session_episode_archive");
        // A purge cutoff of 0 must be answered with status 400.
        assertThat(postJson("/api/memory/admin/episodes/purge?before=0", "").statusCode()).isEqualTo(400);
    }
}
