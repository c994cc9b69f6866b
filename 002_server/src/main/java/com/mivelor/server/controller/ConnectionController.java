/*
 * Exposes REST endpoints under /api/v1/connections for the connection lifecycle: readiness,
 * listing, detail, test, create, reconnect, disconnect and delete. Most endpoints pass straight to
 * ConnectionService and wrap its result in ApiResponse.ok. The two generic endpoints, /auth/test
 * and /auth, take an untyped map and resolve its authType against PluginManager in a fixed order:
 * object storage, then vector store, then data source, then ODPS auth provider. The first registry
 * that knows the type handles the request, and the later ones are not consulted. Inside those two
 * endpoints, failures from a provider or the service are turned into ApiResponse.error values
 * instead of being thrown.
 */
package com.mivelor.server.controller;

import com.aliyun.odps.Odps;
import com.aliyun.odps.Project;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.dto.ConnectionDetailResponse;
import com.mivelor.server.dto.ConnectionRequest;
import com.mivelor.server.dto.ConnectionResponse;
import com.mivelor.server.dto.ProjectResponse;
import com.mivelor.server.dto.TestConnectionRequest;
import com.mivelor.server.plugin.AuthProviderExtension;
import com.mivelor.server.plugin.DataSourceProvider;
import com.mivelor.server.plugin.PluginManager;
import com.mivelor.server.plugin.objectstorage.ObjectStorageProvider;
import com.mivelor.server.plugin.vectorstore.VectorStoreProvider;
import com.mivelor.server.service.ConnectionService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 连接管理控制器
 */
@RestController
@RequestMapping("/api/v1/connections")
@Tag(name = "连接管理", description = "MaxCompute 连接管理 API")
public class ConnectionController {

    /**
     * Used only by createConnectionWithAuth, which logs the full exception before reducing it to a
     * message string for the client.
     */
    private static final Logger log = LoggerFactory.getLogger(ConnectionController.class);

    private final ConnectionService connectionService;
    /**
     * Holds the four provider registries that the generic endpoints search, keyed by the authType
     * string.
     */
    private final PluginManager pluginManager;

    public ConnectionController(ConnectionService connectionService, PluginManager pluginManager) {
        this.connectionService = connectionService;
        this.pluginManager = pluginManager;
    }

    /**
     * 检查连接加载状态
     */
    @GetMapping("/ready")
    @Operation(summary = "检查连接加载状态", description = "检查后端异步连接加载是否完成")
    public ApiResponse<Map<String, Object>> isConnectionsReady() {
        // The flag comes from the service's asynchronous startup load, so a client can poll this
        // until it turns true before listing connections.
        boolean loaded = connectionService.isConnectionsLoaded();
        Map<String, Object> data = Map.of("ready", loaded);
        return ApiResponse.ok(data);
    }

    /**
     * 获取所有连接
     */
    @GetMapping
    public ApiResponse<List<ConnectionResponse>> listConnections() {
        List<ConnectionResponse> connections = connectionService.listConnections();
        return ApiResponse.ok(connections);
    }

    /**
     * 连接详情（只读）
     */
    @GetMapping("/{id}/detail")
    @Operation(summary = "连接详情（只读）", description = "查看连接详情：项目/endpoint/脱敏AK/whoami身份(含来源IP)。SK 不返回，不支持编辑")
    public ApiResponse<ConnectionDetailResponse> getConnectionDetail(@PathVariable String id) {
        ConnectionDetailResponse detail = connectionService.getConnectionDetail(id);
        return ApiResponse.ok(detail);
    }

    /**
     * 测试连接
     */
    @PostMapping("/test")
    @Operation(summary = "测试连接", description = "测试 MaxCompute 连接是否有效")
    public ApiResponse<ProjectResponse> testConnection(@RequestBody @Valid TestConnectionRequest req) {
        // Validation of the request runs before this call, and the success message is built from
        // the name of the project the service returns.
        ProjectResponse project = connectionService.testConnection(req);
        return ApiResponse.ok(project, "连接成功: " + project.getName());
    }

    /**
     * 创建连接
     */
    @PostMapping
    @Operation(summary = "创建新连接", description = "创建一个新的 MaxCompute 连接")
    public ApiResponse<ConnectionResponse> createConnection(@RequestBody @Valid ConnectionRequest req) {
        ConnectionResponse conn = connectionService.createConnection(req);
        return ApiResponse.ok(conn, "已连接: " + conn.getName());
    }

