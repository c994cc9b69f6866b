/*
 * Loads one plugin JAR as the sole URL of a URLClassLoader, delegating to the given parent first,
 * as standard class loaders do.
 */
package com.mivelor.server.plugin;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

/**
 * 每个插件 JAR 一个类加载器，父加载器为宿主，插件可见宿主的 API 类型；close() 释放 JAR。
 */
public class PluginClassLoader extends URLClassLoader {

    public PluginClassLoader(String name, Path jarPath, ClassLoader parent) throws MalformedURLException {
        super(name, new URL[]{jarPath.toUri().toURL()}, parent);
    }
}
