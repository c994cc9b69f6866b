/*
 * Covers EditTool in two ways. An edit is refused until ReadTool has read the same file through
 * the same ToolContext. replaceExact replaces text only when the old string is non-empty and
 * occurs exactly once.
 */
package com.aliyun.odps.agentic.tool.builtin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.aliyun.odps.agentic.tool.ToolContext;
import com.aliyun.odps.agentic.tool.ToolResult;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditToolTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void editsOnlyAFileReadBeforeAndReplacesTheUniqueText(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("q.sql");
        Files.writeString(file, "select a from t;\nselect b from t;\n");
        // One context is shared by both tools and rooted at the temp dir, so q.sql resolves inside
        // it. The three-argument lambda answers true to every check.
        ToolContext ctx = new ToolContext("s1", "m1", "c1", "agent", dir, Map.of(), (p, t, d) -> true, null);
        EditTool edit = new EditTool(true);
        var args = JSON.createObjectNode().put("filePath", "q.sql").put("oldString", "select b").put("newString", "select c");

        // The first attempt fails because the file has not yet been read in this context.
        assertThat(edit.execute(args, ctx).isError()).isTrue();
        // Reading through the same context is what lets the second, identical edit succeed.
        new ReadTool().execute(JSON.createObjectNode().put("filePath", "q.sql"), ctx);
        ToolResult result = edit.execute(args, ctx);

        assertThat(result.isError()).isFalse();
        assertThat(Files.readString(file)).isEqualTo("select a from t;\nselect c from t;\n");
    }

    @Test
    void replaceExactRefusesMissingOrRepeatedText() {
        // -b occurs once in a-b-c, so the result is a+x-c.
        assertThat(EditTool.replaceExact("a-b-c", "-b", "+x")).isEqualTo("a+x-c");
        assertThatThrownBy(() -> EditTool.replaceExact("a-b-c", "z", "y")).hasMessageContaining("not found");
        // - occurs twice, so the edit is ambiguous and refused.
        assertThatThrownBy(() -> EditTool.replaceExact("a-b-c", "-", "y")).hasMessageContaining("more than once");
        // An empty old string is rejected outright with IllegalArgumentException.
        assertThatThrownBy(() -> EditTool.replaceExact("a-b-c", "", "y")).isInstanceOf(IllegalArgumentException.class);
    }
}
