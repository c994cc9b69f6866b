/*
 * Manages named connections to ODPS projects, JDBC-style sources, OSS object storage and Milvus
 * vector stores. Each connection is saved as a ConnectionEntity in a repository, and its live
 * client sits in one in-memory map per kind, keyed by connection id. Create methods test the
 * connection, build a client, save the row and cache the client. Getters serve from the caches
 * and, on a miss, rebuild from the saved row under a striped per-id lock that disconnect, removal
 * and proxy rebuilds also take. At startup, rows flagged as connected are restored in parallel in
 * the background, and a row that fails to restore is marked disconnected. Detail lookups probe
 * live clients with bounded waits and report failures as text instead of throwing.
 */
package com.mivelor.server.service;

import com.aliyun.odps.Odps;
import com.aliyun.odps.Project;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.account.StsAccount;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.config.DatabaseConfig;
import com.mivelor.server.credentials.ExternalCredentialsProvider;
import com.mivelor.server.dto.AuthType;
import com.mivelor.server.dto.ConnectionDetailResponse;
import com.mivelor.server.dto.ConnectionRequest;
import com.mivelor.server.dto.ConnectionResponse;
import com.mivelor.server.dto.ProjectResponse;
import com.mivelor.server.dto.TestConnectionRequest;
import com.mivelor.server.exception.ConnectionNotFoundException;
import com.mivelor.server.network.NetworkProxySettings;
import com.mivelor.server.plugin.AuthProviderExtension;
import com.mivelor.server.plugin.DataSourceClient;
import com.mivelor.server.plugin.DataSourceProvider;
import com.mivelor.server.plugin.DefaultDataSourceClient;
import com.mivelor.server.plugin.PluginManager;
import com.mivelor.server.plugin.objectstorage.ObjectStorageClient;
import com.mivelor.server.plugin.objectstorage.ObjectStorageProvider;
import com.mivelor.server.plugin.objectstorage.builtin.OssProvider;
import com.mivelor.server.plugin.vectorstore.VectorStoreClient;
import com.mivelor.server.plugin.vectorstore.VectorStoreProvider;
import com.mivelor.server.plugin.vectorstore.builtin.MilvusProvider;
import com.mivelor.server.repository.ConnectionRepository;
import com.mivelor.server.repository.ConnectionRepository.ConnectionEntity;
import com.mivelor.server.util.SecurityUtil;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring singleton. All mutable state lives in concurrent maps, a volatile flag and fixed lock
 * objects, so request threads can call its methods while the background startup restore is still
 * writing to the same maps.
 */
@Service
public class ConnectionService {

    private static final Logger log = LoggerFactory.getLogger(ConnectionService.class);

    private final ConnectionRepository connectionRepository;
    private final OdpsClientFactory odpsClientFactory;
    private final MetadataCacheService metadataCacheService;
    private final PluginManager pluginManager;

    /**
     * ODPS clients keyed by connection id. getClient serves from here, and getFirstConnectionId
     * and the startup success count read only this map.
     */
    private final ConcurrentHashMap<String, Odps> clients = new ConcurrentHashMap<>();
    /**
     * Clients for JDBC-style sources, meaning any type other than ODPS, OSS and MILVUS, keyed by
     * id. A replaced entry is closed by buildAndCacheDataSourceClient.
     */
    private final ConcurrentHashMap<String, DataSourceClient> dataSourceClients = new ConcurrentHashMap<>();
    /**
     * OSS clients keyed by id. This is the only cache that shutdownDetailProbePool closes.
     */
    private final ConcurrentHashMap<String, ObjectStorageClient> objectStorageClients = new ConcurrentHashMap<>();
    /**
     * Milvus clients keyed by id. An entry is closed when it is replaced, removed or disconnected.
     */
    private final ConcurrentHashMap<String, VectorStoreClient> vectorStoreClients = new ConcurrentHashMap<>();
    /**
     * One ConnectionResponse per active id. resolveDataSourceType reads the type from here first,
     * getAllConnections copies the map, and reconnectConnection returns its entry. Every
     * disconnect, removal or expiry path drops the entry together with the clients.
     */
    private final ConcurrentHashMap<String, ConnectionResponse> metadata = new ConcurrentHashMap<>();
    /**
     * External credential providers for AKless ODPS connections, stored next to the Odps client
     * built from them and dropped with it on disconnect, removal or expiry.
     */
    private final ConcurrentHashMap<String, ExternalCredentialsProvider> credentialsProviders = new ConcurrentHashMap<>();

    /**
     * Per-connection activation striping: serializes activations touching the same
     * connectionId (by hash stripe) while different connections can activate in parallel.
     * A fixed pool of lock objects avoids keeping one lock per connection id.
     */
    private static final int ACTIVATION_LOCK_STRIPES = 64;
    /**
     * The constructor fills this array and no element is replaced afterwards, so a given id always
     * maps to the same monitor object.
     */
    private final Object[] activationLocks = new Object[ACTIVATION_LOCK_STRIPES];

    private Object activationLock(String connectionId) {
        // floorMod keeps the index in 0..63 even for negative hash codes. A hashCode of -3 gives
        // floorMod(-3, 64) = 61, whereas -3 % 64 is -3 and would fail as an index. Distinct ids
        // can land on the same stripe and then wait on each other.
        return activationLocks[Math.floorMod(connectionId.hashCode(), ACTIVATION_LOCK_STRIPES)];
    }

