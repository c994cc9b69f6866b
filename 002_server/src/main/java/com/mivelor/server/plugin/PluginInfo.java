/*
 * Immutable plugin description; from() copies the plugin's own id, name and version, and takes
 * enabled and jarPath from the caller.
 */
package com.mivelor.server.plugin;

/**
 * 已安装插件的描述信息。
 */
public record PluginInfo(String id, String name, String version, boolean enabled, String jarPath) {

    public static PluginInfo from(Plugin plugin, boolean enabled, String jarPath) {
        return new PluginInfo(plugin.getId(), plugin.getName(), plugin.getVersion(), enabled, jarPath);
    }
}
