/*
 * Copies each JAR found under udf-runtime-libs/ on any classpath root into the runtime libs
 * directory at startup, then writes a marker holding the current time in milliseconds. The
 * marker's presence alone skips later runs, so JARs added after the first extraction are not
 * copied while it exists.
 */
package com.mivelor.server.udf.runtime;

import com.mivelor.server.udf.storage.UdfFileSystemLayout;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * 从 classpath*: 抽取 UDF 运行时 JAR 至 {@link UdfFileSystemLayout#runtimeLibsDir()}。
 * 幂等（通过 marker 文件跳过重复抽取）。
 *
 * <p>启动时由 {@link PostConstruct} 调用。</p>
 */
@Component
public class EmbeddedRuntimeLibsExtractor {

    private final UdfFileSystemLayout layout;

    public EmbeddedRuntimeLibsExtractor(UdfFileSystemLayout layout) {
        this.layout = layout;
    }

    @PostConstruct
    public void extractIfNeeded() throws IOException {
        if (layout == null) return;
        Path target = layout.runtimeLibsDir();
        Path marker = target.resolve(".extracted-marker");
        Files.createDirectories(target);
        // The marker is written only after every copy succeeds, so a startup that fails midway
        // copies everything again on the next run.
        if (Files.exists(marker)) return;

        PathMatchingResourcePatternResolver r = new PathMatchingResourcePatternResolver();
        Resource[] jars = r.getResources("classpath*:udf-runtime-libs/*.jar");
        for (Resource res : jars) {
            Path out = target.resolve(res.getFilename());
            try (InputStream in = res.getInputStream()) {
                // JARs with the same file name from different classpath roots land on one path,
                // and the last one copied wins.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.writeString(marker, String.valueOf(System.currentTimeMillis()));
    }
}
