package com.aliyun.odps.agentic.memory.knowledge;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.stubs.llm.LlmStandIn;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KnowledgeBaseServiceTest {

    @Test
    void indexesAFolderAndFindsTheMatchingChunk(@TempDir Path data, @TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("orders.md"), "# Orders\n\nDaily order revenue lives in dw_sales.orders_di.");
        Files.writeString(folder.resolve("hr.md"), "# People\n\nEmployee holidays are tracked in hr.leave_records.");
        // Shares the search words with orders.md, but the guard below matches its path. It must
        // therefore be absent from both the document list and the hits.
        Files.writeString(folder.resolve("secret.md"), "# Secret\n\nDaily order revenue password.");
        HttpServer standIn = LlmStandIn.start(0);
        KnowledgeBaseService service = new KnowledgeBaseService(data.toString(),
                new ConfiguredRetrievalProvider(() -> new ConfiguredRetrievalProvider.ConnectionSettings(false,
                        "http://127.0.0.1:" + standIn.getAddress().getPort() + "/v1", "test-key"), null),
                null, new DocumentTextExtractor(), new Chunker(),
                new KnowledgePrivacyGuard(path -> path.endsWith("secret.md")));
        try {
            // Creates the base over the folder under the name docs and reads its id from the
            // returned map. The status is then polled, because the base is not immediately ready.
            String kbId = (String) service.createBase(folder.toString(), "docs", null, 64, null, null, false).get("kbId");
            Map<String, Object> base = service.getBase(kbId);
            // Polls every 100 ms, up to 100 times (about ten seconds), until the status is READY.
            // The assertion after the loop fails if it never gets there.
            for (int i = 0; i < 100 && !"READY".equals(base.get("status")); i++) {
                Thread.sleep(100);
                base = service.getBase(kbId);
            }

            assertThat(base.get("status")).isEqualTo("READY");
            // Only two documents, ordered by relative path, with secret.md left out by the guard.
            assertThat(service.listDocuments(kbId, 0, 10)).extracting(d -> d.get("relPath"))
                    .containsExactly("hr.md", "orders.md");
            // Searches the base named docs for a single hit. It must come from orders.md, under
            // the heading Orders.
            List<Map<String, Object>> hits = service.search("where is daily order revenue", "docs", 1);
            assertThat(hits).singleElement().satisfies(hit -> {
                assertThat(hit.get("relPath")).isEqualTo("orders.md");
                assertThat(hit.get("headerPath")).isEqualTo("Orders");
            });
        } finally {
            service.shutdown();
            standIn.stop(0);
        }
    }
}
