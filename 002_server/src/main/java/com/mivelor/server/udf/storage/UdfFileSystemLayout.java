/*
 * Works out every path used for UDF storage under a single root, which is the configured data
 * directory plus "udf". It can also create the working folders of one draft. Global folders such
 * as the cache, warehouse, trash, JDK, runtime libs and Python runtime sit directly under the
 * root. Project paths nest as root/connectionId/project, and a draft sits one level deeper at
 * root/connectionId/project/name. The per-draft helpers take that draft root and only resolve
 * relative names against it, so none of the path methods touch the disk. Only
 * ensureDraftDirectories creates anything.
 */
package com.mivelor.server.udf.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UdfFileSystemLayout {

    private final Path udfRoot;

    /**
     * If maxquery.data.dir is not set, the value falls back to user.home plus "/.maxquery", so the
     * root becomes <home>/.maxquery/udf.
     */
    public UdfFileSystemLayout(@Value("${maxquery.data.dir:${user.home}/.maxquery}") String dataDir) {
        this.udfRoot = Paths.get(dataDir).resolve("udf");
    }

    public Path udfRoot() {
        return udfRoot;
    }

    /** 全局 wheel 缓存目录 */
    public Path cacheDir() { return udfRoot.resolve(".cache"); }

    /** warehouse 目录 */
    public Path warehouseDir() { return udfRoot.resolve(".warehouse"); }

    /** 回收站目录 */
    public Path trashDir() { return udfRoot.resolve(".trash"); }

    /** JDK 21 安装目录 */
    public Path jdkInstallRoot() { return udfRoot.resolve("jdk-21"); }

    /** 运行时公共 libs 目录 */
    public Path runtimeLibsDir() { return udfRoot.resolve("runtime-libs"); }

    /** Python 运行时目录 */
    public Path pythonRuntimeDir() { return udfRoot.resolve("python-runtime"); }

    /** 调试日志目录 */
    public Path debugLogsDir(Path draftRoot) { return draftRoot.resolve(".debug-logs"); }

    /** 项目根目录：udfRoot/connectionId/project */
    public Path projectRoot(String connectionId, String project) {
        // Both segments are resolved exactly as given, so ("c1", "p1") yields root/c1/p1.
        return udfRoot.resolve(connectionId).resolve(project);
    }

    public Path projectServerWheelsDir(String connectionId, String project) {
        // ".wheels/server" holds two segments, so the result is projectRoot/.wheels/server. The
        // debug variant below sits beside it under .wheels/debug.
        return projectRoot(connectionId, project).resolve(".wheels/server");
    }

    public Path projectDebugWheelsDir(String connectionId, String project) {
        return projectRoot(connectionId, project).resolve(".wheels/debug");
    }

    public Path draftRoot(String connectionId, String project, String name) {
        // A draft folder is a direct child of its project root, on the same level as the project's
        // .wheels folder.
        return projectRoot(connectionId, project).resolve(name);
    }

    public Path srcDir(Path draftRoot) {
        return draftRoot.resolve("src");
    }

    public Path libsDir(Path draftRoot) {
        return draftRoot.resolve("libs");
    }

    /** draft 上传依赖暂存目录。 */
    public Path depsUploadDir(Path draftRoot) {
        return draftRoot.resolve("deps/upload");
    }

    /** draft 调试依赖 site-packages 目录。 */
    public Path depsDebugSitePackages(Path draftRoot) {
        // This returns the same path as pythonDebugSitePackagesDir, deps/debug/site-packages, so
        // both helpers point at one folder.
        return draftRoot.resolve("deps/debug/site-packages");
    }

    /** Python draft 服务端依赖目录。 */
    public Path pythonServerWheelsDir(Path draftRoot) {
        return draftRoot.resolve("deps/server");
    }

    /** Python draft 调试依赖 wheel 暂存目录。 */
    public Path pythonDebugWheelsDir(Path draftRoot) {
        return draftRoot.resolve("deps/debug/wheels");
    }

    /** Python draft 调试 site-packages 目录。 */
    public Path pythonDebugSitePackagesDir(Path draftRoot) {
        // This is identical to depsDebugSitePackages, so a draft made by ensureDraftDirectories
        // already has this folder.
        return draftRoot.resolve("deps/debug/site-packages");
    }

    /** Draft 资源存储目录 */
    public Path draftResourcesDir(Path draftRoot) {
        return draftRoot.resolve("resources");
    }

    public Path buildDir(Path draftRoot) {
        return draftRoot.resolve("build");
    }

    public Path compileLogsDir(Path draftRoot) {
        return draftRoot.resolve(".compile-logs");
    }

    public Path historyDir(Path draftRoot) {
        return draftRoot.resolve("history");
    }

    /**
     * createDirectories also makes any missing parents, including draftRoot itself, deps and
     * deps/debug. It does not fail on folders that already exist, so calling this again is
     * harmless. It does not create resources, deps/server or deps/debug/wheels. If one call fails,
     * the folders made before it stay, and the IOException is rethrown unchecked with the draft
     * root in the message.
     */
    public void ensureDraftDirectories(Path draftRoot) {
        try {
            Files.createDirectories(srcDir(draftRoot));
            Files.createDirectories(libsDir(draftRoot));
            Files.createDirectories(depsUploadDir(draftRoot));
            Files.createDirectories(depsDebugSitePackages(draftRoot));
            Files.createDirectories(buildDir(draftRoot));
            Files.createDirectories(compileLogsDir(draftRoot));
            Files.createDirectories(historyDir(draftRoot));
            Files.createDirectories(debugLogsDir(draftRoot));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create UDF draft directories under " + draftRoot, e);
        }
    }
}
