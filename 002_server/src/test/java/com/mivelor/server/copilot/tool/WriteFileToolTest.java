/*
 * Runs WriteFileTool directly with a ToolContext built around a work directory. A relative path is
 * written inside that directory. A path that climbs out with ../ comes back as an error, and
 * nothing is written beside work.
 */
package com.mivelor.server.copilot.tool;

import static org.assertj.core.api.Assertions.assertThat;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WriteFileToolTest {

    @Test
    void writesInsideTheWorkspaceAndRefusesOutside(@TempDir Path dir) throws Exception {
        Path work = Files.createDirectories(dir.resolve("work"));
        // The guard is built with null, which this test needs only for the workspace path check.
        var tool = new WriteFileTool(new CopilotFileWriteGuard(null));
        var ctx = new ToolContext("s", "m", "c", "ai-coding", work, Map.of(), null, null);
        var json = new ObjectMapper();

        var ok = tool.execute(json.readTree("{\"filePath\":\"q.sql\",\"content\":\"SELECT 1;\"}"), ctx);
        assertThat(ok.isError()).isFalse();
        assertThat(Files.readString(work.resolve("q.sql"))).isEqualTo("SELECT 1;");

        // ../x.sql would resolve to dir/x.sql, one level above work, so that file must not exist
        // after the refusal.
        var refused = tool.execute(json.readTree("{\"filePath\":\"../x.sql\",\"content\":\"DROP\"}"), ctx);
        assertThat(refused.isError()).isTrue();
        assertThat(dir.resolve("x.sql")).doesNotExist();
    }
}
