/*
 * Stages multipart upload files in one fixed folder under the JVM temp directory and deletes stale
 * ones on a schedule. createTempFile makes an empty file named after the given id. The sweep first
 * runs ten minutes after start, then runs again an hour after each run ends, and deletes files
 * whose last-modified time is more than 24 hours old.
 */
package com.mivelor.server.filebrowser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 上传暂存文件：multipart 文件先落到临时目录再交给适配器；适配器上传后删除，
 * 残留（中断、失败）的暂存文件由定时清理删除。
 */
@Component
public class TempFileCleanupService {

    private static final Logger log = LoggerFactory.getLogger(TempFileCleanupService.class);
    /**
     * Shared by the creator and the sweep, so both always use the same folder.
     */
    private static final Path STAGING_DIR = Paths.get(System.getProperty("java.io.tmpdir"), "maxquery-upload-staging");
    /** 暂存文件超过 24 小时视为残留。 */
    private static final long MAX_AGE_MS = 24L * 3600 * 1000;

    /** 为一个上传文件创建空的暂存文件。 */
    public static Path createTempFile(String id) throws IOException {
        // This is a no-op when the folder already exists, so every call can make it.
        Files.createDirectories(STAGING_DIR);
        // This throws FileAlreadyExistsException when the same id is staged twice, instead of
        // reusing the file.
        return Files.createFile(STAGING_DIR.resolve(id + ".upload"));
    }

    /** 每小时删除超龄的暂存文件。 */
    @Scheduled(fixedDelay = 3_600_000L, initialDelay = 600_000L)
    public void cleanupStaleUploads() {
        if (!Files.isDirectory(STAGING_DIR)) return;
        // A file last modified 25 hours ago falls before the cutoff and is deleted; one modified
        // 23 hours ago stays.
        long cutoff = System.currentTimeMillis() - MAX_AGE_MS;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(STAGING_DIR)) {
            for (Path p : stream) {
                if (Files.getLastModifiedTime(p).toMillis() < cutoff) {
                    Files.deleteIfExists(p);
                }
            }
        } catch (IOException e) {
            // Any IOException ends the whole pass, and the files not yet checked wait for the next
            // run.
            log.debug("staging cleanup failed: {}", e.getMessage());
        }
    }
}
