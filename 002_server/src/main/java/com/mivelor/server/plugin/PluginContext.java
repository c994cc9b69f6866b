/*
 * Host-side handle given to a plugin when it loads, through which it reaches host settings and
 * adds authentication providers.
 */
package com.mivelor.server.plugin;

import java.nio.file.Path;

/**
 * 插件加载时拿到的宿主上下文。
 */
public interface PluginContext {

    PluginInfo getPluginInfo();

    Path getDataDirectory();

    void registerAuthProvider(AuthProviderExtension provider);

    <T> T getService(Class<T> serviceClass);

    String getConfig(String key, String defaultValue);
}