    /**
     * 测试连接（使用插件系统或数据源Provider）
     */
    @PostMapping("/auth/test")
    @Operation(summary = "测试连接（通用）", description = "使用插件系统或数据源 Provider 测试连接")
    @SuppressWarnings("unchecked")
    public ApiResponse<ProjectResponse> testConnectionWithAuth(@RequestBody Map<String, Object> request) {
        // The casts run before the null check and outside any try, so a non-string authType or a
        // non-map formData throws ClassCastException instead of returning an error response.
        String authType = (String) request.get("authType");
        Map<String, Object> formData = (Map<String, Object>) request.get("formData");

        // A missing field stops the request here, before any plugin lookup.
        if (authType == null || formData == null) {
            return ApiResponse.error("缺少 authType 或 formData 参数");
        }

        // 检查是否是 OSS Provider
        Optional<ObjectStorageProvider> ossProviderOpt = pluginManager.getObjectStorageProvider(authType);
        // Order matters: if the same authType were registered as both an object storage and a data
        // source provider, the object storage branch would win and the data source provider would
        // never be tried.
        if (ossProviderOpt.isPresent()) {
            ObjectStorageProvider provider = ossProviderOpt.get();
            // An unavailable provider ends the request with an error; the code does not fall
            // through to the next registry.
            if (!provider.isAvailable()) {
                return ApiResponse.error("数据源不可用: " + authType);
            }

            try {
                // 测试 OSS 连接
                ProjectResponse resp = provider.testConnection(formData);
                // The provider builds the whole ProjectResponse itself; any exception it throws
                // becomes "连接失败: " plus the exception message.
                return ApiResponse.ok(resp, "连接成功: " + resp.getName());

            } catch (Exception e) {
                return ApiResponse.error("连接失败: " + e.getMessage());
            }
        }

        // 检查是否是 VectorStore Provider
        Optional<VectorStoreProvider> vsProviderOpt = pluginManager.getVectorStoreProvider(authType);
        if (vsProviderOpt.isPresent()) {
            VectorStoreProvider provider = vsProviderOpt.get();
            if (!provider.isAvailable()) {
                return ApiResponse.error("数据源不可用: " + authType);
            }

            try {
                // 测试 VectorStore 连接
                ProjectResponse resp = provider.testConnection(formData);
                return ApiResponse.ok(resp, "连接成功: " + resp.getName());

            } catch (Exception e) {
                return ApiResponse.error("连接失败: " + e.getMessage());
            }
        }

        // 检查是否是数据源Provider
        Optional<DataSourceProvider> dsProviderOpt = pluginManager.getDataSourceProvider(authType);
        // Data source providers are checked only after the object storage and vector store
        // registries both return empty.
        if (dsProviderOpt.isPresent()) {
            DataSourceProvider provider = dsProviderOpt.get();
            if (!provider.isAvailable()) {
                return ApiResponse.error("数据源不可用: " + authType);
            }

            try {
                // 测试数据源连接
                ProjectResponse resp = provider.testConnection(formData);
                return ApiResponse.ok(resp, "连接成功: " + resp.getName());

            } catch (Exception e) {
                return ApiResponse.error("连接失败: " + e.getMessage());
            }
        }

        // 标准认证方式
        AuthProviderExtension provider = pluginManager.getAuthProvider(authType)
                .orElseThrow(() -> new RuntimeException("未找到认证方式: " + authType));

        if (!provider.isAvailable()) {
            return ApiResponse.error("认证方式不可用: " + authType);
        }

        try {
            // 使用插件创建连接（不保存）
            Odps odps = provider.createOdpsClient(formData);

            // 验证连接
            String project = (String) formData.get("project");
            Project proj = odps.projects().get(project);
            // reload fetches the project metadata from the server, so bad credentials or a missing
            // project show up as an exception here.
            proj.reload();

            // Status is converted with toString so the response carries plain text rather than the
            // SDK enum.
            ProjectResponse resp = new ProjectResponse(
                proj.getName(),
                proj.getOwner(),
                proj.getStatus().toString(),
                proj.getComment()
            );

            return ApiResponse.ok(resp, "连接成功: " + proj.getName());

        } catch (AuthProviderExtension.AuthenticationException e) {
            return ApiResponse.error("认证失败: " + e.getMessage());
        } catch (Exception e) {
            return ApiResponse.error("连接失败: " + e.getMessage());
        }
    }