    /**
     * Daemon pool for read-only connection-detail probes. Each probe gets a hard
     * timeout so slow or failing calls return in seconds instead of blocking the caller.
     */
    private static final int DETAIL_PROBE_TIMEOUT_SECONDS = 6;
    /**
     * A cached pool creates threads on demand and reuses idle ones. Marking them daemon means a
     * probe still stuck after its timeout does not keep the JVM from exiting.
     */
    private final ExecutorService detailProbePool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "conn-detail-probe");
        t.setDaemon(true);
        return t;
    });

    /**
     * Written by the background restore thread and read by request threads, hence volatile. It
     * becomes true after the restore ends, whether or not the restore succeeded.
     */
    private volatile boolean connectionsLoaded = false;

    public ConnectionService(ConnectionRepository connectionRepository,
                            OdpsClientFactory odpsClientFactory,
                            MetadataCacheService metadataCacheService,
                            PluginManager pluginManager,
                            DatabaseConfig databaseConfig) {
        // The stripes must exist before any method calls activationLock, so they are created
        // first, once, in the constructor.
        for (int i = 0; i < ACTIVATION_LOCK_STRIPES; i++) {
            activationLocks[i] = new Object();
        }
        this.connectionRepository = connectionRepository;
        this.odpsClientFactory = odpsClientFactory;
        this.metadataCacheService = metadataCacheService;
        this.pluginManager = pluginManager;
        // Passes the factory to ExternalCredentialsProvider through a static setter. It runs
        // during bean construction, which is before any AKless provider is built by the startup
        // restore.
        ExternalCredentialsProvider.setGlobalOdpsClientFactory(odpsClientFactory);
    }

    /**
     * 启动加载已保存的连接 - 异步加载，不阻塞服务启动
     * 在 Spring 容器初始化后自动执行
     */
    @PostConstruct
    public void loadSavedConnectionsAsync() {
        // Runs the restore on the common ForkJoinPool, so @PostConstruct returns at once and
        // startup does not wait. Per-connection failures are caught inside
        // loadConnectionsInParallel. exceptionally therefore only sees failures outside that loop,
        // such as findAll throwing, and it still sets the flag so callers polling
        // isConnectionsLoaded stop waiting.
        CompletableFuture.runAsync(this::loadConnectionsInParallel)
            .thenRun(() -> connectionsLoaded = true)
            .exceptionally(ex -> {
                log.error("异步加载连接失败", ex);
                connectionsLoaded = true;
                return null;
            });
    }

    /**
     * 并行加载连接 - 使用 CompletableFuture 和 ForkJoinPool
     */
    private void loadConnectionsInParallel() {
        // Every row is read, but only rows whose connected flag is set are restored. Disconnected
        // rows stay out of memory until reconnectConnection is called for them.
        List<ConnectionRepository.ConnectionEntity> saved = connectionRepository.findAll();
        List<ConnectionRepository.ConnectionEntity> connectedEntities = saved.stream()
            .filter(ConnectionEntity::isConnected)
            .toList();

        log.info("开始异步加载 {} 个保存的连接（总共 {} 个）", connectedEntities.size(), saved.size());

        if (connectedEntities.isEmpty()) {
            log.info("没有需要恢复的连接");
            return;
        }

        // 使用并行流并发恢复连接（基于 CPU 核心数的 ForkJoinPool）
        connectedEntities.parallelStream().forEach(entity -> {
            try {
                // The type decides which cache gets the client: OSS first, then MILVUS, then any
                // other non-null, non-ODPS type as JDBC. A null type or ODPS falls through to the
                // ODPS restore below. Each branch returns early, and a failure marks the row
                // disconnected so the next startup skips it.
                String dsType = entity.getDataSourceType();

                if ("OSS".equals(dsType)) {
                    try {
                        buildAndCacheObjectStorageClient(entity);
                        // The response is built only after the client is cached, so a failed build
                        // leaves no metadata entry for this id.
                        ConnectionResponse resp = new ConnectionResponse(
                            entity.getId(), entity.getName(), entity.getProject(), true);
                        resp.setEndpoint(entity.getEndpoint());
                        resp.setAuthType(entity.getAuthType());
                        resp.setDataSourceType(dsType);
                        resp.setDatabaseName(entity.getDatabaseName());
                        metadata.put(entity.getId(), resp);
                        log.info("✓ 恢复 OSS 连接：id={}, name={}, endpoint={}",
                                entity.getId(), entity.getName(), entity.getEndpoint());
                    } catch (Exception ossEx) {
                        log.warn("✗ 无法恢复 OSS 连接 {} ({}): {}",
                                entity.getName(), entity.getId(), ossEx.getMessage());
                        connectionRepository.updateConnectionStatus(entity.getId(), false);
                    }
                    return;
                }

                if ("MILVUS".equals(dsType)) {
                    try {
                        buildAndCacheVectorStoreClient(entity);
                        ConnectionResponse resp = new ConnectionResponse(
                            entity.getId(), entity.getName(), entity.getProject(), true);
                        resp.setEndpoint(entity.getEndpoint());
                        resp.setAuthType(entity.getAuthType());
                        resp.setDataSourceType(dsType);
                        resp.setDatabaseName(entity.getDatabaseName());
                        metadata.put(entity.getId(), resp);
                        log.info("✓ 恢复 Milvus 连接：id={}, name={}, endpoint={}",
                                entity.getId(), entity.getName(), entity.getEndpoint());
                    } catch (Exception milvusEx) {
                        log.warn("✗ 无法恢复 Milvus 连接 {} ({}): {}",
                                entity.getName(), entity.getId(), milvusEx.getMessage());
                        connectionRepository.updateConnectionStatus(entity.getId(), false);
                    }
                    return;
                }

                // A null type is handled as ODPS here, just as in listConnections and
                // getDataSourceType.
                if (dsType != null && !dsType.equals("ODPS")) {
                    // JDBC 数据源恢复
                    try {
                        buildAndCacheDataSourceClient(entity);
                        ConnectionResponse resp = new ConnectionResponse(
                            entity.getId(), entity.getName(), entity.getProject(), true);
                        resp.setEndpoint(entity.getEndpoint());
                        resp.setAuthType(entity.getAuthType());
                        resp.setDataSourceType(dsType);
                        resp.setDatabaseName(entity.getDatabaseName());
                        metadata.put(entity.getId(), resp);
                        log.info("✓ 恢复 JDBC 连接：id={}, name={}, type={}",
                                entity.getId(), entity.getName(), dsType);
                    } catch (Exception jdbcEx) {
                        log.warn("✗ 无法恢复 JDBC 连接 {} ({}): {}",
                                entity.getName(), entity.getId(), jdbcEx.getMessage());
                        connectionRepository.updateConnectionStatus(entity.getId(), false);
                    }
                    return;
                }

                // ODPS 连接恢复
                Odps odps;
                // Mirrors the auth dispatch in buildAndCacheFromEntity, but the response type is
                // set to ODPS and the saved status is not touched on success. An AKLESS row
                // without a processCommand falls through to the access-key branch.
                AuthType authType = AuthType.fromCode(entity.getAuthType());

                if (authType == AuthType.OAUTH) {
                    odps = restoreOAuthClient(entity);
                } else if (authType == AuthType.AKLESS && entity.getProcessCommand() != null) {
                    // The provider is stored in credentialsProviders under the same id as the
                    // client, and the disconnect, removal and expiry paths drop both together.
                    ExternalCredentialsProvider provider = new ExternalCredentialsProvider(entity.getProcessCommand(), 60);
                    odps = odpsClientFactory.createOdpsClient(provider.getOdpsAccount(),
                        entity.getEndpoint(), entity.getProject());
                    credentialsProviders.put(entity.getId(), provider);
                    log.info("  使用 AKless 模式恢复连接: {}", entity.getName());
                } else if (authType == AuthType.STS) {
                    // createStsAccount throws when the saved Security Token is blank. The outer
                    // catch then handles it and marks the row disconnected.
                    StsAccount account = createStsAccount(entity);
                    odps = odpsClientFactory.createOdpsClient(account,
                        entity.getEndpoint(), entity.getProject());
                } else {
                    AliyunAccount account = new AliyunAccount(
                        entity.getAccessKeyId(), entity.getAccessKeySecret());
                    odps = odpsClientFactory.createOdpsClient(account,
                        entity.getEndpoint(), entity.getProject());
                }

                // The client is cached before the response is published, so at restore time each
                // metadata entry has a client behind it.
                clients.put(entity.getId(), odps);
                ConnectionResponse resp = new ConnectionResponse(
                    entity.getId(), entity.getName(), entity.getProject(), true);
                resp.setEndpoint(entity.getEndpoint());
                resp.setAuthType(entity.getAuthType());
                resp.setDataSourceType("ODPS");
                metadata.put(entity.getId(), resp);
                log.info("✓ 恢复连接：id={}, name={}, project={}, authType={}",
                        entity.getId(), entity.getName(), entity.getProject(), entity.getAuthType());
            } catch (Exception e) {
                log.warn("✗ 无法恢复连接 {} ({}): {}",
                        entity.getName(), entity.getId(), e.getMessage());
                try {
                    connectionRepository.updateConnectionStatus(entity.getId(), false);
                } catch (Exception ex) {
                    log.error("更新连接状态失败: {}", ex.getMessage());
                }
            }
        });

        // The first figure is the size of the ODPS client map. The second is the number of rows
        // that were flagged as connected.
        log.info("异步加载完成，成功恢复 {}/{} 个连接", clients.size(), connectedEntities.size());
    }

    /**
     * True once the startup restore has ended, successful or not. It does not mean that every
     * saved connection came back.
     */
    public boolean isConnectionsLoaded() {
        return connectionsLoaded;
    }

    /**
     * Tests only access-key ODPS credentials. The request's endpoint and project go into a fresh
     * client that is never cached.
     */
    public ProjectResponse testConnection(TestConnectionRequest req) {
        return testConnectionInternal(req.getEndpoint(), req.getProject(),
                                       req.getAccessKeyId(), req.getAccessKeySecret());
    }

    /**
     * Private overload used by createConnection, so a new connection passes the same project
     * reload before anything is cached or saved.
     */
    private ProjectResponse testConnection(ConnectionRequest req) {
        return testConnectionInternal(req.getEndpoint(), req.getProject(),
                                       req.getAccessKeyId(), req.getAccessKeySecret());
    }

    private ProjectResponse testConnectionInternal(String endpoint, String project,
                                                     String accessKeyId, String accessKeySecret) {
        // A throwaway client: nothing here touches the caches, so a test leaves no state behind.
        AliyunAccount account = new AliyunAccount(accessKeyId, accessKeySecret);
        Odps odps = odpsClientFactory.createOdpsClient(account, endpoint, project);
        try {
            // reload fetches the project from the service. That round trip is what exercises the
            // credentials, the endpoint and the network path.
            com.aliyun.odps.Project proj = odps.projects().get(project);
            proj.reload();
            return new ProjectResponse(proj.getName(), proj.getOwner(),
                                        proj.getStatus().toString(), proj.getComment());
        } catch (Exception e) {
            // The text from NetworkProxySettings.egressHint for this client is appended to the
            // failure message.
            throw new RuntimeException("连接失败: " + e.getMessage() + NetworkProxySettings.egressHint(odps), e);
        }
    }

    /**
     * If a row with the same endpoint, project and name already exists, it is reconnected instead
     * of duplicated. The request's credentials are not used on that path.
     */
    public ConnectionResponse createConnection(ConnectionRequest req) {
        // 幂等性：如果相同 endpoint + project + name 已存在，返回已有连接
        Optional<ConnectionEntity> existing = connectionRepository.findByEndpointAndProjectAndName(
            req.getEndpoint(), req.getProject(), req.getName());

        if (existing.isPresent()) {
            log.info("Reusing existing connection: id={}, name={}", existing.get().getId(), req.getName());
            return reconnectConnection(existing.get().getId());
        }

        // 新连接，进行测试和创建
        testConnection(req);

        // The id is generated only after the test passes, so a failed test leaves neither a cache
        // entry nor a row.
        String id = UUID.randomUUID().toString();
        AliyunAccount account = new AliyunAccount(req.getAccessKeyId(), req.getAccessKeySecret());
        // A second client is built for caching, because the one from the test is discarded inside
        // testConnectionInternal.
        Odps odps = odpsClientFactory.createOdpsClient(account, req.getEndpoint(), req.getProject());

        // 存入内存
        clients.put(id, odps);
        ConnectionResponse resp = new ConnectionResponse(id, req.getName(), req.getProject(), true);
        resp.setEndpoint(req.getEndpoint());
        metadata.put(id, resp);

        // 持久化到 SQLite
        ConnectionEntity entity = new ConnectionEntity();
        // The row stores the access-key pair and connected=true. dataSourceType is left unset, and
        // the type checks in this class read that as ODPS.
        entity.setId(id);
        entity.setName(req.getName());
        entity.setEndpoint(req.getEndpoint());
        entity.setProject(req.getProject());
        entity.setAccessKeyId(req.getAccessKeyId());
        entity.setAccessKeySecret(req.getAccessKeySecret());
        entity.setConnected(true);
        connectionRepository.save(entity);

        log.info("Connection created and persisted: id={}, name={}, project={}, connected=true", id, req.getName(), req.getProject());
        return resp;
    }

    /**
     * Create a connection using AuthProviderExtension (plugin-based authentication).
     *
     * @param name       Display name of the connection
     * @param authType   Auth type code (e.g., "AK", "OAUTH")
     * @param formData   Form parameters from the frontend
     * @param provider   The auth provider to use
     * @return The created connection response
     */
    public ConnectionResponse createConnectionWithProvider(String name, String authType,
                                                           Map<String, Object> formData,
                                                           com.mivelor.server.plugin.AuthProviderExtension provider)
            throws com.mivelor.server.plugin.AuthProviderExtension.AuthenticationException {
        // 1. Create ODPS client and test connection
        Odps odps = provider.createOdpsClient(formData);

        // Test connection
        String project = (String) formData.get("project");
        // Both fields are cast straight from the form map, so a non-String value fails with
        // ClassCastException before any state is touched.
        String endpoint = (String) formData.get("endpoint");
        // Unlike createConnection, no existing row is looked up here. A failed test is reported as
        // an AuthenticationException rather than a RuntimeException.
        try {
            com.aliyun.odps.Project proj = odps.projects().get(project);
            proj.reload();
            log.info("Connection test successful: project={}", proj.getName());
        } catch (Exception e) {
            throw new com.mivelor.server.plugin.AuthProviderExtension.AuthenticationException(
                "连接测试失败: " + e.getMessage(), e);
        }

        // 2. Store in memory
        String id = UUID.randomUUID().toString();
        // Caching happens only after the test passes, and the provider's client is reused directly
        // instead of being rebuilt.
        clients.put(id, odps);
        ConnectionResponse resp = new ConnectionResponse(id, name, project, true);
        resp.setEndpoint(endpoint);
        resp.setAuthType(authType);
        metadata.put(id, resp);

        // 3. Persist to database
        Map<String, String> persistentData = provider.getPersistentData(formData);
        // What gets saved comes from the provider's getPersistentData, not from the raw form. Each
        // auth type therefore decides which values survive a restart, and the restore paths read
        // them back from these columns.
        ConnectionEntity entity = new ConnectionEntity();
        entity.setId(id);
        entity.setName(name);
        // A null endpoint is saved as an empty string, while the in-memory response above keeps
        // the null.
        entity.setEndpoint(endpoint != null ? endpoint : "");
        entity.setProject(project);
        entity.setAccessKeyId(persistentData.getOrDefault("accessKeyId", ""));
        entity.setAccessKeySecret(persistentData.getOrDefault("accessKeySecret", ""));
        // A missing token, process command or profile is saved as null. The restore paths depend
        // on this: AKLESS needs a non-null processCommand to use the external provider, and
        // restoreOAuthClient maps a null profile to an empty string.
        entity.setSecurityToken(persistentData.getOrDefault("securityToken", null));
        entity.setAuthType(authType);
        entity.setProcessCommand(persistentData.getOrDefault("processCommand", null));
        entity.setAuthProfile(persistentData.get("profileName"));
        entity.setConnected(true);
        connectionRepository.save(entity);

        log.info("Connection created with provider: id={}, name={}, authType={}", id, name, authType);
        return resp;
    }

    /**
     * 重新连接（内存中不存在或已失效时从 SQLite 重建）
     */
    public ConnectionResponse reconnectConnection(String connectionId) {
        // 1. 尝试从内存获取
        // 如果连接存在于内存中，必须先验证是否真的有效（防止过期连接）
        if (clients.containsKey(connectionId)) {
            // An ODPS client found in memory is checked with a project reload first. If the reload
            // fails, the client, its response and any credentials provider are removed, and
            // control falls through so the saved row rebuilds them.
            Odps odps = clients.get(connectionId);
            try {
                // 快速验证连接是否有效
                com.aliyun.odps.Project project = odps.projects().get(odps.getDefaultProject());
                // The reload uses the client's own default project, not the saved project, so it
                // checks whatever the cached client was built against.
                project.reload();
                log.info("Reconnected (from memory, validated): id={}", connectionId);
                // 确保数据库中标记为已连接
                connectionRepository.updateConnectionStatus(connectionId, true);
                return metadata.get(connectionId);
            } catch (Exception e) {
                // 连接已过期，清理并降级到 SQLite 重连
                log.warn("Connection expired, removing stale connection: id={}, error={}", connectionId, e.getMessage());
                clients.remove(connectionId);
                metadata.remove(connectionId);
                credentialsProviders.remove(connectionId);
                // 继续到下面的 SQLite 路径重建
            }
        }

        // OSS clients live in objectStorageClients: validate a cached one with listBuckets.
        // A stale client is closed and removed, then the DB path below re-provisions it.
        ObjectStorageClient cachedOss = objectStorageClients.get(connectionId);
        // Only the ODPS and OSS caches are checked here. Cached JDBC and Milvus clients are not
        // probed; they are rebuilt below from the row, and the build methods close the instance
        // they replace.
        if (cachedOss != null) {
            try {
                cachedOss.listBuckets();
                connectionRepository.updateConnectionStatus(connectionId, true);
                // A healthy OSS client with no metadata entry does not return early. It falls
                // through, and the database path rebuilds both the client and the response.
                ConnectionResponse cachedResp = metadata.get(connectionId);
                if (cachedResp != null) {
                    log.info("Reconnected (from memory, validated): OSS id={}", connectionId);
                    return cachedResp;
                }
            } catch (Exception ossStale) {
                log.warn("OSS connection expired, removing stale client: id={}, error={}",
                        connectionId, ossStale.getMessage());
                ObjectStorageClient stale = objectStorageClients.remove(connectionId);
                if (stale != null) {
                    try { stale.close(); } catch (Exception closeEx) {
                        log.debug("Closed stale OSS client: {}", closeEx.getMessage());
                    }
                }
            }
        }

        // 2. 从 DB 恢复
        ConnectionEntity entity = connectionRepository.findById(connectionId)
            .orElseThrow(() -> new ConnectionNotFoundException(connectionId));

        // OSS 数据源特殊处理：对象存储客户端不需要 ODPS 客户端
        String dsType = entity.getDataSourceType();
        // Dispatch follows the startup restore: OSS, then MILVUS, then any other non-null,
        // non-ODPS type as JDBC, and null or ODPS through buildAndCacheFromEntity. A missing row
        // has already thrown ConnectionNotFoundException above.
        if ("OSS".equals(dsType)) {
            buildAndCacheObjectStorageClient(entity);
            // An existing response is kept, so only a missing one is built. Every branch marks the
            // row connected; for ODPS this happens inside buildAndCacheFromEntity.
            if (!metadata.containsKey(connectionId)) {
                ConnectionResponse resp = new ConnectionResponse(
                    entity.getId(), entity.getName(), entity.getProject(), true);
                resp.setEndpoint(entity.getEndpoint());
                resp.setAuthType(entity.getAuthType());
                resp.setDataSourceType(dsType);
                resp.setDatabaseName(entity.getDatabaseName());
                metadata.put(connectionId, resp);
            }
            connectionRepository.updateConnectionStatus(connectionId, true);
        } else if ("MILVUS".equals(dsType)) {
            // Milvus is a vector store (not JDBC, not ODPS): rebuild into the vector-store
            // cache. Mirrors the object-storage branch above.
            buildAndCacheVectorStoreClient(entity);
            if (!metadata.containsKey(connectionId)) {
                ConnectionResponse resp = new ConnectionResponse(
                    entity.getId(), entity.getName(), entity.getProject(), true);
                resp.setEndpoint(entity.getEndpoint());
                resp.setAuthType(entity.getAuthType());
                resp.setDataSourceType(dsType);
                resp.setDatabaseName(entity.getDatabaseName());
                metadata.put(connectionId, resp);
            }
            connectionRepository.updateConnectionStatus(connectionId, true);
        } else if (dsType != null && !dsType.equals("ODPS")) {
            // JDBC 连接，用 JDBC 方式重建
            buildAndCacheDataSourceClient(entity);
            if (!metadata.containsKey(connectionId)) {
                ConnectionResponse resp = new ConnectionResponse(
                    entity.getId(), entity.getName(), entity.getProject(), true);
                resp.setEndpoint(entity.getEndpoint());
                resp.setAuthType(entity.getAuthType());
                resp.setDataSourceType(dsType);
                resp.setDatabaseName(entity.getDatabaseName());
                metadata.put(connectionId, resp);
            }
            connectionRepository.updateConnectionStatus(connectionId, true);
        } else {
            buildAndCacheFromEntity(entity);
        }

        log.info("Reconnected (from SQLite): id={}, name={}, authType={}", entity.getId(), entity.getName(), entity.getAuthType());

        // 返回重连后的新鲜连接信息
        ConnectionResponse reconnected = metadata.get(connectionId);
        // If no response is present at this point, the id is reported as not found rather than
        // returning null.
        if (reconnected == null) {
            throw new ConnectionNotFoundException(connectionId);
        }
        return reconnected;
    }

    /**
     * 代理配置变更后重建所有内存中的 ODPS 连接，让存量连接立即使用新的代理设置。
     * 非 ODPS 连接以及库中不存在或已断开的连接会被跳过。
     *
     * @return 实际成功重建的连接数
     */
    public int rebuildClientsForProxyChange() {
        int rebuilt = 0;
        // Snapshot keys: buildAndCacheFromEntity writes into the clients map during the loop.
        for (String id : List.copyOf(clients.keySet())) {
            // Each id gets its own try, so a failed rebuild is logged and the loop moves on to the
            // next id.
            try {
                // Serialize with the same per-connection stripe lock lazyActivate uses, so this
                // rebuild cannot interleave with a concurrent activation for the same id.
                synchronized (activationLock(id)) {
                    // DB 里没找到 / 已经 disconnected 的条目不重建
                    Optional<ConnectionEntity> entityOpt = connectionRepository.findById(id);
                    // The row is re-read under the lock, so a disconnect or removal that finished
                    // first makes this id skip instead of getting a client again. continue leaves
                    // the synchronized block, which releases the stripe before the next id.
                    if (entityOpt.isEmpty() || !entityOpt.get().isConnected()) {
                        continue;
                    }
                    // Non-ODPS connections must skip the ODPS builder (it throws for non-ODPS).
                    ConnectionEntity rebuildEntity = entityOpt.get();
                    String rebuildDsType = rebuildEntity.getDataSourceType();
                    if (rebuildDsType != null && !rebuildDsType.equals("ODPS")) {
                        continue;
                    }
                    // Replaces the cached Odps client and its response with ones built by the
                    // current factory, and marks the row connected again.
                    buildAndCacheFromEntity(rebuildEntity);
                    // 一并清掉连接级缓存，让依赖该连接的元数据重新加载
                    metadataCacheService.invalidateConnection(id);
                    // Cleared after the rebuild, so metadata that is loaded again afterwards goes
                    // through the new client.
                    rebuilt++;
                }
            } catch (Exception e) {
                log.warn("代理配置变更后重建客户端失败: id={}, name 未知, err={}",
                        id, e.getMessage());
            }
        }
        // The second figure is the map size after the loop, and it includes ids that were skipped
        // or failed.
        log.info("代理配置变更：已重建 {}/{} 个 ODPS 客户端", rebuilt, clients.size());
        return rebuilt;
    }

    /**
     * 从持久化实体创建 Odps 客户端并缓存到内存；若客户端已在内存中则覆盖。
     * 单条连接的重建入口，reconnect + 代理变更 + 懒激活共用。
     */
    private Odps buildAndCacheFromEntity(ConnectionEntity entity) {
        // Only ODPS connections may take the ODPS build path; fail fast for other data
        // source types with a message pointing at the matching build path.
        String dsTypeGuard = entity.getDataSourceType();
        // A null type passes this guard and is built as ODPS. Every non-ODPS value is rejected
        // before a client exists, so the ODPS cache never holds a client for another kind of
        // source.
        if (dsTypeGuard != null && !dsTypeGuard.equals("ODPS")) {
            throw new IllegalStateException("Connection " + entity.getId() + " 是非 ODPS 数据源（"
                    + dsTypeGuard + "），必须走对应平行构建路径（JDBC=buildAndCacheDataSourceClient / OSS=buildAndCacheObjectStorageClient）；"
                    + "ODPS 构建路径不支持该连接");
        }
        Odps odps;
        // OAUTH goes through the plugin, AKLESS with a process command uses the external provider,
        // and STS needs a saved token. Everything else, including AKLESS without a process
        // command, uses the saved access-key pair.
        AuthType authType = AuthType.fromCode(entity.getAuthType());
        if (authType == AuthType.OAUTH) {
            odps = restoreOAuthClient(entity);
        } else if (authType == AuthType.AKLESS && entity.getProcessCommand() != null) {
            // A new provider is built on every call and stored under the id, replacing any
            // provider kept from an earlier build of the same connection.
            ExternalCredentialsProvider provider =
                new ExternalCredentialsProvider(entity.getProcessCommand(), 60);
            odps = odpsClientFactory.createOdpsClient(
                provider.getOdpsAccount(), entity.getEndpoint(), entity.getProject());
            credentialsProviders.put(entity.getId(), provider);
            log.info("Reconnecting with AKless mode: {}", entity.getName());
        } else if (authType == AuthType.STS) {
            StsAccount account = createStsAccount(entity);
            odps = odpsClientFactory.createOdpsClient(
                account, entity.getEndpoint(), entity.getProject());
        } else {
            AliyunAccount account = new AliyunAccount(
                entity.getAccessKeyId(), entity.getAccessKeySecret());
            odps = odpsClientFactory.createOdpsClient(
                account, entity.getEndpoint(), entity.getProject());
        }
        // put replaces any previous Odps client for this id, and nothing is closed here, unlike in
        // the other caches.
        clients.put(entity.getId(), odps);

        // The response is rebuilt without a data source type. resolveDataSourceType therefore
        // falls back to the row for this id.
        ConnectionResponse resp = new ConnectionResponse(
            entity.getId(), entity.getName(), entity.getProject(), true);
        resp.setEndpoint(entity.getEndpoint());
        resp.setAuthType(entity.getAuthType());
        metadata.put(entity.getId(), resp);

        // 确保数据库中标记为已连接
        connectionRepository.updateConnectionStatus(entity.getId(), true);
        return odps;
    }

    /**
     * 内存池 miss 时的懒激活兜底：缓存里没有该连接的 Odps 客户端时，从持久化实体
     * 重新构建并入池，然后返回。连接不存在或已断开时抛 {@link ConnectionNotFoundException}。
     */
    private Odps lazyActivate(String connectionId) {
        // Serialize concurrent (re)activation of the same id so buildAndCacheFromEntity
        // runs at most once.
        synchronized (activationLock(connectionId)) {
            // Double-checked: a thread that waited on the stripe finds the client another thread
            // just cached and returns it without building a second one.
            Odps existing = clients.get(connectionId);
            if (existing != null) {
                return existing;
            }
            ConnectionEntity entity = connectionRepository.findById(connectionId)
                .orElseThrow(() -> new ConnectionNotFoundException(connectionId));
            // A row marked disconnected is reported as not found, so reading through getClient
            // cannot undo a disconnect. reconnectConnection is the way back.
            if (!entity.isConnected()) {
                throw new ConnectionNotFoundException(connectionId);
            }
            // buildAndCacheFromEntity put()s into `clients`, so raced threads resolve via
            // the recheck above and the builder runs exactly once.
            Odps odps = buildAndCacheFromEntity(entity);
            log.info("Lazily activated connection on pool miss: id={}, name={}",
                     entity.getId(), entity.getName());
            return odps;
        }
    }

    /**
     * 取连接默认项目（持久化的 project 字段）；连接不存在或已断开时抛 {@link ConnectionNotFoundException}。
     */
    public String getDefaultProject(String connectionId) {
        // Reads the row on every call rather than the cache. A disconnected row is reported as not
        // found, as in lazyActivate.
        ConnectionEntity entity = connectionRepository.findById(connectionId)
            .orElseThrow(() -> new ConnectionNotFoundException(connectionId));
        if (!entity.isConnected()) {
            throw new ConnectionNotFoundException(connectionId);
        }
        // JDBC and OSS connections also persist their schema/bucket into ConnectionEntity.project.
        return entity.getProject();
    }

    /**
     * The type guards run first, so a JDBC, OSS or Milvus id fails fast instead of reaching the
     * ODPS builder. Each guard resolves the type, which can cost a repository read when metadata
     * has no type. An unknown id passes all three guards, misses the cache and ends in
     * ConnectionNotFoundException from lazyActivate.
     */
    public Odps getClient(String connectionId) {
        if (isJdbcConnection(connectionId)) {
            // JDBC 数据源（Hologres/StarRocks）没有 ODPS 客户端 —— 调用方应显式走
            // getDataSourceClient()。这里不做隐式跳转，避免悄悄返回错数据源的客户端。
            throw new IllegalStateException("Connection " + connectionId + " 是 JDBC 数据源（Hologres/StarRocks），请使用 getDataSourceClient()；ODPS 专用接口不支持该连接");
        }
        if (isObjectStorageConnection(connectionId)) {
            // 对象存储数据源（OSS）—— 应走 getObjectStorageClient()
            throw new IllegalStateException("Connection " + connectionId + " 是对象存储数据源（OSS），请使用 getObjectStorageClient()；ODPS 专用接口不支持该连接");
        }
        if (isVectorStoreConnection(connectionId)) {
            // 向量数据库数据源（Milvus）—— 应走 getVectorStoreClient()
            throw new IllegalStateException("Connection " + connectionId + " 是向量数据库（Milvus），请使用 getVectorStoreClient()；ODPS 专用接口不支持该连接");
        }
        // Fast path without the lock; only a miss pays for synchronization and a repository read.
        Odps odps = clients.get(connectionId);
        if (odps != null) {
            return odps;
        }
        // 懒激活：池 miss 时从持久化配置按需重建并入池
        return lazyActivate(connectionId);
    }

    /**
     * 判断连接是否为 JDBC 数据源（Hologres / StarRocks 等）。
     * 注意返回 false 不代表 ODPS —— ODPS、OSS 与 Milvus 连接也不属于 JDBC，需要配合
     * {@link #getDataSourceType} / {@link #isObjectStorageConnection} 进一步判定。
     * 元数据缓存缺失时回查 {@link ConnectionRepository}。
     */
    public boolean isJdbcConnection(String connectionId) {
        // HOLOGRES or STARROCKS give true. ODPS, OSS, MILVUS, a row with no type, and an unknown
        // id (which resolves to null) all give false.
        String t = resolveDataSourceType(connectionId);
        return t != null && !t.equals("ODPS") && !t.equals("OSS") && !t.equals("MILVUS");
    }

    /** 判断连接是否为阿里云 OSS 对象存储数据源。 */
    public boolean isObjectStorageConnection(String connectionId) {
        return "OSS".equals(resolveDataSourceType(connectionId));
    }

    /** 判断连接是否为 Milvus 向量数据库数据源（getClient 误用守卫用）。 */
    public boolean isVectorStoreConnection(String connectionId) {
        return "MILVUS".equals(resolveDataSourceType(connectionId));
    }

    /** 解析连接的数据源类型：优先读内存 metadata，缺失时回查仓储；连接未知时返回 null。 */
    private String resolveDataSourceType(String connectionId) {
        // A cached response without a type, such as one built by buildAndCacheFromEntity or
        // createConnection, falls back to the repository.
        ConnectionResponse cached = metadata.get(connectionId);
        if (cached != null && cached.getDataSourceType() != null) {
            return cached.getDataSourceType();
        }
        ConnectionEntity entity = connectionRepository.findById(connectionId).orElse(null);
        if (entity == null) {
            return null;
        }
        return entity.getDataSourceType();
    }

    /** 获取对象存储客户端（OSS 等非 ODPS 源的统一入口）。 */
    public ObjectStorageClient getObjectStorageClient(String connectionId) {
        // A hit returns without locking; only a miss goes to the synchronized activation.
        ObjectStorageClient client = objectStorageClients.get(connectionId);
        if (client != null) return client;
        return lazyActivateObjectStorage(connectionId);
    }

    /**
     * 内存池 miss 时的对象存储懒激活兜底（与 {@link #lazyActivate} 对应）。
     */
    private ObjectStorageClient lazyActivateObjectStorage(String connectionId) {
        // Same per-connection stripe lock, so double-checked lazy activation is serialized.
        Object lock = activationLock(connectionId);
        // Shares the stripe with the ODPS activation, so activations of ids on the same stripe
        // wait on each other even when they are for different client kinds.
        synchronized (lock) {
            ObjectStorageClient existing = objectStorageClients.get(connectionId);
            if (existing != null) {
                return existing;
            }
            // The errors differ from the ODPS path. A missing row gives IllegalArgumentException
            // and a disconnected one gives IllegalStateException, not ConnectionNotFoundException,
            // so callers that map exceptions must handle both styles.
            ConnectionEntity entity = connectionRepository.findById(connectionId)
                .orElse(null);
            if (entity == null) {
                throw new IllegalArgumentException("Connection not found: " + connectionId);
            }
            if (!entity.isConnected()) {
                throw new IllegalStateException("Connection not active: " + connectionId);
            }
            // buildAndCacheObjectStorageClient put()s into the map, so raced threads resolve via the recheck above.
            ObjectStorageClient client = buildAndCacheObjectStorageClient(entity);
            // The response is added only if none exists, and its type is set to OSS regardless of
            // what the row holds.
            if (!metadata.containsKey(connectionId)) {
                ConnectionResponse resp = new ConnectionResponse(
                    entity.getId(), entity.getName(), entity.getProject(), true);
                resp.setEndpoint(entity.getEndpoint());
                resp.setAuthType(entity.getAuthType());
                resp.setDataSourceType("OSS");
                resp.setDatabaseName(entity.getDatabaseName());
                metadata.put(connectionId, resp);
            }
            return client;
        }
    }

    private Odps restoreOAuthClient(ConnectionEntity entity) {
        // Looks up the OAUTH plugin on every call and throws IllegalStateException when none is
        // registered.
        AuthProviderExtension provider = pluginManager.getAuthProvider("OAUTH")
            .orElseThrow(() -> new IllegalStateException("OAuth provider unavailable"));
        try {
            // Map.of rejects null values, so a null profile is replaced by an empty string. The
            // endpoint and project must be non-null, or this throws NullPointerException.
            return provider.restoreOdpsClient(Map.of(
                "profileName", entity.getAuthProfile() == null ? "" : entity.getAuthProfile(),
                "endpoint", entity.getEndpoint(),
                "project", entity.getProject()));
        } catch (AuthProviderExtension.AuthenticationException ex) {
            // The plugin's checked AuthenticationException becomes an unchecked one, so the
            // restore and reconnect paths can pass it up without declaring it.
            throw new IllegalStateException(
                "OAuth login unavailable; log in again using the selected CLI profile", ex);
        }
    }

    /** 构建并缓存 ObjectStorageClient（OSS 专用） */
    private ObjectStorageClient buildAndCacheObjectStorageClient(ConnectionEntity entity) {
        // The plugin is chosen by the row's authType, which createObjectStorageConnection fills
        // with the provider id. A missing provider throws before the try, so that
        // IllegalStateException is not wrapped.
        String authType = entity.getAuthType();
        Optional<ObjectStorageProvider> providerOpt = pluginManager.getObjectStorageProvider(authType);
        if (providerOpt.isEmpty()) {
            throw new IllegalStateException("ObjectStorageProvider not found for authType: " + authType);
        }

        try {
            // Only non-null columns become entries, so the provider sees a missing key rather than
            // a null value.
            Map<String, String> persistentData = new HashMap<>();
            if (entity.getEndpoint() != null) persistentData.put("endpoint", entity.getEndpoint());
            if (entity.getAccessKeyId() != null) persistentData.put("accessKeyId", entity.getAccessKeyId());
            if (entity.getAccessKeySecret() != null) persistentData.put("accessKeySecret", entity.getAccessKeySecret());
            if (entity.getSecurityToken() != null) persistentData.put("securityToken", entity.getSecurityToken());
            // Bucket-level anchor: entity.getDatabaseName() is the bucket set at creation for a
            // bucket-level connection, or blank for instance-level; blank ⇒ no "bucket" entry.
            if (entity.getDatabaseName() != null && !entity.getDatabaseName().isBlank()) {
                persistentData.put("bucket", entity.getDatabaseName());
            }

            ObjectStorageClient client = providerOpt.get().restoreClient(persistentData);
            // put() returns the evicted instance (or null). Close only a distinct superseded
            // client so a rebuild does not leak it; guard the close so a failure cannot abort
            // the caller.
            ObjectStorageClient previous = objectStorageClients.put(entity.getId(), client);
            if (previous != null && previous != client) {
                try {
                    previous.close();
                } catch (Exception closeEx) {
                    log.debug("Closed superseded OSS client: {}", closeEx.getMessage());
                }
            }

            log.info("Built and cached ObjectStorageClient: id={}, endpoint={}",
                    entity.getId(), entity.getEndpoint());
            return client;
        } catch (Exception e) {
            // Wraps any failure from the restore onward with the connection id. When restoreClient
            // throws, put has not run yet, so the cache is unchanged.
            throw new RuntimeException("Failed to create ObjectStorageClient for " + entity.getId(), e);
        }
    }

    /**
     * 创建对象存储数据源连接（OSS）。
     * bucket is optional:
     *   bucket blank/null ⇒ instance-level connection (project "oss", databaseName "");
     *   bucket non-blank  ⇒ bucket-level connection (bucket persisted into project and databaseName).
     */
    public String createObjectStorageConnection(String name, String providerId,
                                                Map<String, Object> formData) {
        // An unknown provider is rejected with IllegalArgumentException before the try and reaches
        // the caller unwrapped. Everything after that is wrapped in a RuntimeException.
        Optional<ObjectStorageProvider> providerOpt = pluginManager.getObjectStorageProvider(providerId);
        if (providerOpt.isEmpty()) {
            throw new IllegalArgumentException("Unknown object storage provider: " + providerId);
        }

        // Track the freshly-built client so a failure after construction (e.g. entity
        // save) does not leak it. Only close on a thrown error; a successful create
        // keeps the client alive in the registry.
        ObjectStorageProvider provider = providerOpt.get();
        ObjectStorageClient client = null;
        try {
            // 1. Resolve the effective endpoint once and use it for both endpoint keys.
            String resolvedEndpoint = OssProvider.effectiveEndpoint(formData);
            // The form is copied, so the caller's map is not changed. Both endpoint keys get the
            // value from OssProvider.effectiveEndpoint, and that same value is saved, so a restore
            // uses exactly the endpoint that was tested.
            Map<String, Object> normalized = new HashMap<>(formData);
            normalized.put("customEndpoint", resolvedEndpoint);
            normalized.put("endpoint", resolvedEndpoint);

            // 2. Test the connection before creating the client.
            ProjectResponse testResult = provider.testConnection(normalized);
            log.info("OSS connection test successful for {}: {}", providerId, testResult.getName());

            // The client is built from the same normalized map that passed the test.
            client = provider.createClient(normalized);

            // 3. Decide scope + bucket. bucket non-blank ⇒ bucket-level; blank ⇒ instance-level.
            String id = UUID.randomUUID().toString();
            String bucket = (String) formData.get("bucket");
            // Example: a bucket of "  b1  " makes a bucket-level connection with project and
            // databaseName "b1". A null or all-blank bucket makes an instance-level one with
            // project "oss" and databaseName "".
            boolean bucketLevel = bucket != null && !bucket.toString().isBlank();

            // 4. Persist before the client is cached, so a failed save never leaves a cached
            //    client without its row. Reuses existing columns:
            //      project      → bucket (bucket-level) or "oss" placeholder (instance-level);
            //      databaseName → bucket (bucket-level) or "" (instance-level).
            ConnectionEntity entity = new ConnectionEntity();
            entity.setId(id);
            entity.setName(name);
            entity.setConnected(true);
            entity.setAuthType(providerId);
            entity.setDataSourceType("OSS");
            entity.setProject(bucketLevel ? bucket.toString().trim() : "oss");
            entity.setEndpoint(resolvedEndpoint);
            entity.setDatabaseName(bucketLevel ? bucket.toString().trim() : "");
            entity.setAccessKeyId((String) formData.get("accessKeyId"));
            entity.setAccessKeySecret((String) formData.get("accessKeySecret"));
            String token = (String) formData.get("securityToken");
            // A blank token is not saved, so buildAndCacheObjectStorageClient later passes no
            // securityToken entry.
            if (token != null && !token.isBlank()) {
                entity.setSecurityToken(token);
            }
            connectionRepository.save(entity);

            // 5. Register the client only after a successful save. Close a distinct previous
            //    client if one was replaced; guard the close so a failure can't abort.
            ObjectStorageClient previous = objectStorageClients.put(id, client);
            if (previous != null && previous != client) {
                try {
                    previous.close();
                } catch (Exception closeEx) {
                    log.debug("Closed superseded OSS client: {}", closeEx.getMessage());
                }
            }

            log.info("Created OSS connection: id={}, name={}, bucket={}", id, name,
                    bucketLevel ? bucket : "<instance-level>");
            return id;
        } catch (Exception e) {
            // Close the locally-built client if it leaked (creation/save failed before cache).
            if (client != null) {
                // The close is guarded so that a failing close cannot hide the first error, which
                // is rethrown below with its message.
                try {
                    client.close();
                } catch (Exception closeEx) {
                    log.debug("Closed leaked OSS client after create failure: {}", closeEx.getMessage());
                }
            }
            throw new RuntimeException("Failed to create OSS connection: " + e.getMessage(), e);
        }
    }

    /** 获取数据源客户端 — 懒激活：miss 时从持久化实体重建。 */
    public DataSourceClient getDataSourceClient(String connectionId) {
        DataSourceClient client = dataSourceClients.get(connectionId);
        if (client != null) {
            return client;
        }
        // 懒激活：dataSourceClients 与 ODPS clients 分开缓存，ODPS 的“池 miss 兜底”(lazyActivate) 管不到这里
        return lazyActivateDataSource(connectionId);
    }

    /** 获取向量数据库客户端（Milvus 等）— 懒激活：miss 时从持久化实体重建。 */
    public VectorStoreClient getVectorStoreClient(String connectionId) {
        // Same shape as getDataSourceClient: a hit returns without locking, and a miss takes the
        // synchronized rebuild.
        VectorStoreClient client = vectorStoreClients.get(connectionId);
        if (client != null) {
            return client;
        }
        return lazyActivateVectorStore(connectionId);
    }

    /** 内存池 miss 时的向量数据库懒激活兜底（镜像 {@link #lazyActivateDataSource}）。 */
    private VectorStoreClient lazyActivateVectorStore(String connectionId) {
        // Same per-connection stripe lock, so double-checked lazy activation is serialized.
        Object lock = activationLock(connectionId);
        // Double-checked under the shared stripe lock, like the other lazy activations.
        synchronized (lock) {
            VectorStoreClient existing = vectorStoreClients.get(connectionId);
            if (existing != null) {
                return existing;
            }
            // A missing row raises IllegalArgumentException and a disconnected one raises
            // IllegalStateException, matching the data source path.
            ConnectionEntity entity = connectionRepository.findById(connectionId).orElse(null);
            if (entity == null) {
                throw new IllegalArgumentException("Connection not found: " + connectionId);
            }
            if (!entity.isConnected()) {
                throw new IllegalStateException("Connection not active: " + connectionId);
            }
            VectorStoreClient client = buildAndCacheVectorStoreClient(entity);
            // The response type is set to MILVUS, and the response is added only when no entry
            // exists.
            if (!metadata.containsKey(connectionId)) {
                ConnectionResponse resp = new ConnectionResponse(
                    entity.getId(), entity.getName(), entity.getProject(), true);
                resp.setEndpoint(entity.getEndpoint());
                resp.setAuthType(entity.getAuthType());
                resp.setDataSourceType("MILVUS");
                resp.setDatabaseName(entity.getDatabaseName());
                metadata.put(connectionId, resp);
            }
            return client;
        }
    }

    /**
     * Restores a Milvus client from the columns that createVectorStoreConnection filled: endpoint
     * as host, jdbcPort as port, databaseName as database, and the JDBC username and password
     * columns.
     */
    private VectorStoreClient buildAndCacheVectorStoreClient(ConnectionEntity entity) {
        String authType = entity.getAuthType();
        Optional<VectorStoreProvider> providerOpt = pluginManager.getVectorStoreProvider(authType);
        if (providerOpt.isEmpty()) {
            throw new IllegalStateException("VectorStoreProvider not found for authType: " + authType);
        }

        try {
            Map<String, String> persistentData = new HashMap<>();
            // The saved endpoint is already the normalized URI from creation, so "host" here
            // carries a full URI rather than a bare host name.
            if (entity.getEndpoint() != null) persistentData.put("host", entity.getEndpoint());
            if (entity.getJdbcPort() != null) persistentData.put("port", String.valueOf(entity.getJdbcPort()));
            if (entity.getDatabaseName() != null) persistentData.put("database", entity.getDatabaseName());
            if (entity.getJdbcUsername() != null) persistentData.put("username", entity.getJdbcUsername());
            if (entity.getJdbcPassword() != null) persistentData.put("password", entity.getJdbcPassword());
            // Only a non-blank token is passed; both blank and null mean no token entry.
            if (entity.getSecurityToken() != null && !entity.getSecurityToken().isBlank()) {
                persistentData.put("token", entity.getSecurityToken());
            }

            VectorStoreClient client = providerOpt.get().restoreClient(persistentData);
            // put() returns the evicted instance (or null). Close only a distinct
            // superseded client so a reconnect doesn't leak it; guard the close so a
            // failure can't abort the caller.
            VectorStoreClient previous = vectorStoreClients.put(entity.getId(), client);
            if (previous != null && previous != client) {
                try {
                    previous.close();
                } catch (Exception closeEx) {
                    log.debug("Closed superseded Milvus client: {}", closeEx.getMessage());
                }
            }

            log.info("Built and cached VectorStoreClient: id={}, endpoint={}",
                    entity.getId(), entity.getEndpoint());
            return client;
        } catch (Exception e) {
            // Wraps every failure from the restore onward with the id. The provider-not-found case
            // above is thrown unwrapped.
            throw new RuntimeException("Failed to create VectorStoreClient for " + entity.getId(), e);
        }
    }

    /**
     * Strictly parse the optional Milvus "port" form field.
     *
     * <p>An absent or blank field returns the Milvus default (19530). A non-numeric value or
     * one outside the TCP port range (1-65535) is rejected with an {@link IllegalArgumentException}.
     */
    private static Integer parseMilvusPort(Map<String, Object> formData) {
        // A key that is present with a null value is not treated as absent. String.valueOf(null)
        // gives the text "null", which fails to parse and is reported as non-numeric.
        if (!formData.containsKey("port")) {
            return 19530;
        }
        // Values are trimmed first, so " 19531 " parses as 19531. An Integer 19531 from JSON also
        // works, because it is turned into text first.
        String raw = String.valueOf(formData.get("port")).trim();
        if (raw.isEmpty()) {
            return 19530;
        }
        try {
            // The range check's IllegalArgumentException is not a NumberFormatException, so the
            // catch below does not swallow it. Example: "70000" parses but fails the range check,
            // and "abc" fails parsing and is reported as non-numeric.
            int port = Integer.parseInt(raw);
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("Milvus 端口超出合法范围（1-65535）: " + raw);
            }
            return port;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Milvus 端口必须是数字: " + raw);
        }
    }

    /**
     * Create a vector-store (Milvus) connection.
     *
     * <p>Normalises host/port/tls into a single URI via {@link MilvusProvider#normalizeUri},
     * then delegates the connection test and client creation to the {@link VectorStoreProvider}
     * looked up via {@link PluginManager#getVectorStoreProvider(String)}. The connection is
     * persisted as a {@link ConnectionEntity} with {@code dataSourceType="MILVUS"} and the
     * client is registered in the {@code vectorStoreClients} cache.
     */
    public String createVectorStoreConnection(String name, String providerId,
                                               Map<String, Object> formData) {
        Optional<VectorStoreProvider> providerOpt = pluginManager.getVectorStoreProvider(providerId);
        if (providerOpt.isEmpty()) {
            throw new IllegalArgumentException("Unknown vector store provider: " + providerId);
        }

        VectorStoreProvider provider = providerOpt.get();
        // Declared outside the try so the catch can close a client that was built but not cached.
        VectorStoreClient client = null;
        try {
            // 1. Normalise host+port(+tls) into a single URI.
            String host = (String) formData.get("host");
            // The URI takes the port as text, falling back to 19530. The saved port comes
            // separately from parseMilvusPort below. That check runs after the test and the client
            // creation, and its failure goes through the catch, which closes the built client.
            String port = String.valueOf(formData.getOrDefault("port", "19530"));
            // Example: the string "true" in any case, or Boolean.TRUE, turns TLS on. Anything
            // else, including a missing key, leaves it off.
            boolean tls = "true".equalsIgnoreCase(String.valueOf(formData.getOrDefault("tls", "false")))
                    || Boolean.TRUE.equals(formData.get("tls"));
            String normalizedUri = MilvusProvider.normalizeUri(host, port, tls);

            Map<String, Object> normalized = new HashMap<>(formData);
            // In the copy, the host key now holds the full URI, so both the provider test and the
            // client see it. The caller's map is not changed.
            normalized.put("host", normalizedUri);

            // 2. Test the connection and obtain the client.
            ProjectResponse testResult = provider.testConnection(normalized);
            log.info("Milvus connection test successful for {}: {}", providerId, testResult.getName());

            client = provider.createClient(normalized);

            // 3. Persist ConnectionEntity before caching the client — if repo.save throws
            //    the `catch` below closes the locally-built client. Mirrors
            //    `createObjectStorageConnection`, which also saves before caching.
            String id = UUID.randomUUID().toString();
            String database = (String) formData.get("database");
            ConnectionRepository.ConnectionEntity entity = new ConnectionRepository.ConnectionEntity();
            entity.setId(id);
            entity.setName(name);
            entity.setConnected(true);
            entity.setAuthType(providerId);
            entity.setDataSourceType("MILVUS");
            // databaseName holds the Milvus database; project mirrors it for display.
            String dbName = database != null && !database.isBlank() ? database.trim() : "default";
            // Example: a database of " vec " is saved as "vec" in both project and databaseName,
            // and a null or blank one as "default".
            entity.setProject(dbName);
            entity.setEndpoint(normalizedUri);
            entity.setDatabaseName(dbName);
            // Persist the validated port; username/password go into the JDBC columns and the
            // unused AK columns are stored blank.
            entity.setJdbcPort(parseMilvusPort(formData));
            entity.setJdbcUsername((String) formData.get("username"));
            entity.setJdbcPassword((String) formData.get("password"));
            // Empty strings rather than null go into the access-key columns;
            // buildAndCacheVectorStoreClient does not read them.
            entity.setAccessKeyId("");
            entity.setAccessKeySecret("");
            // The token is read as Object and converted with toString, so a non-String value is
            // accepted. Blank tokens are not saved.
            Object token = formData.get("token");
            if (token != null && !token.toString().isBlank()) {
                entity.setSecurityToken(token.toString());
            }
            connectionRepository.save(entity);

            // 4. Register the client in the cache only after a successful save. A distinct
            //    superseded client is closed; guard the close so a failure can't abort the caller.
            VectorStoreClient previous = vectorStoreClients.put(id, client);
            // The id is a fresh random UUID, so an existing entry is unlikely. If one exists and
            // is a different instance, it is closed.
            if (previous != null && previous != client) {
                try {
                    previous.close();
                } catch (Exception closeEx) {
                    log.debug("Closed superseded Milvus client: {}", closeEx.getMessage());
                }
            }

            log.info("Created Milvus connection: id={}, name={}, database={}", id, name, dbName);
            return id;
        } catch (Exception e) {
            // Close the locally-built client if it leaked (creation/save failed before cache).
            if (client != null) {
                // Reached for failures from the test onward, including the port check and the
                // save. The client is closed only if it was created.
                try {
                    client.close();
                } catch (Exception closeEx) {
                    log.debug("Closed leaked Milvus client after create failure: {}", closeEx.getMessage());
                }
            }
            throw new RuntimeException("Failed to create Milvus connection: " + e.getMessage(), e);
        }
    }

    /**
     * Rebuilds a JDBC-style client on a cache miss, under the same stripe lock as the other
     * activations.
     */
    private DataSourceClient lazyActivateDataSource(String connectionId) {
        // Same per-connection stripe lock, so double-checked lazy activation is serialized.
        Object lock = activationLock(connectionId);
        synchronized (lock) {
            // Checked again inside the lock, so threads that queued behind a concurrent build
            // return that client instead of building another.
            DataSourceClient existing = dataSourceClients.get(connectionId);
            if (existing != null) {
                return existing;
            }
            // Unlike the OSS and Milvus paths, no metadata response is added here.
            // resolveDataSourceType keeps falling back to the row for this id until another path
            // fills metadata.
            ConnectionEntity entity = connectionRepository.findById(connectionId).orElse(null);
            if (entity == null) {
                throw new IllegalArgumentException("Connection not found: " + connectionId);
            }
            if (!entity.isConnected()) {
                throw new IllegalStateException("Connection not active: " + connectionId);
            }
            // buildAndCacheDataSourceClient put()s into the map, so raced threads resolve via the recheck above.
            return buildAndCacheDataSourceClient(entity);
        }
    }

    private DataSourceClient buildAndCacheDataSourceClient(ConnectionEntity entity) {
        String authType = entity.getAuthType();
        // The plugin is chosen by the row's authType, which createDataSourceConnection sets to the
        // provider id.
        Optional<DataSourceProvider> providerOpt = pluginManager.getDataSourceProvider(authType);
        if (providerOpt.isEmpty()) {
            throw new IllegalStateException("DataSourceProvider not found for authType: " + authType);
        }

        DataSourceProvider provider = providerOpt.get();
        try {
            // Passes every column a JDBC-style provider may need, and the provider decides which
            // keys matter. For example, HOLOGRES rows carry the access-key columns and STARROCKS
            // rows carry username and password, as createDataSourceConnection saves them.
            Map<String, String> persistentData = new HashMap<>();
            if (entity.getEndpoint() != null) persistentData.put("host", entity.getEndpoint());
            if (entity.getJdbcPort() != null) persistentData.put("port", String.valueOf(entity.getJdbcPort()));
            if (entity.getDatabaseName() != null) persistentData.put("database", entity.getDatabaseName());
            if (entity.getAccessKeyId() != null) persistentData.put("accessKeyId", entity.getAccessKeyId());
            if (entity.getAccessKeySecret() != null) persistentData.put("accessKeySecret", entity.getAccessKeySecret());
            if (entity.getJdbcUsername() != null) persistentData.put("username", entity.getJdbcUsername());
            if (entity.getJdbcPassword() != null) persistentData.put("password", entity.getJdbcPassword());

            DataSourceClient client = provider.restoreClient(persistentData);
            // put returns the client it evicted. That client is closed only when it is a different
            // instance, so a rebuild through reconnectConnection does not leave the old client
            // open.
            DataSourceClient previous = dataSourceClients.put(entity.getId(), client);
            if (previous != null && previous != client) {
                try {
                    previous.close();
                } catch (Exception closeEx) {
                    log.debug("Closed superseded DataSourceClient: {}", closeEx.getMessage());
                }
            }
            log.info("Built and cached DataSourceClient: id={}, type={}", entity.getId(), entity.getDataSourceType());
            return client;
        } catch (Exception e) {
            throw new RuntimeException("Failed to create DataSourceClient for " + entity.getId(), e);
        }
    }

    /** 创建外部数据源连接（Hologres/StarRocks 等） */
    public String createDataSourceConnection(String name, String providerId,
                                              Map<String, Object> formData) {
        // The order is test, then client, then save, then cache, so the cache is written only
        // after the save succeeds.
        Optional<DataSourceProvider> providerOpt = pluginManager.getDataSourceProvider(providerId);
        if (providerOpt.isEmpty()) {
            throw new IllegalArgumentException("Unknown data source provider: " + providerId);
        }

        DataSourceProvider provider = providerOpt.get();
        try {
            // 1. 测试连接
            ProjectResponse testResult = provider.testConnection(formData);
            log.info("Connection test successful for {}: {}", providerId, testResult.getName());

            // 2. 创建客户端
            DataSourceClient client = provider.createClient(formData);

            // 3. 持久化并存入缓存
            String id = UUID.randomUUID().toString();
            ConnectionEntity entity = new ConnectionEntity();
            entity.setId(id);
            entity.setName(name);
            entity.setConnected(true);
            entity.setAuthType(providerId);
            // The saved type comes from the provider, not from the form, and every later type
            // check depends on it. Both project and databaseName take the form's database value.
            entity.setDataSourceType(provider.getDataSourceType());
            entity.setProject((String) formData.get("database"));
            entity.setEndpoint((String) formData.get("host"));
            entity.setDatabaseName((String) formData.get("database"));
            // A port that is present is parsed strictly, and a non-numeric value throws
            // NumberFormatException, which the catch wraps. A missing key saves null, and the
            // restore then passes no port.
            entity.setJdbcPort(formData.containsKey("port")
                ? Integer.parseInt(String.valueOf(formData.get("port"))) : null);
            // StarRocks doesn't carry an accessKeyId — store empty Strings in the AK columns.
            String dsType = provider.getDataSourceType();
            // Which credential columns are saved depends on the provider's type. HOLOGRES keeps
            // the access-key pair. STARROCKS keeps username and password and saves empty
            // access-key strings. Other types save neither.
            if ("HOLOGRES".equals(dsType)) {
                entity.setAccessKeyId((String) formData.get("accessKeyId"));
                entity.setAccessKeySecret((String) formData.get("accessKeySecret"));
            } else if ("STARROCKS".equals(dsType)) {
                // StarRocks 需要独立的 username/password 字段
                entity.setJdbcUsername((String) formData.get("username"));
                entity.setJdbcPassword((String) formData.get("password"));
                entity.setAccessKeyId("");
                entity.setAccessKeySecret("");
            }
            connectionRepository.save(entity);
            // put's return value is ignored here; with a fresh random id there is normally no
            // previous entry.
            dataSourceClients.put(id, client);

            log.info("Created data source connection: id={}, name={}, type={}",
                     id, name, dsType);
            return id;
        } catch (Exception e) {
            throw new RuntimeException("Failed to create data source connection: " + e.getMessage(), e);
        }
    }

    /** 测试外部数据源连接 */
    public ProjectResponse testDataSourceConnection(String providerId, Map<String, Object> formData) {
        // An unknown provider throws IllegalArgumentException unwrapped. A failure inside the
        // provider's test is wrapped in a RuntimeException that carries the provider's message.
        // Nothing is cached or saved.
        Optional<DataSourceProvider> providerOpt = pluginManager.getDataSourceProvider(providerId);
        if (providerOpt.isEmpty()) {
            throw new IllegalArgumentException("Unknown data source provider: " + providerId);
        }
        try {
            return providerOpt.get().testConnection(formData);
        } catch (Exception e) {
            throw new RuntimeException("Connection test failed: " + e.getMessage(), e);
        }
    }

    /** 获取连接的数据源类型 */
    public String getDataSourceType(String connectionId) {
        java.util.Optional<ConnectionRepository.ConnectionEntity> entity = connectionRepository.findById(connectionId);
        // Unlike resolveDataSourceType, this skips the cache and returns ODPS for an unknown id
        // instead of null. Callers therefore cannot tell a missing row from an ODPS one.
        if (entity.isEmpty()) return "ODPS"; // fallback
        String dsType = entity.get().getDataSourceType();
        return dsType != null ? dsType : "ODPS";
    }

    public void removeConnection(String connectionId) {
        // 删除前先关闭所有持有的客户端，防止客户端资源泄漏。
        // 各个缓存分别检查、关闭、上报，不能 if/else 只处理一个。
        // The DB delete is serialized with the same per-connection stripe lock as lazyActivate.
        synchronized (activationLock(connectionId)) {
            // Only the row delete is inside the stripe lock. An activation that starts after it
            // finds no row and throws; one that finished before it has already cached its client,
            // which the removals below take out.
            connectionRepository.deleteById(connectionId);
        }
        // Every cache is cleared on its own, because the id's client may be in any of them. The
        // Odps client has no close call here and is simply dropped.
        Odps odps = clients.remove(connectionId);
        if (odps != null) {
            log.info("Removed ODPS client from memory: id={}", connectionId);
        }
        DataSourceClient dsClient = dataSourceClients.remove(connectionId);
        if (dsClient != null) {
            try {
                dsClient.close();
            } catch (Exception e) {
                log.warn("Failed to close DataSourceClient", e);
            }
            log.info("Removed JDBC client from memory: id={}", connectionId);
        }
        ObjectStorageClient ossClient = objectStorageClients.remove(connectionId);
        if (ossClient != null) {
            try {
                ossClient.close();
            } catch (Exception e) {
                log.warn("Failed to close ObjectStorageClient", e);
            }
            log.info("Removed OSS client from memory: id={}", connectionId);
        }
        // Vector-store (Milvus) clients live in their own cache — close them on removal too.
        VectorStoreClient vsClient = vectorStoreClients.remove(connectionId);
        if (vsClient != null) {
            try {
                vsClient.close();
            } catch (Exception e) {
                log.warn("Failed to close VectorStoreClient", e);
            }
            log.info("Removed Milvus client from memory: id={}", connectionId);
        }
        // Only logged: a row can exist without any cached client, for example after a failed
        // startup restore.
        if (odps == null && dsClient == null && ossClient == null && vsClient == null) {
            log.warn("Connection not found in memory, removing from DB only: id={}", connectionId);
        }
        // metadata and the credentials provider are cleared after the clients. The metadata cache
        // service then drops the data it derived for this id.
        metadata.remove(connectionId);
        credentialsProviders.remove(connectionId);

        // 使该连接的所有 catalog/schema/metadata 缓存失效。
        // disconnectConnection 走同样的失效路径，两者对齐。
        metadataCacheService.invalidateConnection(connectionId);

        log.info("Connection removed: id={}", connectionId);
    }

    /**
     * 断开连接（持久化到数据源）
     * 说明：这不会删除数据库中的连接记录，而是将 connected 状态设置为 false
     */
    public void disconnectConnection(String connectionId) {
        // 更新数据库中的 connected 状态（持久化），与懒激活使用同一把分段锁。
        synchronized (activationLock(connectionId)) {
            // Only the status update is locked. An activation that runs after it reads
            // connected=false and throws, so it cannot cache a client again that the lines below
            // are about to drop.
            connectionRepository.updateConnectionStatus(connectionId, false);
        }

        // 清除内存缓存
        Odps odps = clients.remove(connectionId);
        // Same cache teardown as removeConnection, but the row is kept, so reconnectConnection can
        // rebuild from it later.
        if (odps != null) {
            log.info("Disconnected ODPS client from memory: id={}", connectionId);
        }
        DataSourceClient dsClient = dataSourceClients.remove(connectionId);
        if (dsClient != null) {
            try {
                dsClient.close();
            } catch (Exception e) {
                log.warn("Failed to close DataSourceClient", e);
            }
            log.info("Disconnected JDBC client from memory: id={}", connectionId);
        }
        ObjectStorageClient ossClient = objectStorageClients.remove(connectionId);
        if (ossClient != null) {
            try {
                ossClient.close();
            } catch (Exception e) {
                log.warn("Failed to close ObjectStorageClient", e);
            }
            log.info("Disconnected OSS client from memory: id={}", connectionId);
        }
        // Vector-store (Milvus) clients live in their own cache — close them on disconnect too.
        VectorStoreClient vsClient = vectorStoreClients.remove(connectionId);
        if (vsClient != null) {
            try {
                vsClient.close();
            } catch (Exception e) {
                log.warn("Failed to close VectorStoreClient", e);
            }
            log.info("Disconnected Milvus client from memory: id={}", connectionId);
        }

        metadata.remove(connectionId);
        credentialsProviders.remove(connectionId);

        // 使该连接的所有 catalog/schema/metadata 缓存失效。
        // removeConnection 走同样的失效路径，两者对齐。
        metadataCacheService.invalidateConnection(connectionId);

        log.info("Connection disconnected: id={}, connected=false", connectionId);
    }

    /**
     * 列出所有连接（从持久化数据源，合并内存状态）
     * 说明：返回所有来自数据库的连接，并更新其 connected 状态（基于内存）
     */
    public List<ConnectionResponse> listConnections() {
        // 从持久化数据源（SQLite）获取所有连接
        List<ConnectionEntity> allSaved = connectionRepository.findAll();

        // 转换为响应对象，并标记连接状态
        List<ConnectionResponse> result = new java.util.ArrayList<>();
        // Every saved row is returned, including disconnected ones.
        for (ConnectionEntity entity : allSaved) {
            // 检查内存中是否有活跃的客户端（ODPS / JDBC / OSS / Milvus）
            boolean isConnected = clients.containsKey(entity.getId())
                || dataSourceClients.containsKey(entity.getId())
                || objectStorageClients.containsKey(entity.getId())
                || vectorStoreClients.containsKey(entity.getId());

            // connected here reflects the caches, not the saved flag, so the two can differ, for
            // example while the startup restore is still running.
            ConnectionResponse resp = new ConnectionResponse(
                entity.getId(), entity.getName(), entity.getProject(), isConnected);
            resp.setEndpoint(entity.getEndpoint());
            resp.setAuthType(entity.getAuthType());
            // A row with no type is reported as ODPS, as in getDataSourceType.
            resp.setDataSourceType(entity.getDataSourceType() != null ? entity.getDataSourceType() : "ODPS");
            resp.setDatabaseName(entity.getDatabaseName());
            result.add(resp);
        }

        return result;
    }

    /** whoami JSON 解析器（线程安全，可复用） */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    /**
     * 获取连接详情（连接身份检测面板）。
     *
     * <p>合并以下数据源生成：
     * <ol>
     *   <li>{@link ConnectionEntity}（落库的静态字段：id/name/endpoint/project/authType/时间戳）</li>
     *   <li>{@link Odps} 客户端（projects API 项目信息，security API 执行 {@code whoami} 获取在线身份）</li>
     *   <li>JDBC 数据源：执行身份查询获取当前用户、数据库与版本</li>
     * </ol>
     *
     * <p>故障隔离：任一在线查询失败时，仅写入 identityError，
     *           整体不抛异常，保证面板始终有可展示字段。
     */
    public ConnectionDetailResponse getConnectionDetail(String connectionId) {
        // Only a missing row throws. Every later failure is recorded in identityError, and the
        // detail is still returned.
        ConnectionEntity entity = connectionRepository.findById(connectionId)
            .orElseThrow(() -> new ConnectionNotFoundException(connectionId));

        ConnectionDetailResponse detail = new ConnectionDetailResponse();
        detail.setId(entity.getId());
        detail.setName(entity.getName());
        detail.setProject(entity.getProject());
        detail.setEndpoint(entity.getEndpoint());
        detail.setAuthType(entity.getAuthType());
        detail.setAuthProfile(entity.getAuthProfile());
        // Only a masked form of the access key id is copied into the detail. The secret and the
        // token are not.
        detail.setMaskedAccessKeyId(SecurityUtil.maskAccessKeyId(entity.getAccessKeyId()));
        detail.setCreatedAt(entity.getCreatedAt());
        detail.setUpdatedAt(entity.getUpdatedAt());

        // === 数据源类型与数据库信息 ===
        String dsType = entity.getDataSourceType() != null ? entity.getDataSourceType() : "ODPS";
        detail.setDataSourceType(dsType);
        detail.setDatabaseName(entity.getDatabaseName());
        detail.setJdbcPort(entity.getJdbcPort());
        detail.setJdbcUsername(entity.getJdbcUsername());

        // === 对象存储数据源（OSS）===
        if ("OSS".equals(dsType)) {
            // OSS and Milvus details only report whether a client is cached; no online identity
            // query runs for them.
            detail.setConnected(objectStorageClients.containsKey(connectionId));
            return detail;
        }

        // === 向量数据库数据源（Milvus）===
        if ("MILVUS".equals(dsType)) {
            detail.setConnected(vectorStoreClients.containsKey(connectionId));
            return detail;
        }

        // === JDBC 数据源（Hologres/StarRocks 等）===
        if (!"ODPS".equals(dsType)) {
            // Reads the cache only, so a detail request never triggers lazy activation and an
            // uncached connection shows as not connected.
            boolean jdbcConnected = dataSourceClients.containsKey(connectionId);
            detail.setConnected(jdbcConnected);
            if (!jdbcConnected) {
                detail.setIdentityError("未连接，无法获取在线身份信息");
                return detail;
            }
            try {
                DataSourceClient client = dataSourceClients.get(connectionId);
                // Any cached client that is not a DefaultDataSourceClient raises
                // ClassCastException here, and the outer catch records it as an identity error.
                try (Connection conn = ((DefaultDataSourceClient) client).getConnection();
                     Statement stmt = conn.createStatement()) {
                    // The driver's 10-second query timeout bounds this query, instead of the probe
                    // pool used for ODPS below.
                    stmt.setQueryTimeout(10);
                    // HOLOGRES gets the PostgreSQL-style current_user, current_database() and
                    // version(). Every other JDBC type gets the MySQL-style CURRENT_USER(),
                    // DATABASE() and VERSION().
                    String sql = "HOLOGRES".equals(dsType)
                        ? "SELECT current_user AS account, current_database() AS db, version() AS ver"
                        : "SELECT CURRENT_USER() AS account, DATABASE() AS db, VERSION() AS ver";
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        // An empty result leaves whoami and accountName unset and adds no error.
                        if (rs.next()) {
                            Map<String, Object> whoami = new java.util.LinkedHashMap<>();
                            whoami.put("current_user", rs.getString("account"));
                            whoami.put("current_database", rs.getString("db"));
                            whoami.put("version", rs.getString("ver"));
                            detail.setWhoami(whoami);
                            detail.setAccountName(rs.getString("account"));
                        }
                    }
                }
            } catch (Exception e) {
                log.warn("JDBC 身份信息获取失败: id={}, error={}", connectionId, e.getMessage());
                detail.setIdentityError("获取身份信息失败: " + e.getMessage());
            }
            return detail;
        }

        // As with JDBC, only the cache is read and getClient is not used, so no lazy activation
        // happens.
        Odps odps = clients.get(connectionId);
        boolean connected = odps != null;
        detail.setConnected(connected);

        if (!connected) {
            detail.setIdentityError("未连接，无法获取在线身份信息");
            return detail;
        }

        String project = entity.getProject();

        // 1) projects API：项目级元信息
        try {
            // Each online call goes through probe with its own time cap, so the two calls together
            // can take up to twice DETAIL_PROBE_TIMEOUT_SECONDS, that is 12 seconds.
            com.aliyun.odps.Project proj = probe(() -> {
                com.aliyun.odps.Project p = odps.projects().get(project);
                p.reload();
                return p;
            });
            detail.setProjectOwner(proj.getOwner());
            // The status can be null, so it is converted to text only when present.
            detail.setProjectStatus(proj.getStatus() != null ? proj.getStatus().toString() : null);
            detail.setProjectComment(proj.getComment());
        } catch (Exception e) {
            log.warn("获取项目元信息失败: id={}, project={}, error={}", connectionId, project, e.getMessage());
            detail.setIdentityError("获取项目信息失败: " + e.getMessage());
        }

        // 2) security API：执行 whoami 拿在线身份
        try {
            // Runs even when the project probe failed, and errors from both steps add up in
            // identityError.
            String raw = probe(() ->
                odps.projects().get(project).getSecurityManager().runQuery("whoami", false));
            Map<String, Object> whoami = parseWhoami(raw);
            if (whoami != null && !whoami.isEmpty()) {
                detail.setWhoami(whoami);
                // The account name tries DisplayName, then Name, ID and Aliyun ID. The source IP
                // tries SourceIP, Source IP and EndUserIP. Each takes the first non-blank value in
                // its list.
                detail.setAccountName(firstNonBlank(whoami, "DisplayName", "Name", "ID", "Aliyun ID"));
                detail.setSourceIp(firstNonBlank(whoami, "SourceIP", "Source IP", "EndUserIP"));
            } else {
                // Example: the project probe fails with message X and whoami then returns blank.
                // identityError becomes the project error text, then the separator "；", then the
                // whoami message, in that order.
                String prev = detail.getIdentityError();
                String msg = "身份信息暂不可用（whoami 无返回）";
                detail.setIdentityError(prev == null ? msg : (prev + "；" + msg));
            }
        } catch (Exception e) {
            log.warn("执行 whoami 失败: id={}, project={}, error={}", connectionId, project, e.getMessage());
            String prev = detail.getIdentityError();
            String msg = "获取身份信息失败: " + e.getMessage();
            detail.setIdentityError(prev == null ? msg : (prev + "；" + msg));
        }

        return detail;
    }

    /**
     * Run a read-only connection-detail probe on {@link #detailProbePool} with a hard
     * {@value #DETAIL_PROBE_TIMEOUT_SECONDS}s cap.
     * <p>On timeout the Future is {@code cancel(true)}ed and a new {@link TimeoutException}
     * is thrown. An {@link ExecutionException} is unwrapped when its cause is an
     * {@link Exception}; otherwise it is rethrown as is.
     */
    private <T> T probe(Callable<T> task) throws Exception {
        // The task runs on a pool thread while the caller waits on the future, which is what lets
        // the wait be cut off.
        Future<T> future = detailProbePool.submit(task);
        try {
            return future.get(DETAIL_PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException te) {
            // cancel(true) interrupts the worker thread. If the task ignores interrupts, the
            // daemon thread keeps running, but the caller is released either way.
            future.cancel(true);
            throw new TimeoutException("操作超时（>" + DETAIL_PROBE_TIMEOUT_SECONDS + "s）");
        } catch (ExecutionException ee) {
            // Rethrowing the cause gives the caller the task's own exception type and message for
            // its error text, instead of the ExecutionException wrapper. An Error cause keeps the
            // wrapper.
            Throwable cause = ee.getCause();
            if (cause instanceof Exception ex) {
                throw ex;
            }
            throw ee;
        }
    }

    /**
     * On context close, closes the cached OSS clients and shuts down {@link #detailProbePool}.
     */
    @PreDestroy
    void shutdownDetailProbePool() {
        // Close failures are logged per client, so one failing client cannot stop the others from
        // closing.
        objectStorageClients.values().forEach(client -> {
            try { client.close(); } catch (Exception e) {
                log.warn("Failed to close OSS client on shutdown: {}", e.getMessage());
            }
        });
        objectStorageClients.clear();
        // shutdownNow interrupts probes still running and rejects new tasks. A later
        // getConnectionDetail call gets a RejectedExecutionException from probe, which is recorded
        // as an identity error.
        detailProbePool.shutdownNow();
    }

    /**
     * 将 whoami 返回字符串解析为 Map。
     * 服务端通常返回 JSON 字符串；若非 JSON，则返回 {@code null}，交由调用方降级处理。
     */
    private Map<String, Object> parseWhoami(String raw) {
        // Null and blank input return null without any parse attempt.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // Only a JSON object fits the target type. A JSON array, a scalar or plain text throws
            // and ends in the null return below.
            return JSON_MAPPER.readValue(raw, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            // 非 JSON 返回（如纯文本）：忽略并返回 null
            log.debug("whoami 输出非 JSON 格式，原样忽略: {}", e.getMessage());
            return null;
        }
    }

    /** 在 map 中按优先级取首个非空字符串字段。 */
    private String firstNonBlank(Map<String, Object> map, String... keys) {
        // Keys are tried in the given order. Example: with keys DisplayName and Name holding ""
        // and "n1", the blank DisplayName is skipped and "n1" is returned. Non-String values come
        // back through toString.
        for (String key : keys) {
            Object v = map.get(key);
            if (v != null && !v.toString().isBlank()) {
                return v.toString();
            }
        }
        return null;
    }

    public String getFirstConnectionId() {
        // Looks only at ODPS clients and returns null when none is cached. ConcurrentHashMap
        // iteration does not follow insertion order, so which id comes back when several are
        // cached is not fixed.
        if (!clients.isEmpty()) {
            return clients.keySet().iterator().next();
        }
        return null;
    }

    public Map<String, ConnectionResponse> getAllConnections() {
        // Map.copyOf gives an unmodifiable snapshot, so later cache changes do not show in it. The
        // ConnectionResponse objects inside are shared with the cache, not copied.
        return Map.copyOf(metadata);
    }

    /**
     * Build a {@link StsAccount} from a persisted STS {@link ConnectionEntity}.
     * <p>An absent or blank Security Token is rejected here with a precise error.
     */
    private static StsAccount createStsAccount(ConnectionEntity entity) {
        // The restore and reconnect paths let this exception propagate; during the startup restore
        // it ends in the catch that marks the row disconnected.
        if (entity.getSecurityToken() == null || entity.getSecurityToken().isBlank()) {
            throw new IllegalStateException(
                "STS connection is missing its Security Token: " + entity.getId());
        }
        // The key pair is read from the same columns as the access-key path, so an STS row keeps
        // its temporary keys in accessKeyId and accessKeySecret.
        return new StsAccount(entity.getAccessKeyId(), entity.getAccessKeySecret(),
                entity.getSecurityToken());
    }
}
