/*
 * Walks the git endpoints over the SQL folder in the data directory. It covers status before and
 * after init, an untracked file, a commit, and the log with and without a file filter. It also
 * covers the diff of an uncommitted edit and starting a pull task.
 */
package com.mivelor.server.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.StartedServerTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class GitControllerTest extends StartedServerTest {

    @Test
    void initsCommitsAndLogsTheSqlFolder() throws Exception {
        assertThat(get("/api/v1/git/status").body()).contains("\"repository\":false");
        assertThat(postJson("/api/v1/git/init", "").body()).contains("\"success\":true");
        Path sql = dataDir.resolve("SQL");
        // The repository gets a local user name and email through the git command line, so the
        // commit that follows has an author identity.
        for (String[] kv : new String[][] {{"user.email", "t@example.com"}, {"user.name", "t"}}) {
            new ProcessBuilder("git", "-C", sql.toString(), "config", kv[0], kv[1]).start().waitFor();
        }
        Files.writeString(sql.resolve("daily.sql"), "select 1;");
        // The ?? prefix is git's short-status mark for an untracked file, which is what daily.sql
        // is before the commit.
        assertThat(get("/api/v1/git/status").body()).contains("?? daily.sql");

        assertThat(postJson("/api/v1/git/commit", "{\"message\":\"add daily\",\"files\":[\"daily.sql\"]}").body())
                .contains("\"success\":true");
        assertThat(get("/api/v1/git/log?file=daily.sql").body()).contains("add daily");
        Files.writeString(sql.resolve("daily.sql"), "select 2;");
        assertThat(get("/api/v1/git/log").body()).contains("add daily");
        // daily.sql was changed after the commit, so the diff must show the new line as added.
        assertThat(get("/api/v1/git/diff").body()).contains("+select 2;");
        // The pull is only started here, and the reply is expected to carry an id beginning with
        // git-.
        assertThat(send(request("/api/v1/git/tasks?kind=pull").POST(java.net.http.HttpRequest.BodyPublishers.noBody())).body())
                .contains("git-");
    }
}
