/*
 * Exposes PluginManager over REST: installed plugins, auth providers (available or all), an auth
 * provider's form schema, the plugins directory, one merged list of data source, object storage
 * and vector store providers, and named actions run on an auth provider. Each provider is
 * flattened to a HashMap by a to…Info helper, so JSON key order is not fixed. Bodies are returned
 * directly, not wrapped in ApiResponse. An unknown auth id gives 404 for the schema but 200 with
 * success false for an action call.
 */
package com.mivelor.server.controller;

import com.mivelor.server.plugin.AuthProviderExtension;
import com.mivelor.server.plugin.DataSourceProvider;
import com.mivelor.server.plugin.PluginInfo;
import com.mivelor.server.plugin.PluginManager;
import com.mivelor.server.plugin.objectstorage.ObjectStorageProvider;
import com.mivelor.server.plugin.vectorstore.VectorStoreProvider;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/plugins")
public class PluginController {

    /**
     * Field-injected by Spring, so the field stays null if the controller is built by hand, for
     * example in a plain unit test.
     */
    @Autowired
    private PluginManager pluginManager;

    /**
     * 获取已安装插件列表
     */
    @GetMapping
    public ResponseEntity<List<PluginInfo>> getInstalledPlugins() {
        // The manager's list is returned as-is, with no mapping.
        return ResponseEntity.ok(pluginManager.getInstalledPlugins());
    }

    /**
     * 获取可用的认证提供者列表
     */
    @GetMapping("/auth-providers")
    public ResponseEntity<List<Map<String, Object>>> getAuthProviders() {
        // Same mapping as getAllAuthProviders; only the source list from the manager differs.
        List<Map<String, Object>> providers = pluginManager.getAvailableAuthProviders().stream()
                .map(this::toAuthProviderInfo)
                .collect(Collectors.toList());
        return ResponseEntity.ok(providers);
    }

    /**
     * 获取所有注册的认证提供者
     */
    @GetMapping("/auth-providers/all")
    public ResponseEntity<List<Map<String, Object>>> getAllAuthProviders() {
        List<Map<String, Object>> providers = pluginManager.getAllAuthProviders().stream()
                .map(this::toAuthProviderInfo)
                .collect(Collectors.toList());
        return ResponseEntity.ok(providers);
    }

