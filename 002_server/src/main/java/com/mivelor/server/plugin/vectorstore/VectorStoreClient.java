package com.mivelor.server.plugin.vectorstore;

import io.milvus.v2.client.MilvusClientV2;

import java.util.function.Supplier;

/**
 * Vector-store client contract — the per-provider seam all {@link VectorStoreProvider}
 * implementations build on.
 */
public interface VectorStoreClient extends AutoCloseable {

    /** The corresponding {@code data_sources.type} string, e.g. {@code "MILVUS"}. */
    String getDataSourceType();

    /** Returns the underlying Milvus v2 client for direct SDK access. */
    MilvusClientV2 getNativeClient();

    /**
     * The Milvus "database" (namespace) this connection is bound to, or
     * {@code null} for instance-level operations.
     */
    String getDefaultDatabase();

    /** Runs an action against the given Milvus database. */
    <T> T withDatabase(String databaseName, Supplier<T> action);

    /** Close the underlying client connection. */
    @Override
    void close();
}
