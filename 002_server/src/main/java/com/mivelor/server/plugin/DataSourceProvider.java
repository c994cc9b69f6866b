package com.mivelor.server.plugin;

import com.mivelor.server.dto.ProjectResponse;

import java.util.Map;

/**
 * 数据源扩展接口。
 * 任何想要接入 MaxQuery 的数据源都需要实现此接口。
 *
 * <p>生命周期：
 * <ol>
 *   <li>根据 form schema 渲染连接表单</li>
 *   <li>用户测试连接</li>
 *   <li>用户创建连接（持久化元数据）</li>
 *   <li>重启后通过 {@link #restoreClient} 恢复连接</li>
 * </ol>
 */
public interface DataSourceProvider {
    /**
     * 数据源唯一标识
     */
    String getId();

    /**
     * 数据源类型标识（用于 DataSourceClient.getDataSourceType）
     */
    String getDataSourceType();

    /**
     * 显示名称
     */
    String getDisplayName();

    /**
     * 描述信息
     */
    String getDescription();

    /**
     * 优先级
     */
    int getPriority();

    /**
     * 是否可用
     */
    boolean isAvailable();

    /**
     * 返回动态表单字段定义，供前端渲染连接配置表单。
     */
    AuthProviderExtension.AuthFormSchema getFormSchema();

    /**
     * 根据连接配置创建 DataSourceClient 实例。
     */
    DataSourceClient createClient(Map<String, Object> connectionConfig) throws Exception;

    /**
     * 测试连接是否可用。
     */
    ProjectResponse testConnection(Map<String, Object> connectionConfig) throws Exception;

    /**
     * 提取需要持久化的配置数据，用于重启后恢复。
     */
    Map<String, String> getPersistentData(Map<String, Object> connectionConfig);

    /**
     * 从持久化数据恢复 DataSourceClient。
     */
    DataSourceClient restoreClient(Map<String, String> persistentData) throws Exception;
}
