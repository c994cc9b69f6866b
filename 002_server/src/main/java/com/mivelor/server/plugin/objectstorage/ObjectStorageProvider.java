package com.mivelor.server.plugin.objectstorage;

import com.mivelor.server.dto.ProjectResponse;
import com.mivelor.server.plugin.AuthProviderExtension;

import java.util.Map;

/**
 * 单个 Provider 类，承担 metadata（形态 / 展示 / availability）与客户端创建、恢复。
 */
public interface ObjectStorageProvider {

    /** provider code */
    String getId();

    /** 数据源形态标识 */
    String getDataSourceType();

    /** 展示标签 */
    String getDisplayName();

    /**
     * Free-text description shown alongside the display name.
     */
    String getDescription();

    /** 排序 / 多 provider 选择 */
    int getPriority();

    /**
     * 依赖是否可用。
     */
    boolean isAvailable();

    /** 描述表单 schema —— 用于前端动态表单 */
    AuthProviderExtension.AuthFormSchema getFormSchema();

    /** 测试配置 */
    ProjectResponse testConnection(Map<String, Object> config) throws Exception;

    /** 完整配置 → 运行期 Client */
    ObjectStorageClient createClient(Map<String, Object> config) throws Exception;

    /**
     * 把当前配置拆解为可持久化数据。
     */
    Map<String, String> getPersistentData(Map<String, Object> config);

    /** 持久化数据 → 运行期 Client */
    ObjectStorageClient restoreClient(Map<String, String> persisted) throws Exception;
}
