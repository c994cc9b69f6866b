/*
 * Runs caller actions against a chosen Milvus database through one client bound to a single URI
 * and token. The constructor records the database as both the default and the current one.
 * withDatabase switches the active database only when the target differs, runs the action, then
 * switches back. All of this happens under the object lock, so the recorded current database stays
 * in step with the server side.
 */
package com.mivelor.server.plugin.vectorstore.builtin;

import com.mivelor.server.plugin.vectorstore.VectorStoreClient;

import io.milvus.v2.client.ConnectConfig;
import io.milvus.v2.client.MilvusClientV2;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Milvus 引擎的 {@link VectorStoreClient} 内置实现。
 *
 * <p>单客户端绑一组 (uri, token)。构造时预设 {@code defaultDatabase}（为空时交给 server 默认 db），
 * 每次 {@link #withDatabase} 按需 {@code useDatabase} 切换、调用结束后恢复到调用前
 * 的 database（调用前未知时恢复到 {@code "default"}）。
 */
public class MilvusVectorStoreClient implements VectorStoreClient {

    private static final Logger log = LoggerFactory.getLogger(MilvusVectorStoreClient.class);

    private final MilvusClientV2 client;
    /** 连接预设的 database；{@link #withDatabase} 入参为空时回落到这里。 */
    private final String defaultDatabase;
    /** 当前 server 端 active db——切换只发生在 synchronized 的 withDatabase 内。 */
    private String currentDatabase;

    public MilvusVectorStoreClient(String uri, String token, String database) {
        // Connecting waits up to 12,000 ms, and each RPC gets a 300,000 ms deadline.
        ConnectConfig.ConnectConfigBuilder builder = ConnectConfig.builder()
                .uri(uri)
                .connectTimeoutMs(12_000L)
                .rpcDeadlineMs(300_000L);
        if (token != null && !token.isBlank()) {
            builder.token(token);
        }
        // Null or blank becomes null, so no dbName is sent and the server default applies;
        // otherwise the name is trimmed, e.g. " sales " becomes "sales".
        String db = (database == null || database.isBlank()) ? null : database.trim();
        if (db != null) {
            builder.dbName(db);
        }
        this.client = new MilvusClientV2(builder.build());
        this.defaultDatabase = db;
        this.currentDatabase = db;
    }

    /** 直接注入一个 {@link MilvusClientV2}，跳过 ConnectConfig 构造。 */
    MilvusVectorStoreClient(MilvusClientV2 client, String defaultDatabase) {
        // Stores the name as given, without the trimming and blank-to-null handling of the public
        // constructor.
        this.client = client;
        this.defaultDatabase = defaultDatabase;
        this.currentDatabase = defaultDatabase;
    }

    @Override
    public String getDataSourceType() {
        return "MILVUS";
    }

    @Override
    public MilvusClientV2 getNativeClient() {
        return client;
    }

    @Override
    public String getDefaultDatabase() {
        return defaultDatabase;
    }

    @Override
    public synchronized <T> T withDatabase(String db, Supplier<T> action) {
        // A blank argument falls back to defaultDatabase. A failed switch here propagates before
        // the try, so no restore runs.
        String target = (db == null || db.isBlank()) ? defaultDatabase : db.trim();
        String previous = currentDatabase;
        if (target != null && !target.equals(currentDatabase)) {
            switchDatabase(target);
        }
        try {
            return action.get();
        } finally {
            // With no known previous database the restore targets "default": e.g. with
            // defaultDatabase null, withDatabase("b") switches to b and then to "default", which
            // becomes currentDatabase.
            String restoreTo = previous != null ? previous : "default";
            if (!restoreTo.equals(currentDatabase)) {
                try {
                    switchDatabase(restoreTo);
                } catch (RuntimeException re) {
                    // 恢复失败只记日志，不覆盖 action 的结果或异常。
                    log.warn("Milvus 切库恢复失败：停留在 {}（期望回到 {}）", currentDatabase, restoreTo);
                }
            }
        }
    }

    private void switchDatabase(String target) {
        try {
            client.useDatabase(target);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("切换 Milvus database 被中断: " + target, ie);
        }
        // Set only after useDatabase returns, so a failed switch leaves the recorded database
        // unchanged.
        currentDatabase = target;
    }

    @Override
    public void close() {
        // Close failures are logged and swallowed; an interrupt also re-sets the thread's
        // interrupt flag.
        try {
            client.close(5);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            log.debug("Milvus client close interrupted");
        } catch (Exception e) {
            log.warn("Milvus client close failed: {}", e.getMessage());
        }
    }
}
