/*
 * Drives WebSearchSkill and WebFetchSkill directly against a local WebSearchStandIn that serves
 * the files of a temporary directory. The search skill finds its endpoint through the
 * maxquery.websearch.mcp-url system property, which the first test sets before its calls and
 * clears afterwards. The second test leaves that property unset and expects a fetch from a
 * loopback server to be refused.
 */
package com.mivelor.server.agent.skills.builtin;

import static org.assertj.core.api.Assertions.assertThat;

import com.aliyun.odps.agentic.tool.SkillResult;
import com.mivelor.stubs.websearch.WebSearchStandIn;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebToolsTest {

    @Test
    void webSearchFindsThePageAndWebFetchReadsItAsMarkdown(@TempDir Path pages) throws Exception {
        Files.writeString(pages.resolve("partitions.html"), "<html><head><title>MaxCompute partitions</title></head>"
                + "<body><h2>Pruning</h2><p>Filter on the <b>partition column</b> to prune scans.</p></body></html>");
        Files.writeString(pages.resolve("cooking.md"), "# Soup\nBoil water.");
        // Port 0 is passed, and the port actually bound is read back through port().
        WebSearchStandIn standIn = WebSearchStandIn.start(0, pages);
        System.setProperty("maxquery.websearch.mcp-url", "http://127.0.0.1:" + standIn.port() + "/mcp");
        try {
            SkillResult found = new WebSearchSkill().execute(Map.of("query", "partition pruning"), null);

            assertThat(found.isSuccess()).isTrue();
            // Only the partitions page matches the query; the cooking page must not show up in the
            // message.
            assertThat(found.getMessage()).contains("MaxCompute partitions").doesNotContain("Soup");

            String url = "http://127.0.0.1:" + standIn.port() + "/pages/partitions.html";
            SkillResult page = new WebFetchSkill(null, null).execute(Map.of("url", url), null);

            assertThat(page.isSuccess()).isTrue();
            // The h2 heading and the bold text must come back as Markdown heading and bold
            // markers.
            assertThat(page.getMessage()).contains("## Pruning", "**partition column**");
            // A file: URL must fail rather than be read.
            assertThat(new WebFetchSkill(null, null).execute(Map.of("url", "file:///etc/passwd"), null).isSuccess()).isFalse();
        } finally {
            // The property is JVM-wide, so it is cleared and the server stopped even when an
            // assertion fails.
            System.clearProperty("maxquery.websearch.mcp-url");
            standIn.stop();
        }
    }

    @Test
    void webFetchRefusesPagesOnPrivateAddressesOtherThanTheSearchEndpoint(@TempDir Path pages) throws Exception {
        Files.writeString(pages.resolve("notes.html"), "<html><body><p>Team notes</p></body></html>");
        WebSearchStandIn other = WebSearchStandIn.start(0, pages);
        try {
            SkillResult page = new WebFetchSkill(null, null)
                    .execute(Map.of("url", "http://127.0.0.1:" + other.port() + "/pages/notes.html"), null);

            // With no search URL property naming this server, its loopback address gets no
            // exemption and the fetch fails with a private-address error.
            assertThat(page.isSuccess()).isFalse();
            assertThat(page.getError()).contains("private address");
        } finally {
            other.stop();
        }
    }
}
