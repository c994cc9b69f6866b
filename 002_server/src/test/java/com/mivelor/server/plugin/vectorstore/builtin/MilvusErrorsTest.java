/*
 * Checks that MilvusErrors.friendly turns gRPC statuses and connection failures, including ones
 * found in an exception's cause, into one-line messages, and returns any other message unchanged.
 */
package com.mivelor.server.plugin.vectorstore.builtin;

import static org.assertj.core.api.Assertions.assertThat;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.net.ConnectException;

import org.junit.jupiter.api.Test;

class MilvusErrorsTest {

    @Test
    void grpcStatusAndSocketCausesBecomeOneLineMessages() {
        // The status is the cause, not the thrown exception, so friendly has to look through the
        // chain. UNAUTHENTICATED maps to 认证失败 (authentication failed).
        assertThat(MilvusErrors.friendly(new RuntimeException("wrapped",
                new StatusRuntimeException(Status.UNAUTHENTICATED)))).contains("认证失败");
        // DEADLINE_EXCEEDED depends on its description. wait_for_ready reads as 连接超时 (connection
        // timeout), while slow search gives 请求超时 (request timeout) followed by the description.
        assertThat(MilvusErrors.friendly(new StatusRuntimeException(
                Status.DEADLINE_EXCEEDED.withDescription("wait_for_ready")))).contains("连接超时");
        assertThat(MilvusErrors.friendly(new StatusRuntimeException(
                Status.DEADLINE_EXCEEDED.withDescription("slow search")))).isEqualTo("Milvus 请求超时: slow search");
        // A ConnectException cause maps to 主机不可达 (host unreachable). An exception without a
        // recognised cause returns its own message, plain.
        assertThat(MilvusErrors.friendly(new IllegalStateException("x", new ConnectException()))).contains("主机不可达");
        assertThat(MilvusErrors.friendly(new IllegalStateException("plain"))).isEqualTo("plain");
    }
}