    /**
     * 创建连接（使用插件系统或数据源Provider）
     */
    @PostMapping("/auth")
    @Operation(summary = "创建连接（通用）", description = "使用插件系统或数据源 Provider 创建连接")
    @SuppressWarnings("unchecked")
    public ApiResponse<ConnectionResponse> createConnectionWithAuth(@RequestBody Map<String, Object> request) {
        // Same unchecked casts as in testConnectionWithAuth; here name is required as well.
        String name = (String) request.get("name");
        String authType = (String) request.get("authType");
        Map<String, Object> formData = (Map<String, Object>) request.get("formData");

        if (name == null || authType == null || formData == null) {
            return ApiResponse.error("缺少 name, authType 或 formData 参数");
        }

        // 检查是否是 OSS Provider
        Optional<ObjectStorageProvider> ossProviderOpt = pluginManager.getObjectStorageProvider(authType);
        if (ossProviderOpt.isPresent()) {
            ObjectStorageProvider provider = ossProviderOpt.get();
            if (!provider.isAvailable()) {
                return ApiResponse.error("数据源不可用: " + authType);
            }

            try {
                // The service returns only the new connection's id, so the full response is found
                // by scanning every connection for that id. If no match is found, resp is null and
                // the call still reports success.
                String id = connectionService.createObjectStorageConnection(name, authType, formData);

                // 返回连接详情
                ConnectionResponse resp = connectionService.listConnections().stream()
                    .filter(c -> c.getId().equals(id))
                    .findFirst()
                    .orElse(null);

                return ApiResponse.ok(resp, "已连接: " + name);

            } catch (Exception e) {
                // The stack trace stays in the server log, while the client receives only the
                // exception message.
                log.error("创建 OSS 连接失败", e);
                return ApiResponse.error("创建连接失败: " + e.getMessage());
            }
        }

        // 检查是否是 VectorStore Provider
        Optional<VectorStoreProvider> vsProviderOpt = pluginManager.getVectorStoreProvider(authType);
        if (vsProviderOpt.isPresent()) {
            VectorStoreProvider provider = vsProviderOpt.get();
            if (!provider.isAvailable()) {
                return ApiResponse.error("数据源不可用: " + authType);
            }

            try {
                // Follows the same id-then-scan pattern as the object storage branch, so the
                // response data can likewise be null.
                String id = connectionService.createVectorStoreConnection(name, authType, formData);

                // 返回连接详情
                ConnectionResponse resp = connectionService.listConnections().stream()
                    .filter(c -> c.getId().equals(id))
                    .findFirst()
                    .orElse(null);

                return ApiResponse.ok(resp, "已连接: " + name);

            } catch (Exception e) {
                // The log text names Milvus, but this branch handles whatever provider the vector
                // store registry returns for authType.
                log.error("创建 Milvus 连接失败", e);
                return ApiResponse.error("创建连接失败: " + e.getMessage());
            }
        }

        // 检查是否是数据源Provider
        Optional<DataSourceProvider> dsProviderOpt = pluginManager.getDataSourceProvider(authType);
        if (dsProviderOpt.isPresent()) {
            DataSourceProvider provider = dsProviderOpt.get();
            if (!provider.isAvailable()) {
                return ApiResponse.error("数据源不可用: " + authType);
            }

            try {
                // Follows the same id-then-scan pattern as the two branches above.
                String id = connectionService.createDataSourceConnection(name, authType, formData);

                // 返回连接详情
                ConnectionResponse resp = connectionService.listConnections().stream()
                    .filter(c -> c.getId().equals(id))
                    .findFirst()
                    .orElse(null);

                return ApiResponse.ok(resp, "已连接: " + name);

            } catch (Exception e) {
                log.error("创建数据源连接失败", e);
                return ApiResponse.error("创建连接失败: " + e.getMessage());
            }
        }

        // 标准认证方式
        AuthProviderExtension provider = pluginManager.getAuthProvider(authType)
                .orElseThrow(() -> new RuntimeException("未找到认证方式: " + authType));

        if (!provider.isAvailable()) {
            return ApiResponse.error("认证方式不可用: " + authType);
        }

        try {
            // 使用插件创建连接
            ConnectionResponse conn = connectionService.createConnectionWithProvider(
                name, authType, formData, provider
            );

            return ApiResponse.ok(conn, "已连接: " + conn.getName());

        } catch (AuthProviderExtension.AuthenticationException e) {
            return ApiResponse.error("认证失败: " + e.getMessage());
        } catch (Exception e) {
            log.error("创建连接失败", e);
            return ApiResponse.error("创建连接失败: " + e.getMessage());
        }
    }

    /**
     * 重连
     */
    @PostMapping("/{id}/reconnect")
    public ApiResponse<ConnectionResponse> reconnectConnection(@PathVariable String id) {
        // The success message reads the name from the returned response.
        ConnectionResponse conn = connectionService.reconnectConnection(id);
        return ApiResponse.ok(conn, "已重连: " + conn.getName());
    }

    /**
     * 断开连接（不删除）
     */
    @PostMapping("/{id}/disconnect")
    @Operation(summary = "断开连接", description = "断开指定的连接（保留在数据库中）")
    public ApiResponse<Void> disconnectConnection(@PathVariable String id) {
        // Returns no data; according to the endpoint description the connection stays in the
        // database, unlike the delete endpoint below.
        connectionService.disconnectConnection(id);
        return ApiResponse.ok(null, "连接已断开");
    }

    /**
     * 删除连接
     */
    @DeleteMapping("/{id}")
    public ApiResponse<Void> deleteConnection(@PathVariable String id) {
        // Delete goes through removeConnection, while disconnect goes through
        // disconnectConnection.
        connectionService.removeConnection(id);
        return ApiResponse.ok(null, "连接已删除");
    }
}
