package com.mivelor.server.plugin;

/**
 * 外部插件入口：插件 JAR 通过 META-INF/services/com.mivelor.server.plugin.Plugin 声明实现类，
 * 由 {@link PluginManager} 用 ServiceLoader 加载。
 */
public interface Plugin {

    String getId();

    String getName();

    String getVersion();

    /**
     * Receives the host context, through which the plugin registers what it provides.
     */
    void onLoad(PluginContext context);

    void onUnload();
}
