package com.mivelor.server.plugin.vectorstore;

import com.mivelor.server.dto.ProjectResponse;
import com.mivelor.server.plugin.AuthProviderExtension;

import java.util.Map;

/**
 * Vector-store provider SPI — the per-source-type factory for
 * {@link VectorStoreClient} instances.
 */
public interface VectorStoreProvider {

    /** Unique ID for this provider, e.g. "MILVUS_TOKEN" */
    String getId();

    /** DataSource type string, e.g. "MILVUS" */
    String getDataSourceType();

    /** Display name shown in the UI */
    String getDisplayName();

    /** Short description for the provider card */
    String getDescription();

    /** Priority for sorting */
    int getPriority();

    /** Whether this provider is available on the current platform/environment. */
    boolean isAvailable();

    /** Schema describing the connection form fields */
    AuthProviderExtension.AuthFormSchema getFormSchema();

    /**
     * Implementations here build a client, run one call against it and close it, returning a
     * summary or throwing with a readable message.
     */
    ProjectResponse testConnection(Map<String, Object> formData) throws Exception;

    VectorStoreClient createClient(Map<String, Object> formData) throws Exception;

    /**
     * The returned map is what restoreClient later receives, so it must contain every key
     * createClient reads.
     */
    Map<String, String> getPersistentData(Map<String, Object> formData);

    /**
     * Expected to rebuild the same client as createClient from that stored map.
     */
    VectorStoreClient restoreClient(Map<String, String> persistentData) throws Exception;
}
