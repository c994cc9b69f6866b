/*
 * Starts a local MilvusStandIn on a free port that accepts only root:Milvus and holds a collection
 * named vectors. It then checks that MilvusProvider.testConnection reports a database count on
 * success and explains a wrong password. The server is closed by try-with-resources.
 */
package com.mivelor.server.plugin.vectorstore.builtin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mivelor.stubs.milvus.MilvusStandIn;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MilvusProviderTest {

    @Test
    void connectionTestsOkWithTheRightCredentialsAndExplainsAWrongPassword() throws Exception {
        try (MilvusStandIn milvus = MilvusStandIn.start(0, "root:Milvus", List.of("vectors"))) {
            Map<String, Object> form = Map.of("host", "127.0.0.1", "port", String.valueOf(milvus.port()),
                    "username", "root", "password", "Milvus");

            // The comment must read 共 2 个 database, a total of two databases.
            assertThat(new MilvusProvider().testConnection(form).getComment()).contains("共 2 个 database");
            // Same host and port with a wrong password must fail with a message containing 认证失败
            // (authentication failed).
            assertThatThrownBy(() -> new MilvusProvider().testConnection(Map.of("host", "127.0.0.1",
                    "port", String.valueOf(milvus.port()), "username", "root", "password", "wrong")))
                    .hasMessageContaining("认证失败");
        }
    }
}
