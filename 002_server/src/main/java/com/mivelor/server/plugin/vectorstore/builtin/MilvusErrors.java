/*
 * Turns a failure from a Milvus call into one user-facing message by walking the exception's cause
 * chain and stopping at the first gRPC status or socket failure. When neither appears, it falls
 * back to the top-level message, or to the simple class name if that message is null.
 * MilvusProvider.testConnection wraps its failures with this text.
 */
package com.mivelor.server.plugin.vectorstore.builtin;

import io.grpc.StatusRuntimeException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * Maps Milvus SDK / gRPC exceptions to a concise one-line Chinese message,
 * branching on the {@link StatusRuntimeException} status code.
 */
public final class MilvusErrors {

    private MilvusErrors() {}

    /**
     * The first matching link wins, even if a deeper cause would also match. For example, a
     * RuntimeException caused by a ConnectException yields the unreachable-host message, and a
     * wrapped StatusRuntimeException with code UNAUTHENTICATED yields the authentication message.
     */
    public static String friendly(Throwable e) {
        // Walk the cause chain to find the underlying gRPC or socket failure.
        Throwable t = e;
        while (t != null) {
            if (t instanceof StatusRuntimeException sre) {
                // A null description becomes empty so the contains checks and the blank test in
                // the default branch cannot throw.
                String desc = sre.getStatus().getDescription() != null
                        ? sre.getStatus().getDescription() : "";
                return switch (sre.getStatus().getCode()) {
                    case UNAVAILABLE ->
                            "无法连接到 Milvus（主机不可达、端口不通或白名单未放行本机 IP）";
                    // A timeout whose description mentions name resolution or wait_for_ready is
                    // reported as a connection failure; any other timeout becomes a
                    // request-timeout message that carries the description.
                    case DEADLINE_EXCEEDED -> (desc.contains("Name resolution")
                            || desc.contains("wait_for_ready"))
                            ? "无法连接到 Milvus（连接超时——若是云实例公网地址，请确认白名单已放行本机出口 IP）"
                            : "Milvus 请求超时: " + desc;
                    case UNAUTHENTICATED -> "Milvus 认证失败（用户名/密码或 token 错误）";
                    case PERMISSION_DENIED -> "Milvus 权限不足: " + desc;
                    case NOT_FOUND -> "Milvus 对象不存在（collection/database 名错误？）: " + desc;
                    default -> "Milvus " + sre.getStatus().getCode() +
                            (desc.isBlank() ? "" : ": " + desc);
                };
            }
            if (t instanceof SocketTimeoutException || t instanceof ConnectException) {
                return "无法连接到 Milvus（主机不可达或连接超时）";
            }
            t = t.getCause();
        }
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }
}