    /**
     * 获取认证提供者表单 Schema
     */
    @GetMapping("/auth-providers/{authId}/schema")
    public ResponseEntity<?> getAuthProviderSchema(@PathVariable String authId) {
        // Present provider gives 200 with its schema; an absent one gives 404 with an empty body.
        return pluginManager.getAuthProvider(authId)
                .map(provider -> ResponseEntity.ok(provider.getFormSchema()))
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * 获取插件目录路径
     */
    @GetMapping("/directory")
    public ResponseEntity<Map<String, String>> getPluginDirectory() {
        Map<String, String> result = new java.util.HashMap<>();
        // The directory path is returned as a string via Path.toString, so its separators follow
        // the host OS.
        result.put("path", pluginManager.getPluginsDirectory().toString());
        return ResponseEntity.ok(result);
    }

    /**
     * 获取可用的数据源提供者列表
     */
    @GetMapping("/data-source-providers")
    public ResponseEntity<List<Map<String, Object>>> getDataSourceProviders() {
        // Providers are concatenated in a fixed order: data source, then object storage, then
        // vector store, with no sorting by priority and no removal of duplicate ids.
        List<Map<String, Object>> providers = pluginManager.getAvailableDataSourceProviders().stream()
                .map(this::toDataSourceProviderInfo)
                .collect(Collectors.toList());
        // addAll relies on the list from Collectors.toList being mutable, which the JDK
        // implementation provides but the method does not promise; Stream.toList would throw here.
        providers.addAll(pluginManager.getAvailableObjectStorageProviders().stream()
                .map(this::toObjectStorageProviderInfo)
                .collect(Collectors.toList()));
        providers.addAll(pluginManager.getAvailableVectorStoreProviders().stream()
                .map(this::toVectorStoreProviderInfo)
                .collect(Collectors.toList()));
        return ResponseEntity.ok(providers);
    }

    /**
     * The three provider mappers emit the same seven keys, so clients can treat all entries of the
     * merged list alike.
     */
    private Map<String, Object> toVectorStoreProviderInfo(VectorStoreProvider provider) {
        Map<String, Object> info = new java.util.HashMap<>();
        info.put("id", provider.getId());
        info.put("dataSourceType", provider.getDataSourceType());
        info.put("displayName", provider.getDisplayName());
        info.put("description", provider.getDescription());
        info.put("available", provider.isAvailable());
        info.put("priority", provider.getPriority());
        // formSchema is passed through unchanged and serialized by Jackson in whatever shape the
        // provider returns.
        info.put("formSchema", provider.getFormSchema());
        return info;
    }

    private Map<String, Object> toObjectStorageProviderInfo(ObjectStorageProvider provider) {
        Map<String, Object> info = new java.util.HashMap<>();
        info.put("id", provider.getId());
        info.put("dataSourceType", provider.getDataSourceType());
        info.put("displayName", provider.getDisplayName());
        info.put("description", provider.getDescription());
        info.put("available", provider.isAvailable());
        info.put("priority", provider.getPriority());
        info.put("formSchema", provider.getFormSchema());
        return info;
    }

    private Map<String, Object> toDataSourceProviderInfo(DataSourceProvider provider) {
        Map<String, Object> info = new java.util.HashMap<>();
        info.put("id", provider.getId());
        info.put("dataSourceType", provider.getDataSourceType());
        info.put("displayName", provider.getDisplayName());
        info.put("description", provider.getDescription());
        info.put("available", provider.isAvailable());
        info.put("priority", provider.getPriority());
        info.put("formSchema", provider.getFormSchema());
        return info;
    }

    /**
     * Auth providers add icon and omit dataSourceType, so their entries differ from the merged
     * provider list.
     */
    private Map<String, Object> toAuthProviderInfo(AuthProviderExtension provider) {
        Map<String, Object> info = new java.util.HashMap<>();
        info.put("id", provider.getId());
        info.put("displayName", provider.getDisplayName());
        info.put("description", provider.getDescription());
        info.put("icon", provider.getIcon());
        info.put("available", provider.isAvailable());
        info.put("priority", provider.getPriority());
        info.put("formSchema", provider.getFormSchema());
        return info;
    }

    /**
     * 调用认证提供者的插件方法
     */
    @PostMapping("/auth-providers/{authId}/actions/{action}")
    public ResponseEntity<Map<String, Object>> invokeAuthProviderAction(
            @PathVariable String authId,
            @PathVariable String action,
            @RequestBody(required = false) Map<String, Object> params) {
        return pluginManager.getAuthProvider(authId)
                .map(provider -> {
                    try {
                        // A missing request body becomes an empty map, so providers never receive
                        // null params.
                        Object result = provider.invokeAction(action, params != null ? params : new java.util.HashMap<>());
                        Map<String, Object> response = new java.util.HashMap<>();
                        // success and data are set on a fresh HashMap, which also tolerates a null
                        // result from the provider.
                        response.put("success", true);
                        response.put("data", result);
                        return ResponseEntity.ok(response);
                    } catch (Exception e) {
                        Map<String, Object> error = new java.util.HashMap<>();
                        error.put("success", false);
                        error.put("message", e.getMessage());
                        // An exception from the action still returns HTTP 200; the failure shows
                        // only as success false plus the message, which may itself be null.
                        return ResponseEntity.ok(error);
                    }
                })
                .orElseGet(() -> {
                    // An unknown provider also returns 200, here with an empty data list, in
                    // contrast with the 404 from the schema endpoint; orElseGet builds this map
                    // only when the provider is missing.
                    Map<String, Object> error = new java.util.HashMap<>();
                    error.put("success", false);
                    error.put("message", "Auth provider not found: " + authId);
                    error.put("data", java.util.List.of());
                    return ResponseEntity.ok(error);
                });
    }
}
